/*
 * Tells the user that a feature is restricted by their licence, using the given message resource.
 * The dialog also shows support contact details, an ask-support button, and an offers button that
 * appears only when a pricing asset exists for the app. The positive button is hidden. The
 * negative button closes the dialog and, when the dialog was built with back set, also sends the
 * activity back. The two-argument constructor uses back = false.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import java.io.IOException;
import java.io.InputStream;

public class LicenceRestrictedDialog extends MyDialog {

    public static final String TAG = "LicenceRestrictedDialog";

    public LicenceRestrictedDialog(final Activity ctx, int message) {
        this(ctx, message, false);
    }

    public LicenceRestrictedDialog(final Activity ctx, int message, boolean back) {
        super(ctx, View.inflate(ctx, R.layout.dialog_restricted_licence, null), R.string.back, R.string.back, R.string.view_offers);
        setTitle(ctx.getString(R.string.restriction));

        final TextView phone = (TextView) getView().findViewById(R.id.textViewPhone);
        final TextView mail = (TextView) getView().findViewById(R.id.textViewMail);
        final TextView text = (TextView) getView().findViewById(R.id.textViewMessage);
        final Button askSupport = (Button) getView().findViewById(R.id.btn_ask_support);

        text.setText(message);

        mail.setText(ctx.getString(R.string.support_mail));
        phone.setText(ctx.getString(R.string.support_phone));

        askSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The support request uses the login held by AppSingleton rather than a key passed
                // in.
                new AskSupportDialog(ctx, AppSingleton.getInstance().login).show();
            }
        });

        // The offers button is shown only when a pricing page exists for this app
        AssetManager assetManager = ctx.getResources().getAssets();
        try {
            InputStream ims = assetManager.open("pricing/" + ctx.getResources().getString(R.string.app_name).toLowerCase() + ".html");
            setNeutralVisibility(View.VISIBLE);
            ims.close();
        } catch (IOException ex) {
            setNeutralVisibility(View.GONE);
        }
        // The listener is attached even when no pricing page was found and the button is hidden.
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LicencePricingDialog(ctx).show();
            }
        });
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Back navigation runs after dismissing, so the activity leaves the restricted
                // screen as well.
                if (back) {
                    ctx.onBackPressed();
                }
            }
        });
    }
}
