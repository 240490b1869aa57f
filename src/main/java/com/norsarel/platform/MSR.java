package com.norsarel.platform;

import android.util.Log;

import com.norsarel.platform.internal.CancelableFileReader;
import com.norsarel.platform.nativelib.NCRMSRInfo;
import com.norsarel.platform.nativelib.NativePlatform;
import com.norsarel.platform.nativelib.NativePlatformConstants;

/**
 * Java representation of a single MSR device connected to the system.
 * 
 * It is assumed that Java clients will subclass this class to handle
 * Swipe and ConnectChange events.
 * 
 * Please note that this is native wrapping class and will throw an
 * ExceptionInInitializerError if the underlying native library fails to
 * load (for what ever reason).
 */
public abstract class MSR {
	/**
	 * Only informational messages use this tag; the load-failure message in the static block
	 * passes the literal string "TAG".
	 */
	private static final String TAG = "com.norsarel.platform.MSR";
	//used to indicate if the native library was successfully loaded
	private static boolean mLibraryLoaded = false;
	
	/**
	 * load the native library
	 */
	static {
		// A load failure is recorded rather than rethrown, so the class itself still loads and
		// every constructor call reports the failure instead.
		try {
			System.loadLibrary("ncr_native_platform_interface");
			mLibraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("TAG", String.format("Failed to load native library, %s", e.getMessage()));
			mLibraryLoaded = false;
		}
	}
	
	/**
	 * indicates the MSR type attached, and determines the format of what data is 
	 * passed into OnSwipe()
	 * UNKNOWN : no type found
	 * IDTECH : raw data from unit is in id-tech format
	 * MAGTEK1 / MAGTEK2 : raw data from unit will be given in magtek structure
	 */
	public enum MSRType {
		UNKNOWN,
		IDTECH,
		MAGTEK1, 
		MAGTEK2;
		
		/**
		 * Any code other than 1 to 3, including 0 and negatives, maps to UNKNOWN.
		 */
		public static MSRType fromInteger(int i) {
			MSRType rv = UNKNOWN;
			switch(i) {
			case 1:	rv = IDTECH; break;
			case 2: rv = MAGTEK1; break;
			case 3: rv = MAGTEK2; break;
			}
			
			return rv;
		}
	}
	
	
	/** the defined index of the primary msr */
	public final static int MSRINDEX_PRIMARY = 0;
	/** the defined index of the customer display msr */
	public final static int MSRINDEX_CUSTOMER_DISPLAY = 1;
	
	//keeps track of current msr type state
	private MSRType mMsrType;
	//the device index of a MSR
	private int mDeviceIndex;
	//connected state
	private volatile boolean mConnected;
	//used to communicate that the object is being shutdown
	private volatile boolean mStopThread;
	//reference to the worker thread object
	private MSRThread mMsrThread;
	//used to do the file based reading of the MSR
	private CancelableFileReader mFileReader;
	
	/**
	 * Query the device type of the MSR, will return UNKNOWN if the
	 * device is not connected.
	 * 
	 * @return MSRType : the raw track data type
	 */
	public MSRType getType() {
		// mMsrType keeps the last detected type after a disconnect, so the connected check keeps
		// that value from being reported.
		return getConnected() ? mMsrType : MSRType.UNKNOWN;
	}
	
	/**
	 * Retrieve the connected flag from an MSR device.
	 * 
	 * @return boolean true is connected, and false otherwise
	 */
	public boolean getConnected() {
		return mConnected;
	}
	
	/**
	 * creates the MSR for the given index and starts its read thread.
	 */
	public MSR(int index) {
		// Preconditions: the native library must be loaded, and the index must be exactly 0 or 1.
		if (mLibraryLoaded == false) {
            throw new java.lang.ExceptionInInitializerError("Failed to load native library (libncr_native_platform_interface.so)");
		}
		
		if ((index != MSRINDEX_PRIMARY) && (index != MSRINDEX_CUSTOMER_DISPLAY)) {
			throw new java.lang.ExceptionInInitializerError("Invalid index parameter");
		}
		
		//set connected flag to false
		mMsrType = MSRType.UNKNOWN;
		mDeviceIndex = index;
		mConnected = false;
		mStopThread = false;
		// The thread starts before a subclass constructor has run, so onConnectChange and onSwipe
		// can arrive before subclass fields are set.
		mMsrThread = new MSRThread();
		mFileReader = null;
		mMsrThread.setName("com.norsarel.platform.MSR");
		mMsrThread.start();
	}

	/**
	 * stops the read thread
	 */
	public void stop() {
		// This is set first so that both the read loop and the retry loop see the stop request
		// once a blocked read or the retry sleep returns.
		mStopThread = true;
		Log.i(TAG, String.format("MSR(%d) read thread stop requested...", mDeviceIndex));
		synchronized(this) {
			// A pending read exists to cancel only while connected. Otherwise the thread is in the
			// 1000 ms retry delay or has yet to open, and sees mStopThread.
			if (mConnected) {
				try {
					mFileReader.cancelRead();
				} catch (PlatformException ex) {
					Log.i(TAG, String.format("MSR(%d) Failed to cancel pending read, %s", mDeviceIndex, ex.getMessage()));
				}
				mMsrThread.interrupt();
			}
		}
		
		try {
			Log.d(TAG, "Joining Thread");
			// The 2000 ms wait covers the 1000 ms retry delay. If a read never returns, stop()
			// still returns after 2000 ms with the thread alive.
			mMsrThread.join(2000);
		} catch (InterruptedException e) {
			Log.d(TAG, "stop:exception", e);
		}
	}

	/**
	 * wraps raw data from the MSR in track data, and passes it to the user.
	 * 
	 * @param rawData : the raw data from the MSR
	 */
	protected void parseMSRData(byte[] rawData) {
		onSwipe(new MSRTrackData(mMsrType, rawData));
	}

	/**
	 * worker thread that connects to the MSR and reads swipes
	 */
	class MSRThread extends Thread {
		/**
		 * One read takes at most 1024 bytes, which covers the 887-byte MAGTEK1 structure.
		 */
		private final int READ_BUFF_SIZE = 1024;
		
		private void close() {
			synchronized(MSR.this) {
				//if you cancel, it can error out then you can leak out to here
				if ((mFileReader == null) || (mFileReader.isOpen() == false)) {
					Log.e(TAG, String.format("MSR(%d) attempted close on object that is not open", mDeviceIndex));
				} else {
					if (mFileReader.close() == false) {
						Log.e(TAG, String.format("MSR(%d) Close operation failed", mDeviceIndex));
					}
				}
			}
		}
		
		private boolean open() {
			synchronized(MSR.this) {
				// The type is reset first, so a failed lookup leaves UNKNOWN rather than the type
				// of an earlier device.
				mMsrType = MSRType.UNKNOWN;
				if (mStopThread) {
					return false;
				}
				NCRMSRInfo msrInfo = new NCRMSRInfo();
				int rv = NativePlatform.MsriFindDevice(mDeviceIndex, msrInfo);
				
				if (NativePlatformConstants.NPI_ERROR_SUCCESS != rv) {
					return false;
				}
				
				mMsrType = MSRType.fromInteger(msrInfo.getType());
				
				// A new reader is created on every attempt. If open fails, false is returned and
				// run() retries after the delay.
				mFileReader = new CancelableFileReader();
				try {
					mFileReader.open(msrInfo.getName());
				} catch (PlatformException e) {
					return false;
				}
				
				mConnected = true;
				return true;
			}
		}
		
		private void loopRead() {
			byte[] readBuffer = new byte[READ_BUFF_SIZE];
			
			do
			{
				try {
					int dataRead = mFileReader.read(readBuffer);
	
					Log.v(TAG, String.format("MSR(%d) swipe read", mDeviceIndex));
	
					// Data that arrives after an interrupt is dropped, so no onSwipe is delivered
					// once stop() has interrupted the thread.
					if ( dataRead > 0 && !isInterrupted()) {
					//need to determine if my thread was interupted.
						byte[] rawSwipeData = new byte[dataRead];
						// Copying exactly dataRead bytes lets the next read reuse the buffer, and
						// the callback never sees trailing bytes from an earlier swipe.
						System.arraycopy(readBuffer, 0, rawSwipeData, 0, rawSwipeData.length);
						parseMSRData(rawSwipeData);
					}
				} catch (PlatformException e) {
					Log.i(TAG, String.format("MSR(%d) File read failed with [%s]", mDeviceIndex, e.getMessage()));
					// Any read failure ends the loop, including the one caused by cancelRead() in
					// stop(). run() then closes the reader and reports the disconnect.
					break;
				}
				
			} while(!isInterrupted() && mStopThread != true);
		}
		
		public void run() {
			super.run();
			Log.i(TAG, String.format("MSR(%d) read thread starting...", mDeviceIndex));
			while (true) {
				// onConnectChange(false) is only sent after a successful connect, so failed open
				// attempts raise no events.
				mConnected = open();
				if (mConnected) {
					Log.i(TAG, String.format("MSR(%d) connected", mDeviceIndex));
					onConnectChange(mConnected);
					loopRead();
					close();
					mConnected = false;
					Log.i(TAG, String.format("MSR(%d) disconnected", mDeviceIndex));
					onConnectChange(mConnected);
				}

				// This is checked after every attempt, so stop is polled about once per second
				// even while the device stays absent.
				if (isInterrupted() || mStopThread == true) {
					break;
				}
	
			//wait in between each connect retry.
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					Log.d(TAG, String.format("MSR(%d) connect retry delay interrupted, %s", mDeviceIndex, e.getMessage()));
					// An interrupt during the delay ends the thread rather than retrying.
					break;
				}
			}
			Log.i(TAG, String.format("MSR(%d) read thread stopping...", mDeviceIndex));
		}
	}
	
	/**
	 * notification for state changes from the MSR unit. 
	 * 
	 * @param connected
	 *            : true if connected, false otherwise
	 */
	abstract protected void onConnectChange(Boolean connected);

	/**
	 * call back for when a card has been read. 
	 * 
	 * 
	 * @param trackData : the data read. 
	 * 
	 * 
	 * 
	 */
	abstract protected void onSwipe(MSRTrackData trackData);
}
