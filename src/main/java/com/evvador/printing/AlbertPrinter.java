/*
 * Turns a stream of byte chunks into a receipt for an external print service. Callers feed chunks
 * through print(byte[]), where longer chunks become text rows and short ones are matched against
 * printer command codes, then call print() to send the gathered payload to the printer id and
 * start over. Alignment commands set state that applies to later rows, while the cash-drawer
 * command goes out as a separate action right away. A failed job is recorded as an audit tracing
 * operation plus an error log entry.
 */
package com.evvador.printing;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.telbelia.print.model.Alignment;
import com.telbelia.print.model.PrintJob;
import com.telbelia.print.model.PrintPayload;
import com.telbelia.print.model.TextRow;
import com.evvador.printing.utility.Command;
import com.evvador.utility.AppSingleton;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import io.reactivex.functions.Consumer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

public class AlbertPrinter {

    public final static String TAG = "AlbertPrinter";
    private Context ctx;

    /**
     * Built lazily by the first chunk and dropped by print(), so each job holds every row appended
     * since the previous print().
     */
    private PrintPayload printPayload;
    /**
     * Applies to every later row until another alignment command arrives; reset to null with each
     * new payload, so rows start unaligned.
     */
    private Alignment alignment;
    /**
     * Flips on each LINE_FEED command; starts false.
     */
    private boolean hasALineFeed;
    private String printerId;

    public AlbertPrinter(Context context, String printerId) {
        ctx = context;
        hasALineFeed = false;
        this.printerId = printerId;
    }

    public void connect(){}

    public void disconnect(){}

    private void cashOpenDrawerClick() {
        Log.d(TAG, "cashOpenDrawerClick is called");
        // Sent at once through the print service rather than added to the payload, so the drawer
        // opens before the pending receipt prints.
        sendAction("openCashDrawer");
    }

    private void sendAction(String action) {
        if (!AppSingleton.getInstance().printerManager.isPrinterServiceAvailable()) {
            Log.i(TAG, "Print manager is not installed or disabled");
        } else {
            Log.i(TAG, String.format("Sending action '%s' to printer with driver: %s", action, printerId));
            AppSingleton.getInstance().printerManager.sendAction(printerId, action);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void print(byte[] bytes) {

        if (printPayload == null) {
            printPayload = new PrintPayload();
            alignment = null;
        }

        // Chunks over 4 bytes are decoded as UTF-8 text; chunks of 4 bytes or fewer count only if
        // they equal a command constant exactly. So a 3-byte chunk matching no constant is
        // dropped, and a command longer than 4 bytes would be printed as text.
        if (bytes.length > 4) {
            String txt = new String(bytes, StandardCharsets.UTF_8);
            TextRow textRow = printPayload.append(txt);
            Log.d(TAG, txt);
            if (alignment != null) {
                textRow.align(alignment);
            }
        } else if (Arrays.equals(bytes, Command.LINE_FEED)) {
            if (hasALineFeed)
                hasALineFeed = false;
            else
                hasALineFeed = true;
        } else if (Arrays.equals(bytes, Command.ALIGNMENT_LEFT)) {
            alignment =  Alignment.LEFT;
        } else if (Arrays.equals(bytes, Command.ALIGNMENT_CENTER)) {
            alignment =  Alignment.CENTER;
        } else if (Arrays.equals(bytes, Command.ALIGNMENT_RIGHT)) {
            alignment =  Alignment.RIGHT;
        } else if (Arrays.equals(bytes, Command.CASH_DRAWER)) {
            cashOpenDrawerClick();
        }
    }

    /**
     * Records tracing operation AUDIT_UNVAILABLE_PRINTER and an error log entry when a print job
     * fails.
     */
    public void unvailable(){
        HashMap<String, String> map = new HashMap<>();
        map.put("data_1", "ALBERT_PRINTER");
        map.put("data_2","printService == null");
        _MainTracingManager.getInstance(ctx).addOperation(ctx,NF525_Operation.AUDIT_UNVAILABLE_PRINTER, TracingDatabaseManager.getJsonLine(ctx,NF525_Operation.AUDIT_UNVAILABLE_PRINTER,map).toString());
        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"printService == null");
    }
    public void print() {
        Log.e(TAG, "print is called");
        if (printPayload != null) {
            if (AppSingleton.getInstance().printerManager.isPrinterServiceAvailable()) {
                Log.e(TAG, "setPrinterId");
                printPayload.setPrinterId(printerId);
                // Success only logs the job state; any error is audited through unvailable().
                AppSingleton.getInstance().printerManager.print(printPayload).subscribe(new Consumer<PrintJob>() {
                    public void accept(@NonNull PrintJob printJob) throws Exception {
                        Log.d(TAG, "Got printing result:: " + printJob.getPrintJobState());
                    }
                }, new Consumer<Throwable>() {
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Log.e(TAG, "Error while printing", throwable);
                        unvailable();
                    }
                });
            } else {
                Log.e(TAG, "isPrinterServiceAvailable is false");
            }
            // Cleared even when the service is unavailable, so those rows are discarded and the
            // next chunk starts a fresh payload.
            printPayload = null;
        } else {
            Log.e(TAG, "printPayload is null");
        }
    }
}
