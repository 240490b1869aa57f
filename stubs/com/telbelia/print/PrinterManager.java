// Stand-in for the AEVI print API's PrinterManager, in place of the AEVI printing service and the
// terminal's own printer: the service lists that one printer (BUILT_IN), actions are only logged,
// and a job is "printed" to the log when it is for that printer and holds rows.
package com.telbelia.print;

import android.util.Log;

import com.telbelia.print.model.PrintJob;
import com.telbelia.print.model.PrintPayload;
import com.telbelia.print.model.PrinterSettings;
import com.telbelia.print.model.PrinterSettingsList;
import com.telbelia.print.model.TextRow;

import io.reactivex.Observable;

public class PrinterManager {

    private static final String TAG = "PrinterManager";
    private static final String BUILT_IN = "built-in printer";

    PrinterManager() {
    }

    public boolean isPrinterServiceAvailable() {
        return true;
    }

    public void sendAction(String printerId, String action) {
        Log.i(TAG, "action " + action + " for printer " + printerId);
    }

    public Observable<PrintJob> print(final PrintPayload payload) {
        return Observable.fromCallable(() -> {
            if (!BUILT_IN.equals(payload.getPrinterId()) || payload.getRows().isEmpty()) {
                return new PrintJob(PrintJob.State.FAILED);
            }
            for (TextRow row : payload.getRows()) {
                Log.i(TAG, payload.getPrinterId() + ": " + row);
            }
            return new PrintJob(PrintJob.State.PRINTED);
        });
    }

    public Observable<PrinterSettingsList> getPrintersSettings() {
        return Observable.just(new PrinterSettingsList(new PrinterSettings[]{new PrinterSettings(BUILT_IN)}));
    }
}
