/*
 * Shows the server's preview of switching the account to the basic licence and, on confirmation,
 * performs that switch. The constructor builds a WebView dialog and immediately starts
 * PreviewSwithLicenceTask, which posts the request with preview set and only shows the dialog once
 * the server's HTML is loaded. The positive button starts SwithLicenceTask, which empties the
 * local printers file and posts the real switch. Both tasks share one progress dialog and the same
 * three-way handling of the response.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvador.R;
import com.evvador.activities.DeviceActivity;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses decide what follows a switch through onSwitched, which runs only when the switch
 * request returns code 1.
 */
public abstract class SwitchLicenceDialog extends MyDialog {

    public static final String TAG = "SwitchLicenceDialog";
    private WebView webView;
    private Activity activity;
    /**
     * Shared by both tasks: each sets its title and shows it in onPreExecute, then dismisses it in
     * onPostExecute before reading the response.
     */
    private ProgressDialog progressDialog;
    public String userKey;

    public SwitchLicenceDialog(final Activity activity, String userKey) {
        // The WebView passed here becomes the content view, which is why getView() can be cast
        // back to WebView below.
        super(activity, new WebView(activity), R.string.valid, R.string.back, R.string.view_offers);
        this.activity = activity;
        this.userKey = userKey;
        progressDialog = new ProgressDialog(activity, null);
        webView = (WebView) getView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LicencePricingDialog licencePricingDialog = new LicencePricingDialog(activity);
                licencePricingDialog.show();
            }
        });
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SwithLicenceTask().execute();
            }
        });
        // The dialog is not shown here; PreviewSwithLicenceTask calls show() only when the preview
        // returns code 1, so on any failure the user sees just an error alert.
        new PreviewSwithLicenceTask().execute();
    }

    private class SwithLicenceTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(activity.getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            try {
                // The printers file is overwritten with an encrypted {"devices":[]} before the
                // request is sent, so it is emptied whatever the server answers; a JSONException
                // here is only logged and the request still goes out.
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                object.put("devices", array);
                Tools.createCryptedJSONFile(activity, object, DeviceActivity.PRINTERS_FILE_NAME);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }

            MyHttpConnection connection = new MyHttpConnection(activity);
            ContentValues contentValues = new ContentValues();
            contentValues.put("LOGIN", userKey);
            contentValues.put("action", Synchronization.UPDATE);
            contentValues.put("type", Synchronization.LICENCES);
            contentValues.put("switch_to", "basic");
            // The "prefix" preference is sent as a string, falling back to "1" when it has never
            // been stored.
            contentValues.put("code_device", String.valueOf(LocalPreferenceManager.getInstance(activity).getInteger("prefix", 1)));
            return connection.launchURLRequest("https://www.pos-vendor.example/api.php", contentValues);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progressDialog.dismiss();
            // A null result gives the synchronisation error; a "code" of 1 completes the switch;
            // any other code shows the server's "message"; a missing or non-integer "code" or a
            // missing "message" throws JSONException and shows the retry error.
            if (jsonObject != null) {
                Log.e(TAG, jsonObject.toString());
                try {
                    if (jsonObject.getInt("code") == 1) {
                        onSwitched();
                    } else {
                        AlertView.showAlert(activity.getString(R.string.error), jsonObject.getString("message"), activity, null);
                    }
                } catch (JSONException e) {
                    AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null);
                }
            } else
                AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_synchronize), activity, null);
        }
    }

    /**
     * Sends the same parameters as the real switch plus preview=1 and without code_device, and
     * leaves the printers file alone.
     */
    private class PreviewSwithLicenceTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(activity.getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            MyHttpConnection connection = new MyHttpConnection(activity);
            ContentValues contentValues = new ContentValues();
            contentValues.put("LOGIN", userKey);
            contentValues.put("action", Synchronization.UPDATE);
            contentValues.put("type", Synchronization.LICENCES);
            contentValues.put("preview", String.valueOf(1));
            contentValues.put("switch_to", "basic");
            return connection.launchURLRequest("https://www.pos-vendor.example/api.php", contentValues);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progressDialog.dismiss();
            if (jsonObject != null) {
                Log.e(TAG, jsonObject.toString());
                try {
                    if (jsonObject.getInt("code") == 1) {
                        // The "html" field is rendered as UTF-8 HTML in the WebView before the
                        // dialog is shown, so it opens with the content already loading.
                        webView.loadData(jsonObject.getString("html"), "text/html", "UTF-8");
                        show();
                    } else {
                        AlertView.showAlert(activity.getString(R.string.error), jsonObject.getString("message"), activity, null);
                    }
                } catch (JSONException e) {
                    AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null);
                }
            } else
                AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_synchronize), activity, null);
        }
    }

    public abstract void onSwitched();
}
