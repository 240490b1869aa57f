/*
 * Prints a test page to check a printer's output. A label-model device gets one design with text,
 * a QR code, a filled rectangle and a barcode. Any other device gets a receipt with five padded
 * item lines, then each alignment at standard, medium and big size, separated by rules and
 * followed by feeds and a cut.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.norvazo.sdk.labelprint.LabelDesign;
import com.evvador.printing.DevicePrinter;

public class TestManager extends PrinterManager {

    public static final String TAG = "TestManager";

    public TestManager(Context ctx, DevicePrinter printer) {
        super(ctx, printer);
        this.printer.init();
    }

    public void citzenLabel(){

        // Instanciating an object of LabelDesign class
        LabelDesign labeldesign = new LabelDesign();

        // Add text to LabelDesign object
        labeldesign.drawTextPtrFont("Sample Print", 0, 10, 1, 1, 1, 8, 20, 300);

        // Add QRCode text and data to LabelDesign object
        labeldesign.drawQRCode("DrawQRCode", 20127, 1, 4, 3, 20, 220);

        // Add Rectangle to LabelDesign object
        labeldesign.fillRect(20, 150, 350, 40, 11);

        // Add Barcode text and data to LabelDesign object
        labeldesign.drawBarCode("0123456789", 105, 1, 3, 3, 30, 20, 70, 1);

        // Print label
        int result = printer.labelPrinter.print(labeldesign, 1);
        // A non-zero result from the label printer is only logged; the cut below still runs.
        if( result != 0) {
            Log.e(TAG, "Print Error :" + Integer.toString(result));
        }

        cut(true);


    }

    public void print(){

        Log.d(TAG, "print is called");

        // The label branch returns early, so none of the receipt commands below reach a label
        // device.
        if( printer.device.model.equals(DevicePrinter.DeviceModel.Citizen_Label.toString()) ){
            citzenLabel();
            return;
        }

        header(null);

        StringBuilder total = new StringBuilder();
        String sQte = "2    BOISSONS";
        String sPrice = "10.00E";
        total.append(sQte);

        // Spaces fill the gap so the price ends at the line width: "2    BOISSONS" is 13
        // characters and "10.00E" is 6, so a 32-column device gets 13 spaces. Below a width of 19,
        // no spaces are added and the line runs past the width.
        for( int i = sQte.length() + sPrice.length(); i < printer.device.getWidth(); i++ ){
            total.append(" ");
        }
        total.append(sPrice);

        for( int i = 0; i < 5; i++ ){
            text(total.toString());
            lineFeed();
        }



        horizontalLine();

        standardSize();
        alignLeft();
        text("ALIGNEMENT GAUCHE");
        lineFeed();
        lineFeed();

        standardSize();
        alignCenter();
        text("ALIGNEMENT CENTRE");
        lineFeed();
        lineFeed();

        standardSize();
        alignRight();
        text("ALIGNEMENT DROITE");
        lineFeed();
        lineFeed();

        horizontalLine();

        mediumSize();
        alignLeft();
        text("ALIGNEMENT GAUCHE");
        lineFeed();
        lineFeed();

        mediumSize();
        alignCenter();
        text("ALIGNEMENT CENTRE");
        lineFeed();
        lineFeed();

        mediumSize();
        alignRight();
        text("ALIGNEMENT DROITE");
        lineFeed();
        lineFeed();

        horizontalLine();

        // Each size call is followed by an alignment before the text, so every pairing of size and
        // alignment is printed once.
        bigSize();
        alignLeft();
        text("ALIGNEMENT GAUCHE");
        lineFeed();
        lineFeed();

        bigSize();
        alignCenter();
        text("ALIGNEMENT CENTRE");
        lineFeed();
        lineFeed();

        bigSize();
        alignRight();
        text("ALIGNEMENT DROITE");
        lineFeed();

        horizontalLine();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        cut(true);

    }


}
