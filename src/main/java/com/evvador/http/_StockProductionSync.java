package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _StockProductionSync {

    public static String TAG = _StockProductionSync.class.getSimpleName();

    public static String STOCK = "stock_service";

    public static void send(Context context, MyHttpConnection connection){
        ArrayList<String[]> fond = AppSingleton.getInstance().database.stockModelHelper.getCurrent(false);

        try {

            if (!fond.isEmpty()) {
                JSONArray stock_json = new JSONArray();

                for (String[] line : fond) {

                    JSONObject line_json = new JSONObject();
                    line_json.put("name", line[0]);
                    line_json.put("staying", line[1]);
                    line_json.put("initial", line[2]);
                    line_json.put("input", line[3]);
                    line_json.put("output", line[4]);
                    line_json.put("saled", line[5]);

                    stock_json.put(line_json);
                }

                ContentValues params = new ContentValues();
                params.put("LOGIN", AppSingleton.getInstance().login);
                params.put("action", Synchronization.UPDATE);
                params.put("type", STOCK);
                params.put("date", Tools.now());
                params.put("production", String.valueOf(1));
                params.put("json", stock_json.toString());
                params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));

                JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

                if (response != null) {
                    Log.e(TAG, response.toString());
                }
            }

        }catch(JSONException e){
            Log.e(TAG, "JSONException "+e.getMessage());
        }
    }
}
