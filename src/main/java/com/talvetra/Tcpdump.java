/*
 * Singleton Java front end for native packet capture. Each start overload picks the native entry
 * for its filter (none, port, IP or both), returning 0 without calling native code when the port
 * or IP is rejected and the native result otherwise.
 */
package com.talvetra;

public class Tcpdump {
	private static Tcpdump td=null;
	private static String ipRegex="^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
	
	private Tcpdump(){
	
	}
	
	public static synchronized Tcpdump createInstance(){
		if(null==td){
			td = new Tcpdump();
		}
		return td;
	}
	
	/**
	 * Returns null until createInstance has run, as BasicMain's constructor does.
	 */
	public static synchronized Tcpdump getInstance(){
		return td;
	}
	
	/* 只指定抓包时间和文件路径，不带过滤 */
	public int start(int timesec,String fpath)
	{
		return Nstart_default(timesec,fpath);
	}
	public int start(int port,int timesec,String fpath){
		// Only non-positive ports are rejected; no upper bound is checked.
		if(port>0){
			return Nstart_port(port,timesec,fpath);
		}
		return 0;
	}
	public int start(String ip,int timesec,String fpath){
		if((null==ip)||(ip.isEmpty())){
			return 0;
		}
		if(ip.matches(ipRegex)){
			return Nstart_ip(ip, timesec,fpath);
		}
		return 0;
	}
	public int start(int port,String ip,int timesec,String fpath){
		if((null==ip)||(ip.isEmpty())||(port<=0)){
			return 0;
		}
		if(ip.matches(ipRegex)){
			return Nstart_port_ip(port, ip, timesec,fpath);
		}
		return 0;
	}
	public int stop(){
		return Nstop();
	}
	
    private static final native int Nstart_default(int timesec,String fpath);
    private static final native int Nstart_port(int port,int timesec,String fpath);
    private static final native int Nstart_ip(String ip, int timesec,String fpath);
    private static final native int Nstart_port_ip(int port,String ip,int timesec,String fpath);
    private static final native int Nstop();
}
