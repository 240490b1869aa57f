/*
 * Decodes a scale QR code made of fixed 24-character rows, each holding a total price, a product
 * code, an account id, a weight or count and a unit price. Each row whose id matches a product for
 * the given sale method is added to the calling TakeNoteActivity. getOrderables returns null until
 * analyze has run, since only analyze creates the list.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.activities.TakeNoteActivity;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

/**
 * Modèle Balance avec QRCode
 *
 * Paquets de 24 caractères
 * 0-5 (6) PRIX TOTAL CALCULÉ
 * 6-7 (2) Code produit
 * 8-11 (4) ID
 * 12-17 (6) DÉCIMAL GRAMMES
 * 18-23 (6) PRIX AU KG
 */
public class BalanceQRScan {
    public static String TAG = "BalanceQRScan";

    /**
     * Row width; a sequence whose length is not a multiple of this is rejected as a whole.
     */
    public static int ROW_LENGTH = 24;

    private String sequence;
    private TakeNoteActivity activity;
    private long saleMethod;

    public ArrayList<Orderable> getOrderables() {
        return orderables;
    }

    public float getQtyDecimal() {
        return qtyDecimal;
    }

    private ArrayList<Orderable> orderables;
    private double price;
    private long id;
    private float qtyDecimal;

    public BalanceQRScan(TakeNoteActivity activity, String sequence, long saleMethod){
        this.sequence = sequence;
        this.activity = activity;
        this.saleMethod = saleMethod;
    }

    /**
     * Returns true for any length that is a multiple of 24, including zero, even when no row
     * parses or matches a product. A row that fails number parsing is logged and skipped, and the
     * following rows are still processed.
     */
    public boolean analyze(Context context){

        Log.e(TAG, "analyze is called");

        int length = sequence.length();
        orderables = new ArrayList<>();

        if(length % ROW_LENGTH == 0){
            int rows = length / ROW_LENGTH;

            for(int row=0 ; row < rows ; row++){

                // Both price fields carry two implied decimals, so the text "001250" becomes 12.5.
                // The two-character product code is only logged.
                try {
                    // 1
                    double price = (double) Double.valueOf(sequence.substring(ROW_LENGTH * row, ROW_LENGTH * row + 6)) / 100.0;

                    // 2
                    String productCode = String.valueOf(sequence.substring(ROW_LENGTH * row + 6, ROW_LENGTH * row + 8));

                    // 3
                    long id = Long.valueOf(sequence.substring(ROW_LENGTH * row + 8, ROW_LENGTH * row + 12));

                    // 4
                    float qty = Float.valueOf(sequence.substring(ROW_LENGTH * row + 12, ROW_LENGTH * row + 18));

                    // 5
                    double priceByQty = (double) Double.valueOf(sequence.substring(ROW_LENGTH * row + 18, ROW_LENGTH * row + 24)) / 100.0;

                    Log.e(TAG, price + " " + productCode + " " + id + " " + qty + " " + priceByQty);

                    // Lookup uses the four-digit id and the sale method given at construction;
                    // unmatched ids are skipped without a message. The found product then gets its
                    // price overwritten with the per-unit price from the row.
                    Orderable product = AppSingleton.getInstance().database.productHelper.getOrderableByAccountID(id, saleMethod);
                    // If unit price × quantity field, in cents, equals the total in cents, the
                    // field is a whole count; otherwise it is grams, added as one item of
                    // qty/1000. E.g. total 001250, field 000500, unit 002500: 25.0×500×100 =
                    // 1250000 ≠ 1250, so 0.5 is added; total 001000, field 000002, unit 000500
                    // gives 1000 = 1000, so two units.
                    if (product != null) {

                        /*
                        définir le bon prix au poids
                         */
                        product.setPrice(priceByQty);

                        /*
                        définir la quantité
                         */
                        if(Math.round(priceByQty*qty*100.0) == Math.round(price*100.0)){
                            // pas de quantité décimale
                            activity.addOrderable(product, false, (int) qty, 1F);
                        } else {
                            // on rajoute la quantité décimale
                            activity.addOrderable(product, false, 1, qty / 1000F);
                        }
                    }
                } catch (NumberFormatException e){
                    Log.e(TAG, "NumberFormatException", e);
                }
            }

            return true;
        }

        return false;
    }
}
