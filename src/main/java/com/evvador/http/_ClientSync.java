package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class _ClientSync {

    public static String TAG = _ClientSync.class.getSimpleName();

    public static String CLIENTS = "clients";
    public static String GROUPS = "groups";
    public static String CLIENT_ADDRESSES = "clients_addresses";

    public static void execute(Context context, MyHttpConnection connection, Handler handler, boolean send_message) throws JSONException {
        _AdvancePaymentSync.send(context, connection, handler);

        handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_clients));
        JSONObject clients = Synchronization.synchronizeType(context, CLIENTS, connection, AppSingleton.getInstance().login, "https://www.sync-service.example/api.php");
        handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_group_clients));
        JSONObject groups = Synchronization.synchronizeType(context, GROUPS, connection, AppSingleton.getInstance().login, "https://www.sync-service.example/api.php");

        handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_group_clients));
        JSONObject addresses = Synchronization.synchronizeType(context, CLIENT_ADDRESSES, connection, AppSingleton.getInstance().login, "https://www.sync-service.example/api.php");
        AppSingleton.getInstance().database.clientAddresseHelper.insert(addresses.getJSONArray("list"), -99L);

        handler.sendMessage(handler.obtainMessage(11, R.string.finalize_clients));
        AppSingleton.getInstance().database.clientHelper.insert(clients.getJSONArray(CLIENTS));

        handler.sendMessage(handler.obtainMessage(11, R.string.finalize_client_groups));
        AppSingleton.getInstance().database.clientGroupHelper.insert(groups.getJSONArray(GROUPS));

        if (send_message){
            handler.sendMessage(handler.obtainMessage(2, null));
        }
    }
}
