package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.valnetix._MainTracingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _TracingSync {

    public static String TAG = _TracingSync.class.getSimpleName();

    private static String TYPE = "tracing";

    public static void send(Context context, MyHttpConnection connection){
        try {
            final JSONArray all = _MainTracingManager.getInstance(context).getJson(true);

            if (all.length() > 0) {
                ContentValues params = new ContentValues();
                params.put("LOGIN", AppSingleton.getInstance().login);
                params.put("action", Synchronization.ADD);
                params.put("type", TYPE);
                params.put("nf_tracing", all.toString());
                params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));

                JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

                if (response != null) {

                    JSONObject response_all = response;

                    if (response_all.getInt("code") == 1) {
                        _MainTracingManager.getInstance(context).setSynchronized(response_all.getString("array"));
                    }
                } else {
                    Log.e(TAG, "response == null");
                }
            }
        }catch(JSONException e){
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
        }catch(NullPointerException e){
            Synchronization.KONetwork();
        }
    }
}
