/*
 * Uploads locally stored advance payments to the cloud API one at a time, marking each as synced
 * and updating its client's credit from the response. send guards a pass with the static
 * SYNCHRONIZING flag and stops at the first upload that fails.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONObject;

public class _AdvancePaymentSync {

    public static String TAG = "_AdvancePaymentSync";
    /**
     * Set by send under the class lock and cleared when a pass ends or an upload fails; volatile,
     * so other threads see the cleared value.
     */
    private static volatile boolean SYNCHRONIZING = false;

    public static boolean add(Context context, MyHttpConnection urlConnection, AdvancePayment advancePayment){
        try{
            ContentValues nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put(Synchronization.ACTION, Synchronization.ADD);
            nvps.put(Synchronization.TYPE, "advance_payments");
            nvps.put("code_device", LocalPreferenceManager.getInstance(context).getInteger("prefix", 1));
            nvps.put("advance_payment", advancePayment.writeJSON().toString());

            JSONObject jsonresponse = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);

            // On code 1 the response must carry id, insert_id, client_id and money_balance; if one
            // is missing, the exception is logged and false is returned.
            if(jsonresponse.getInt("code")==1){
                AppSingleton.getInstance().database.advancePaymentHelper.setSync(advancePayment, jsonresponse.getLong(Synchronization.ID), jsonresponse.getLong("insert_id"));
                AppSingleton.getInstance().database.clientHelper.setCreditCloud(jsonresponse.getLong("client_id"), jsonresponse.getDouble("money_balance"));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
        // Reached on any failure, including a code other than 1, and clears the flag so that a
        // stopped send pass can start again.
        SYNCHRONIZING = false;
        return false;
    }

    public static boolean send(Context context, MyHttpConnection urlConnection, Handler handler){
        // The check and the set happen under one lock, so two concurrent calls cannot both start a
        // pass; the second returns false at once.
        synchronized (_AdvancePaymentSync.class) {
            if(SYNCHRONIZING)
                return false;
            SYNCHRONIZING = true;
        }
        ArrayList<AdvancePayment> list = AppSingleton.getInstance().database.advancePaymentHelper.get(-99, -99, false);
        if(list.size() > 0){
            if(handler != null)
                handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_account_client));
            for(int i = 0; i < list.size(); i++) {
                // add has already cleared the flag, and the remaining payments wait for the next
                // pass.
                if(!add(context, urlConnection, list.get(i)))
                    return false;
            }
        }
        SYNCHRONIZING = false;
        return true;
    }

}
