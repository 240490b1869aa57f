package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvador.R;

/**
 * Shows the offers page shipped in assets/pricing/, named after the lowercased app name. Callers
 * open it only when that page exists.
 */
public class LicencePricingDialog extends MyDialog {

    protected static String TAG = "LicencePricingDialog";

    public LicencePricingDialog(Activity activity) {
        super(activity, new WebView(activity));
        setTitle(R.string.view_offers);
        setFullWidth();

        WebView webView = (WebView) getView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/pricing/" + activity.getResources().getString(R.string.app_name).toLowerCase() + ".html");

        // Only the back button is shown; it closes the page.
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
