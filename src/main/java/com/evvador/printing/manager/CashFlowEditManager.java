/*
 * Prints a cash-flow follow-up report for one day. It prints the header, the report date, the
 * point-of-sale code and the current time. Next come an output section and an input section, each
 * listing every movement with quantity, payment means, amount, time and optional comment. Operator
 * and version footers and a cut close the report. The two loops build their lines the same way.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.Movement;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CashFlowEditManager extends PrinterManager {

    public static final String TAG = "TicketManager";

    public CashFlowEditManager(Context _ctx, DevicePrinter printer) {
        super(_ctx, printer);

        this.printer.init();

    }

    public void print(CashFlowEdit report) {

        header(null);

        lineFeed();
        boldOn();
        mediumSize();
        text(ctx.getString(R.string.cashflow_following));
        lineFeed();
        boldOff();
        Date date;
        try {
            // The report date carries only a day (yyyy-MM-dd), while each movement date below also
            // includes the time.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(report.getDate());
            text(""+toAsciiText(new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(date)));
            lineFeed();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }

        standardSize();
        boldOn();
        lineFeed();
        text(ctx.getString(R.string.code_pos) + " : " + LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
        lineFeed();
        text(Tools.now());
        lineFeed();
        boldOff();
        lineFeed();
        mediumSize();
        text(ctx.getString(R.string.cashflow_output));
        standardSize();
        lineFeed();
        lineFeed();

        String line;
        for (Movement m : report.getOutputPayments()) {
            // Quantity is padded to three columns and followed by the payment means name. The
            // amount text is then appended after padding the line to the device width minus the
            // amount's length, so it ends at the last column. With a width of 32 and an
            // 8-character amount text, the left part is padded to 24 and the full line is 32
            // characters.
            line = Tools.padRight(String.format("%s",m.getQuantity()), 3)+toAsciiText(m.getPaymentMean().getName());
            // Math.abs drops the sign, so amounts print without a minus whatever the stored sign.
            String n = toAsciiText(Tools.roundDecimals(ctx, Math.abs(m.getSum()))+MyCurrency.getISO4217(ctx));
            line = Tools.padRight(line, printer.device.getWidth()-n.length())+n;
            text(line);
            lineFeed();
            try {
                // Only the time of each movement is printed, indented three spaces under its line.
                // A date that fails to parse leaves that line out.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(m.getDate());
                text("   "+""+toAsciiText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)));
                lineFeed();
            } catch (ParseException e) {
                Log.e(TAG, "ParseException", e);
            }

            // getComment() must not be null here, since isEmpty() is called on it. An empty
            // comment prints nothing.
            if(!m.getComment().isEmpty()) {
                boldOn();
                text("   " + m.getComment());
                lineFeed();
                boldOff();
            }

            lineFeed();

        }
        mediumSize();
        text(ctx.getString(R.string.cashflow_input));
        standardSize();
        lineFeed();
        lineFeed();
        // Same layout as the output loop above, applied to the input movements.
        for (Movement m : report.getInputPayments()) {
            line = Tools.padRight(String.format("%s",m.getQuantity()), 3)+toAsciiText(m.getPaymentMean().getName());
            String n = toAsciiText(Tools.roundDecimals(ctx, Math.abs(m.getSum()))+MyCurrency.getISO4217(ctx));
            line = Tools.padRight(line, printer.device.getWidth()-n.length())+n;
            text(line);
            lineFeed();
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(m.getDate());
                text("   "+""+toAsciiText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)));
                lineFeed();
            } catch (ParseException e) {
                Log.e(TAG, "ParseException", e);
            }
            if(!m.getComment().isEmpty()) {
                boldOn();
                text("   " + m.getComment());
                lineFeed();
                boldOff();
            }
            lineFeed();
        }

        horizontalLine();
        alignCenter();

            fontA();


        // The operator block is printed only when UserLogManager has a log.
        if(UserLogManager.getInstance().getLog() != null) {
            /** AGENT */
            text(ctx.getString(R.string.name_operator) + " : " + UserLogManager.getInstance().getLog().getFullName());
            lineFeed();
            text(ctx.getString(R.string.code_operator) + " : " + UserLogManager.getInstance().getLog().getId());
            lineFeed();
        }

        lineFeed();
        PackageInfo packageInfo;
        // A failed package lookup only drops the printed_by line; the feeds and cut still follow.
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            standardSize();
            text(String.format(ctx.getString(R.string.printed_by), ctx.getString(R.string.app_name) + " " + packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }


        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        cut(true);

    }

}
