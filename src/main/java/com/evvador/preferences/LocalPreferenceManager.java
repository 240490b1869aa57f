/*
 * Wraps the app's default SharedPreferences in a process-wide singleton, with typed getters and
 * setters that write synchronously through commit. insert and get exchange a fixed set of settings
 * in two forms: insert reads {"key":{"value":...}} JSON entries, and get produces flat string
 * values. getInstance must run before any other method, because it is what fills the static
 * settings field.
 */
package com.evvador.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreferenceManager {

    private static LocalPreferenceManager mInstance = null;
    /**
     * Static and set only on the first getInstance call; every instance method reads through it.
     */
    private static SharedPreferences settings;
    public final static String TAG = "LocalPreferenceManager";

    private LocalPreferenceManager() {
    }

    /**
     * Only the first caller's context is used to open the preferences, and later contexts are
     * ignored. The synchronized modifier keeps two simultaneous first calls from each creating an
     * instance.
     */
    public static synchronized LocalPreferenceManager getInstance(Context context) {

        if (mInstance == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            mInstance = new LocalPreferenceManager();
        }
        return mInstance;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public boolean remove(String key) {
        // commit writes to disk before returning and reports success as its boolean result.
        return settings.edit().remove(key).commit();
    }

    public boolean clear() {
        return settings.edit().clear().commit();
    }

    /**
     * Each of the eighteen keys must be present as an object with a "value" string. Booleans are
     * true only for "1": {"print_comments":{"value":"1"}} stores true, and "0" stores false. A
     * missing key throws JSONException, and non-numeric text throws NumberFormatException, before
     * commit, so none of the batch is saved.
     */
    public void insert(JSONObject jObject) throws JSONException {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("preference_vfd_message", jObject.getJSONObject("preference_vfd_message").getString("value"));
        editor.putBoolean("preference_cashflow", Integer.valueOf(jObject.getJSONObject("preference_cashflow").getString("value")) == 1);
        editor.putBoolean("preference_cashflow_report", Integer.valueOf(jObject.getJSONObject("preference_cashflow_report").getString("value")) == 1);
        editor.putString("preference_cashflow_daily", jObject.getJSONObject("preference_cashflow_daily").getString("value"));
        editor.putBoolean("preference_scan_mode", Integer.valueOf(jObject.getJSONObject("preference_scan_mode").getString("value")) == 1);
        editor.putBoolean("preference_order_cumul", Integer.valueOf(jObject.getJSONObject("preference_order_cumul").getString("value")) == 1);
        editor.putBoolean("preference_change_on_fast_cash", Integer.valueOf(jObject.getJSONObject("preference_change_on_fast_cash").getString("value")) == 1);
        editor.putString("grid_product_size", jObject.getJSONObject("grid_product_size").getString("value"));
        editor.putBoolean("print_comments", Integer.valueOf(jObject.getJSONObject("print_comments").getString("value")) == 1);
        editor.putString("logo_layout", jObject.getJSONObject("logo_layout").getString("value"));
        editor.putString("print_cstm_msg", jObject.getJSONObject("print_cstm_msg").getString("value"));
        editor.putString("print_promo_msg", jObject.getJSONObject("print_promo_msg").getString("value"));
        editor.putBoolean("print_sended_products", Integer.valueOf(jObject.getJSONObject("print_sended_products").getString("value")) == 1);
        editor.putBoolean("preference_print_auto_invoice_before", Integer.valueOf(jObject.getJSONObject("preference_print_auto_invoice_before").getString("value")) == 1);
        editor.putBoolean("preference_print_auto_invoice", Integer.valueOf(jObject.getJSONObject("preference_print_auto_invoice").getString("value")) == 1);
        editor.putBoolean("preference_print_auto_prepare", Integer.valueOf(jObject.getJSONObject("preference_print_auto_prepare").getString("value")) == 1);
        editor.putBoolean("preference_enable_cash_drawer", Integer.valueOf(jObject.getJSONObject("preference_enable_cash_drawer").getString("value")) == 1);
        editor.putBoolean("preference_auto_cash_drawer", Integer.valueOf(jObject.getJSONObject("preference_auto_cash_drawer").getString("value")) == 1);

        // A failed commit is only logged through logCatHelper, and the method still returns
        // normally.
        if (!editor.commit()) {
            AppSingleton.getInstance().database.logCatHelper.insert_E("LocalPreferenceManager", "insert : not written to persistent storage.");
        }
    }

    /**
     * Fills toSend with the same eighteen keys that insert reads, with every value as a string;
     * booleans become "true"/"false" rather than the "1"/"0" that insert reads. Defaults differ
     * per key: preference_order_cumul defaults to true and logo_layout to "1". ctx only supplies
     * the grid_items resource default.
     */
    public void get(Context ctx, ContentValues toSend) {
        toSend.put("preference_vfd_message", this.getString("preference_vfd_message", ""));
        toSend.put("preference_cashflow", String.valueOf(this.getBoolean("preference_cashflow", false)));
        toSend.put("preference_cashflow_report", String.valueOf(this.getBoolean("preference_cashflow_report", false)));
        toSend.put("preference_cashflow_daily", this.getString("preference_cashflow_daily", "0"));
        toSend.put("preference_scan_mode", String.valueOf(this.getBoolean("preference_scan_mode", false)));
        toSend.put("preference_order_cumul", String.valueOf(this.getBoolean("preference_order_cumul", true)));
        toSend.put("preference_change_on_fast_cash", String.valueOf(this.getBoolean("preference_change_on_fast_cash", false)));
        toSend.put("grid_product_size", this.getString("grid_product_size", String.valueOf(ctx.getResources().getInteger(R.integer.grid_items))));
        toSend.put("print_comments", String.valueOf(this.getBoolean("print_comments", false)));
        toSend.put("logo_layout", this.getString("logo_layout", "1"));
        toSend.put("print_cstm_msg", this.getString("print_cstm_msg", ""));
        toSend.put("print_promo_msg", this.getString("print_promo_msg", ""));
        toSend.put("print_sended_products", String.valueOf(this.getBoolean("print_sended_products", false)));
        toSend.put("preference_print_auto_invoice_before", String.valueOf(this.getBoolean("preference_print_auto_invoice_before", false)));
        toSend.put("preference_print_auto_invoice", String.valueOf(this.getBoolean("preference_print_auto_invoice", false)));
        toSend.put("preference_print_auto_prepare", String.valueOf(this.getBoolean("preference_print_auto_prepare", false)));
        toSend.put("preference_enable_cash_drawer", String.valueOf(this.getBoolean("preference_enable_cash_drawer", false)));
        toSend.put("preference_auto_cash_drawer", String.valueOf(this.getBoolean("preference_auto_cash_drawer", false)));
    }


    /**
     * Each put method opens its own editor and commits at once, so a sequence of puts costs one
     * disk write each; the return value is commit's success flag.
     */
    public boolean putLong(String key, long val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        // Reading a key stored with another type makes SharedPreferences throw ClassCastException.
        return settings.getLong(key, defaultValue);
    }

    public boolean putInt(String key, int val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    public int getInteger(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public boolean putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, val);
        return editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public boolean putString(String key, String val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        return editor.commit();
    }


    public String getString(String key, String defaultValue) {
        String v = settings.getString(key, defaultValue);
        // Unlike the other getters, this one treats blank text as unset, so a stored "   " returns
        // defaultValue.
        if(v == null || v.trim().isEmpty()) return defaultValue;
        else return v;
    }

}
