/*
 * Pairs a price amount with a sale method id and a VAT group, given directly or read from JSON.
 */
package com.evvador.datas;

import org.json.JSONException;
import org.json.JSONObject;

public class Price implements Cloneable {

    public static int NO_PRICE = -999999;

    protected long saleMethod;
    protected float price;
    protected VATGroup tvaCode;

    public Price(float price, long saleMethod, VATGroup tvaCode) {
        this.price = price;
        this.saleMethod = saleMethod;
        this.tvaCode = tvaCode;
    }

    /**
     * price is read as a string and parsed by Float.valueOf, so non-numeric text throws
     * NumberFormatException rather than JSONException.
     */
    public Price(JSONObject price) throws JSONException {

        this(
                Float.valueOf(price.getString("price")),
                price.getJSONObject("sale_method").getLong("id"),
                new VATGroup(price.getLong("tva_code"))
        );
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setTvaCode(VATGroup tvaCode) {
        this.tvaCode = tvaCode;
    }

    public long getSaleMethod() {
        return saleMethod;
    }

    public VATGroup getTvaCode() {
        return tvaCode;
    }

    @Override
    public Price clone() throws CloneNotSupportedException {

        // Shallow copy: the clone shares the original's VATGroup object until setTvaCode replaces
        // it on one side.
        Price clone = (Price) super.clone();

        return clone;
    }

}
