/*
 * Describes a tax group that splits an amount between two tax rates, each with its own percentage
 * share, plus an archived flag. Instances come from explicit values or from a JSON record that
 * carries only the rate ids, so the attached TvaRate objects then have null names and zero
 * percents. getSubTitle turns the two shares into display text, and equals compares groups by
 * content rather than by id.
 */
package com.evvador.datas;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VATGroup implements Serializable {
    protected String name;
    protected long id;
    protected TvaRate tva1, tva2;
    protected float percentTva1, percentTva2;
    protected boolean archived;

    /**
     * Only the id is meaningful here because name and both rates are null. getIdTva1, getIdTva2,
     * equals and isValid would throw on such an instance, while getSubTitle returns an empty
     * string.
     */
    public VATGroup(long id) {
        this(id, null, null, null, 0, 0);
    }

    public VATGroup(String name, TvaRate tva1, TvaRate tva2, float percentTva1, float percentTva2) {
        this(-99L, name, tva1, tva2, percentTva1, percentTva2);
    }

    public VATGroup(long id, String name, TvaRate tva1, TvaRate tva2, float percentTva1, float percentTva2, boolean archived) {
        this.name = name;
        this.id = id;
        this.tva1 = tva1;
        this.tva2 = tva2;
        this.percentTva1 = percentTva1;
        this.percentTva2 = percentTva2;
        this.archived = archived;
    }

    public VATGroup(long id, String name, TvaRate tva1, TvaRate tva2, float percentTva1, float percentTva2) {
        this(
                id, name,
                tva1, tva2,
                percentTva1, percentTva2,
                false
        );
    }

    /**
     * The archive key holds an integer where 1 means archived and any other value does not. p_tva1
     * and p_tva2 are numeric strings parsed with Float.valueOf.
     */
    public VATGroup(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getLong("id"),
                jsonObject.getString("name"),
                new TvaRate(
                        jsonObject.getLong("id_tva1"),
                        null,
                        0f
                ),
                new TvaRate(
                        jsonObject.getLong("id_tva2"),
                        null,
                        0f
                ),
                Float.valueOf(jsonObject.getString("p_tva1")),
                Float.valueOf(jsonObject.getString("p_tva2")),
                jsonObject.getInt("archive") == 1
        );
    }

    public TvaRate getTva1() {
        return tva1;
    }

    public TvaRate getTva2() {
        return tva2;
    }

    public boolean isArchived() {
        return archived;
    }

    public int getArchived() {
        return archived ? 1 : 0;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getIdTva1() {
        return tva1.getId();
    }

    public long getIdTva2() {
        return tva2.getId();
    }

    public float getPercentTva1() {
        return percentTva1;
    }

    /**
     * The int parameter is widened to float, so only whole shares can be set here; for example, 60
     * becomes 60.0f.
     */
    public void setPercentTva1(int p_tva1) {
        this.percentTva1 = p_tva1;
    }

    public float getPercentTva2() {
        return percentTva2;
    }

    /**
     * Overloads rather than overrides equals(Object), so collections and callers typed as Object
     * do not use it. Both id and archived are ignored in the comparison.
     */
    public boolean equals(VATGroup category) {
        return name.equals(category.getName()) &&
                percentTva1 == category.getPercentTva1() &&
                percentTva2 == category.getPercentTva2() &&
                getIdTva1() == category.getIdTva1() &&
                getIdTva2() == category.getIdTva2();
    }

    public void setPercentTva2(int p_tva2) {
        this.percentTva2 = p_tva2;
    }

    public String toString() {
        return name;
    }

    public String getSubTitle(Context c) {
        try {
            // With shares 100 and 0 only the first rate shows, as its name followed by ":100.0%".
            // Any other split lists both rates on two lines.
            if(percentTva1 == 100f)
                return tva1.getName() + ":" + percentTva1+"%";
            else if(percentTva2 == 100f)
                return tva2.getName() + ":" + percentTva2+"%";
            else
                return tva1.getName() + ":" + percentTva1+"% \n "+ tva2.getName() + ":" + percentTva2 + "%";
        } catch(NullPointerException e) {
            return "";
        }

    }

    public boolean isValid() {
        return !name.isEmpty();
    }
}
