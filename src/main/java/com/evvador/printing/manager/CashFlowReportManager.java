/*
 * Prints a receipt for a single cash-flow movement. The title depends on whether the report is an
 * output or an input. It is followed by the sequence ID, point-of-sale code, service day and
 * payment time, and the old value. The movement line comes next with an optional client and its
 * comment, then the new value, operator and version footers and a cut.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.CashFlowReport;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CashFlowReportManager extends PrinterManager {

    public static final String TAG = "TicketManager";

    public CashFlowReportManager(Context _ctx, DevicePrinter printer) {
        super(_ctx, printer);

        this.printer.init();

    }

    public void print(CashFlowReport report) {
        header(null);

        lineFeed();
        boldOn();
        mediumSize();
        text(ctx.getString(report.isOutput()?R.string.cashflow_output:R.string.cashflow_input));
        lineFeed();
        boldOff();
        text(report.getSequenceID());
        standardSize();
        boldOn();
        lineFeed();
        text(ctx.getString(R.string.cashflow_following));
        lineFeed();
        text(ctx.getString(R.string.code_pos) + " : " + LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
        lineFeed();
        lineFeed();

        boldOff();
        Date date;
        try {
            // The day comes from the payment's service date, while the time comes from its own
            // date field, so the two lines can refer to different days.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(report.getPayment().getServiceDate());
            text(""+toAsciiText(new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(date)));
            lineFeed();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }

        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(report.getPayment().getDate());
            text(""+toAsciiText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)));
            lineFeed();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }
        lineFeed();

        // The old and new values bracket the movement line. Both are rounded with
        // Tools.roundDecimals and followed by the MyCurrency code.
        text(toAsciiText(ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, report.getOldValue())+MyCurrency.getISO4217(ctx)));
        lineFeed();
        lineFeed();

        // Same layout as the follow-up report lines. Quantity is padded to three columns, then
        // comes the means name. The absolute amount is placed after padding to the device width
        // minus the amount's length.
        String line = Tools.padRight(String.format("%s",report.getPayment().getQuantity()), 3)+toAsciiText(report.getPayment().getPaymentMean().getName());
        String n = toAsciiText(Tools.roundDecimals(ctx, Math.abs(report.getPayment().getSum()))+MyCurrency.getISO4217(ctx));
        line = Tools.padRight(line, printer.device.getWidth()-n.length())+n;
        text(line);
        lineFeed();
        boldOn();
        // The client line is printed only for a client ID above zero that is also found in the
        // local database; otherwise it is skipped.
        if(report.getPayment().getClient() > 0l) {
            Client client = AppSingleton.getInstance().database.clientHelper.getByCloudID(report.getPayment().getClient());
            if(client != null) {
                text("   " + client.toString());
                lineFeed();
            }
        }
        // The comment is printed with no emptiness check, so an empty comment still produces an
        // indented line of three spaces.
        text("   "+report.getPayment().getComment());
        lineFeed();
        boldOff();

        lineFeed();
        lineFeed();

        text(toAsciiText(ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, report.getNewValue())+MyCurrency.getISO4217(ctx)));

        lineFeed();
        lineFeed();

        horizontalLine();
        alignCenter();

            fontA();

        /** AGENT */
        if(UserLogManager.getInstance().getLog() != null) {
            // Operator name and code need a log in UserLogManager; without one, this block is
            // skipped.
            text(ctx.getString(R.string.name_operator) + " : " + UserLogManager.getInstance().getLog().getFullName());
            lineFeed();
            text(ctx.getString(R.string.code_operator) + " : " + UserLogManager.getInstance().getLog().getId());
            lineFeed();
        }

        lineFeed();
        PackageInfo packageInfo;
        try {
            // If the package lookup fails, only the printed_by line is lost, and the trailing
            // feeds and cut still run.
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
