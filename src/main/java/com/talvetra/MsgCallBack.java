/*
 * No-op callback base; override tcpdumpFinish to handle capture completion.
 */
package com.talvetra;

public class MsgCallBack {
    public MsgCallBack(){

	}
    /* 抓包完成回调函数 */
    public int tcpdumpFinish(int error){
    	return 0;
    }	
}
