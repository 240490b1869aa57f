package com.zallatia.usbhid.securehead.sdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbController {

	private static final String TAG = "SecureHead USB-HID SDK: USB Controller";
	private final static String ACTION_USB_PERMISSION = "com.zallatia.usbhid.securehead.USB_PERMISSION";
	private final static int PAUSE_SWIPE_READ = 1000; //Unit measured: ms
	private final static int PAUSE_COMMAND_READ = 30; //Unit measured: ms
	private final static int PAUSE_BEFORE_READ_BUFFER = 500; //Unit measured: ms
	private final static int PAUSE_BEFORE_READ_BUFFER_LONGER = 1000; //Unit measured: ms
	
	private final int VID;
	private final int PID;
	
	private UsbDevice usbDevice; 
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection; 		
	private UsbEndpoint epIn; 
	
	private Context ctx;
	private UsbManager mManager;
	private SecureHeadUsbHidMsg _msg;
	private UsbControllerMsg _usbMsg;
	private IPermissionListener mlistener;
	private BroadcastReceiver mPermissionReceiver;
	private BroadcastReceiver mUsbReceiver;
	private PendingIntent pi;
	private IntentFilter mUsbFilter;
	private SwipeDataReceiver swipeThread;
	private CommandDataReceiver commandThread;
	private CheckDeviceThread checkThread;
	
	private volatile boolean permissionPending = false;
	private boolean waitingForResult;
	private int swipeCount;
	private int swipeTimeoutSec;
	
	private int cmdID;
	
	private byte[] cmdBuffer;
	private int dataCount;
	private String cmdBufferRet;
	private byte[] previousCmdBuffer;
	
	private byte[] swipeBuffer;
		
	private class CheckDeviceThread extends Thread {
		boolean res = false;
		public void run(){
			try { sleep(300); } catch (InterruptedException e) { e.printStackTrace();}
			while(!res && mManager != null){
				res = initWithThread();
				try { sleep(2000); } catch (InterruptedException e ) { e.printStackTrace(); }
			}
		}
	}
	
	private interface IPermissionListener {
		void onPermissionDenied(UsbDevice d);
	}
	
	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;
		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				permissionPending = false;
				SDKLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {					
					SDKLog.i(TAG, "User granted permission");
					_usbMsg.onDeviceAttached();
				}
				else {
					SDKLog.i(TAG, "User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}
		}
	}
	
	
	public UsbController(Context context, SecureHeadUsbHidMsg msg, UsbControllerMsg usbMsg, int vid, int pid){
		usbDevice = null;
		usbInterface = null;
		connection = null;
		epIn = null;
		
		ctx = null;
		mManager = null;
		_msg = null;
		_usbMsg = null;
		mlistener = null;
		mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {		
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Permission denied on " + d.getDeviceId());
			}
		});	

		mUsbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						if ((device.getVendorId() == VID) && (device.getProductId() == PID)) {
							SDKLog.i(TAG, "USB device detached: " + device.getVendorId());
							if( _usbMsg != null && _msg != null ){
								_msg.onReceiveMsgDisconnected();
								_usbMsg.onDeviceDetached();
							}
						}
					}
				}
			}
		};

		pi = null;
		mUsbFilter = null;
				
		ctx = context;
		VID = vid;
		PID = pid;
		_msg = msg;
		_usbMsg = usbMsg;
	
		waitingForResult = false;
		swipeCount  = 0;
		cmdID = -1;
		dataCount = 0;
		cmdBufferRet = "";
		previousCmdBuffer = null;
		swipeBuffer = new byte[1024];
		cmdBuffer = new byte[8];
		swipeTimeoutSec = 20;
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}
		
	public boolean init(){
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing SecureHead");
				mManager.requestPermission(d, pi);
			}
		};
					
		if(findSecureHead(mlistener)){
			SDKLog.i(TAG, "SecureHead is found.");
			return true;	
		}	
		else{
			SDKLog.i(TAG, "SecureHead is not found.");
			_usbMsg.onDeviceNotFound();
			return false;
		}
	}
	
	public boolean initWithThread(){
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				if(permissionPending) return;
				permissionPending = true;
				SDKLog.i(TAG, "Asking a permission for accessing SecureHead");
				mManager.requestPermission(d, pi);
			}
		};
					
		if(findSecureHead(mlistener)){
			SDKLog.i(TAG, "SecureHead is found.");
			return true;	
		}	
		else return false;
	}
	
	public void startCheckingConnection(){
		SDKLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	
	public void registerReceiver(){
		SDKLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		if (mUsbFilter == null) {
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);  		
		}   
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}
	
	public void unregisterReceiver(){
		SDKLog.i(TAG, "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);	
		ctx.unregisterReceiver(mPermissionReceiver);
		
		close();		
		mUsbFilter = null;	
	}
	
	//swipe polling task will continue until swipe time out is reached; 
	public boolean enableSwipe(){	
		if(connection != null && !waitingForResult){			
			SDKLog.i(TAG, "SDK starts polling card data from reader.");
			swipeThread = new SwipeDataReceiver();
			waitingForResult = true;
			swipeCount = 0;
			swipeThread.start();
			return true;
		}
		else return false;
	}
	
	//thread polling task should be stopped; 
	public void disableSwipe(){
		SDKLog.i(TAG, "SDK stops polling card data from reader.");
		if(swipeThread != null){
			swipeThread.close();
			swipeThread.interrupt();
			if(swipeThread != Thread.currentThread()){
				try { swipeThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		waitingForResult = false;
	}

	public void setTimeoutOfSwipeCard(int sec){
		SDKLog.i(TAG, "Timeout for card swipe changed to " + sec + " seconds.");
		swipeTimeoutSec = sec;	
	}
	
	public boolean findSecureHead(IPermissionListener listener) {		
		if (mManager == null){
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		}
		usbDevice = null;
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {			
			usbDevice = deviceIterator.next();
		    if ((usbDevice.getVendorId() == VID) && (usbDevice.getProductId() == PID)) {
		    	if (!mManager.hasPermission(usbDevice))
		    		listener.onPermissionDenied(usbDevice);   	
		    	break;
		    }
		    else
		    	usbDevice = null;
		}

		if (usbDevice == null) {
			return false;
		}

		usbInterface = usbDevice.getInterface(0);
		connection = mManager.openDevice(usbDevice);
	
		if (connection == null) {			
			return false;
		}

		connection.claimInterface(usbInterface, true);
	
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if ((usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) &&
					(usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)) {				
				epIn = usbInterface.getEndpoint(i);
			}
		}
		return (epIn == null) ? false : true;		
	}
	
	private class CommandDataReceiver extends Thread {
		public void run(){
			while(dataCount<40){				
				try { sleep(PAUSE_COMMAND_READ); } catch (InterruptedException e) { e.printStackTrace(); }
					
				if(readCommandBuffer() > 0){	
					if(isDataRepeated()){					
						byte[] realCmdBuffer = Common.getBytesFromHexString(cmdBufferRet);
						byte[] checkRet = trimCommandResponse(realCmdBuffer);
						if(checkRet != null){
							SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(checkRet, checkRet.length));
							_msg.onReceiveMsgCommandResult(cmdID, checkRet);
						}
						else{
							SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(103);
						}
						break;
					}
					else{				
						cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer, 8);
					}
				}
				else if(cmdBufferRet.length() >= 16){	
					byte[] realCmdBuffer = Common.getBytesFromHexString(cmdBufferRet);
					byte[] checkRet = trimCommandResponse(realCmdBuffer);
					if(checkRet != null){
						SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(checkRet, checkRet.length));
						_msg.onReceiveMsgCommandResult(cmdID, checkRet);
					}
					else{
						SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
						_msg.onReceiveMsgFailureInfo(103);
					}
					break;
				}
				dataCount++;
			}
			
			if(dataCount >= 40){
				dataCount = 0;
				_msg.onReceiveMsgCommandTimeout();
			}
			waitingForResult = false;
		}
	}
	
	private class SwipeDataReceiver extends Thread {
		private volatile boolean swipeCancelled = false;
		public void run(){
			while(swipeCount<swipeTimeoutSec && !swipeCancelled){
				Arrays.fill(swipeBuffer, (byte)0);
				int ret = readBuffer(swipeBuffer);
				if(ret > 0){
					byte[] realBuffer = parseCardData(swipeBuffer);
					if(realBuffer != null){
						if(realBuffer[0] == 0x02){
							SDKLog.i(TAG, "Card data received: " + Common.getHexStringFromBytes(realBuffer, realBuffer.length));
						}
						else {
							SDKLog.i(TAG, "Card data received: clean text cannot shown shown in Log");
						}
						_msg.onReceiveMsgCardData(realBuffer);
						break;
					}					
				}
				else{
					try { sleep(PAUSE_SWIPE_READ); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				swipeCount ++;
			}
			
			if(swipeCount >= swipeTimeoutSec){
				_msg.onReceiveMsgSwipeTimeout();
			}
			waitingForResult = false;
		}
		
		public void close(){
			swipeCancelled = true;
		}
		
		private byte[] parseCardData(byte[] msData){
			int i = msData.length - 1;
			for(; i>=0; i--){
				if(msData[i] != 0)break;
			}		
			if(i<0) return null;
			else{			
				byte[] result = new byte[i+1];
				System.arraycopy(msData, 0, result, 0, i+1);			
				return result;
			}
		}
	}
		
	//one command only one call to this function; 
	public boolean sendCommand(byte[] msg, int cmdid){ 
		if(connection != null && !waitingForResult){
			//check if the current command thread is done;
			if(commandThread != null && commandThread.isAlive()){
				SDKLog.i(TAG, "Failed to send a command: ");
				return false;
			}
			cmdID = cmdid;
			connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, msg, msg.length, 0);	
			if(cmdID == 0x06){
				try { Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			else {
				try { Thread.sleep(PAUSE_BEFORE_READ_BUFFER); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			
			commandThread = new CommandDataReceiver();
			waitingForResult = true;
			cmdBufferRet = "";
			dataCount = 0;
			previousCmdBuffer = null;
			commandThread.start();
			return true;
		}
		else{
			SDKLog.i(TAG, "Failed to send a command: ");
			return false;
		}
	}
	
	private int readCommandBuffer(){
		if(connection == null) return 0;
		else return connection.controlTransfer(0xA1, 0x01, 0x0300, 0x00, cmdBuffer, 8, 0);
	}
	
	private int readBuffer(byte[] buffer){
		if(connection == null) return 0;
		return connection.bulkTransfer(epIn, buffer, buffer.length, 300);	
	}
	
	public UsbDeviceConnection getConnection(){
		return connection;
	}
	
	public UsbEndpoint getEndpoint(){
		return epIn;
	}
	
	private boolean isDataRepeated(){
		if(previousCmdBuffer == null){
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
			return false;
		}
		
		for(int i=0; i<8; i++){
			if(previousCmdBuffer[i] != cmdBuffer[i]){
				System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
				return false;
			}			
		}
		return true;
	}
	
	private byte[] trimCommandResponse(byte[] commandReturn){
		byte[] retBuf = null;
		if(commandReturn[0] != '\u0006' && commandReturn[0] != '\u0015'){
			return null;
		}		
		if(commandReturn.length > 1 && (commandReturn[0] == '\u0006' || commandReturn[0] == '\u0015') && commandReturn[1] != 0x02){			
			retBuf = new byte[1];
			retBuf[0] = commandReturn[0];
			return retBuf;
		}	
		
		int i = commandReturn.length - 1;
		for(; i>=0; i--){
			if(commandReturn[i] != 0)break;
		}		
		retBuf = new byte[i+1];
		System.arraycopy(commandReturn, 0, retBuf, 0, retBuf.length);
		i = retBuf.length - 1;
		for(; i>=0; i--){
			if(retBuf[i] == 0x03)break;
		}
		
		if((retBuf[0] == 0x06 || retBuf[0] == 0x15)){
			// LRC covers STX through ETX and follows the ETX byte
			if(retBuf[1] == 0x02 && i > 2 && i + 1 < commandReturn.length){ 
				byte[] temp = new byte[i];
				System.arraycopy(retBuf, 1, temp, 0, temp.length);
				byte lrc = Common.getLRC(temp);
				if(lrc == commandReturn[i+1]){
					byte[] ret = new byte[i+2];
					System.arraycopy(commandReturn, 0, ret, 0, ret.length);
					return ret;
				}
			}
		}
		
		return retBuf;		
	}
	
	//release all resources, close connection;
	public boolean close(){
		disableSwipe();
		if(commandThread != null && commandThread != Thread.currentThread()){
			try { commandThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		if(epIn != null)
			epIn = null;
		if(connection != null){
			int i;
			for (i = 0; i < 3; i++) {
				if (connection.releaseInterface(usbInterface)) {					
					break;
				} else {
					try {								
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (i >= 3) {		
				return false;
			}
			
			connection.close();
			usbInterface = null;
			connection = null;
		}
		
		System.gc();
		return true;
	}
	
	
}
