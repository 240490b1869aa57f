package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _ProductCategorySync {

    public static String TAG = _ProductCategorySync.class.getSimpleName();

    public static String TYPE = "categories";

    public static void get(Context context, MyHttpConnection connection, Handler handler){
        ContentValues params = new ContentValues();
        params.put("LOGIN", AppSingleton.getInstance().login);
        params.put("action", Synchronization.GET);
        params.put("type", TYPE);
        params.put("all", String.valueOf(1));
        params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));

        JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

        if (response != null) {
            try {
                // insert

                JSONArray array = response.getJSONArray("list");

                for (int i = 0; i < array.length(); i++){
                    array.getJSONObject(i).getJSONArray("options");
                }

                AppSingleton.getInstance().database.productCategoryHelper.remove();

                for (int i = 0; i < array.length(); i++){
                    JSONObject current_category = array.getJSONObject(i);
                    JSONArray options = current_category.getJSONArray("options");

                    AppSingleton.getInstance().database.productCategoryHelper.insertCategory(current_category);

                    for (int j = 0; j < options.length(); j++){
                        AppSingleton.getInstance().database.productCategoryHelper.insertOption(current_category.getLong("id"), options.getJSONObject(j));
                    }
                }

                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(2, response));
                    return;
                }
            }catch(JSONException e){
                Log.e(TAG, "JSONException "+e.getMessage());
            }
        }

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(50, response));
        }
    }
}
