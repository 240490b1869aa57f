package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _InstructionSync {

    public static String TAG = _LogCatSync.class.getSimpleName();

    public static String TYPE = "instructions";

    public static boolean get(Context context, MyHttpConnection connection){
        boolean success = true;

        ContentValues params = new ContentValues();
        params.put("LOGIN", AppSingleton.getInstance().login);
        params.put("action", Synchronization.GET);
        params.put("type", TYPE);
        params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));

        JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);


        if (response != null) {
            try {
                JSONArray array = response.getJSONArray(TYPE);

                for (int i = 0; i < array.length(); i++){

                    AppSingleton.getInstance().database.query(array.getString(i));

                }

            }catch(JSONException e){
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
            }
        }else {
            success = false;
        }

        return success;
    }
}
