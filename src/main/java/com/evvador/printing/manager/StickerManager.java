/*
 * Builds one address label from a delivery JSON object and sends it to the label printer, with a
 * copy count read from preferences. Product lines stack from the top. Below them come the
 * receiver's postal code and city, address, phones and name, then the execution date and time, and
 * the reference with sale method.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.norvazo.sdk.labelprint.LabelDesign;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager extends PrinterManager {

    public static final String TAG = "StickerManager";

    public StickerManager(Context ctx, DevicePrinter devicePrinter) {
        super(ctx, devicePrinter);
    }

    public void print(JSONObject object) throws JSONException {

        // The copy count defaults to 2 and stays 2 if the stored preference is not a valid
        // integer.
        int nbPrintSticker = 2;
        try{
            nbPrintSticker = Integer.valueOf(LocalPreferenceManager.getInstance(ctx).getString("preference_nb_print_sticker", "2"));
        } catch (NumberFormatException e){
            Log.e(TAG, "NumberFormatException "+e.getMessage());
        }

        // Instanciating an object of LabelDesign class
        LabelDesign labeldesign = new LabelDesign();
        int yPosition = 20;
        final int xPosition = 20;

        JSONArray jDetails = object.getJSONArray("details");

        for( int i = 0; i < jDetails.length(); i++ ) {
            JSONObject jItem = jDetails.getJSONObject(i);

            // Add product line to LabelDesign object
            labeldesign.drawTextPtrFont(jItem.getInt("quantity") + " " + jItem.getString("product_name"), 0, 9, 1, 1, 1, 4, xPosition, yPosition += 10);
            yPosition += 5;
        }

        // Add 20 to y position to move below
        yPosition +=20;
        // With one product, y is 35 after the loop, so this line sits at 55, the address at 70,
        // phones at 90, name at 105, date at 125 and reference at 145.
        labeldesign.drawTextPtrFont(object.getString("client_receiver_postal")+", "+object.getString("client_receiver_city"), 0, 9, 1, 1, 1, 4, xPosition, yPosition);
        yPosition += 15;
        labeldesign.drawTextPtrFont(object.getString("client_receiver_address"), 0, 9, 1, 1, 1, 4, xPosition, yPosition);
        yPosition += 20;
        labeldesign.drawTextPtrFont(object.getString("client_receiver_phones"), 0, 10, 1, 1, 1, 4, xPosition, yPosition);
        yPosition += 15;
        labeldesign.drawTextPtrFont(object.getString("client_receiver_name"), 0, 10, 1, 1, 1, 4, xPosition, yPosition);
        yPosition += 20;
        // An empty time-slot string falls back to the execution hour text.
        String timeText = object.getString("n_time_slot").isEmpty() ? object.getString("hour_execution_text") : object.getString("n_time_slot");
        labeldesign.drawTextPtrFont(object.getString("date_execution_text")+", "+timeText, 0, 10, 1, 1, 1, 4, xPosition, yPosition);

        yPosition += 20;
        labeldesign.drawTextPtrFont(object.getString("reference")+" / "+object.getString("n_sale_method"), 0, 9, 1, 1, 1, 4, xPosition, yPosition);

        // Print label
        int result = printer.labelPrinter.print(labeldesign, nbPrintSticker);
        if( result != 0) {
            Log.e(TAG, "Print Error :" + Integer.toString(result));
        }

        cut(true);
    }



}
