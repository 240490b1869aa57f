package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.datas.TotalPeriod;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class _TotalPeriodSync {

    public static String TAG = _TotalPeriodSync.class.getSimpleName();

    public static boolean send(Context context, MyHttpConnection connection, Handler handler){
        ArrayList<TotalPeriod> array = AppSingleton.getInstance().database.totalPeriodHelper.get(false, null, null);

        if (handler != null && !array.isEmpty()){
            handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_total_period));
        }

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "send is called / size = "+array.size());

        for (TotalPeriod total : array){
            JSONObject response = connection.launchURLRequest("https://www.sync-service.example/api.php", total.getParameters(context));

            if (response != null){
                try {
                    if (response.getInt("code") == 1) {
                        AppSingleton.getInstance().database.totalPeriodHelper.setSync(response.getInt("local_id"));
                    }else{
                        return false;
                    }
                }catch(JSONException e){
                    AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
                    return false;
                }
            }else{
                return false;
            }
        }

        return true;
    }
}
