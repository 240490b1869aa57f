/*
 * Shows an "about" dialog with the app version, the device model, the Android ID and the OS
 * release. The positive button opens a certificate link taken from a string resource. When that
 * resource is empty, both the positive button and the certificate logo are hidden. The negative
 * button only dismisses the dialog.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;

public class AboutDialog extends MyDialog {
    public static final String TAG = "AboutDialog";

    public AboutDialog(Activity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_about_software, null),  R.string.nf_certificate, R.string.back, R.string.cancel);

        setTitle(activity.getString(R.string.about));
        ImageView nf525LogoImage = getView().findViewById(R.id.nf525logo);
        TextView textViewVersion = getView().findViewById(R.id.textViewVersion);
        TextView textViewModel = getView().findViewById(R.id.textViewModel);
        TextView textViewSerial = getView().findViewById(R.id.textViewSerial);
        TextView textViewAndroid = getView().findViewById(R.id.textViewAndroid);
        // Read once and captured as final by the click listener, so the link cannot change while
        // the dialog is open.
        final String url = activity.getResources().getString(R.string.nf_certificate_link);

        if (url.isEmpty()) {
            // no certificate URL -> no certificate...
            setPositiveVisibility(View.GONE);
            nf525LogoImage.setVisibility(View.GONE);
        } else {
            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        // No app on the device may handle the view intent for this URI. That case
                        // is caught so the dialog shows an error alert instead of crashing.
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null);
                    }
                }
            });
        }

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        try {
            // The own package is looked up. If the lookup fails, the error is only logged and the
            // version text stays as laid out.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Gives the form "<app name> <versionName> (<versionCode>)", for example "App 1.2
            // (12)".
            textViewVersion.setText(activity.getString(R.string.app_name) + " " + pInfo.versionName + " (" + pInfo.versionCode+")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }

        textViewModel.setText(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT);

        // Settings.Secure.ANDROID_ID is shown in the serial field. It is an identifier scoped to
        // the app and signing key, not the hardware serial.
        textViewSerial.setText(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

        textViewAndroid.setText("Android " + Build.VERSION.RELEASE);

    }
}
