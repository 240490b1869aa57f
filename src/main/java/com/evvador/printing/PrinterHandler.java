/*
 * Takes the messages for one MobilePrinter's Wi-Fi connection. On the connected state it runs the
 * Runnable stored by MobilePrinter.connect. On a toast message it shows the text, records an
 * unavailable-printer audit entry with the host and that text, then disconnects. On print
 * completion it disconnects and clears the finalize flag that MobilePrinter sets before each
 * write.
 */
package com.evvador.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;

public final class PrinterHandler extends Handler {
    private static final String TAG = "PrinterHandler";
    /**
     * Set by MobilePrinter.connect and run on every STATE_CONNECTED message; it is not cleared
     * afterwards.
     */
    public Runnable callable;
    private MobilePrinter mServiceManager;
    private Context context;
    /**
     * Set by executeDirectIo for each write, reset by connect and by MESSAGE_PRINT_COMPLETE.
     */
    private boolean finalize;
    PrinterHandler(Context context, MobilePrinter serviceManager){
        mServiceManager = serviceManager;
        this.context = context;
        finalize = false;
    }

    boolean isFinalize() {
        return finalize;
    }

    void setFinalize(boolean finalize) {
        this.finalize = finalize;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MobilePrinter.MESSAGE_WRITE:
                break;
            case MobilePrinter.MESSAGE_DEVICE_NAME:
                // Save the connected device's name
                try {
                    String msgReveive = msg.getData().getString(MobilePrinter.DEVICE_NAME);
                    Log.e(TAG, "handleMessage() : " + msgReveive);
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage() : NO DEVICE NAME");
                }
                break;
            case MobilePrinter.MESSAGE_TOAST:
                // The toast text is also the error detail: it goes into data_2 of the audit
                // record, with the printer host in data_1.
                Log.e(TAG, msg.getData().getString("toast"));
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("data_1", mServiceManager.host);
                    hashMap.put("data_2", msg.getData().getString("toast"));
                    // AUDIT_UNVAILABLE_PRINTER : network problem trace type
                    _MainTracingManager.getInstance(context).addOperation(context, NF525_Operation.AUDIT_UNVAILABLE_PRINTER, TracingDatabaseManager.getJsonLine(context, NF525_Operation.AUDIT_UNVAILABLE_PRINTER, hashMap).toString());
                    Log.e(TAG, context.getString(R.string.error_connexion) + " : " + msg.getData().getString("toast"));
                    // Disconnecting stops the service, so later writes are dropped until connect
                    // is called again.
                    mServiceManager.disconnect();
                break;
            case MobilePrinter.MESSAGE_PRINT_COMPLETE:
                Log.e(TAG, "handleMessage() MESSAGE_PRINT_COMPLETE");
                // Each completed print closes the connection, so the next job has to connect
                // again.
                mServiceManager.disconnect();
                finalize = false;
                break;
            case MobilePrinter.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                    // STATE_CONNECTED means connected, so the callable given to connect runs now. A
                    // null callable or any error it throws is only logged, and the handler keeps
                    // running.
                    case WiFiService.STATE_CONNECTED:
                        try{
                            Log.e(TAG, "WiFiService.STATE_CONNECTED");
                            callable.run();
                        }catch(NullPointerException e){
                            Log.e(TAG, "NullPointerException " + e.getMessage());
                        }catch(Exception e){
                            Log.e(TAG, "Exception " + e.getMessage());
                        }

                        break;
                    case WiFiService.STATE_CONNECTING:
                        Log.e(TAG, "WiFiService.STATE_CONNECTING");
                        break;
                    case WiFiService.STATE_NONE:
                        Log.e(TAG, "WiFiService.STATE_NONE");
                        break;
                }
                break;
            default:
                break;
        }
    }
}
