/*
 * Runs one capture configured by system properties and blocks until the finish callback, delivered
 * on a separate HandlerThread's looper, prints the error code and file size and releases the
 * latch.
 */
package com.talvetra;

import android.os.HandlerThread;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Captures for -Dseconds into -Dfile, by -Dport and -Dip when given. */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
	@Test
	public void capture() throws Exception {
		int seconds=Integer.getInteger("seconds",5);
		int port=Integer.getInteger("port",0);
		String ip=System.getProperty("ip");
		String fpath=System.getProperty("file","/tmp/cap.pcap");
		HandlerThread thread=new HandlerThread("results");
		thread.start();
		CountDownLatch done=new CountDownLatch(1);
		BasicMain.GetInstance().regMsgHandler(thread.getLooper(),new MsgCallBack(){
			@Override
			public int tcpdumpFinish(int error){
				System.out.println("error "+error+", "+new File(fpath).length()+" bytes");
				done.countDown();
				return 0;
			}
		});
		Tcpdump td=Tcpdump.getInstance();
		// A positive port adds a port filter and a non-null ip adds a host filter; with neither,
		// the capture is unfiltered.
		int started=(null==ip)?((0<port)?td.start(port,seconds,fpath):td.start(seconds,fpath))
				:((0<port)?td.start(port,ip,seconds,fpath):td.start(ip,seconds,fpath));
		System.out.println("start: "+started);
		// Awaits only a start that returned 1, the value the tests treat as started.
		if(1==started){
			done.await();
		}
	}
}
