/*
 * Reader subclass that shows the decoded track text of each swipe as a toast. onSwipe wraps the
 * track data in a message and, for reader index 0 only, sends it to a handler, which builds the
 * toast on its own thread.
 */
package com.evvador.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsarel.platform.MSR;
import com.norsarel.platform.MSRTrackData;

public class NCRMsrReader extends MSR {

	/**
	 * Created without a Looper argument, the handler binds to the thread that constructs the
	 * reader, and that thread must have a Looper.
	 */
	private Handler primaryMsrSwipeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			MSRTrackData trackBuffer = (MSRTrackData) message.obj;
			String t1 = trackBuffer.getDecodedTrack1();
			String t2 = trackBuffer.getDecodedTrack2();
			String t3 = trackBuffer.getDecodedTrack3();
			
			// The tracks are joined without separators, and a null track appears as "null" through
			// string concatenation.
			Toast.makeText(ctx, t1+t2+t3, Toast.LENGTH_SHORT).show();
		}
	};
	
	private int msrIndex;
	private Context ctx;

	
	public NCRMsrReader(Context ctx, int index)
	{
		super(index);
		this.msrIndex = index;		
		this.ctx = ctx;
	}
	
	@Override
	protected void onSwipe(MSRTrackData trackData) {
		Message message = Message.obtain();
		message.obj = trackData;
		
		// only the primary reader (index 0) is handled
		if(msrIndex == 0) {			
			primaryMsrSwipeHandler.sendMessage(message);
		}
	}

	@Override
	protected void onConnectChange(Boolean connected) {

	}	

}
