package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class _OrderSync {

    public static String TAG = _OrderSync.class.getSimpleName();

    public static  String TYPE_LEVEL = "orderlevels";
    public static  String TYPE_TIMESLOTS = "timeslots";

    public static void execute(Context context, MyHttpConnection connection, Handler handler) throws JSONException{

        // Order Level
        JSONObject orderlevels = Synchronization.synchronizeType(context, TYPE_LEVEL, connection, AppSingleton.getInstance().login, "https://www.sync-service.example/api.php");
        if (orderlevels != null) {
            AppSingleton.getInstance().database.orderLevelHelper.insert(orderlevels.getJSONArray("list"));
        }

        // Time Slots
        JSONObject timeslots = Synchronization.synchronizeType(context, TYPE_TIMESLOTS, connection, AppSingleton.getInstance().login, "https://www.sync-service.example/api.php");
        if (timeslots != null) {
            AppSingleton.getInstance().database.timeSlotHelper.insert(timeslots.getJSONArray("list"));
        }
    }
}
