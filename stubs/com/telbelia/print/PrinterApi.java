// Stand-in for the AEVI print API's entry point. Building the manager touches no service, so it
// never throws, on any device.
package com.telbelia.print;

import android.content.Context;

public final class PrinterApi {

    private PrinterApi() {
    }

    public static PrinterManager getPrinterManager(Context context) {
        return new PrinterManager();
    }
}
