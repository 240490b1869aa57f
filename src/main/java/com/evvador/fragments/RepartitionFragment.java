/*
 * Shows a distribution chart from a bundled HTML page in a WebView. onCreateView enables
 * JavaScript and registers WebAppInterface under the name Android. It then loads chart.html with
 * the statistics API address as its api parameter. When that page finishes loading, its
 * initialize() function is called, and the page can read the date range, device prefix, labels and
 * login through the bridge.
 */
package com.evvador.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvador.R;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class RepartitionFragment extends Fragment {

    public final static String TAG = "RepartitionFragment";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the container argument is not used.
        View view = View.inflate(getActivity(), R.layout.repartition_view, null);

        WebView WebView = (WebView) view.findViewById(R.id.WebView);

        WebView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebChromeClient(new WebChromeClient());
        WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the chart asset triggers initialize(); any other page loaded here is left
                // as is.
                if (url != null && url.startsWith("file:///android_asset/chart.html")) {
                    // Calls the page's initialize() through a javascript: URL once the chart page has loaded.
                    view.loadUrl("javascript:initialize()");
                }
            }
        });

        // Registered before loadUrl so the Android object exists for the chart page's scripts.
        WebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        // The page asks the statistics API given in its "api" parameter, with the server setting applied.
        WebView.loadUrl("file:///android_asset/chart.html?api=" + Uri.encode(MyHttpConnection.redirect("https://www.pos-backend.example/api.php")));
        return view;
    }

    /**
     * WebAppInterface
     * <p>
     * Dispatcher to share data with javascript
     */
    private class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from the web page, logs and parses the given JSON
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Log.d(TAG, "showToast is called / " + toast);
            try {
                new JSONObject(toast);
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * The page calls these bridge methods on the WebView's own background thread, not the UI
         * thread.
         */
        @JavascriptInterface
        public String getFrom() {
            Log.d(TAG, "getFrom is called");
            // Falls back to the start of the current month when no statistic_from is saved.
            return LocalPreferenceManager.getInstance(getActivity()).getString("statistic_from", Tools.beginningMonth());
        }

        @JavascriptInterface
        public String getTo() {
            Log.d(TAG, "getTo is called");
            // Falls back to today when no statistic_to is saved.
            return LocalPreferenceManager.getInstance(getActivity()).getString("statistic_to", Tools.today());
        }

        @JavascriptInterface
        public String getDevice() {
            Log.d(TAG, "getDevice is called");
            // The saved prefix defaults to 1 and is returned as text.
            return String.valueOf(LocalPreferenceManager.getInstance(getActivity()).getInteger("prefix", 1));
        }

        @JavascriptInterface
        public String getSmLabel() {
            // Labels come from string resources, so the chart follows the app's language.
            return getActivity().getString(R.string.sale_method_repartition);
        }

        @JavascriptInterface
        public String getRuLabel() {
            return getActivity().getString(R.string.rubric_repartition);
        }

        @JavascriptInterface
        public String getUser() {
            // Returns the login held by the app singleton.
            return AppSingleton.getInstance().login;
        }
    }
}
