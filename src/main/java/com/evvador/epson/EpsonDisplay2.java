/*
 * Writes two rows of text to an Epson customer line display through the ePOS2 SDK. Each
 * runLineDisplaySequence call builds a new LineDisplay, queues an initialise and the two rows,
 * connects over TCP or Bluetooth and sends. The SDK then reports the result through onDispReceive,
 * which disconnects and drops the object. The sending method and the teardown in the callback both
 * lock this instance, so they do not run at the same time.
 */
package com.evvador.epson;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evvador.printing.DevicePrinter;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.linedisplay.LineDisplay;
import com.epson.epos2.linedisplay.ReceiveListener;

public class EpsonDisplay2 implements ReceiveListener {

    private static String TAG = "EpsonDisplay2";
    private String address;

    private LineDisplay mLineDisplay = null;

    private boolean isSending;

    /**
     * Width of one display row in characters, used to fit the top row.
     */
    private static int ROW_LENGTH = 20;

    public EpsonDisplay2(Context context, String ip, String connectionMode) {
        // The address becomes "TCP:" + ip for the Wi-Fi/Ethernet mode and "BT:" + ip for any other
        // mode.
        String deviceTarget = (connectionMode.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString()) ? "TCP" : "BT");
        address = deviceTarget + ":" + ip;
        Log.d(TAG, "EpsonDisplay is called");
        isSending = false;
    }

    protected String padRight(String s, int n) {

        // Left-aligns s and pads it with spaces to width n; a longer s is returned whole, not cut.
        return String.format("%1$-" + n + "s", s);
    }

    public void runLineDisplaySequence(Activity activity, String left, String right, String bottom) {
        Log.d(TAG, "runLineDisplaySequence 2 is called");
        // Builds a 20-character top row with right flush at the end, padding or cutting left to
        // fit the space before it. For "Total" and "12.50", 10 characters fit, so left is padded
        // to 15 and the row is "Total", 10 spaces, "12.50"; an 18-character left would be cut to
        // 15.
        runLineDisplaySequence(activity, ((left.length() + right.length()) > ROW_LENGTH ? left.substring(0, ROW_LENGTH - right.length()) : padRight(left, ROW_LENGTH - right.length())) + right, bottom);
    }

    public synchronized boolean runLineDisplaySequence(Activity activity, String textData1, String textData2) {
        Log.d(TAG, "runLineDisplaySequence 1 is called");
        if (isSending) {
            Log.d(TAG, "isSending");
            return false;
        }
        // A sequence still connected is closed first, so its connection is not left open.
        disconnectDisplay();
         if (!initializeObject(activity)) {
            return false;
        }

        // Failures before connecting only release the object, since there is no connection to
        // close.
        if (!createDisplayData( textData1, textData2)) {
            finalizeObject();
            return false;
        }
        if (!connectDisplay()) {
            finalizeObject();
            return false;
        }

        try {
            // The connection stays open after a successful send; it is closed in onDispReceive, or
            // here if sending throws.
            mLineDisplay.sendData();
        } catch (Exception e) {
            ShowMsg.showException(e, "sendData");
            disconnectDisplay();
            return false;
        }

        return true;
    }

    private boolean initializeObject(Context ctx) {
        try {
            // display model code
            mLineDisplay = new LineDisplay(2, ctx);
        }
        catch (Exception e) {
            ShowMsg.showException(e, "LineDisplay");
            return false;
        }

        // Registers this object so the send result arrives in onDispReceive.
        mLineDisplay.setReceiveEventListener(this);   //set callback

        return true;
    }

    private void finalizeObject() {
        if (mLineDisplay == null) {
            return;
        }

        // Clears queued commands and detaches the listener before dropping the reference; a null
        // mLineDisplay is what the other methods test for.
        mLineDisplay.clearCommandBuffer();
        mLineDisplay.setReceiveEventListener(null);

        mLineDisplay = null;
        isSending = false;
    }

    private boolean connectDisplay() {
        Log.d(TAG, "connectDisplay is called");
        if (mLineDisplay == null) {
            return false;
        }

        try {

            // Waits up to 1500 ms for the connection.
            mLineDisplay.connect(address, 1500/**ms*/);
        }
        catch (Epos2Exception e) {
            Log.e(TAG, "Epos2Exception "+e.getMessage());
            return false;
        }

        Log.d(TAG, "connectDisplay "+mLineDisplay.getStatus().toString());
        Log.d(TAG, "connectDisplay OK");
        return true;
    }

    private void disconnectDisplay() {
        if (mLineDisplay == null) {
            return;
        }

        Log.d(TAG, "disconnectDisplay is called");
        try {
            // A failed disconnect is only logged; the object is released regardless.
            mLineDisplay.disconnect();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception "+e.getMessage());
        }

        Log.d(TAG, "disconnectDisplay OK");

        finalizeObject();
    }

    private boolean createDisplayData(String textData1, String textData2) {
        if (mLineDisplay == null) {
            return false;
        }

        // Tracks the command being queued so the error shown names the one that threw.
        String method = "";
        try {
            method = "addInitialize";
            mLineDisplay.addInitialize();
            method = "addSetCursorPosition";
            // Column 1 of row 1 takes textData1, and column 1 of row 2 takes textData2.
            mLineDisplay.addSetCursorPosition(1, 1);
            method = "addText";
            mLineDisplay.addText(textData1);
            method = "addSetCursorPosition";
            mLineDisplay.addSetCursorPosition(1, 2);
            method = "addText";
            mLineDisplay.addText(textData2);

        }
        catch (Exception e) {
            ShowMsg.showException(e, method);
            return false;
        }

        return true;
    }

    @Override
    public void onDispReceive(com.epson.epos2.linedisplay.LineDisplay lineDisplay, int code) {
        Log.d(TAG, "onDispReceive is called");
        ShowMsg.showResult(code);


        // The teardown runs on a new thread, and only if mLineDisplay is still the display that
        // reported, so a newer sequence started in the meantime is not disconnected.
        new Thread(() -> {
            synchronized (EpsonDisplay2.this) {
                if (mLineDisplay == lineDisplay) {
                    disconnectDisplay();
                }
            }
        }).start();
    }
}
