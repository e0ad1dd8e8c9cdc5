/*
 * Singleton bridge to the native library: construction creates the Tcpdump singleton and runs
 * native init, and native code reports events through CBFunFromNative, which packs seven ints into
 * a Message for an EventHandler on the Looper passed to regMsgHandler. The handler, on that
 * Looper's thread, turns a capture-finished event into MsgCallBack.tcpdumpFinish; with no Looper
 * registered, events are dropped.
 */
package com.talvetra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class BasicMain {
	private static BasicMain bm=null;
	private static  EventHandler msgHandler = null;
	private MsgCallBack  msgCallBack = null;
	private Looper lastLooper=null;
	
	// ========== Message Type begin ==========
	public enum MOD_e {
		MOD_NULL,
		MOD_TCPDUMP,
		MOD_OTHER,
	};
	
	
	//local event type
	private static final int TCPDUMP_FINISH=1;
	
	// ========== Message Type end  ===========
	
    private BasicMain(){
    	Tcpdump.createInstance();
    	NbasicInit();
    }
	public  static synchronized BasicMain GetInstance(){
		if(null == bm){   //lazy init
			bm = new BasicMain();
		}
		return bm;
	} 
	
    public int regMsgHandler(Looper looper,MsgCallBack msgcb){
    	this.msgCallBack = msgcb;
    	if(null==looper){ //unregist
    		lastLooper = null;
    		msgHandler = null;
    		return 0;
    	}
        // Re-registering the same Looper keeps the existing handler; a different one replaces it,
        // while messages already queued on the old handler still run there.
        if(looper != lastLooper){
        	msgHandler = new EventHandler(looper);
        	lastLooper = looper;
        }
    	return 0;
    }
	class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	Bundle b=msg.getData();
        	int arg0,arg1,arg2,arg3,arg4;
        	arg0=b.getInt("param0");
        	arg1=b.getInt("param1");
        	arg2=b.getInt("param2");
        	arg3=b.getInt("param3");
        	arg4=b.getInt("param4");
        	/* local log */
        	Log.d("TALVETRA","handlerMessage  event: what="+msg.what+", from="+msg.arg1+", to="+msg.arg2+", arg0="+arg0+", arg1="+arg1+", arg2="+arg2+", arg3="+arg3+", arg4="+arg4);
        	if(null==msgCallBack){
        		return;
        	}
        	if(TCPDUMP_FINISH==msg.what){
        		MOD_e from,to;
        		// arg1 and arg2 are enum ordinals, so 1 gives MOD_TCPDUMP; a value outside 0..2
        		// makes the array index throw.
        		from = MOD_e.values()[msg.arg1];
        		to = MOD_e.values()[msg.arg2];
        		switch(from){
        		case MOD_TCPDUMP:
        			if(1==arg0){ // capture finished
        				msgCallBack.tcpdumpFinish(arg1);
        			}
        			break ;
        		default: break;
        		}
        		return ;
        	}
        }
    }
	
	/** Called from JNI; forwards a native event to the registered Java handler. */
	private static void CBFunFromNative(int from,int to,int arg0,int arg1,int arg2,int arg3,int arg4) {
		// Read once into a local so an unregister on another thread between the null check and
		// sendMessage cannot null it out.
		EventHandler handler=msgHandler;
		if(null==handler){
			return ;
		}
		Log.d("TALVETRA"," ------ CBFunFromNative Native event: From="+from+", to="+to+", arg0="+arg0+", arg1="+arg1+", arg2="+arg2+", arg3="+arg3+", arg4="+arg4);
		// Every native event is sent as TCPDUMP_FINISH, with from and to in arg1 and arg2 and the
		// rest in the Bundle.
		Message msg = handler.obtainMessage(TCPDUMP_FINISH,from, to);
		Bundle b = new Bundle();
		b.putInt("param0", arg0);
		b.putInt("param1", arg1);
		b.putInt("param2", arg2);
		b.putInt("param3", arg3);
		b.putInt("param4", arg4);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	public int basicInit(){
		return NbasicInit();
	}
	
    private static final native int NbasicInit();
    
    static {
        // A load failure is only printed; any later native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("kkbasicjni");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("WARNING: Could not load library!");
        }
    }

}
