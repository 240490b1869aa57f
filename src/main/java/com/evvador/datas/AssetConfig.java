/*
 * Loads asset settings from a JSON string kept in local preferences: payment mean ids, validity in
 * days and privacy level, with defaults when absent. It also builds new assets whose reference
 * encodes the expiry date, the current time, the privacy level and the id from
 * MyApplication.INFORMATIONS. generate is static and reads no AssetConfig, so the caller passes
 * expiration and privacy in explicitly.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetConfig {

    public static final String TAG = "AssetConfig", PREFERENCE = "asset_configuration";
    private ArrayList<Long> paymentMeans;
    private int expiration, privacy;

    /**
     * Uses the absolute value of amount, so a negative amount still yields a positive asset.
     * Returns null when the date does not parse with Service.DEFAULT_DATE_PATTERN, or on a
     * NumberFormatException or NullPointerException in between.
     */
    public static Asset generate(String date, int expiration, int privacy, double amount){
        amount = Math.abs(amount);

        StringBuilder builder = new StringBuilder();
        try {
            String id = String.valueOf(MyApplication.INFORMATIONS.getId());

            // time
            Calendar c = Calendar.getInstance();
            // The time part comes from the device clock at call time, not from the date argument,
            // so two calls within the same second with the same inputs build the same reference.
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.getDefault());
            String time = sdf.format(c.getTime());

            // date + expiration
            SimpleDateFormat sdf1 = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault());
            // The same Calendar is reset to the given date before the days are added. Calendar.add
            // rolls over month and year boundaries, so the first six characters hold the expiry
            // date, not the start date.
            c.setTime(sdf1.parse(date));
            c.add(Calendar.DAY_OF_MONTH, expiration);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            // Reference layout: six digits of expiry date, six digits of time, then privacy and id
            // appended without separator or padding, so the total length varies with those values.
            builder.append(sdf2.format(c.getTime())).append(time).append(privacy).append(id);

            return new Asset(builder.toString(), sdf1.format(c.getTime()), amount, MyApplication.INFORMATIONS.getId(), privacy, false);
        } catch (ParseException | NumberFormatException | NullPointerException e){
            return null;
        }
    }

    /**
     * Any JSON problem (an empty preference, malformed text or a missing key) keeps the defaults
     * of 30 days, privacy 0 and no payment means, and a code other than 1 does too. Fields are
     * read in order, so if "expiration" is missing, privacy stays read while expiration stays 30,
     * and a failure inside the array keeps the ids read so far.
     */
    public static AssetConfig get(Context context){
        ArrayList<Long> paymentMeans = new ArrayList<>();
        int expiration = 30, privacy = 0;

        String conf = LocalPreferenceManager.getInstance(context).getString(PREFERENCE, "");
        try {
            JSONObject o = new JSONObject(conf);
            if(o.getInt("code") == 1){
                privacy = o.getInt("privacy");
                expiration = o.getInt("expiration");
                JSONArray tmp = o.getJSONArray("payment_means");
                for(int i=0 ; i<tmp.length() ; i++) paymentMeans.add(tmp.getLong(i));
            }
        } catch (JSONException ignored) {}
        return new AssetConfig(paymentMeans, privacy, expiration);
    }


    /**
     * Argument order is privacy before expiration; the list is stored as given, not copied.
     */
    public AssetConfig(ArrayList<Long> paymentMeans, int privacy, int expiration){
        this.paymentMeans = paymentMeans;
        this.expiration = expiration;
        this.privacy = privacy;
    }

    public ArrayList<Long> getPaymentMeans() {
        return paymentMeans;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getExpiration() {
        return expiration;
    }
}
