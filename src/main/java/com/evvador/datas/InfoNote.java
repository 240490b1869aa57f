/*
 * Describes a named information field that can be filled in for a note. It carries numeric,
 * average and archived flags and a list of sale methods. The constructors uppercase the name in
 * the default locale, start the value empty and use -99 as the id when none is given. The JSON
 * constructor maps 1 to true for each flag and starts with no sale methods. The user's entry is
 * held in value through setValue and is sent back by writeJSON together with the name and the id.
 */
package com.evvador.datas;

import android.util.Log;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoNote implements Serializable {

    public static final String TAG = "InfoNote";

    protected String name;
    protected String value;
    protected boolean isNumeric;

    protected long id;
    /**
     * Being transient, this field is skipped by Java serialization and is null after the object is
     * deserialized.
     */
    public transient EditText editText;

    protected boolean isAverage;
    protected boolean archived;
    protected ArrayList<SaleMethodInfoNote> saleMethods;

    public InfoNote(long id, String name, boolean isNumeric, boolean isAverage, boolean archived, ArrayList<SaleMethodInfoNote> saleMethods) {
        this.id = id;
        // Only the constructors uppercase the name. setName stores its argument unchanged.
        this.name = name.toUpperCase(Locale.getDefault());
        this.isNumeric = isNumeric;
        this.isAverage = isAverage;
        this.archived = archived;

        this.value = "";
        this.saleMethods = saleMethods;
    }

    public InfoNote(String name, boolean isNumeric, boolean isAverage, boolean archived, ArrayList<SaleMethodInfoNote> saleMethods) {
        this(-99, name, isNumeric, isAverage, archived, saleMethods);
    }

    public InfoNote(JSONObject json) throws JSONException {

        // The flag keys are is_numeric, is_average and archive, and the sale-method list starts
        // empty until setSaleMethods fills it.
        this(
                json.getLong("id"),
                json.getString("name"),
                json.getInt("is_numeric") == 1,
                json.getInt("is_average") == 1,
                json.getInt("archive") == 1,
                new ArrayList<SaleMethodInfoNote>());
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isAverage() {
        return this.isAverage;
    }

    public long getId() {
        return this.id;
    }

    public ArrayList<SaleMethodInfoNote> getSaleMethods() {
        return this.saleMethods;
    }

    public String getName() {
        return name;
    }

    public boolean isNumeric() {
        return this.isNumeric;
    }

    public String getValue() {
        return value;
    }
    /**
     * Whether to truncate is decided by Long.valueOf, which rejects text, decimals, empty strings
     * and numbers beyond the long range. Rejected input is only logged and is stored as given, so
     * "12.5" and a 20-digit number are both kept whole.
     */
    public void setValue(String value) {

        try {
            // Only numeric values are truncated to 12 characters
            long number = Long.valueOf(value);
            // For example, "1234567890123" has 13 digits and is stored as "123456789012".
            if(value.length() > 12) {
                value = value.substring(0, 12);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException " + e.getMessage());
        }
        this.value = value;
    }

    public void setAverage(boolean average) {
        this.isAverage = average;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setSaleMethods(ArrayList<SaleMethodInfoNote> saleMethods) {
        this.saleMethods = saleMethods;
    }

    public void setId(long id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setNumeric(boolean numeric) {
        this.isNumeric = numeric;
    }

    public boolean isValid() {
        // A name made only of spaces counts as invalid, just like an empty one.
        return name.trim().length() > 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public JSONObject writeJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", value);
            jsonObject.put("name", name);
            // The id goes out under the key "info_note", and that includes -99 for fields created
            // without an id.
            jsonObject.put("info_note", id);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        return jsonObject;
    }

}
