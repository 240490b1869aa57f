/*
 * Holds one asset record (reference, expiration text, amount, point of sale, privacy level and
 * used flag), built either from a JSON object or from explicit values. It can report whether the
 * asset has expired relative to a date string given in the same pattern as its expiration.
 */
package com.evvador.datas;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset {

    public static final String TAG = "Asset";

    private String reference, expiration;
    private double amount;
    private long pointOfSale;
    private int privacy;
    private boolean used;

    /**
     * Reads the amount from the "totalTTC" key and treats only a "used" value of exactly 1 as
     * true. A missing key raises JSONException before any field is set.
     */
    public Asset(JSONObject o) throws JSONException {
        this(o.getString("reference"), o.getString("expiration"),
                o.getDouble("totalTTC"), o.getLong("point_of_sale"),
                o.getInt("privacy"), o.getInt("used") == 1);
    }

    public Asset(String reference, String expiration, double amount, long pointOfSale, int privacy, boolean used) {
        this.reference = reference;
        this.expiration = expiration;
        this.amount = amount;
        this.pointOfSale = pointOfSale;
        this.privacy = privacy;
        this.used = used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getReference() {
        return reference;
    }

    public String getExpiration() {
        return expiration;
    }

    public long getPointOfSale() {
        return pointOfSale;
    }

    public double getAmount() {
        return amount;
    }

    public int getPrivacy() {
        return privacy;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * Parses both dates with the same pattern and reports expired only when the expiration is
     * strictly before the given date, so an equal date is not expired. Any parse failure returns
     * false rather than an error.
     */
    public boolean isExpired(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault());
            Date d = sdf.parse(date);
            Date e = sdf.parse(expiration);
           if(e.compareTo(d) < 0) return true;
        } catch (ParseException ignored) {}
        return false;
    }

}
