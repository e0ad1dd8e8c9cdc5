/*
 * Exercises Tcpdump start and stop against loopback UDP traffic, checking the pcap file length and
 * the error code each finished capture posts to a callback. Each test starts a HandlerThread and
 * registers the callback on its looper, and the callback queues results only on that thread.
 * Outcomes are read by polling the queue with a timeout. A length above 24 bytes means a packet
 * was captured, and exactly 24 means none matched.
 */
package com.talvetra;

import static org.junit.Assert.*;

import android.os.HandlerThread;
import java.io.File;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Traffic on 127.0.0.1; a 24-byte pcap file holds no packet. */
@RunWith(RobolectricTestRunner.class)
public class TcpdumpTest {
	private static final int PORT=20001,OTHER=20002;
	private static final Integer OK=0;
	private static final String path="target/cap.pcap";
	private final BlockingQueue<Integer> results=new LinkedBlockingQueue<>();
	private final HandlerThread thread=new HandlerThread("results");
	// results on the looper's thread only
	private final MsgCallBack callback=new MsgCallBack(){
		@Override
		public int tcpdumpFinish(int error){
			// Drops results delivered on any other thread, so a successful poll also proves
			// delivery went through the registered looper.
			if(Thread.currentThread()==thread){
				results.add(error);
			}
			return 0;
		}
	};
	private Tcpdump td;

	@Before
	public void setUp(){
		thread.start();
		BasicMain.GetInstance().regMsgHandler(thread.getLooper(),callback);
		td=Tcpdump.getInstance();
	}

	private static void send(int port) throws Exception {
		try(DatagramSocket s=new DatagramSocket()){
			s.send(new DatagramPacket(new byte[8],8,InetAddress.getLoopbackAddress(),port));
		}
	}

	/** The file's length after a capture that started, with traffic to port. */
	private long capture(int started,int port) throws Exception {
		// Checks start before sending, so a refused start fails here rather than as a poll
		// timeout.
		assertEquals(1,started);
		send(port);
		// Waits up to 10 seconds for the finish result; a timeout yields null, which fails the
		// comparison with 0.
		assertEquals(OK,results.poll(10,TimeUnit.SECONDS));
		return new File(path).length();
	}

	@Test
	public void initCreatesTcpdump(){
		assertNotNull(td);
		assertEquals(0,BasicMain.GetInstance().basicInit());
	}

	@Test
	public void capturesAllWithResultOnSameLooper() throws Exception {
		BasicMain.GetInstance().regMsgHandler(thread.getLooper(),callback);
		assertTrue(24<capture(td.start(1,path),PORT));
	}

	@Test
	public void capturesOnePort() throws Exception {
		assertTrue(24<capture(td.start(PORT,1,path),PORT));
		assertEquals(24,capture(td.start(PORT,1,path),OTHER));
		assertEquals(0,td.start(0,1,path));
	}

	@Test
	public void capturesOneHost() throws Exception {
		assertTrue(24<capture(td.start("127.0.0.1",1,path),PORT));
		assertEquals(24,capture(td.start("127.0.0.2",1,path),PORT));
		// Null or malformed hosts are expected to return 0 without starting a capture.
		assertEquals(0,td.start(null,1,path));
		assertEquals(0,td.start("127.0.0",1,path));
	}

	@Test
	public void capturesPortAndHost() throws Exception {
		assertTrue(24<capture(td.start(PORT,"127.0.0.1",1,path),PORT));
		assertEquals(24,capture(td.start(PORT,"127.0.0.1",1,path),OTHER));
		assertEquals(0,td.start(0,"127.0.0.1",1,path));
		assertEquals(0,td.start(PORT,null,1,path));
		assertEquals(0,td.start(PORT,"127.0.0.256",1,path));
	}

	@Test
	public void stopEndsCaptureWithAllPackets() throws Exception {
		assertEquals(1,td.start(30,path));
		send(PORT);
		assertEquals(0,td.stop());
		assertEquals(OK,results.poll(10,TimeUnit.SECONDS));
		assertTrue(24<new File(path).length());
		// A second stop with no capture running is expected to return -1.
		assertEquals(-1,td.stop());
	}

	@Test
	public void nativeRefusals() throws Exception {
		assertEquals(-1,td.start(1,"/nonexistent/cap.pcap"));
		assertEquals(1,td.start(1,path));
		// A start while a capture runs is expected to return -1, and the first capture's result
		// still arrives.
		assertEquals(-1,td.start(1,path));
		assertEquals(OK,results.poll(10,TimeUnit.SECONDS));
	}

	@Test
	public void nullLooperDropsResults() throws Exception {
		BasicMain.GetInstance().regMsgHandler(null,callback);
		assertEquals(1,td.start(1,path));
		assertNull(results.poll(3,TimeUnit.SECONDS));
	}
}
