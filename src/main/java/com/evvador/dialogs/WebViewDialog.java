/*
 * Displays caller-supplied HTML in a WebView dialog whose positive button dismisses it and calls
 * onValid. The neutral button, which opens the pricing dialog, appears only when a pricing page
 * for the app's name exists in the assets; the negative button is always hidden.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.evvador.R;

import java.io.IOException;
import java.io.InputStream;

public abstract class WebViewDialog extends MyDialog {

    protected static String TAG = "WebViewDialog";
    protected AlertDialog dialog;
    protected Activity context;

    public WebViewDialog(final Activity context, String data) {
        super(context, new WebView(context), R.string.valid, R.string.back, R.string.view_offers);

        setNegativeVisibility(View.GONE);
        this.context = context;
        final WebView webView = (WebView) getView();
        webView.getSettings().setJavaScriptEnabled(true);
        // The data is loaded as UTF-8 HTML with JavaScript enabled.
        webView.loadData(data, "text/html", "UTF-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // check if pricing exist
        AssetManager assetManager = context.getResources().getAssets();
        try {
            // The stream is opened only to test that the file exists and is closed at once; an
            // app_name of "Shop" would look for pricing/shop.html.
            InputStream ims = assetManager.open("pricing/" + context.getResources().getString(R.string.app_name)
                    .toLowerCase() + ".html");
            ims.close();
            setNeutralVisibility(View.VISIBLE);
            setNeutralListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LicencePricingDialog licencePricingDialog = new LicencePricingDialog(context);
                    licencePricingDialog.show();
                }
            });
        } catch (IOException e) {
            // A missing pricing asset throws IOException, so the offers button stays hidden.
            setNeutralVisibility(View.GONE);
        }

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before onValid runs, so the callback can open other
                // dialogs without this one on screen.
                dismiss();
                onValid();
            }
        });
    }

    public abstract void onValid();
}
