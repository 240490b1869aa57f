/*
 * Decodes a 13-digit scale EAN barcode. Characters 2 to 6 give the product account id and 7 to 11
 * the price, scaled by the currency's decimal count; the rest are not read. The matching product's
 * quantity is then derived by dividing that price by the product's point price. Results are read
 * through getOrderable and getQtyDecimal, because analyze returns null.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

/**
 * Modèle Balance avec EAN13
 *
 * IIXXXXXPPPPPC
 */
public class BalanceScan {

    public static String TAG = "BalanceScan";

    private String sequence;

    public Orderable getOrderable() {
        return orderable;
    }

    public float getQtyDecimal() {
        return qtyDecimal;
    }

    private Orderable orderable;
    private double price;
    private long id;
    private float qtyDecimal;
    private long saleMethod;

    public BalanceScan(String sequence, long saleMethod){
        this.sequence = sequence;
        this.saleMethod = saleMethod;
    }

    /**
     * Any other length leaves the fields untouched. E.g. with 2 currency decimals, "01250" gives a
     * price of 12.5; if getPriceInPoints returns 25, qtyDecimal becomes 0.5, rounded to four
     * decimals. With no matching product qtyDecimal keeps its previous value.
     */
    public Orderable analyze(Context context){
        if(sequence.length() == 13){
            try {
                id = Integer.valueOf(sequence.substring(2, 7));
                price = (double) (Double.valueOf(sequence.substring(7, 12))) / Math.pow(10, (double)MyCurrency.getDecimals(context));
                orderable = AppSingleton.getInstance().database.productHelper.getOrderableByAccountID(id, saleMethod);
                if(orderable != null) qtyDecimal = (float)Tools.round(price / orderable.getPriceInPoints(), 4);
            } catch (NumberFormatException e){
                Log.e(TAG, "NumberFormatException", e);
            }
        }

        return null;
    }
}
