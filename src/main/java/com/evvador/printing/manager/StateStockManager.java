/*
 * Prints a stock state report: the shared header without a note, a title, a column header line,
 * then for each row its name in bold and five right-aligned figures, and finally blank lines and a
 * full cut. For WiFi/Ethernet printers the first call only opens the connection, and the report is
 * printed from the connect callback.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class StateStockManager extends PrinterManager {
    public static final String TAG = "StateStockManager";

    public StateStockManager(Context ctx, DevicePrinter printer) {
        super(ctx, printer);
        Log.e(TAG, "StateStockManager is called");
        // Printer setup runs as soon as the manager is built, before any print call.
        this.printer.init();
    }

    public void print(final ArrayList<String[]> states, boolean firstIteration) {
        if (firstIteration && printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Calling again with firstIteration false skips the connect branch, so the
                    // report prints once rather than reconnecting.
                    print(states, false);
                }
            };
            printer.mConnect(runnable);
            return;
        }
        header(null);

        mediumSize();
        alignCenter();
        text(ctx.getString(R.string.state_stock));
        lineFeed();

        horizontalLine();

        standardSize();
        alignRight();
        text(ctx.getString(R.string.quantity_initial) + " " + ctx.getString(R.string.stock_input) + " " + ctx.getString(R.string.stock_output)+ " " + ctx.getString(R.string.quantity_sale)+ " " + ctx.getString(R.string.quantity_stay));
        lineFeed();

        horizontalLine();

        for (String[] state : states) {
            alignLeft();

            boldOn();
            text(state[0]);
            lineFeed();

            alignRight();
            // Figures follow the header order, so index 1 prints last under the remaining-quantity
            // title; each is padded to 7 characters.
            text(Tools.padLeft(state[2], 7) + " " + Tools.padLeft(state[3], 7) + " " +  Tools.padLeft(state[4], 7) + " " +  Tools.padLeft(state[5], 7) + " " + Tools.padLeft(state[1], 7));
            lineFeed();
            lineFeed();

            boldOff();
        }
        // Six blank lines follow the last row before the full cut.
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();

        cut(true);

    }

}
