/*
 * Asks the remote API to email one note to a given address and shows a progress dialog while the
 * request runs. onPreExecute shows the dialog and builds the parameters, doInBackground sends
 * them, and onPostExecute dismisses the dialog and shows the server's message or an error as a
 * toast.
 */
package com.evvador.asynctask;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMailTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private Activity activity;
    private long idNote;
    private String mail;
    private ProgressDialog progressDialog;
    private ContentValues nvps;

    public SendMailTask(Activity a, long idNote, String mail){
        activity = a;
        this.idNote = idNote;
        this.mail = mail;
        // The dialog is created once here, so onPreExecute and onPostExecute show and dismiss the
        // same instance.
        progressDialog = new ProgressDialog(a, a.getString(R.string.is_handling));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.show();

        // The parameters are built on the main thread before doInBackground reads them.
        nvps = new ContentValues();
        nvps.put("LOGIN", AppSingleton.getInstance().login);
        nvps.put("action", Synchronization.MAIL);
        nvps.put("type", Synchronization.NOTES);
        nvps.put("id", String.valueOf(idNote));
        nvps.put("mail", mail);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... email) {

        return new MyHttpConnection(activity).launchURLRequest("https://www.pos-service.example/api.php", nvps);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Dismissed before any branch, so the dialog closes on every outcome.
        progressDialog.dismiss();

        if(result != null) {

            try {
                // Shows the server's own message text; a response without a message key falls
                // through to the retry toast.
                Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException error) {
                Toast.makeText(activity, R.string.error_retry, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null result is reported as a connection problem.
            Toast.makeText(activity, R.string.error_internet_ok, Toast.LENGTH_SHORT).show();
        }
    }

}
