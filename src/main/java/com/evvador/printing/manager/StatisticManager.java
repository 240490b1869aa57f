/*
 * Prints sales statistics as receipt text: a top-products report grouped by rubric with a subtotal
 * each, and a summary of invoice count, totals, payment means, sale methods and tax rates. Both
 * methods read fields from JSON objects and send them through the formatting calls inherited from
 * PrinterManager. On a WiFi/Ethernet printer asked to connect, each method hands itself to the
 * connection callback and runs again with mustConnect false, so the body runs only once the link
 * is up. A missing or mistyped JSON field ends the body at that point, but the trailing feeds and
 * cut still run.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticManager extends PrinterManager {

    public static final String TAG = "StatisticManager";

    public StatisticManager(Context ctx, DevicePrinter printer) {
        super(ctx, printer);
        // Initializes the device printer once here, before any print method sends formatting
        // commands.
        this.printer.init();
    }

    /**
     * Expects a "period" string and a rubrics array; each rubric needs "name", "value" and a
     * products array whose entries carry "quantity", "name" and "value".
     */
    public void printTopProduct(final JSONObject object, final boolean mustConnect) {

        // A connection is opened only in WiFi/Ethernet mode. The callback passes false, so it
        // cannot reconnect, and the early return stops printing before the link exists; other
        // modes print at once.
        if( mustConnect && printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString()) ) {
            printer.mConnect(new Runnable() {
                @Override
                public void run() {
                    printTopProduct(object, false);
                }
            });
            return;
        }

        header(null);

        try {

            boldOn();
            alignCenter();
            text(object.getString("period"));
            lineFeed();
            lineFeed();
            boldOff();

            // Relevé
            alignLeft();

            JSONArray jRubrics = object.getJSONArray(Synchronization.RUBRICS);

            for( int i = 0; i < jRubrics.length(); i++ ){
                JSONObject jRubric = jRubrics.getJSONObject(i);
                JSONArray jProducts = jRubric.getJSONArray(Synchronization.PRODUCTS);

                boldOn();
                alignLeft();
                text(jRubric.getString("name"));
                standardSize();
                boldOff();

                lineFeed();
                horizontalLine();

                for( int iP = 0; iP < jProducts.length(); iP++ ) {
                    JSONObject jProduct = jProducts.getJSONObject(iP);
                    // The label is padded to getWidth() minus the value's length so the amount
                    // ends at the line width: with width 32 and value "12.50", the label takes 27
                    // columns and the value the last 5.
                    String qtProd = jProduct.getString("quantity") + " " + jProduct.getString("name");
                    String value = jProduct.getString("value");
                    text(Tools.padRight(qtProd, printer.device.getWidth() - value.length()) + value);
                    lineFeed();
                }

                lineFeed();

                boldOn();
                alignRight();
                // The rubric's own "value" prints as a bold right-aligned subtotal under its
                // products, then alignment goes back to left for the next rubric.
                text(jRubric.getString("value"));
                alignLeft();
                boldOff();

                lineFeed();
                lineFeed();
            }


        } catch (JSONException e) {
            // The error is only logged; lines already sent stay on paper, and control falls
            // through to the feeds and cut below.
            Log.e(TAG, "JSONException", e);
        }

        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        cut(true);

    }

    /**
     * gObject supplies period, invoice count, totals, average and sale methods; pmObject the
     * payment breakdowns and their total; trObject the tax breakdown and total. rObject is only
     * passed on to the deferred call.
     */
    public void printOverview(final JSONObject gObject, final JSONObject pmObject, final JSONObject trObject, final JSONObject rObject, final boolean mustConnect){
        // Same deferral as printTopProduct: connect, then run once more with mustConnect false.
        if( mustConnect && printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString()) ) {
            printer.mConnect(new Runnable() {
                @Override
                public void run() {
                    printOverview(gObject, pmObject, trObject, rObject, false);
                }
            });
            return;
        }

        /**
         *      Header
         */
        header(null);

        try {
            boldOn();
            alignCenter();
            text(gObject.getString("period"));
            alignLeft();
            boldOff();
            lineFeed();
            lineFeed();

            /**
             *      general
             */
            alignLeft();
            mediumSize();
            text(gObject.getString("n_tickets")+" "+ctx.getString(R.string.invoices));
            standardSize();

            boldOn();
            lineFeed();
            text(ctx.getString(R.string.total_ttc)+" "+gObject.getString("total_ttc_value"));
            lineFeed();
            text(ctx.getString(R.string.total_ht)+" "+gObject.getString("total_ht_value"));
            lineFeed();
            text(ctx.getString(R.string.average)+" : "+gObject.getString("average_value")+" / "+ctx.getString(R.string.invoice));
            lineFeed();
            lineFeed();
            boldOff();
            /**
             *      payment mean section
             */
            boldOn();
            text(ctx.getString(R.string.payment_means));
            standardSize();
            boldOff();
            lineFeed();
            horizontalLine();

            // Both arrays must exist; "repartition" entries may carry money/net details, while
            // "repartition_f" entries follow them with only number, name and value.
            JSONArray pRepartition = pmObject.getJSONArray("repartition");
            JSONArray pRepartitionF = pmObject.getJSONArray("repartition_f");

            for( int i = 0; i < pRepartition.length(); i++ ){
                JSONObject jPm = pRepartition.getJSONObject(i);

                String sVal = jPm.getString("number")+" "+jPm.getString("name");
                String val_2 = jPm.getString("value");
                text(Tools.padRight(sVal, printer.device.getWidth() - val_2.length()) + val_2);
                lineFeed();
                /**
                 *      money, net
                 */
                if( !jPm.isNull("money") ){

                    JSONObject jMoney = jPm.getJSONObject("money");
                    JSONObject jNet = jPm.getJSONObject("net");

                    String _s = "   "+jMoney.getString("name");
                    String _n = jMoney.getString("value");
                    text(Tools.padRight(_s, printer.device.getWidth() - _n.length()) + _n);
                    lineFeed();

                    _s = "   "+jNet.getString("name");
                    _n = jNet.getString("value");
                    text(Tools.padRight(_s, printer.device.getWidth() - _n.length()) + _n);
                    lineFeed();
                }
            }

            for( int i = 0; i < pRepartitionF.length(); i++ ){
                JSONObject jPm = pRepartitionF.getJSONObject(i);

                String sVal = jPm.getString("number")+" "+jPm.getString("name");
                String val_2 = jPm.getString("value");
                text(Tools.padRight(sVal, printer.device.getWidth() - val_2.length()) + val_2);
                lineFeed();
            }

            lineFeed();
            boldOn();
            alignRight();
            text(pmObject.getString("value"));
            alignLeft();
            boldOff();
            lineFeed();
            lineFeed();
            /**
             *     sale method section
             */
            boldOn();
            alignLeft();
            text(ctx.getString(R.string.sale_methods));
            standardSize();
            boldOff();
            lineFeed();
            horizontalLine();

            // Sale methods come from gObject, and their section total reuses gObject's
            // "total_ttc_value", the figure already printed in the general block.
            JSONArray jSaleMethods = gObject.getJSONArray("sale_methods");
            for( int i = 0; i < jSaleMethods.length(); i++ ){
                JSONObject jSm = jSaleMethods.getJSONObject(i);
                String sVal = jSm.getString("name");
                String val_2 = jSm.getString("total_ttc_value");
                text(Tools.padRight(sVal, printer.device.getWidth() - val_2.length()) + val_2);
                lineFeed();
            }

            lineFeed();
            boldOn();
            alignRight();
            text(gObject.getString("total_ttc_value"));
            alignLeft();
            boldOff();
            lineFeed();
            lineFeed();
            /**
             *      Tva repartition section
             */
            boldOn();
            alignLeft();
            // The heading is formatted with the "tax_title" preference, which is empty when the
            // preference is unset.
            text(ctx.getString(R.string.tva_rates, LocalPreferenceManager.getInstance(ctx).getString("tax_title", "")));
            standardSize();
            boldOff();
            lineFeed();
            horizontalLine();

            JSONArray tvaRepartition = trObject.getJSONArray("repartition");

            for( int i = 0; i < tvaRepartition.length(); i++ ){

                JSONObject jTva = tvaRepartition.getJSONObject(i);
                String sVal = jTva.getString("n_tva");
                String val_2 = jTva.getString("total_tva_value");
                text(Tools.padRight(sVal, printer.device.getWidth() - val_2.length()) + val_2);
                lineFeed();
            }

            lineFeed();
            boldOn();
            alignRight();
            text(trObject.getString("total_ttc_value"));
            alignLeft();
            boldOff();
            lineFeed();

            lineFeed();

        } catch (JSONException ex) {
            // Unlike printTopProduct, the error goes to the stack trace rather than Log; printing
            // still continues to the feeds and cut.
            ex.printStackTrace();
        }


        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        cut(true);
    }

}
