/*
 * Prints kitchen tickets for one note through the inherited PrinterManager text and format
 * helpers. print first prints the printer's pending cancellations, then its pending preparations,
 * and repeats each set nb times. Every ticket has a header, one block per order with its
 * attributes printed by the recursive row, and a footer, followed by line feeds, an optional
 * buzzer and a cut. Kitchen history is written only on the last copy. On that copy, preparations
 * are also marked as sent, both on the order object and in the database.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.database.KitchenTracingHelper;
import com.evvador.datas.InfoNote;
import com.evvador.datas.KitchenHistory;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.OrderPrepare;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.utility.Command;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrepareManager extends PrinterManager {

    /**
     * Initializes the printer as soon as the manager is built, before any ticket content is
     * written.
     */
    public PrepareManager(Context ctx, DevicePrinter printer) {
        super(ctx, printer);
        this.printer.init();
    }

    /**
     * Writes the ticket head. It prints a title whose second line says cancel or prepare, then the
     * denomination when userInfo is set and the POS code from the "prefix" preference (default 1).
     * After that come the note identification, date, sale method, client block, comment and info
     * notes.
     */
    private void header(Note note, boolean isCancel) {
        initialization();
        fontA();
        horizontalLine();
        fontB();
        alignCenter();

        lineFeed();
        bigSize();
        text(ctx.getString(R.string.prepare_1));
        lineFeed();
        if (isCancel)
            text(ctx.getString(R.string.cancel_1));
        else
            text(ctx.getString(R.string.prepare_2));
        lineFeed();
        lineFeed();

        fontA();
        horizontalLine();
        alignCenter();
        fontB();

        mediumSize();
        if(userInfo != null) {
            text(userInfo.getDenomination().toUpperCase(Locale.getDefault()));
            lineFeed();
        }

        text(ctx.getString(R.string.code_pos) + " : " + LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
        lineFeed();
        lineFeed();

        alignLeft();
        mediumSize();
        text(note.getIdentification());
        lineFeed();

        // The note date must match "yyyy-MM-dd HH:mm:ss". If parsing fails, the day and time lines
        // are skipped and only logged, and the rest of the header still prints.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(note.getDate());

            String day = new SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(date);
            text(day);
            lineFeed();
            text(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
            lineFeed();
            lineFeed();
        } catch (ParseException e) {
            Log.e("PrinterManager", "ParseException", e);
        }

        text(note.getSaleMethod().getName());
        lineFeed();
        lineFeed();

        alignLeft();
        if (note.getClient() != null) {
            bigSize();
            text(note.getClient().toString());
            mediumSize();
            lineFeed();
            // Postal code and city are printed only when the client address is non-empty.
            if (!note.getClient().getAddress().isEmpty()) {
                text(note.getClient().getAddress());
                lineFeed();
                text(note.getClient().getPostalCode() + " " + note.getClient().getCity());
                lineFeed();
            }
            // Mobile and phone each take their own line. The block and its extra feed are printed
            // only if at least one of them is non-empty.
            StringBuilder builder = new StringBuilder();
            if (!note.getClient().getMobile().isEmpty()) {
                builder.append(toAsciiText(note.getClient().getMobile()));
                builder.append('\n');
            }
            if (!note.getClient().getPhone().isEmpty()) {
                builder.append(toAsciiText(note.getClient().getPhone()));
                builder.append('\n');
            }
            if (builder.length() > 0) {
                text(builder.toString());
                lineFeed();
            }
        }

        if (!note.getComment().isEmpty()) {
            text(note.getComment());
            lineFeed();
        }

        // Each info note becomes a "name : value" line. All of them are printed together in big
        // size, and the size is then restored to medium.
        StringBuilder builder = new StringBuilder();
        for (InfoNote infoNote : note.getInfoNotes()) {
            builder.append(toAsciiText(infoNote.getName()));
            builder.append(" : ");
            builder.append(toAsciiText(infoNote.getValue()));
            builder.append('\n');
        }
        if (builder.length() > 0) {
            bigSize();
            text(builder.toString());
            mediumSize();
        }

        lineFeed();
    }

    /**
     * Prints one detail line, its comment, and its attributes. Children always get a three-space
     * prefix, whatever the depth.
     */
    private void row(String prefix, OrderDetail order) {

        // An order whose rubric is positive and unknown to this device is skipped together with
        // all its attributes. A rubric of 0 or less always prints.
        if (order.getOrderable().getRubric() > 0 && !printer.device.hasRubric(order.getOrderable().getRubric()))
            return;

        text(prefix + order.getQuantity() + " " + toAsciiText(order.getOrderable().getShortName()));
        lineFeed();

        if (!order.getComment().isEmpty()) {
            text(" " + toAsciiText(order.getComment()));
            lineFeed();
        }

        for (OrderDetail childOrder : order.getAttributes()) {
            row("   ", childOrder);
        }

        lineFeed();
    }

    /**
     * Prints nb copies of a cancellation ticket. The header is printed once per copy, just before
     * the first cancellation.
     */
    private void cancellation(int nb, Note note) {

        // With nothing to cancel, no ticket is printed and no history is written.
        if (printer.getCancellations().isEmpty()) {
            return;
        }


        for (int j = 0; j < nb; j++) {

            boolean mustPrint = false;
            for (OrderPrepare orderPrepare : printer.getCancellations()) {

                if (!mustPrint) {
                    header(note, true);
                    mustPrint = true;
                }


                bigSize();


                // A whole quantity prints without decimals and any other value prints as is. For
                // example, 2.0 gives "2" and 1.5 gives "1.5".
                float quantity = orderPrepare.getOrder().getQuantity();
                text((quantity == (int) quantity ? String.format(Locale.getDefault(), "%d", (int) quantity) :
                        String.format(Locale.getDefault(),"%s", quantity)) + " " + orderPrepare.getOrder().getOrderable().getShortName());
                lineFeed();

                mediumSize();

                if (!orderPrepare.getOrder().getComment().isEmpty()) {
                    text(" " + toAsciiText(orderPrepare.getOrder().getComment()));
                    lineFeed();
                }
                for (OrderDetail orderDetail : orderPrepare.getOrder().getAttributes()) {
                    row("- ", orderDetail);
                }
                lineFeed();
                // History is written only on the last copy, so nb copies still produce exactly one
                // CANCEL record per cancellation.
                if (j == nb - 1) {
                    // Type CANCEL marks a cancellation record, unlike the PREPARE used for
                    // preparations.
                    KitchenHistory kitchenHistory = new KitchenHistory(-99l, KitchenTracingHelper.CANCEL, printer.device.address, note.getId(), orderPrepare.getOrder().getUuid(), Calendar.getInstance(Locale.getDefault()).getTime());
                    AppSingleton.getInstance().database.kitchenTracingHelper.insert(kitchenHistory);
                }
            }
            // After the footer come six blank lines, an optional buzzer and cut(false).
            // Cancellation tickets never take the caller's cut flag.
            if (mustPrint) {

                footer(note);

                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();

                if (LocalPreferenceManager.getInstance(ctx).getBoolean(ctx.getString(R.string.preference_buzzer_prepare), false)) {
                    printer.sendBytes(Command.BUZZER, false);
                }
                cut(false);
            }
        }
    }

    /**
     * Cancellations are printed before preparations. The caller's cut flag applies only to the
     * final preparation copy.
     */
    public void print(int nb, Note note, boolean cut) {
        initialization();

        cancellation(nb, note);

        for (int j = 0; j < nb; j++) {

            // reset per copy so that every copy gets its own header
            boolean mustPrint = false;
            for (OrderPrepare orderPrepare : printer.getPreparations()) {

                if (!mustPrint) {
                    header(note, false);
                    mustPrint = true;
                }


                // An order already sent prints in medium size with a " *" suffix. A new order
                // prints in big size.
                if (orderPrepare.isSended()) {
                    mediumSize();
                } else {
                    bigSize();
                }

                float quantity = orderPrepare.getOrder().getQuantity();
                text((quantity == (int) quantity ? String.format(Locale.getDefault(), "%d", (int) quantity) :
                        String.format(Locale.getDefault(),"%s", quantity)) + " " + orderPrepare.getOrder().getOrderable().getShortName() + (orderPrepare.isSended() ? " *" : ""));
                lineFeed();


                mediumSize();

                if (!orderPrepare.getOrder().getComment().isEmpty()) {
                    text(" " + toAsciiText(orderPrepare.getOrder().getComment()));
                    lineFeed();
                }
                for (OrderDetail orderDetail : orderPrepare.getOrder().getAttributes()) {
                    row("- ", orderDetail);
                }
                // On the last copy only, this step does three things. It records a PREPARE history
                // entry, sets sended on the order, and persists the sent flag through
                // noteDetailHelper. On a later print the order then shows as already sent.
                if (j == nb - 1) {
                    KitchenHistory kitchenHistory = new KitchenHistory(-99l, KitchenTracingHelper.PREPARE, printer.device.address, note.getId(), orderPrepare.getOrder().getUuid(), Calendar.getInstance(Locale.getDefault()).getTime());
                    AppSingleton.getInstance().database.kitchenTracingHelper.insert(kitchenHistory);
                    orderPrepare.getOrder().setSended(true);
                    AppSingleton.getInstance().database.noteDetailHelper.setSended(orderPrepare.getOrder().getUuid());
                }
                lineFeed();
            }
            if (mustPrint) {
                footer(note);

                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();
                lineFeed();

                if (LocalPreferenceManager.getInstance(ctx).getBoolean(ctx.getString(R.string.preference_buzzer_prepare), false)) {
                    printer.sendBytes(Command.BUZZER, false);
                }

                // Only the last copy can pass the caller's cut flag, so earlier copies always get
                // cut(false).
                cut(cut && j == nb - 1);
            } else {
                // With no preparations, a single line feed is still sent, carrying the same
                // last-copy cut flag.
                printer.sendBytes(Command.LINE_FEED, cut && j == nb - 1);
            }
        }
    }
}
