package com.evvador.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evvador.datas.stock.StockModel;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class _StockModelSync {

    public static String TAG = _StockModelSync.class.getSimpleName();

    public static String STOCK = "stock_service";

    public static void execute(Context context, MyHttpConnection connection, Handler handler, boolean send_message) throws JSONException {
        ArrayList<StockModel> stocks = AppSingleton.getInstance().database.stockModelHelper.get(true);

        for (StockModel stock : stocks) {
            try {
                JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", stock.getNameValuePair());

                if (response.getInt("code") == 1) {
                    AppSingleton.getInstance().database.stockModelHelper.setSync(stock.getId(), response.getLong("id"));
                }
            }catch(Exception e){
                Log.e(TAG, "Stock sync failed", e);
            }
        }
    }
}
