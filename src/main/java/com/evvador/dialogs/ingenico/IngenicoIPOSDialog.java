/*
 * Lets the user switch the Ingenico iPOS payment terminal on or off, keeping the choice in the
 * boolean preference "ingenico_ipos_enable". Switching off writes false at once. Switching on runs
 * a background task with three terminal requests in turn: a PUT that uploads an HTML asset as the
 * "display" template, a POST that runs a printer test, and a GET that fetches system information.
 * The flag becomes true only if that last response parses into DeviceAPISystem. Otherwise an error
 * alert appears and the stored flag stays as it was.
 */
package com.evvador.dialogs.ingenico;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.ingenico.IngenicoIPOS;
import com.evvador.preferences.LocalPreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one of the enable and disable buttons is visible, chosen from the stored flag, so the
 * dialog always offers the opposite of the current state.
 */
public class IngenicoIPOSDialog extends MyDialog {

    public static final String TAG = "IngenicoIPOSDialog";

    private EditText editTextIP;

    /**
     * Shown only in the read-only field; the requests below build their URLs through IngenicoIPOS,
     * not from this value.
     */
    public static final String DEFAULT_IP = "192.168.99.1";
    /**
     * Kept so the inner task can reach assets, strings and preferences after the constructor
     * returns.
     */
    private Activity activity;
    public IngenicoIPOSDialog(final Activity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_ingenico_ipos, null), R.string.enable, R.string.disable, R.string.back);
        this.setTitle(activity.getString(R.string.ingenico_ipos));
        this.activity = activity;

        editTextIP = getView().findViewById(R.id.edit_text_ip);
        editTextIP.setText(DEFAULT_IP);
        editTextIP.setEnabled(false);

        setNeutralVisibility(View.VISIBLE);

        // The default is false, so on first use Enable shows and Disable is hidden.
        if (LocalPreferenceManager.getInstance(activity).getBoolean("ingenico_ipos_enable", false)) {
            setPositiveVisibility(View.GONE);
        } else {
            setNegativeVisibility(View.GONE);
        }

        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Disabling needs no contact with the terminal.
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, R.string.saved_configuration, Toast.LENGTH_SHORT).show();
                LocalPreferenceManager.getInstance(activity).putBoolean("ingenico_ipos_enable", false);
                dismiss();
            }
        });

        // Enabling saves nothing here; the flag is written only in onPostExecute, after a
        // successful system response.
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetDeviceSystemTask().execute();
            }
        });
        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Runs its requests in a fixed order, and only the system GET decides success.
     */
    private class GetDeviceSystemTask extends AsyncTask<String, Void, JSONObject> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the work starts, and dismissed first in onPostExecute
            // whatever the outcome.
            progressDialog = new ProgressDialog(activity, activity.getString(R.string.connecting));
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... praams) {

            // Upload the display template, then trigger a printer test and read the system info
            try {
                StringBuilder buf = new StringBuilder();
                try (BufferedReader in =
                        new BufferedReader(new InputStreamReader(activity.getAssets().open("ipos_display.html")))) {
                    String str;
                    // readLine drops line endings, so the lines are joined with no newlines
                    // between them.
                    while (null != (str = in.readLine())) {
                        buf.append(str);
                    }
                }

                Log.e(TAG, buf.toString());

                RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), buf.toString());
                JSONObject sendHtml = new MyHttpConnection(activity).launchURLRequestUNSAFE(IngenicoIPOS.getDeviceAPITemplatePut(activity, "display"), body, "PUT");

                if (sendHtml == null) {
                    Log.e(TAG, "doInBackground sendhtml NULL");
                } else {
                    Log.e(TAG, "doInBackground sendhtml " + sendHtml.toString());
                }
            } catch (IOException e) {
                // An asset read failure ends up here, so the upload is skipped, but the printer
                // test and system call below still run.
                e.printStackTrace();
            }

            // The response is ignored; a failed printer test does not by itself stop enabling.
            new MyHttpConnection(activity).launchURLRequestUNSAFE(IngenicoIPOS.getDeviceAPIPrinterTest(activity), null, "POST");

            return new MyHttpConnection(activity).launchURLRequestUNSAFE(IngenicoIPOS.getDeviceAPISystem(activity), null, "GET");
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            progressDialog.dismiss();
            // A null response means the terminal could not be reached. A JSONException means it
            // answered without the expected fields. Each case has its own error message, and the
            // dialog stays open.
            if (json != null) {
                try {
                    IngenicoIPOS.DeviceAPISystem deviceAPISystem = new IngenicoIPOS.DeviceAPISystem(json);
                    LocalPreferenceManager.getInstance(activity).putBoolean("ingenico_ipos_enable", true);
                    dismiss();
                    Toast.makeText(activity, deviceAPISystem.partNumber + " / " + deviceAPISystem.serialNumber, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    AlertView.showError(R.string.error_retry, activity);
                }
            } else {
                AlertView.showError(R.string.error_connecting_to_terminal, activity);
            }
        }
    }
}
