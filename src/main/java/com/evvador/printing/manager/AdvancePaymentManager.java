/*
 * Prints a client-account receipt for an advance payment. It looks up the client by cloud ID, then
 * prints the header, the client and the point-of-sale code, the payment day and time, the old
 * credit, one line per payment movement and the new credit. Operator and app-version footers
 * follow, then CASH_DRAWER is sent and the paper is cut.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.utility.Command;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdvancePaymentManager extends PrinterManager {

    public static final String TAG = "AdvancePaymentManager";

    public AdvancePaymentManager(Context _ctx, DevicePrinter printer) {
        super(_ctx, printer);

        this.printer.init();

    }

    public void print(AdvancePayment payment) {

        // The client must be found in the local database, since its toString() is printed below
        // with no null check.
        Client client = AppSingleton.getInstance().database.clientHelper.getByCloudID(payment.getIdCloudClient());

        header(null);

        lineFeed();
        boldOn();
        mediumSize();
        text(ctx.getString(R.string.client_account));
        lineFeed();
        boldOff();
        text(client.toString());

        standardSize();
        boldOn();
        lineFeed();
        text(ctx.getString(R.string.code_pos) + " : " + LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
        lineFeed();
        lineFeed();

        boldOff();
        Date date;
        // Both blocks parse the same payment date with the same pattern, so they succeed or fail
        // together. A parse failure is logged, and the day and time lines are simply left out.
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(payment.getDate());
            text(""+toAsciiText(new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(date)));
            lineFeed();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(payment.getDate());
            text(""+toAsciiText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)));
            lineFeed();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }
        lineFeed();

        // Old and new credit carry the currency code from MyCurrency, while each movement line
        // below uses the movement's own getnCurrency().
        text(toAsciiText(ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, payment.getOldCredit()) + MyCurrency.getISO4217(ctx)));
        lineFeed();
        lineFeed();


        for (Movement m : payment.getPayments()) {
            // Each line reads quantity, three spaces, the payment means name, " : ", then the
            // rounded sum with its currency. The whole line is passed through toAsciiText before
            // printing.
            String line = m.getQuantity()+"   "+m.getPaymentMean().getName()+" : "+Tools.roundDecimals(ctx, m.getSum())+m.getnCurrency();
            line = toAsciiText(line);
            text(line);
            lineFeed();
        }
        lineFeed();


        text(toAsciiText(ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, payment.getNewCredit()) + MyCurrency.getISO4217(ctx)));

        lineFeed();
        lineFeed();

        horizontalLine();
        alignCenter();

            fontA();

        /** AGENT */
        if(UserLogManager.getInstance().getLog() != null) {
            // The operator name and code are printed only while UserLogManager holds a log. With
            // no log, the block is skipped.
            text(ctx.getString(R.string.name_operator) + " : " + UserLogManager.getInstance().getLog().getFullName());
            lineFeed();
            text(ctx.getString(R.string.code_operator) + " : " + UserLogManager.getInstance().getLog().getId());
            lineFeed();
        }

        lineFeed();
        PackageInfo packageInfo;
        try {
            // The app version comes from this package's PackageInfo. If the lookup fails, only the
            // printed_by line is lost.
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

        // Unlike the statement and cash-flow receipts, this one also sends CASH_DRAWER before the
        // cut.
        printer.sendBytes(Command.CASH_DRAWER, false);

        cut(true);

    }

}
