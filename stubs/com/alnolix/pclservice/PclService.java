// Stand-in for the Ingenico PCL SDK's PclService: no terminal here and no PCL engine speaking to
// one. The bound service answers in place of the terminal: a transaction is approved for the
// amount it was given (C3 error "0000", the amount echoed back), the companion counts as paired
// once one is activated in the pairing file named by the PACKAGE_NAME and FILE_NAME extras, and
// text sent to the handle of the opened printer is logged.
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;

public class PclService extends Service implements IPclService {

    private static final String TAG = "PclService";
    /**
     * Server status byte for a paired companion.
     */
    private static final byte COMPANION_PAIRED = 16;
    /**
     * The handle that openPrinter writes into the caller's array.
     */
    private static final byte PRINTER_HANDLE = 1;

    private final IBinder binder = new LocalBinder();
    private PclUtilities pclUtil;
    private boolean printerOpen;

    public class LocalBinder extends Binder {

        public IPclService getService() {
            return PclService.this;
        }
    }

    /**
     * Log of the PCL threads; a message with arguments is a String.format pattern.
     */
    public static class PclLog {

        public static void d(String tag, String message, Object... args) {
            Log.d(tag, args.length == 0 ? message : String.format(message, args));
        }

        public static void i(String tag, String message) {
            Log.i(tag, message);
        }

        public static void w(String tag, String message) {
            Log.w(tag, message);
        }

        public static void e(String tag, String message) {
            Log.e(tag, message);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readPairing(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPairing(intent);
        return binder;
    }

    private void readPairing(Intent intent) {
        if (intent != null && intent.hasExtra("PACKAGE_NAME")) {
            pclUtil = new PclUtilities(this, intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("FILE_NAME"));
        }
    }

    @Override
    public boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut) {
        PclLog.d(TAG, "doTransaction %s %s cents, currency %s", transactionIn.getOperation(),
                transactionIn.getAmount(), transactionIn.getCurrencyCode());
        transactionOut.setAmount(transactionIn.getAmount());
        transactionOut.setC3Error("0000");
        return true;
    }

    @Override
    public boolean serverStatus(byte[] status) {
        status[0] = (pclUtil != null && pclUtil.getActivatedCompanion() != null) ? COMPANION_PAIRED : 0;
        return true;
    }

    @Override
    public void flushMessages() {
        // No terminal, so no message is ever waiting.
    }

    @Override
    public boolean printText(String text, byte[] printerHandle) {
        boolean printed = printerOpen && printerHandle != null && printerHandle[0] == PRINTER_HANDLE;
        if (printed) {
            Log.i(TAG, "terminal printer: " + text);
        }
        return printed;
    }

    @Override
    public boolean openPrinter(byte[] printerHandle) {
        printerHandle[0] = PRINTER_HANDLE;
        printerOpen = true;
        return true;
    }

    @Override
    public boolean closePrinter(byte[] printerHandle) {
        boolean wasOpen = printerOpen;
        printerOpen = false;
        return wasOpen;
    }
}
