/*
 * Drives a USB HID reader with a fixed vendor and product ID through UsbController, and reports
 * events to the caller's SecureHeadUsbHidMsg. Call registerListen first: it registers for device
 * events and also tries to connect at once. Later, attach events retry init, while detach and
 * not-found events restart connection checking. The connected flag is set only after a successful
 * init and cleared on detach, and startSwipeCard refuses to run while it is false. Each command
 * method sends a fixed byte frame along with a numeric id to the controller.
 */
package com.zallatia.usbhid.securehead.sdk;

import android.content.Context;

import java.io.File;

public class SecureHeadUsbHid {
    private static final String  LOG_PREFIX = "IDT_SecureHead_Log_Txt_";
    
	private static final int VID = 0xacd;	// 2765
	private static final int PID = 0x2010;  		// 8208
	
	private static final String SDK_VER_STRING = "SecureHead USB-HID SDK Ver 0.5";
	
	private static final String TAG = "SecureHead USB-HID SDK";


	private final SecureHeadUsbHidMsg _msg;
	private UsbController _usb = null;
	/**
	 * Volatile, so that writes made by the listener callbacks are visible to callers reading
	 * isReaderConnected.
	 */
	private volatile boolean _state_isConnected;
	private Context _context;
	

	public SecureHeadUsbHid(SecureHeadUsbHidMsg msg, Context context){  
		this._msg = msg;
		this._context = context;
		// The controller gets both the caller's message sink and the inner listener, so device
		// events reach this class and the caller.
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID);
		_state_isConnected = false;
	}
	
	/**
	 * Enabling opens a log in the directory from getDir_externalOrSandbox, using LOG_PREFIX;
	 * disabling closes it. Verbose logging follows the same flag.
	 */
	public void setSaveLogEnable(boolean enable_saveLogs){
    	if(enable_saveLogs){
			SDKLog.open(Common.getDir_externalOrSandbox(this._context), LOG_PREFIX);
    	}else{
    		SDKLog.close();
    	}
    	SDKLog.setEnableVerbose(enable_saveLogs);
	}
	
	/**
	 * Deletes the prefixed log files in the same directory and returns whatever SDKLog.deleteLogs
	 * reports.
	 */
	public int deleteLogs(){
		return (SDKLog.deleteLogs(new File(String.valueOf(Common.getDir_externalOrSandbox(this._context))), LOG_PREFIX));
	}
	
	/**
	 * The receiver is registered before init, so a device that is attached later still triggers
	 * onDeviceAttached even if this first init fails.
	 */
	public void registerListen(){
		_usb.registerReceiver();
		if(_usb.init()){ 
			_state_isConnected = true;
			_msg.onReceiveMsgConnected();
		}
	}	
	
	public void unregisterListen(){
		_usb.unregisterReceiver();
	}
	
	public boolean isReaderConnected(){
		return _state_isConnected;
	}
	
	/**
	 * Returns false without touching the device while it is not connected. The caller is notified
	 * to swipe only when enableSwipe succeeds.
	 */
	public boolean startSwipeCard(){
		
		if( _state_isConnected == false){
			return false;
		}
		if(_usb.enableSwipe()){
			_msg.onReceiveMsgToSwipeCard();
			return true;
		}	
		return false;
	}
	
	public void stopSwipeCard(){
		_usb.disableSwipe();
	}
	
	/**
	 * Always returns true, whatever the controller does with the value.
	 */
	public boolean setTimeoutOfSwipeCard(int sec){
		_usb.setTimeoutOfSwipeCard(sec);
		return true;
	}
	
	public boolean sendCommandEnableTDES(){
		SDKLog.i(TAG, "To send EnableTDES command...");
        byte[] sCommand = new byte[]{02, 0x53, 0x4C, 01, 0x31, 03, 0x2E};
		return _usb.sendCommand(sCommand, 1);
	}
	
	public boolean sendCommandEnableAES(){
		SDKLog.i(TAG, "To send EnableAES command...");
        byte[] sCommand = new byte[]{02, 0x53, 0x4C, 01, 0x32, 03, 0x2D};
        return _usb.sendCommand(sCommand, 2);
	}
	
	public boolean sendCommandGetVersion(){
		SDKLog.i(TAG, "To send GetVersion command...");
        byte[] sCommand = new byte[]{02, 0x52, 0x22, 03, 0x71};
        return _usb.sendCommand(sCommand, 3);
	}
	
	public boolean sendCommandGetSettings(){
		SDKLog.i(TAG, "To send GetSettings command...");
        byte[] sCommand = new byte[]{02, 0x52, 0x1f, 03, 0x4c};
        return _usb.sendCommand(sCommand, 4);
	}
	
	public boolean sendCommandDefaultGeneralSettings(){
		SDKLog.i(TAG, "To send SetDefaultSettings command...");
        byte[] sCommand = new byte[]{02, 83, 24, 03, 74};
        return _usb.sendCommand(sCommand, 6);
	}
	
	public boolean sendCommandGetSerialNumber(){
		SDKLog.i(TAG, "To send GetSerialNumber command...");
        byte[] sCommand = new byte[]{02, 82, 78, 03, 29};
        return _usb.sendCommand(sCommand, 7);
	}
	
	public boolean sendCommandGetNextKSN(){
		SDKLog.i(TAG, "To send GetNextKSN command...");
        byte[] sCommand = new byte[]{02, 82, 81, 03, 02};
        return _usb.sendCommand(sCommand, 8);
	}
	
	public boolean sendCommandEnableErrNotification(){
		SDKLog.i(TAG, "To send EnableErrorNotification command...");
        byte[] sCommand = new byte[]{02, 83, 25, 01, 0x34, 03, 126};
        return _usb.sendCommand(sCommand, 9);
	}
	
	public boolean sendCommandDisableErrNotification(){
		SDKLog.i(TAG, "To send DisableErrorNotification command...");
        byte[] sCommand = new byte[]{02, 83, 25, 01, 0x30, 03, 122};
        return _usb.sendCommand(sCommand, 10);
	}
	
	public boolean sendCommandEnableExpDate(){
		SDKLog.i(TAG, "To send EnableExpirationDate command...");
        byte[] sCommand = new byte[]{02, 83, 80, 01, 0x31, 03, 50};
        return _usb.sendCommand(sCommand, 11);
	}
	
	public boolean sendCommandDisableExpDate(){
		SDKLog.i(TAG, "To send DisableExpirationDate command...");
        byte[] sCommand = new byte[]{02, 83, 80, 01, 0x30, 03, 51};
        return _usb.sendCommand(sCommand, 12);
	}
	
	public boolean sendCommandEnableForceEncryption(){
		SDKLog.i(TAG, "To send EnableForceEncryption command...");
        byte[] sCommand = new byte[]{02, 83, 0x84 - 256, 01, 51, 03, 0xe4 - 256};
        return _usb.sendCommand(sCommand, 13);
	}
	
	public boolean sendCommandDisableForceEncryption(){
		SDKLog.i(TAG, "To send DisableForceEncryption command...");
        byte[] sCommand = new byte[]{02, 83, 0x84 - 256, 01, 48, 03, 0xe7 - 256};
        return _usb.sendCommand(sCommand, 14);
	}
	
	/**
	 * The int is cast to a byte before it is clamped to 0..6. For example, 9 becomes 6 and -3
	 * becomes 0, but 300 wraps to 44 and then clamps to 6, while 200 wraps to -56 and then clamps
	 * to 0.
	 */
	public boolean sendCommandSetPrePAN(int lengthOfPrePAN){
		SDKLog.i(TAG, "To send SetPrePAN command...");
        byte len = (byte) lengthOfPrePAN;
        if( len< 0){
        	len = 0;
        }
        if(len > 6){
        	len = 6;
        }
        // last byte is the LRC of the command
        byte[] sCommand = new byte[]{02, 83, 73, 01, len, 03, (byte) (len ^ 0x1a)};
        return _usb.sendCommand(sCommand, 14);
        
	}
	
	
	/**
	 * Receives device events from UsbController and keeps the connected flag and the caller's
	 * notifications in step with them.
	 */
	private class UsbControllerMsgImpl implements UsbControllerMsg {

		@Override
		public void onDeviceAttached() {
			// Repeats registerListen's connect path, so a device that is plugged in later is
			// marked connected only once init succeeds.
			if(_usb.init()){ 
				_state_isConnected = true;
				_msg.onReceiveMsgConnected();
			}
	     
		}

		@Override
		public void onDeviceDetached() {
			// The flag is cleared before the caller is notified, so a caller checking
			// isReaderConnected from that callback sees false.
			_state_isConnected = false;
			_msg.onReceiveMsgDisconnected();
			if(_usb != null){
				_usb.startCheckingConnection();
			}

		}

		@Override
		public void onDeviceNotFound() {
			if(_usb != null){
				_usb.startCheckingConnection();
			}
		}

	}
	
	/**
	 * Static, so the version text can be read without creating an instance or a device connection.
	 */
	public static String getSDKVersionInfo(){
		return SDK_VER_STRING;
	}
}
