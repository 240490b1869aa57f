/*
 * Sends a support request to the server. The user picks a category and writes a subject and a
 * description, which the caller may prefill, and the positive button starts SendSupportTask. The
 * task shows a progress dialog, reads the fields on the UI thread, and posts them with the login
 * and app version in the background. It then shows the server's message in an alert, closing the
 * dialog after that alert when the code is 1.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AskSupportDialog extends MyDialog {

    public final static String TAG = "AskSupportDialog";

    private EditText supportObjectEditText;
    private EditText supportDescriptionEditText;
    private Spinner supportTypeSpinner;

    private Activity activity;

    private ProgressDialog progressDialog;

    /**
     * Sent as LOGIN with every request.
     */
    public String userKey;

    public AskSupportDialog(Activity activity, String LOGIN) {
        this(activity, LOGIN, 0, "", "");
    }

    public AskSupportDialog(Activity activity, String LOGIN, int category, String object, String description) {
        super(activity, View.inflate(activity, R.layout.dialog_ask_support, null));
        setTitle(R.string.support_ask);

        this.activity = activity;
        userKey = LOGIN;
        progressDialog  = new ProgressDialog(activity, null);

        supportObjectEditText = (EditText) getView().findViewById(R.id.supportObjectEditText);
        supportDescriptionEditText = (EditText) getView().findViewById(R.id.supportDescriptionEditText);
        supportTypeSpinner = (Spinner) getView().findViewById(R.id.supportTypeSpinner);

        supportTypeSpinner.setAdapter(new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_dropdown_item, activity.getResources().getStringArray(R.array.SupportType)
        ));
        // category is a position in the SupportType array; the task sends that position plus 1.
        supportTypeSpinner.setSelection(category);
        supportObjectEditText.setText(object);
        supportDescriptionEditText.setText(description);

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each click starts a fresh task, since an AsyncTask instance can run only once.
                new SendSupportTask().execute();
            }
        });

        setNegativeListener(new View.OnClickListener() {
            public void onClick(View view) { dismiss(); }
        });

        // A prefilled description keeps the soft keyboard hidden when the dialog opens.
        if (!description.isEmpty()) {
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private class SendSupportTask extends AsyncTask<Integer, Void, JSONObject> {

        private int category;
        private String title;
        private String description;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setTitle(activity.getString(R.string.is_handling));
            progressDialog.show();

            // Views are read here on the UI thread. The category sent is 1-based, so the first
            // SupportType entry goes out as 1.
            category = supportTypeSpinner.getSelectedItemPosition() + 1;
            title = supportObjectEditText.getText().toString().trim();
            description = supportDescriptionEditText.getText().toString().trim();
        }

        @Override
        protected JSONObject doInBackground(Integer... integers) {

            // Becomes the app name, a space and versionName; it stays empty and is sent empty if
            // the package lookup fails.
            String version = "";

            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = activity.getString(R.string.app_name) + " " + pInfo.versionName;
            } catch (PackageManager.NameNotFoundException nameEx) {
                Log.e(TAG, "NameNotFoundException", nameEx);
            }


            // New HTTPConnection
            MyHttpConnection client = new MyHttpConnection(activity);

            // Params
            ContentValues params = new ContentValues();
            params.put("LOGIN", userKey);

            // send
            params.put("action", Synchronization.ADD);
            params.put("type", Synchronization.GLPI);
            params.put("category", category);
            params.put("title", title);
            params.put("version", version);
            params.put("content", description);

            return client.launchURLRequest("https://www.till-service.example/api.php", params);
        }

        @Override
        protected void onPostExecute(JSONObject datas) {
            super.onPostExecute(datas);

            progressDialog.dismiss();

            // A null response is reported as a synchronization error.
            if (datas != null) {
                try {

                    // A missing code or message falls through to the retry alert. Otherwise the
                    // server's message is shown, and only code 1 closes the support dialog when
                    // the alert's callback runs.
                    final int code = datas.getInt("code");
                    AlertView.showAlert(null, datas.getString("message"), activity, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception { if (code == 1) dismiss(); return null; }
                    });

                } catch (JSONException jsonEx) {
                    AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null);
                }
            } else {
                AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_synchronize), activity, null);
            }
        }
    }
}
