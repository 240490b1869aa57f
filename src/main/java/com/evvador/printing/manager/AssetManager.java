/*
 * Prints an asset voucher for a note. It scans the note's payment movements for the first one
 * whose payment means is MovementConstant.ASSET and whose amount is negative, and prints a single
 * voucher for it. The voucher shows the date, ticket reference, expiry date and absolute amount,
 * then the comment as text and as a barcode, then operator and version footers. A note without
 * such a movement prints nothing at all, not even a header.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.manager.UserLogManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.MobilePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.BarCodeGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AssetManager extends PrinterManager {

    public static final String TAG = "AssetManager";

    public AssetManager(Context _ctx, DevicePrinter printer) {
        super(_ctx, printer);

        this.printer.init();

    }

    public void print(Note note) {

        for (Movement m : note.getPayments()) {
            // The break at the end of this block means at most one voucher is printed per note,
            // even if several movements match. ASSET movements with a positive or zero amount are
            // skipped.
            if (m.getPaymentMean().getId() == MovementConstant.ASSET.getId() && m.getAmount() < 0) {

                // The note is passed to header here, whereas the other receipts call header(null).
                header(note);

                alignCenter();
                standardSize();
                Date date;
                try {
                    // The note date is printed again as day-month-year with the time. If it does
                    // not parse, only this line is dropped.
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note.getDate());
                    text(""+toAsciiText(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(date)));
                    lineFeed();
                } catch (ParseException e) {
                    Log.e(TAG, "ParseException", e);
                }
                text(note.getTicketReference());

                lineFeed();
                lineFeed();

                bigSize();
                text(ctx.getString(R.string.asset));

                lineFeed();
                mediumSize();
                text(ctx.getString(R.string.expiration_date));

                lineFeed();
                try {
                    // The first six characters of the comment are read as yyMMdd and prefixed with
                    // "20" to give yyyyMMdd. A missing comment, or one shorter than six
                    // characters, prints no expiry date.
                    // SimpleDateFormat is lenient by default, so out-of-range digits roll over
                    // instead of failing.
                    if (m.getComment() != null && m.getComment().length() >= 6) {
                        String d = "20"+m.getComment().substring(0, 6);
                        date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(d);
                        text(toAsciiText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date)));
                        lineFeed();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "ParseException", e);
                }
                lineFeed();

                bigSize();
                // The matching amount is always negative, so Math.abs turns it into the face
                // value. For example, -25.5 is rounded and printed from 25.5 rather than -25.5,
                // followed by the currency code.
                text(toAsciiText(Tools.roundDecimals(ctx, Math.abs(m.getAmount())) + MyCurrency.getISO4217(ctx)));

                mediumSize();
                lineFeed();
                lineFeed();

                text(m.getComment());

                lineFeed();
                standardSize();

                // The barcode encodes the full comment and is generated at the device width with a
                // height of 60. When the generator returns null, the barcode is left out and
                // printing carries on.
                Bitmap picBarCode = com.evvador.utility.BarCodeGenerator.generate(m.getComment(), printer.device.getWidth(), 60);
                // BarCode
                if (picBarCode != null) {
                    // The bitmap is converted by MobilePrinter.getdots, and the resulting byte
                    // array is sent straight to the printer.
                    printer.sendBytes(MobilePrinter.getdots(picBarCode).toByteArray());
                }

                lineFeed();
                // initialization() comes after the raw image bytes and before the footer's
                // alignment and font calls.
                initialization();
                lineFeed();

                horizontalLine();
                alignCenter();

                    fontA();

                // Operator details appear only when UserLogManager holds a log.
                if(UserLogManager.getInstance().getLog() != null) {
                    text(ctx.getString(R.string.name_operator) + " : " + UserLogManager.getInstance().getLog().getFullName());
                    lineFeed();
                    text(ctx.getString(R.string.code_operator) + " : " + UserLogManager.getInstance().getLog().getId());
                    lineFeed();
                }

                lineFeed();
                PackageInfo packageInfo;
                try {
                    // A failed package lookup only drops the printed_by line; the feeds and cut
                    // still follow.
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
                lineFeed();
                lineFeed();
                lineFeed();
                cut(true);
                break;
            }
        }
    }
}
