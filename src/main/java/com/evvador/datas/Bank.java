package com.evvador.datas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank account of the point of sale, read from an entry of its "banks" array.
 */
public class Bank {

    private long id;
    private String name;

    public Bank(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
    }

    public long getId() {
        return id;
    }

    /**
     * Label shown by the bank spinners.
     */
    @Override
    public String toString() {
        return name;
    }
}
