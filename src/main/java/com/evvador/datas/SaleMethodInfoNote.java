/*
 * Links a sale method to a compulsory flag and an activated flag. The JSON constructor wraps only
 * a stub SaleMethod that carries the id. That stub's name stays null and its flags keep their
 * defaults until setSaleMethod replaces it with a full instance.
 */
package com.evvador.datas;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleMethodInfoNote  implements Serializable {

    protected SaleMethod saleMethod;
    protected boolean compulsory;

    protected boolean activated;

    public SaleMethodInfoNote(boolean activated,  SaleMethod saleMethod, boolean compulsory) {
        this.saleMethod = saleMethod;
        this.compulsory = compulsory;
        this.activated = activated;
    }

    public SaleMethodInfoNote(JSONObject jsonObject) throws JSONException {
        // Notes read from JSON always start activated. Compulsory is true only when
        // "is_compulsory" equals 1, and missing keys throw JSONException.
        this(true, new SaleMethod(jsonObject.getLong("id_sale_method"), null) , jsonObject.getInt("is_compulsory") == 1);
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public SaleMethod getSaleMethod() {
        return saleMethod;
    }

    public void setSaleMethod(SaleMethod saleMethod) {
        this.saleMethod = saleMethod;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public void setCompulsory(boolean compulsory) {
        this.compulsory = compulsory;
    }
}
