// Stand-in for the AEVI print API's PrinterManager, in place of the AEVI printing service and its
// printer drivers: no AEVI printer is attached here, so no printer is listed, actions are only
// logged, and a job is "printed" to the log when it names a printer and holds rows.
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
            if (payload.getPrinterId() == null || payload.getRows().isEmpty()) {
                return new PrintJob(PrintJob.State.FAILED);
            }
            for (TextRow row : payload.getRows()) {
                Log.i(TAG, payload.getPrinterId() + ": " + row);
            }
            return new PrintJob(PrintJob.State.PRINTED);
        });
    }

    public Observable<PrinterSettingsList> getPrintersSettings() {
        return Observable.just(new PrinterSettingsList(new PrinterSettings[0]));
    }
}
