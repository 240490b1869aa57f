/*
 * Drives an external barcode scanner service through broadcasts. open registers a receiver and
 * sends an open request tagged 100; close sends a close request tagged 200 and then unregisters.
 * The receiver passes decoded bytes to the subclass's onScan. It also records the handle and a
 * status string from the success and failure callbacks. The handle taken from a success reply goes
 * into later open and close requests, so close should follow open on the same Activity that
 * registered the receiver.
 */
package com.evvador.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BlueBirdBarcode {

    /**
     * Set from the sequence tag of success replies, and set to closed by a use-timeout failure.
     */
    private String mCurrentStatus;
    private boolean mIsOpened = false;
    /**
     * Handle from the latest success reply, 0 until one arrives. It is sent with close and with
     * repeated open calls.
     */
    private int mBarcodeHandle;
    private boolean mIsReceiverRegistered = false;
    private static final String STATUS_OPEN = "STATUS_OPEN";
    private static final String STATUS_CLOSE = "STATUS_CLOSE";
    private static final String STATUS_TRIGGER_ON = "STATUS_TRIGGER_ON";
    private Activity activity;

    public abstract void onScan(String value);

    public BlueBirdBarcode (Activity a) {
        activity = a;
    }

    /**
     * open calls this on every invocation, so calling open again before close registers the
     * receiver again.
     */
    private void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA);
        iFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
        iFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED);

        activity.registerReceiver(mReceiver, iFilter);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        // The registered flag is cleared after unregistering, so a second unregister call does nothing.
        if(mIsReceiverRegistered){
            activity.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing sequence tag reads as 0, which matches none of the status branches below.
            int seqID = intent.getIntExtra(Constants.EXTRA_INT_DATA3, 0);

            if(action.equals(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA)) {
                intent.getIntExtra(Constants.EXTRA_HANDLE, 0);

                byte[] byteData = intent.getByteArrayExtra(Constants.EXTRA_BARCODE_DECODING_DATA);
                // The bytes are turned into text with the platform default charset. A decoding
                // callback without data is ignored.
                if(byteData != null) {
                    onScan(new String(byteData));
                }

            } else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS)) {
                // Every success reply overwrites the handle, whatever its sequence tag.
                mBarcodeHandle = intent.getIntExtra(Constants.EXTRA_HANDLE, 0);
                if (seqID == 100)	// open function success
                    mCurrentStatus = STATUS_OPEN;
                else if (seqID == 200) // close function success
                    mCurrentStatus = STATUS_CLOSE;
                else if (seqID == 300) // startScan function success
                    mCurrentStatus = STATUS_TRIGGER_ON;

                showToast("Barcode SUCCESS:" + mBarcodeHandle);

            } else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {

                // A missing error code reads as 0 and falls through to the generic message in the
                // final branch.
                int errorCode = intent.getIntExtra(Constants.EXTRA_INT_DATA2, 0);
                // These codes match the ERROR_ values in Constants. Only the use-timeout code
                // changes mCurrentStatus.
                if (errorCode == Constants.ERROR_BARCODE_DECODING_TIMEOUT) {
                    showToast("Failed result : Decode Timeout / seq : " + seqID);
                } else if (errorCode == Constants.ERROR_NOT_SUPPORTED) {
                    showToast("Failed result : Not Supoorted / seq : " + seqID);
                } else if (errorCode == Constants.ERROR_BARCODE_ERROR_USE_TIMEOUT) {
                    mCurrentStatus = STATUS_CLOSE;
                    showToast("Failed result : Use Timeout / seq : " + seqID);
                } else if (errorCode == Constants.ERROR_BARCODE_ERROR_ALREADY_OPENED) {
                    showToast("Failed result : Already opened / seq : " + seqID);
                } else {
                    showToast("Failed result : " + errorCode + " / seq : " + seqID);
                }
            }
        }
    };

    // No : 100
    public void open() {
        registerReceiver();
        Intent i = new Intent();
        i.setAction(Constants.ACTION_BARCODE_OPEN);
        // The handle is added only on a repeated open. mIsOpened turns true as soon as the request
        // is sent, before any reply confirms it.
        if (mIsOpened) {
            i.putExtra(Constants.EXTRA_HANDLE, mBarcodeHandle);
        }
        i.putExtra(Constants.EXTRA_INT_DATA3, 100);
        activity.sendBroadcast(i);
        mIsOpened = true;
        showToast("BARCODE_OPEN");
    }

    // No : 200
    public void close() {
        Intent i = new Intent();
        i.setAction(Constants.ACTION_BARCODE_CLOSE);
        // Sends the stored handle even if no success reply ever set it, in which case it is 0. The
        // receiver is unregistered right after the broadcast is sent.
        i.putExtra(Constants.EXTRA_HANDLE, mBarcodeHandle);
        i.putExtra(Constants.EXTRA_INT_DATA3, 200);
        activity.sendBroadcast(i);
        mIsOpened = false;
        showToast("BARCODE_CLOSE");
        unregisterReceiver();
    }

    private void showToast(String text) {
    }

    /**
     * Action strings and extra keys of the scanner broadcast interface, plus the negative error
     * codes compared against EXTRA_INT_DATA2 in failed callbacks.
     */
    class Constants {

        /**
         ******************* INTENT EXTERNAL COMMAND ID *******************
         */
        // barcode
        public static final String ACTION_BARCODE_SET_TRIGGER 	    = "kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER";
        public static final String ACTION_BARCODE_SET_DEFAULT_PROFILE = "kr.co.bluebird.android.bbapi.action.BARCODE_SET_DEFAULT_PROFILE";
        public static final String ACTION_BARCODE_SETTING_CHANGED 	 = "kr.co.bluebird.android.bbapi.action.BARCODE_SETTING_CHANGED";

        /**
         ******************* INTENT CALLBACK ACTION *******************
         */
        // BARCODE
        public static final String ACTION_BARCODE_OPEN 					= "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
        public static final String ACTION_BARCODE_CLOSE 				= "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
        public static final String ACTION_BARCODE_CALLBACK_DECODING_DATA		= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";
        public static final String ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS 		= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
        public static final String ACTION_BARCODE_CALLBACK_REQUEST_FAILED 		= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED";
        public static final String ACTION_MDM_BARCODE_SET_MODE = "kr.co.bluebird.android.bbapi.action.MDM_BARCODE_SET_MODE";
        public static final String ACTION_MDM_BARCODE_SET_DEFAULT = "kr.co.bluebird.android.bbapi.action.MDM_BARCODE_SET_DEFAULT";
        public static final String ACTION_MDM_BARCODE_SET_SYMBOLOGY = "kr.co.bluebird.android.bbapi.action.MDM_BARCODE_SET_SYMBOLOGY";


        /**
         ***************** COMMON PARAMETERS
         */
        public static final String EXTRA_HANDLE = "EXTRA_HANDLE";
        public static final String EXTRA_STR_DATA1 = "EXTRA_STR_DATA1";
        public static final String EXTRA_INT_DATA2 = "EXTRA_INT_DATA2";
        public static final String EXTRA_INT_DATA3 = "EXTRA_INT_DATA3";


        /**
         * **************** BARCODE - PARAMETERS
         */
        // barcode
        public static final String EXTRA_BARCODE_DECODING_DATA = "EXTRA_BARCODE_DECODING_DATA";
        public static final String EXTRA_BARCODE_TRIGGER 	= "EXTRA_BARCODE_TRIGGER";
        public static final String EXTRA_BARCODE_PROFILE_NAME = "EXTRA_BARCODE_PROFILE_NAME";
        public static final String EXTRA_BARCODE_BOOT_COMPLETE = "EXTRA_BARCODE_BOOT_COMPLETE";

        public static final int MDM_MSR_MODE__SET_READING_TIMEOUT = 0x0000;


        /**
         * ***************** COMMON CONSTANT
         */
        public static final int ERROR_FAILED 		 	 = -1;
        public static final int ERROR_NOT_SUPPORTED 	 = -2;
        public static final int ERROR_NO_RESPONSE 	 = -4;
        public static final int ERROR_BATTERY_LOW			 = -5;
        public static final int ERROR_BARCODE_DECODING_TIMEOUT 	 = -6;
        public static final int ERROR_BARCODE_ERROR_USE_TIMEOUT  = -7;
        public static final int ERROR_BARCODE_ERROR_ALREADY_OPENED = -8;
    }
}
