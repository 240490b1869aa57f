// Stand-in for the Bixolon printer SDK's BixolonPrinter, in place of the USB receipt printer:
// nothing is sent to the device. It reports to the handler the state it is given (message 1, arg1
// 2 when connected to a device, 0 otherwise), logs the text and bytes it is asked to print, and
// reads no status, since it has no printer to ask.
package com.bixolon.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BixolonPrinter {

    private static final String TAG = "BixolonPrinter";
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTED = 2;

    private final Handler handler;

    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        this.handler = handler;
    }

    public void connect(UsbDevice device) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, device != null ? STATE_CONNECTED : STATE_NONE, 0).sendToTarget();
    }

    public void disconnect() {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_NONE, 0).sendToTarget();
    }

    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        Log.i(TAG, "print: " + text);
    }

    public void executeDirectIo(byte[] data, boolean getResponse) {
        Log.i(TAG, "direct io: " + data.length + " bytes");
    }

    public void getStatus() {
    }

    public void getTphThermistorStatus() {
    }

    public void getPrinterId(int id) {
    }
}
