/*
 * Holds one log entry, with an id, a tag, a name and a date string, and writes it out as a JSON
 * object under those same four keys. If a JSONException occurs, the error goes to the app-wide log
 * helper, and the partly filled object is still returned.
 */
package com.evvador.datas;

import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class LogCat {

    private String tag;
    private String name;
    private String date;
    private long id;

    public LogCat(long id, String tag, String name, String date) {
        this.id = id;
        this.tag = tag;
        this.date = date;
        this.name = name;
    }

    public JSONObject writeJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("tag", this.tag);
            jsonObject.put("name", this.name);
            jsonObject.put("date", this.date);
        } catch (JSONException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E("JSONException", e.getMessage());
        }
        return jsonObject;
    }
}
