/*
 * A progress dialog with no positive or negative buttons, with an optional title, an optional icon
 * and an optional abort button. The icon and the abort button stay hidden until withIcon or
 * setAbort is called.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvador.R;

public class ProgressDialog extends MyDialog {
    String title;
    TextView titleTextView;
    ProgressBar progressBar;
    ImageView imageView;
    Context context;

    public ProgressDialog(Context context, String title) {
        super(context, View.inflate(context, R.layout.progress_dialog, null), 16);
        this.title = title;
        this.context = context;
        titleTextView = getView().findViewById(R.id.title);
        progressBar = getView().findViewById(R.id.progressBar);
        imageView = getView().findViewById(R.id.imageView);

        // The icon stays hidden unless withIcon is called.
        imageView.setVisibility(View.GONE);

        if(title != null)
            setTitle(title);
        setPositiveVisibility(View.GONE);
        setNegativeVisibility(View.GONE);
    }

    public void withIcon(int drawable) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(drawable);
    }

    /**
     * The neutral button, hidden unless this is called, becomes the abort action with the caller's
     * listener.
     */
    public void setAbort(View.OnClickListener listener) {
        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(listener);
    }

    @Override
    public void show() {
        super.show();
    }

    public String getTitle() {
        return title;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * A null title hides the title view; a non-null one shows it. Before the view is looked up,
     * the title is only stored.
     */
    public void setTitle(String title) {
        if(titleTextView != null) {
            if (title == null)
                titleTextView.setVisibility(View.GONE);
            else {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(title);
            }
        }
        this.title = title;
    }
}
