package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _LogCatSync {

    public static String TAG = _LogCatSync.class.getSimpleName();

    public static String TYPE = "debug";

    public static void send(Context context, MyHttpConnection connection){
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "send() is called");
        JSONArray all = AppSingleton.getInstance().database.logCatHelper.get();

        if (all.length() > 0) {
            ContentValues params = new ContentValues();
            params.put("LOGIN", AppSingleton.getInstance().login);
            params.put("action", Synchronization.ADD);
            params.put("type", TYPE);
            params.put("logcat_tracing", all.toString());
            params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));

            JSONObject jsonObject = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

            try{
                if (jsonObject != null){
                    JSONObject response = jsonObject;
                    if (response.getInt("code") == 1) {
                        AppSingleton.getInstance().database.logCatHelper.delete(response.getString("array"));
                    }
                }else{
                    AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "response == null");
                }
            }catch (JSONException e){
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
            }
        }
    }
}
