/*
 * Prints an end-of-day report as one receipt ending in a cut, or an end-of-period report when the
 * EndOfPeriod carries a totalPeriod. print can first reconnect a WiFi/Ethernet printer and then
 * re-enter itself from the connect callback. It then writes a title, a block per service, the day
 * totals, per-user totals from the logs JSON, the payment means, the client-account and order
 * payments, and for periods the tax and sale-method breakdowns. Most sections use the inherited
 * PrinterManager helpers, but the service and invoice blocks are built as byte batches with
 * EscPosManager and sent through printer.sendBytes, so both paths reach the printer in call order.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class EndOfDayManager extends PrinterManager {

    public static final String TAG = "EndOfDayManager";

    /**
     * Binds the manager to one DevicePrinter and calls printer.init() once here, before any print
     * call.
     */
    public EndOfDayManager(Context ctx, DevicePrinter d){
        super(ctx, d);
        printer.init();
    }

    /**
     * reconnect only has an effect for WiFi_Ethernet printers; for any other connection mode the
     * flag is ignored and printing starts at once.
     */
    public void print(final EndOfPeriod endOfDay, boolean reconnect){

        if(reconnect && printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())){
            // Printing then runs inside the connect callback, and the nested call passes false so
            // it cannot ask for another connection; the return keeps this call from printing as
            // well.
            printer.mConnect(new Runnable() {
                @Override
                public void run() {
                    print(endOfDay, false);
                }
            });

            return;
        }

        // Read on every print and both default to false: eOdInfoOrder adds each invoice's
        // information lines, and eOdPrintInvoices decides whether invoices are listed at all.
        boolean optionDetailedDisplay =  LocalPreferenceManager.getInstance(ctx).getBoolean("eOdInfoOrder", false);
        boolean optionInvoice         =  LocalPreferenceManager.getInstance(ctx).getBoolean("eOdPrintInvoices", false);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        initialization();
        header(null);

        mediumSize();
        alignCenter();

        // A non-null totalPeriod marks a period close, so the title shows the period text;
        // otherwise the end-of-day title and the date string are used.
        if(endOfDay.totalPeriod != null){
            text(toAsciiText(ctx.getString(R.string.audit_close_period)));
            lineFeed();
            text(endOfDay.totalPeriod.getPeriod());
            lineFeed();

        } else{
            text(toAsciiText(ctx.getString(R.string.end_of_day)));
            lineFeed();
            text(endOfDay.date);
            lineFeed();
        }

        fontA();
        horizontalLine();

        standardSize();
        alignLeft();

        // Holds the most recent CASH amount seen and is never reset, neither between services nor
        // before the day-level payment list; each MONEY row adds it to its own amount, so the NET
        // figure depends on CASH coming before MONEY in the list.
        double total_cash = 0.0;

        // Each service is written through fresh ByteArrayOutputStream batches; an IOException from
        // a write ends that service's block, is logged, and the loop goes on with the next
        // service.
        for(final EndOfPeriod.Service service : endOfDay.services) {
            try {
                outputStream = new ByteArrayOutputStream();

                // The service heading here, and the service totals further down, are printed only
                // when the day has more than one service.
                if(endOfDay.services.size() > 1){
                    outputStream.write(EscPosManager.alignCenter());
                    outputStream.write(EscPosManager.medium());
                    outputStream.write(EscPosManager.text( ctx.getString(R.string.service) + " " + service.number));
                    outputStream.write(EscPosManager.lineFeed());
                    outputStream.write(EscPosManager.horizontalLine(printer.device.getWidth()));
                    outputStream.write(EscPosManager.alignLeft());
                }

                // A negative cashFlowEnd skips both cash-flow lines and their separator; zero
                // still prints them.
                if(service.cashFlowEnd >= 0) {
                    outputStream.write(EscPosManager.text(ctx.getString(R.string.cashflow_initial) + " : " + Tools.roundDecimals(ctx, service.cashFlowBegin) + MyCurrency.getSymbol(ctx)));
                    outputStream.write(EscPosManager.lineFeed());
                    outputStream.write(EscPosManager.text(ctx.getString(R.string.cashflow_final) + " : " + Tools.roundDecimals(ctx, service.cashFlowEnd  ) + MyCurrency.getSymbol(ctx)));
                    outputStream.write(EscPosManager.lineFeed());
                    outputStream.write(EscPosManager.horizontalLine(printer.device.getWidth()));
                }

                // The heading batch is sent before the invoices, and each invoice is then sent as
                // its own batch.
                printer.sendBytes(outputStream.toByteArray());


                if(optionInvoice) {
                    for (final EndOfPeriod.Invoice invoice : service.invoices) {
                        outputStream = new ByteArrayOutputStream();

                        StringBuilder invoiceBuilder = new StringBuilder();
                        String fullName = invoice.name + " (" + invoice.hour + ")";
                        String price = toAsciiText(Tools.roundDecimals(ctx, invoice.totalTTC) + endOfDay.MONEY_CHAR);
                        // Puts the name on the left and the price flush right by padding the name
                        // to the printer width minus the price length; on a 32-column printer with
                        // a 7-character price, "Table 4 (12:30)" is padded to 25 columns.
                        invoiceBuilder.append(Tools.padRight(fullName, printer.device.getWidth() - price.length())).append(price);

                        outputStream.write(EscPosManager.bold(true));
                        outputStream.write(EscPosManager.text(invoiceBuilder.toString()));
                        outputStream.write(EscPosManager.bold(false));

                        outputStream.write(EscPosManager.lineFeed());
                        // Information lines need both the detailed-display preference and a
                        // non-empty list.
                        if(optionDetailedDisplay && !invoice.informations.isEmpty()) {
                            for (String information : invoice.informations) {
                                outputStream.write(EscPosManager.text(information));
                                outputStream.write(EscPosManager.lineFeed());
                            }
                        }

                        for (final EndOfPeriod.Detail detail : invoice.details) {
                            // Detail rows use the same left/right layout: the left text is padded
                            // to the width minus the right text's length, and the right text is
                            // appended.
                            String line = Tools.padRight(detail.left, printer.device.getWidth()-detail.right.length()) + detail.right;
                            outputStream.write(EscPosManager.text(line));
                            outputStream.write(EscPosManager.lineFeed());
                        }

                        outputStream.write(EscPosManager.lineFeed());

                        for (Movement payment : invoice.payments) {

                            StringBuilder paymentBuilder = new StringBuilder();

                            String mean = payment.getPaymentMean().getName();
                            String amount = Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR;

                            paymentBuilder.append(Tools.padRight(mean, printer.device.getWidth() - amount.length())).append(amount);
                            outputStream.write(EscPosManager.text(paymentBuilder.toString()));

                            outputStream.write(EscPosManager.lineFeed());

                        }
                        outputStream.write(EscPosManager.horizontalLine(printer.device.getWidth()));

                        printer.sendBytes(outputStream.toByteArray());

                    }
                }

                // Service totals: the TTC amount, the ticket count from service.size() with the
                // average, then that service's payment means.
                if(endOfDay.services.size()>1) {

                    outputStream = new ByteArrayOutputStream();

                    outputStream.write(EscPosManager.alignLeft());
                    outputStream.write(EscPosManager.text(ctx.getString(R.string.total_service_ttc) + " " + Tools.roundDecimals(ctx, service.getAmount(false)) + endOfDay.MONEY_CHAR));
                    outputStream.write(EscPosManager.lineFeed());
                    outputStream.write(EscPosManager.text(service.size() + " " + ctx.getString(R.string.tickets) + "   " + ctx.getString(R.string.average_s) + " : " + service.getAverage() + endOfDay.MONEY_CHAR));
                    outputStream.write(EscPosManager.lineFeed());
                    outputStream.write(EscPosManager.lineFeed());

                    for (Movement payment : service.payments) {
                        outputStream.write(EscPosManager.text(payment.getQuantity() + " " + payment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR));
                        outputStream.write(EscPosManager.lineFeed());

                        // Payment means are matched by id against MovementConstant.CASH and MONEY;
                        // a MONEY row adds a bold CASH NET line equal to its amount plus
                        // total_cash, so MONEY 200.00 with total_cash at 20.00 prints 220.00.
                        if (payment.getPaymentMean().getId() == MovementConstant.CASH.getId()) {
                            total_cash = payment.getAmount();

                        } else if (payment.getPaymentMean().getId() == MovementConstant.MONEY.getId()) {
                            double won = payment.getAmount();

                            outputStream.write(EscPosManager.bold(true));
                            outputStream.write(EscPosManager.text(MovementConstant.CASH.getName() + " NET : " + Tools.roundDecimals(ctx, won + total_cash) + endOfDay.MONEY_CHAR));
                            outputStream.write(EscPosManager.bold(false));
                            outputStream.write(EscPosManager.lineFeed());
                        }
                    }

                    printer.sendBytes(outputStream.toByteArray());

                    // Drawn with the instance helper after the batch is sent, so the separator
                    // follows the service's payment lines.
                    horizontalLine();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException");
            }
        }

        boldOn();
        // The day totals come as ready-made strings from getTotalDay and getDetailDay.
        text(toAsciiText(endOfDay.getTotalDay()));
        lineFeed();
        text(toAsciiText(endOfDay.getDetailDay()));
        lineFeed();
        boldOff();

        horizontalLine();

        boldOn();
        text(toAsciiText(ctx.getString(R.string.users)));
        boldOff();
        lineFeed();
        lineFeed();

        // Logs:
        try {
            // logs is a JSON array of objects with name and total_ttc; a missing key or wrong type
            // throws JSONException, which ends the user list at that entry and is logged while the
            // rest of the report still prints.
            for(int i=0; i<endOfDay.logs.length(); i++) {
                text( toAsciiText(endOfDay.logs.getJSONObject(i).getString("name") + " : " + Tools.roundDecimals(ctx, endOfDay.logs.getJSONObject(i).getDouble("total_ttc")) + endOfDay.MONEY_CHAR));
                lineFeed();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }

        horizontalLine();

        boldOn();
        text(toAsciiText(ctx.getString(R.string.payment_means)));
        boldOff();
        lineFeed();
        lineFeed();

        //Payments :
        for(Movement payment : endOfDay.payments){
            // Day-level payments repeat the CASH/MONEY handling of the service blocks, and
            // total_cash may still hold a CASH amount from the last service.
            text(toAsciiText(payment.getQuantity() + " " + payment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR));
            lineFeed();

            if(payment.getPaymentMean().getId() == MovementConstant.CASH.getId()){
                total_cash = payment.getAmount();

            }else if(payment.getPaymentMean().getId() == MovementConstant.MONEY.getId()){
                //Liquide
                double won = payment.getAmount();

                boldOn();
                text(toAsciiText( MovementConstant.CASH.getName()  + " NET : " + Tools.roundDecimals(ctx, won + total_cash) + endOfDay.MONEY_CHAR));
                boldOff();
                lineFeed();
            }
        }

        horizontalLine();

        //Advance Payments:
        if(!endOfDay.advancePayments.isEmpty()) {

            // The client-account section appears only when advancePayments is non-empty.
            boldOn();
            text(toAsciiText(ctx.getString(R.string.client_account)));
            boldOff();
            lineFeed();
            lineFeed();

            for (Movement payment : endOfDay.advancePayments) {
                text(toAsciiText(payment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR));
                lineFeed();
            }

            horizontalLine();
        }

        if(!endOfDay.orderPayments.isEmpty()) {

            //Orders Payment:
            boldOn();
            // Order payments get their own titled section only when present; unlike the sections
            // around it, no separator follows it.
            text(toAsciiText(ctx.getString(R.string.audit_add_advance_payment)));
            boldOff();
            lineFeed();
            lineFeed();

            for (Movement payment : endOfDay.orderPayments) {
                text(toAsciiText(payment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR));
                lineFeed();
            }
        }

        if(endOfDay.totalPeriod != null) {

            boldOn();
            // Tax and sale-method breakdowns exist only for period reports; the tax_title
            // preference, empty by default, is passed as the format argument of the tva_rates
            // title.
            text(toAsciiText(ctx.getString(R.string.tva_rates, LocalPreferenceManager.getInstance(ctx).getString("tax_title", ""))));
            boldOff();
            lineFeed();
            lineFeed();

            // One block per tax rate: a bold line with the TVA total, then the HT and TTC totals,
            // plus a discount line only when the discount is non-zero.
            for(NoteTaxe noteTaxe : endOfDay.totalPeriod.getTaxes()) {
                boldOn();
                text(toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + MyCurrency.getSymbol(ctx)));
                boldOff();
                lineFeed();
                text(toAsciiText(ctx.getString(R.string.ht)   + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalHT()) + MyCurrency.getSymbol(ctx)
                        + " / " + ctx.getString(R.string.ttc)  + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalTTC()) + MyCurrency.getSymbol(ctx) ));
                lineFeed();

                if(noteTaxe.getTotalDiscount() != 0){
                    text(toAsciiText(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalDiscount()) + MyCurrency.getSymbol(ctx)) );
                    lineFeed();
                }
            }

            horizontalLine();

            //SaleMethodReparitions :
            boldOn();
            text(toAsciiText(ctx.getString(R.string.sale_methods)));
            boldOff();
            lineFeed();
            lineFeed();


            // Each sale method gets a bold total, then the same per-rate breakdown limited to that
            // method's taxes, with a blank line between methods.
            for(EndOfPeriod.SaleMethodReparition SMR : endOfDay.saleMethodReparitions){
                boldOn();
                text(toAsciiText(SMR.getSaleMethod.getName() + " : " + Tools.roundDecimals(ctx, SMR.total) + MyCurrency.getSymbol(ctx)));
                boldOff();
                lineFeed();

                for(NoteTaxe noteTaxe : SMR.noteTaxesSM) {
                    boldOn();
                    text(toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + MyCurrency.getSymbol(ctx)  ));
                    boldOff();
                    lineFeed();
                    text(toAsciiText(ctx.getString(R.string.ht) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalHT()) + MyCurrency.getSymbol(ctx)
                            + " / " + ctx.getString(R.string.ttc) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalTTC()) + MyCurrency.getSymbol(ctx) ));
                    lineFeed();

                    if(noteTaxe.getTotalDiscount() != 0){
                        text(toAsciiText(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalDiscount()) + MyCurrency.getSymbol(ctx)) );
                        lineFeed();
                    }
                }
                lineFeed();
            }
            horizontalLine();
        }

        // Free items print only when their quantity is positive; their amount uses MONEY_CHAR,
        // whereas the tax sections use the MyCurrency symbol.
        if(endOfDay.frees.quantity > 0){
            boldOn();
            text(toAsciiText(ctx.getString(R.string.frees)));
            boldOff();
            lineFeed();
            lineFeed();

            text(toAsciiText(ctx.getString(R.string.quantity) + " : " + endOfDay.frees.quantity));
            lineFeed();
            text(toAsciiText(ctx.getString(R.string.total_amount) + " : " + Tools.roundDecimals(ctx, endOfDay.frees.amount) + endOfDay.MONEY_CHAR));
            lineFeed();
        }

        // Extra statistics text for the report date comes from the note helper; an empty string
        // prints nothing, and any other result is printed as returned, without toAsciiText.
        String noteInformationStatistic =  AppSingleton.getInstance().database.noteHelper.getNoteInformationStatistic(ctx, endOfDay.date, true);
        if(!noteInformationStatistic.isEmpty()) {
            text(noteInformationStatistic);
            lineFeed();
        }

        lineFeed();lineFeed();lineFeed();lineFeed();lineFeed();lineFeed();
        cut(true);
    }

}
