/*
 * Shows the bundled what's-new page in a web view with an OK button and a got-it button. OK just
 * closes the dialog. Got-it closes it and stores a flag keyed by the installed version code. While
 * that flag is set, open with onlyIfNotSeen true skips showing, so each new version code shows the
 * page again.
 */
package com.evvador.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;

public class NewVersionDialog extends MyDialog {
    protected static String TAG = "NewVersionDialog";

    protected AlertDialog dialog;
    protected Context context;

    public NewVersionDialog(final Context context) {
        super(context, new WebView(context), R.string.ok, R.string.back, R.string.got_it);
        setTitle(R.string.whats_new);
        // Turns on the got-it button that the base dialog hides by default, and hides the back
        // button.
        setNeutralVisibility(View.VISIBLE);
        setNegativeVisibility(View.GONE);

        this.context = context;

        WebView view = (WebView) getView();
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl("file:///android_asset/whats_new.html");
        // A fully transparent page background lets the dialog's own background show through the
        // web view.
        view.setBackgroundColor(0x00000000);

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                LocalPreferenceManager.getInstance(context).putBoolean(getPreference(), true);
            }
        });
    }

    public void open(boolean onlyIfNotSeen) {
        if(!onlyIfNotSeen ||!LocalPreferenceManager.getInstance(context).getBoolean(getPreference(), false))
            show();
    }

    private String getPreference() {
        // Falls back to the unversioned key if the package lookup fails; otherwise versionCode 42
        // gives the key "whats_new_42".
        String preference = "whats_new";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            preference = "whats_new_" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
        return preference;
    }
}
