/*
 * Builds the JSON settings payload that a connected multipos device receives: the app name,
 * receipt messages read from local preferences, a welcome message, the theme colour as a hex
 * string and, when shop information exists, that information too. execute routes an "action" of
 * "get" to get and answers null for any other action.
 */
package com.evvador.multipos.api;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {
    private static String TAG = "ThemeManager";

    private Context ctx;

    public ThemeManager(Context ctx) {
        Log.e(TAG, "ThemeManager is called");
        this.ctx = ctx;
    }

    public JSONObject get(){
        Log.e(TAG, "get() is called");
        JSONObject response = null;
        try {
            int defaultColor = ctx.getResources().getColor(R.color.distributor);

            response = new JSONObject();
            response.put("mode", 0);
            response.put("app_name", ctx.getString(R.string.app_name));
            response.put("message_default", LocalPreferenceManager.getInstance(ctx).getString("print_cstm_msg", ""));
            response.put("message_promotionnal", LocalPreferenceManager.getInstance(ctx).getString("print_promo_msg", ""));
            response.put("message_welcome", LocalPreferenceManager.getInstance(ctx).getString("preference_vfd_message", ctx.getString(R.string.welcome)));
            // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF1A2B3C becomes
            // "#1A2B3C"; %06X pads short values, so 0x00FF00 gives "#00FF00".
            response.put("theme_color", String.format("#%06X", (0xFFFFFF & defaultColor)));
            if(MyApplication.INFORMATIONS != null)
                response.put("informations", MyApplication.INFORMATIONS.writeInternalJSON(ctx));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException "+e.getMessage());
            // A JSONException discards the partly built object, so callers receive null rather
            // than a partial payload.
            return null;
        }
        return response;
    }

    public JSONObject execute(JSONObject jsonObject) throws JSONException {
        switch (jsonObject.getString("action")){
            case "get" : return get();
        }
        return null;
    }

}
