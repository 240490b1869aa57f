/*
 * Holds one product line inside a formula: the product, a unit price in points, a quantity, a
 * category id, tax rows and nested option lines. The totals round price times quantity to 2
 * decimals, and the "InEuros" variants multiply that by a factor the caller passes in. Only
 * getTotalWithDetail adds the options. writeJSON sends the tax rows and this line's own total and
 * never includes the options. writeJSON loops over tvas, so tvas must be assigned before it is
 * called.
 */
package com.evvador.datas;

import android.util.Log;

import com.evvador.database.NoteDetailTVAHelper;
import com.evvador.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaProduct implements Cloneable, Serializable {

    public static final String TAG = "FormulaProduct";
    protected int quantity;
    protected long category;
    protected Product product;
    protected float price;
    /**
     * No constructor sets this, so callers fill it before serializing. Each row becomes one entry
     * of the "taxes" array in writeJSON.
     */
    public ArrayList<NoteDetailTVAHelper.DetailTVACursor> tvas;
    protected long id;
    private ArrayList<FormulaProduct> options;

    public FormulaProduct(long id, Product product, float price, int quantity, long category) {
        this.id = id;
        this.product = product;
        this.price = price;
        this.quantity = quantity;
        this.category = category;
        options = new ArrayList<>();
    }

    @Override
    public FormulaProduct clone() throws CloneNotSupportedException {
        return (FormulaProduct) super.clone();
    }

    public long getId() {
        return id;
    }

    public ArrayList<FormulaProduct> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<FormulaProduct> options) {
        this.options = options;
    }

    public long getCategory() {
        return this.category;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public JSONObject writeJSON() {
        JSONObject jsonObject = new JSONObject();
        try {

            JSONArray jsonTaxes = new JSONArray();

            // Each tax row is copied field by field into its own JSON object. An empty list gives
            // an empty "taxes" array.
            for(NoteDetailTVAHelper.DetailTVACursor row : tvas) {
                JSONObject temp = new JSONObject();

                temp.put("id", row.id);
                temp.put("id_line", row.idLine);
                temp.put("id_note", row.idNote);

                temp.put("rate", row.rate);
                temp.put("repartition", row.repartition);

                temp.put("unit_ht", row.htUnit);
                temp.put("unit_ttc", row.ttcUnit);

                temp.put("total_ht", row.htTotal);
                temp.put("total_ttc", row.ttcTotal);

                temp.put("total_discount", row.discountTotal);

                temp.put("n_tva", row.nTva);

                jsonTaxes.put(temp);
            }

            jsonObject.put("taxes", jsonTaxes);
            jsonObject.put("product", product.getId());
            jsonObject.put("name", product.getName());
            jsonObject.put("price", this.price);
            // This is price times quantity rounded to 2 decimals, without the options, so it can
            // be lower than getTotalWithDetail.
            jsonObject.put("total_ttc", this.getTotalTTCInPoints());
            jsonObject.put("quantity", this.quantity);
            jsonObject.put("tva_code", -99);
        } catch(JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return jsonObject;
    }


    public int getQuantity() {
        return this.quantity;
    }

    public Product getProduct() { return product; }

    public float getUnitTTCInPoints() {
        return (float) Tools.round(this.price, 2);
    }

    /**
     * The price is rounded first and the product is rounded again. For example, price 3.5 and
     * value 2 give 7.0.
     */
    public double getUnitTTCInEuros(float value) {
        return Tools.round(getUnitTTCInPoints() * value, 2);
    }

    public float getTotalTTCInPoints() {
        return (float) Tools.round(this.price * quantity, 2);
    }

    public double getTotalTTCInEuros(float value) {
        return Tools.round(getTotalTTCInPoints() * value, 2);
    }

    /**
     * The line total is added to each option's getTotalTTCInPoints, and options of options are not
     * counted. For example, price 2 and quantity 3 give 6, and one option at 0.5 with quantity 2
     * adds 1, so the result is 7.
     */
    public float getTotalWithDetail() {
        float total = (float) Tools.round(this.price * quantity, 2);

        for (FormulaProduct formulaProduct : getOptions()) {
            total+=formulaProduct.getTotalTTCInPoints();
        }
        return total;
    }

    /**
     * Returns the raw price, unlike getUnitTTCInPoints, which rounds it.
     */
    public float getPoints() {
        return this.price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return product.getShortName();
    }

}
