/*
 * Models a named, dated stock model that owns a list of StockDetail lines. Callers add lines
 * through the list returned by getDetails. getNameValuePair then flattens the name, date, login
 * and lines into the parameters of an ADD request for the stock sync type.
 */
package com.evvador.datas.stock;

import android.content.ContentValues;

import com.evvador.http.Synchronization;
import com.evvador.http._StockModelSync;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public class StockModel {
    private long id;
    private String name;

    private String date;

    /*
        A stock model contains a list of products with their quantity
     */
    private ArrayList<StockDetail> details;

    public StockModel(long id, String name, String date) {
        this.id = id;
        this.name = name;
        this.date = date;
        details = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in getNameValuePair.
     */
    public ArrayList<StockDetail> getDetails() {
        return details;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each detail becomes two keys indexed by its position. For two lines with quantities 2.5 and
     * 1.0 this gives "detail_quantity[0]"="2.5", "detail_id_product[0]",
     * "detail_quantity[1]"="1.0" and "detail_id_product[1]". The rubric id is not sent. The action
     * is always ADD and the login comes from the AppSingleton instance.
     */
    public ContentValues getNameValuePair() {
        ContentValues params = new ContentValues();
        params.put(Synchronization.TYPE, _StockModelSync.STOCK);
        params.put(Synchronization.ACTION, Synchronization.ADD);
        params.put("LOGIN", AppSingleton.getInstance().login);
        params.put("name", name);
        params.put("date", date);
        for (int i = 0; i < details.size(); i++) {
            params.put("detail_quantity" + "["+i+"]", String.valueOf(details.get(i).getQuantity()));
            params.put("detail_id_product" + "["+i+"]", String.valueOf(details.get(i).getIdProduct()));
        }
        return params;
    }
}
