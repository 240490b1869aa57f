// Stand-in for the "five stars" rating dialog library (not served by the registry), beside its
// listener interfaces ReviewListener and NegativeReviewListener. showAfter(n) counts launches and,
// from the n-th on, asks for a 1-5 star rating. A rating above the upper bound goes to the review
// listener, else to the store page; one at or below it goes to the negative review listener, else
// to a mail to the support address. Once rated, it is not asked again unless force mode is on.
// "Later" starts the count again; "back" only closes.
package com.example.fivestarrating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FiveStarsDialog {
    private static final String PREFERENCES = "five_stars_dialog";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_RATED = "rated";

    private final Context context;
    private final String supportEmail;
    private final String positiveText;
    private final String laterText;
    private final String backText;
    private final SharedPreferences preferences;
    private String rateText = "";
    private String title = "";
    private boolean forceMode;
    private int upperBound = 4;
    private NegativeReviewListener negativeReviewListener;
    private ReviewListener reviewListener;

    public FiveStarsDialog(Context context, String supportEmail, String positiveText, String laterText, String backText) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.positiveText = positiveText;
        this.laterText = laterText;
        this.backText = backText;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    public void showAfter(int numberOfLaunches) {
        int launches = preferences.getInt(KEY_LAUNCHES, 0) + 1;
        preferences.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (launches >= numberOfLaunches && (forceMode || !preferences.getBoolean(KEY_RATED, false))) {
            show();
        }
    }

    private void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(rateText);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        layout.addView(text);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRated((int) ratingBar.getRating());
                    }
                })
                .setNeutralButton(laterText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putInt(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(backText, null)
                .show();
    }

    private void onRated(int stars) {
        preferences.edit().putBoolean(KEY_RATED, true).apply();
        if (stars > upperBound) {
            if (reviewListener != null) {
                reviewListener.onReview(stars);
            } else {
                open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
        } else if (negativeReviewListener != null) {
            negativeReviewListener.onNegativeReview(stars);
        } else if (supportEmail != null) {
            open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail))
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, stars + "/5"));
        }
    }

    private void open(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.util.Log.w("FiveStarsDialog", "no application for " + intent.getData());
        }
    }
}
