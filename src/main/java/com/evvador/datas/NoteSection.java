/*
 * Groups the order lines that share one sale method and date, with a user log attached, and turns
 * them into a JSON object. writeJSON writes the sale method's id, the date and each detail's own
 * JSON in list order. The log is kept on the object but is not written.
 */
package com.evvador.datas;

import com.evvador.datas.logs.UserLog;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteSection implements Serializable {
    private SaleMethod saleMethod;
    private String date;
    private UserLog log;
    /**
     * Stored by reference, so later changes the caller makes to the same list are seen by
     * writeJSON.
     */
    private List<OrderDetail> details;

    public NoteSection(SaleMethod saleMethod, String date, UserLog log, List<OrderDetail> details) {
        this.saleMethod = saleMethod;
        this.date = date;
        this.log = log;
        this.details = details;
    }

    public SaleMethod getSaleMethod() {
        return saleMethod;
    }

    public void setSaleMethod(SaleMethod saleMethod) {
        this.saleMethod = saleMethod;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public UserLog getLog() {
        return log;
    }

    public void setLog(UserLog log) {
        this.log = log;
    }

    public List<OrderDetail> getDetails() {
        return details;
    }

    public void setDetails(List<OrderDetail> details) {
        this.details = details;
    }

    /**
     * Only JSONException is caught, and silently, so the caller then gets whatever keys were put
     * before the failure. A null saleMethod or details list throws NullPointerException out of the
     * method instead.
     */
    public JSONObject writeJSON(float pointValue) {
        JSONObject js = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            js.put("sale_method", saleMethod.getId());
            js.put("date", date);

            // Each detail writes its own object, nested attributes included, so the array order
            // follows the details list.
            for (OrderDetail d: getDetails())
                ja.put(d.writeJSON());

            js.put("details", ja);
        } catch (JSONException e) {
        }
        return js;
    }
}
