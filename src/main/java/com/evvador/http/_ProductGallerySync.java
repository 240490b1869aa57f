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

public class _ProductGallerySync {

    public static String TAG = _ProductGallerySync.class.getSimpleName();

    public static String TYPE = "products_gallery";

    public static void get(Context context, MyHttpConnection connection, Handler handler) {

        ContentValues params = new ContentValues();
        params.put("LOGIN", AppSingleton.getInstance().login);
        params.put("action", Synchronization.GET);
        params.put("type", TYPE);
        params.put("last_check", String.valueOf(LocalPreferenceManager.getInstance(context).getString("LAST_CHECK_GALLERY2", "")));


        JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

        if (response != null) {
            try {
                Log.d(TAG, response.toString());
                String date = response.getString("date");

                JSONArray array = response.getJSONArray("list");

                AppSingleton.getInstance().database.productGalleryHelper.insert(array);

                LocalPreferenceManager.getInstance(context).putString("LAST_CHECK_GALLERY2", date);

                if (handler != null){
                    handler.sendMessage(handler.obtainMessage(2, response));
                    return;
                }
            }catch(JSONException e){
                Log.e(TAG, "JSONException "+e.getMessage());
            }
        }

        if (handler != null){
            handler.sendMessage(handler.obtainMessage(50, response));
        }

    }
}
