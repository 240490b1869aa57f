/*
 * Shows an expired-licence screen with the support contact details and buttons to ask support,
 * view offers, and request a standard or premium version. When a resource flag allows it, a free
 * licence switch is offered as well. The only bottom button left visible is the negative one, and
 * it hands control to the subclass through onValid. Switching to the free licence goes through a
 * SwitchLicenceDialog whose onSwitched callback closes both dialogs and, when the context is a
 * HomeActivity, starts a synchronisation.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.preferences.LocalPreferenceManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class LicenceExpiredDialog extends MyDialog {

    public static final String TAG = "LicenceExpiredDialog";
    public String userKey;
    /**
     * Self-reference used inside the nested switch dialog's callback, where this and dismiss()
     * refer to the inner dialog.
     */
    public LicenceExpiredDialog that;

    public LicenceExpiredDialog(final Activity ctx, final String userKey, boolean quit) {
        // The label that varies with quit is quit when quit is true and back otherwise.
        super(ctx, View.inflate(ctx, R.layout.dialog_expired_licence, null), R.string.back, (quit ? R.string.quit : R.string.back), R.string.back);
        // The title joins the formatted expired-account text with the account mail from
        // preferences, which is empty when unset.
        setTitle(String.format(ctx.getString(R.string.expired_account), ctx.getString(R.string.app_name)) + " - " + LocalPreferenceManager.getInstance(ctx).getString("ACCOUNT_MAIL", ""));

        that = this;
        this.userKey = userKey;

        final TextView message = (TextView) getView().findViewById(R.id.textViewMessage);
        final TextView mail = (TextView) getView().findViewById(R.id.textViewMail);
        final TextView phone = (TextView) getView().findViewById(R.id.textViewPhone);
        final LinearLayout layout_free_licence = (LinearLayout) getView().findViewById(R.id.layout_free_licence);
        final Button btn_free_licence = (Button) getView().findViewById(R.id.btn_free_licence);
        final Button btn_standard_licence = (Button) getView().findViewById(R.id.btn_standard_licence);
        final Button btn_premium_licence = (Button) getView().findViewById(R.id.btn_premium_licence);
        final Button btn_view_offers = (Button) getView().findViewById(R.id.btn_view_offers);
        final Button btn_askSupport = (Button) getView().findViewById(R.id.btn_ask_support);

        message.setText(ctx.getString(R.string.error_expired_account));
        mail.setText(ctx.getString(R.string.support_mail));
        phone.setText(ctx.getString(R.string.support_phone));

        // Only the negative button remains, and its click goes to onValid, so the subclass decides
        // what closing means.
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValid();
            }
        });

        // The offers button is shown only when a pricing page exists for this app
        AssetManager assetManager = ctx.getResources().getAssets();
        try {
            // The asset name is the lower-cased app name; for example, an app named Foo looks for
            // pricing/foo.html. The stream is opened only to test that the file exists and is
            // closed at once.
            InputStream ims = assetManager.open("pricing/" + ctx.getResources().getString(R.string.app_name).toLowerCase() + ".html");
            btn_view_offers.setVisibility(View.VISIBLE);
            ims.close();
        } catch (IOException ex) {
            btn_view_offers.setVisibility(View.GONE);
        }

        btn_askSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AskSupportDialog(ctx, userKey).show();
            }
        });

        btn_view_offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LicencePricingDialog(ctx).show();
            }
        });

        // Both upgrade buttons open the support dialog with a prefilled subject and message asking
        // to be contacted about a version change; they differ only in the version named.
        btn_standard_licence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AskSupportDialog(ctx, userKey, 2, "Changement de version", "Bonjour\nJe souhaiterais passer en version standard\nPourriez vous me recontacter au plus vite ?\nCordialement").show();
            }
        });
        btn_premium_licence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AskSupportDialog(ctx, userKey, 2, "Changement de version", "Bonjour\nJe souhaiterais passer en version premium\nPourriez vous me recontacter au plus vite ?\nCordialement").show();
            }
        });

        try {
            // A missing enable_free_mode resource is only logged, and the free licence section
            // keeps the visibility set in its layout.
            if (ctx.getResources().getBoolean(R.bool.enable_free_mode)) {
                layout_free_licence.setVisibility(View.VISIBLE);
                btn_free_licence.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SwitchLicenceDialog(ctx, userKey) {
                            @Override
                            public void onSwitched() {
                                // This dismiss() closes the switch dialog; the outer
                                // expired-licence dialog is closed through that.
                                dismiss();
                                LicenceExpiredDialog.this.that.dismiss();
                                // Synchronisation runs only when ctx is a HomeActivity; with any
                                // other activity the failed cast is just logged.
                                try {
                                    ((HomeActivity) ctx).lSynchronize();
                                } catch (ClassCastException ex) {
                                    Log.e("SwitchLicenceDialog", "ClassCastException " + ex.getMessage());
                                }
                            }
                        };
                    }
                });
            }
        } catch (Resources.NotFoundException ex){
            Log.e(TAG, "Resources.NotFoundException " + ex.getMessage());
        }
    }

    public abstract void onValid();
}
