/*
 * Shows a welcome screen on a secondary display. onCreate sets the layout, then fills in a
 * point-of-sale label, a welcome message and a logo. The label is the denomination from
 * MyApplication.INFORMATIONS when that is set, otherwise the app name followed by the installed
 * version name.
 */
package com.evvador.utility;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CustDispPresentation extends Presentation {

	private static final String TAG = "CustDispPres";

	public enum BackgroundColor {
		RED,
		GREEN,
		BLUE,
		BLACK,
		WHITE,
		MULTICOLOR
	}
    public Context context;

    public ImageView mainImageView;
    public TextView mainTextView;
    public TextView posTextView;

	public CustDispPresentation(Context context, Display display) {
		super(context, display);

		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.customerdisplay_presentation);

		this.mainTextView = (TextView) findViewById(R.id.welcomeTextView);
		this.posTextView = (TextView) findViewById(R.id.posTextView);
		this.mainImageView = (ImageView) findViewById(R.id.mainImageView);

		// The version lookup runs only when no informations object is loaded.
		if (MyApplication.INFORMATIONS != null) {
			this.posTextView.setText(MyApplication.INFORMATIONS.getDenomination());
		} else {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				this.posTextView.setText(context.getString(R.string.app_name) + " " + pInfo.versionName);
			} catch (NullPointerException | PackageManager.NameNotFoundException e) {
				// If the package lookup fails, the label keeps whatever text the layout gives it.
				Log.e(TAG, "Exception", e);
			}
		}

		// The stored message is shown when the preference is set; otherwise the welcome string
		// resource is used.
		String cdts = LocalPreferenceManager.getInstance(context).getString("preference_vfd_message", context.getString(R.string.welcome));
		this.mainTextView.setText(cdts);
		this.mainImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.logo_img_text, null));

	}
}
