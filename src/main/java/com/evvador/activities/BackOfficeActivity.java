/*
 * Opens the web back office in a WebView after logging the stored account in. LoginTask posts the
 * login to the server API on a worker thread. On success it builds a login page address from the
 * mail and password in the reply, adds the page given in the "URL" extra when there is one, and
 * loads it. Any failure shows an alert whose confirmation closes the activity.
 */
package com.evvador.activities;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BackOfficeActivity extends AppCompatActivity {

    private Bundle bundle;
    /**
     * Optional page to open after login, read from the "URL" extra; it also decides whether the
     * toolbar is shown.
     */
    private String redirect;
    private MyHttpConnection client;
    private WebView webView;

    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_office);

        // Keeps the screen on for as long as the back office page is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ctx = this;
        client = new MyHttpConnection(ctx);

        webView = (WebView) findViewById(R.id.webView);

        // The back office page needs JavaScript, and the view is drawn in software rather than
        // with hardware acceleration.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); // software rendering

        webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links the page follows load inside this view instead of
        // leaving the app.
        webView.setWebViewClient(new WebViewClient());

        bundle = getIntent().getExtras();
        if (bundle != null)
            redirect = bundle.getString("URL");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a target page the toolbar is hidden, leaving the whole screen to the web page.
        if (redirect == null)
            getSupportActionBar().hide();

        // The page stays blank until the login reply arrives.
        new LoginTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // close activity
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class LoginTask extends AsyncTask<Integer, Void, JSONObject> {
        public static final String TAG = "LoginTask";
        @Override
        protected JSONObject doInBackground(Integer... params) {
            ContentValues cv = new ContentValues();
            cv.put("LOGIN", AppSingleton.getInstance().login);
            cv.put("action", Synchronization.LOGIN);
            cv.put("type", Synchronization.ACCOUNTS);
            return client.launchURLRequest("https://www.backoffice.example/api.php", cv);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // A reply with code 1 means success. A null reply makes getInt throw
            // NullPointerException, which the last catch handles.
            try {
                // if login ok
                if (jsonObject.getInt("code") == 1) {
                    // The mail and password come from the server reply and are put into the query
                    // string of the login page.
                    String _url = "https://www.backoffice.example/login/login.php?cLicenceAdmin=premium&source=android&mail="+jsonObject.getString("mail")+"&password="+jsonObject.getString("password");

                    // When present, the target page is passed to the login page as the r
                    // parameter.
                    if (redirect != null) {
                        _url += "&r="+redirect;
                    }

                    // The address goes through MyHttpConnection.redirect before it is loaded.
                    webView.loadUrl(MyHttpConnection.redirect(_url));
                }
                else {
                    // On a refused login, the server's own message is shown.
                    AlertView.showAlert(ctx.getString(R.string.error), jsonObject.getString("message"), ctx, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            finish();
                            return null;
                        }
                    });
                }
            }
            catch (JSONException e) {
                // Covers a reply that is not valid JSON or lacks one of the expected keys.
                AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        finish();
                        return null;
                    }
                });
            } catch (NullPointerException e) {
                // Covers a missing reply, shown as a synchronization error.
                AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_synchronize), ctx, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        finish();
                        return null;
                    }
                });
            }
        }
    }
}
