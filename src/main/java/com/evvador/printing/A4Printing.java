/*
 * Prints a web page: an off-screen WebView loads the given link, and once loading finishes its
 * print adapter is handed to the system PrintManager as a job named by the title. On Android below
 * KitKat the user sees an unavailable-feature error instead. Each doWebViewPrint call builds a new
 * WebView and replaces the static reference, so only the latest view is held.
 */
package com.evvador.printing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvador.R;
import com.evvador.dialogs.AlertView;

public class A4Printing {
    public static final String TAG = "A4Printing";

    private String title;
    private String link;
    private Activity activity;
    // Static: callers keep no reference to this object, so an instance field would not hold the view.
    private static WebView mWebView;

    public A4Printing(Activity activity, String link, String title) {
        this.activity = activity;
        this.link = link;
        this.title = title;
    }


    @TargetApi(19)
    public void doWebViewPrint() {
        Log.e(TAG, "doWebViewPrint "+link);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Old Version Of Android does not support Print
            AlertView.showError(R.string.unavailable_feature, activity);
            return;
        } else  {
            WebView webView = new WebView(activity);
            // Hold the off-screen view until the page has loaded and been handed to PrintManager.
            mWebView = webView;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs only after loadUrl below has finished, so the adapter renders the
                    // loaded page rather than an empty view.
                    PrintManager printManager = (PrintManager) activity.getSystemService(activity.PRINT_SERVICE);
                    PrintDocumentAdapter printAdapter;
                    // Only Lollipop and later accept a document name here; on KitKat the adapter
                    // falls back to its default name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        printAdapter = view.createPrintDocumentAdapter(title);
                    } else {
                        printAdapter = view.createPrintDocumentAdapter();
                    }

                    // An empty PrintAttributes builder presets nothing, so paper size and similar
                    // choices are left to the system print dialog.
                    printManager.print(title, printAdapter, new PrintAttributes.Builder().build());
                    // Drops the static hold once the job has been handed over.
                    mWebView = null;
                }
            });

            // Load website content
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.loadUrl(link);


        }
    }

}
