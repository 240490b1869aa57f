/*
 * Models one named tax rate with an id, a display name and a float percentage. It is created from
 * values or from a JSON record, can be shallow-cloned, and can report whether its name and
 * percentage are usable.
 */
package com.evvador.datas;

import com.evvador.tools.Tools;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TvaRate implements Serializable, Cloneable {
    private long id;
    private String name;
    private float percent;

    public TvaRate(long id, String name, float percent) {
        this.id = id;
        this.name = name;
        this.percent = percent;
    }

    /**
     * Reads the keys id, name and rate. The rate is taken as text and parsed with Float.valueOf,
     * which throws NumberFormatException on non-numeric text.
     */
    public TvaRate(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getLong("id"),
                jsonObject.getString("name"),
                Float.valueOf(jsonObject.getString("rate"))
        );
    }

    @Override
    public TvaRate clone() throws CloneNotSupportedException {
        return ((TvaRate) super.clone());
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public double getPercent() {
        return Tools.round(percent, 2);
    }

    public boolean isValid() {
        return !name.isEmpty() && percent >= 0f && percent <= 100f;
    }
}
