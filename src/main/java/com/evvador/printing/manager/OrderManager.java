/*
 * Prints an order ticket from a JSON object. It shows the reference title, the execution date and
 * slot, a barcode of the reference, the client block, an optional receiver and shipping address,
 * one line per detail, the total, and an optional list of advance payments with the remaining
 * balance. Values print as the JSON strings hold them. Only client_receiver and payments are
 * checked with has, so any other missing key throws JSONException out of print after whatever was
 * already sent.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.evvador.R;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.MobilePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.BarCodeGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager extends PrinterManager {

    public static final String TAG = "OrderManager";

    public OrderManager(Context ctx, DevicePrinter d){
        super(ctx, d);
        printer.init();
    }

    /**
     * Fits the left and right text into one printer-width line, with a left budget of the width
     * minus the right length. A longer left text is cut to one less than the budget, so a space
     * remains, and then padded to the budget. With width 32 and a 10-character right text the
     * budget is 22, so a 25-character name keeps 21 characters plus a space.
     */
    private String getDetailLine(String left, String right){
        return Tools.padRight(left.length() > printer.device.getWidth()-right.length() ? left.substring(0, printer.device.getWidth()-right.length()-1) : left, printer.device.getWidth()-right.length()) + right;
    }

    public void print(JSONObject data) throws JSONException {

        header(null);

        mediumSize();
        alignCenter();

        text( ctx.getString(R.string.order) + " " + data.getString("reference") );
        lineFeed();

        standardSize();

        boldOn();
        // n_time_slot is shown when non-empty; otherwise hour_execution_text is used.
        text( ctx.getString(R.string.for_when) + " " + data.getString("date_execution_text")  +  ", "+ (data.getString("n_time_slot").isEmpty() ?  data.getString("hour_execution_text") : data.getString("n_time_slot")) ); lineFeed();
        boldOff();

        // The barcode bitmap is as wide as the printer and 60 high; a null bitmap skips it, and
        // otherwise its raster from MobilePrinter.getdots is sent raw.
        Bitmap bitmap = BarCodeGenerator.generate(data.getString("reference"), printer.device.getWidth(), 60);
        if(bitmap != null) {
            printer.sendBytes(MobilePrinter.getdots(bitmap).toByteArray());
        }

        // initialization() is called after the raster bytes and before the alignment and text that
        // follow.
        initialization();
        alignLeft();

        horizontalLine();

        text( ctx.getString(R.string.client_origin) + " : " + data.getString("client_name") );
        lineFeed();

        // The phone line prints only when non-empty, and the receiver's phones follow the same
        // rule.
        if(!data.getString("client_phones").isEmpty()) {
            text( data.getString("client_phones") );
            lineFeed();
        }

        text( data.getString("client_address") + ", " + data.getString("client_postal") + " " + data.getString("client_city") + " " + data.getString("client_country") );
        lineFeed();

        horizontalLine();

        if(data.has("client_receiver")){

            JSONObject dest = data.getJSONObject("client_receiver");


            text( ctx.getString(R.string.client_destinator) + " : " + dest.getString("fullname") );
            lineFeed();
            if(!dest.getString("phones").isEmpty()) {
                text( dest.getString("phones") );
                lineFeed();
            }
            text( dest.getString("address") + ", " + dest.getString("postal") + " " + dest.getString("city") );
            lineFeed();

            horizontalLine();
        }

        // The shipping address prints only when shipping_address_id is positive.
        if(data.getInt("shipping_address_id")>0) {
            boldOn();
            text(ctx.getString(R.string.address_shipping) + " : " + data.getString("shipping_full_address"));
            lineFeed();
            boldOff();

            horizontalLine();
        }

        boldOn();
        // The column header uses the same layout as the detail rows, so its labels line up with
        // them.
        text(getDetailLine("Qte Designation", "PU   TOTAL"));
        lineFeed();
        boldOff();

        JSONArray details = data.getJSONArray("details");

        for(int i=0; i<details.length(); i++){

            JSONObject detail = details.getJSONObject(i);

            // The quantity is padded to 3 columns and the total is left-padded to 8, so the totals
            // line up under TOTAL.
            text(
                    getDetailLine(Tools.padRight(String.format("%d", detail.getInt("quantity")), 3) + " " +
                      detail.getString("product_name"),
                    toAsciiText( detail.getString("unit_ttc_value") + " " + Tools.padLeft(detail.getString("total_ttc_value"), 8) ))
            );
            lineFeed();

            // comment_html is printed as it stands when non-empty.
            if(!detail.getString("comment_html").isEmpty()) {
                text(detail.getString("comment_html"));
                lineFeed();
            }
        }

        horizontalLine();

        mediumSize();
        alignRight();
        text(ctx.getString(R.string.total) + " " + data.getString("total_value"));
        standardSize();
        lineFeed();

        lineFeed();
        alignLeft();
        // The advance payments and the remaining sold_value print only when payments is present.
        if(data.has("payments")) {
            boldOn();
            text(ctx.getString(R.string.audit_add_advance_payment));
            boldOff();
            lineFeed();

            JSONArray payments = data.getJSONArray("payments");

            for (int j = 0; j < payments.length(); j++) {
                text(payments.getJSONObject(j).getString("name") + " " + payments.getJSONObject(j).getString("value"));
                lineFeed();
            }

            alignRight();
            lineFeed();
            boldOn();
            mediumSize();
            text(ctx.getString(R.string.remaining) + " " + data.getString("sold_value"));
            standardSize();
            boldOff();
            alignLeft();

        }
        lineFeed();lineFeed();lineFeed();lineFeed();lineFeed();lineFeed();

        cut(true);
    }
}
