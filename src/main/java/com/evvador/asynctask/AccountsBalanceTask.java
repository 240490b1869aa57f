/*
 * Requests credit balances from a remote API in the background. On the UI thread, it hands the
 * JSON reply to the shared print service as an account-balance print job.
 */
package com.evvador.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.http.MyHttpConnection;
import com.evvador.service.PrintService;
import com.evvador.utility.AppSingleton;

import org.json.JSONObject;

public class AccountsBalanceTask extends AsyncTask<Integer, Void, JSONObject> {
    public static final String TAG = "AccountsBalanceTask";
    private String referenceDate;
    private long id;
    private Context ctx;

    public AccountsBalanceTask(Context ctx, String date, long clientId){
        this.ctx = ctx;
        this.id = clientId;
        this.referenceDate = date;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected JSONObject doInBackground(Integer... params) {
        MyHttpConnection conn = new MyHttpConnection(ctx);
        ContentValues values = new ContentValues();
        values.put("LOGIN", AppSingleton.getInstance().login);
        values.put("action", "get");
        values.put("type", "credits");
        values.put("history", referenceDate);
        // A client id of 0 or less leaves the client parameter out of the request.
        if (id > 0) {
            values.put("client", id);
        }

        JSONObject json = conn.launchURLRequest("https://www.pos-service.example/api.php", values);
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        // A null reply is treated as a connection failure and shown as an internet error, and
        // nothing is printed.
        if (jsonObject == null) {
            AlertView.showError(R.string.error_internet_ok, ctx);
            return;
        }

        // Print failures are only logged, so the user sees no error for them.
        try {
            AppSingleton.getInstance().printService.execute(PrintService.ACCOUNT_BALANCE, jsonObject, false);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }
}
