/*
 * Shows support tickets for the current login and offers a support menu. Each spinner selection
 * starts GetSupportTask, which reads the filter position on the main thread, posts the login,
 * action, type and filter to the server in the background, and turns each entry of the returned
 * array into a view in layoutSupportTicket. The static openMenu can be called from any activity;
 * it asks for support, opens this screen, or, where the manufacturer differs from a set constant,
 * opens a remote-support app, its store page or a web link.
 */
package com.evvador.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.GLPITicket;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.AskSupportDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.AlbertManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity  {

    public static final String TAG = "SupportActivity";
    private LinearLayout layoutSupportTicket;
    /**
     * One dialog is reused for every fetch; each task shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    // Filter
    private Spinner supportFilterSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this, null);
        layoutSupportTicket = (LinearLayout) findViewById(R.id.layoutSupportTicket);

        // Ajout du filtre =>SPINNER
        supportFilterSpinner = (Spinner) findViewById(R.id.supportFilterSpinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.SupportFilter));
        supportFilterSpinner.setAdapter(spinnerArrayAdapter);
        // Android reports the initial selection once the spinner is laid out, so the list loads
        // when the screen opens, with no explicit call, and again on each change.
        supportFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                GetSupportTask getSupportTask = new GetSupportTask();
                getSupportTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Keeps the soft keyboard hidden, since this screen only lists tickets.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    private class GetSupportTask extends AsyncTask<Integer, Void, JSONObject> {
        private int filter = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
            // Read in onPreExecute because views must be touched only on the main thread, not in
            // doInBackground.
            filter = supportFilterSpinner.getSelectedItemPosition();
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            MyHttpConnection myHttpConnection = new MyHttpConnection(SupportActivity.this);

            ContentValues contentValues = new ContentValues();
            contentValues.put("LOGIN", AppSingleton.getInstance().login);
            contentValues.put("action", Synchronization.GET);
            contentValues.put("type", Synchronization.GLPI);
            // The filter is the zero-based spinner position; picking the second entry of the
            // SupportFilter array sends 1.
            contentValues.put("filter", filter);
            // Runs on the background thread; a null result is treated in onPostExecute as a
            // connection error.
            JSONObject jsonObject = myHttpConnection.launchURLRequest("https://www.vendor.example/api.php", contentValues);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Old tickets are cleared first, so a failed fetch leaves the list empty, or holding
            // only the tickets added before a parse error.
            layoutSupportTicket.removeAllViews();
            if (result != null) {
                try {
                    // A missing array key or malformed entry throws JSONException and shows a
                    // retry error; tickets already added stay visible.
                    JSONArray jsonArray = result.getJSONArray(Synchronization.GLPI);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GLPITicket glpiTicket = new GLPITicket(jsonArray.getJSONObject(i));
                        layoutSupportTicket.addView(glpiTicket.createView(SupportActivity.this));
                    }
                } catch (JSONException exc) {
                    AlertView.showError(R.string.error_retry, SupportActivity.this);
                }
            } else {
                AlertView.showError(R.string.error_internet_ok, SupportActivity.this);
            }
        }
    }

    public static void openMenu(final Activity activity) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(activity.getString(R.string.support_ask));
        list.add(activity.getString(R.string.support_history));
        // The third entry exists only when the manufacturer differs from
        // AlbertManager.AEVI_DEVICE, so which == 2 can only arise where it was added.
        if(!Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)){
            list.add("TeamViewer");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, list);

        new AlertDialog.Builder(activity)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions follow the list order built above: 0 opens the request dialog
                        // for the current login, 1 opens this activity.
                        if(which == 0) {
                            AskSupportDialog dialog1 = new AskSupportDialog(activity, AppSingleton.getInstance().login);
                            dialog1.show();
                        } else if(which == 1) {
                            activity.startActivity(new Intent(activity, SupportActivity.class));
                        }
                        if(which == 2) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String packageTeamviewer = activity.getString(R.string.package_teamviewer);
                            // Prefers the installed app, then the link opened in the store app,
                            // then a plain web link; the last two go through ACTION_VIEW.
                            if(Tools.isApplicationInstalled(activity, packageTeamviewer)) {
                                Tools.openApp(activity, packageTeamviewer);
                            } else if(Tools.isApplicationInstalled(activity, Tools.PLAY_STORE_PACKAGE)) {
                                intent.setData(Uri.parse(activity.getString(R.string.link_teamviewer_ps)));
                                activity.startActivity(intent);
                            } else {
                                intent.setData(Uri.parse(activity.getString(R.string.link_teamviewer)));
                                activity.startActivity(intent);
                            }

                        }

                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow acts as Back.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


}
