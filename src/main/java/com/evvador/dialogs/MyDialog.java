/*
 * Provides a reusable dialog frame: a fixed layout with an optional title bar, a slot holding the
 * caller's content view, and positive, negative and neutral buttons. The shorter constructors fill
 * in default button texts and window gravity. The full constructor then builds the window, inserts
 * the content and positions it. Click listeners and visibilities are kept in fields and pushed
 * onto the buttons in show, so subclasses can set them in their constructors before the dialog
 * appears. Subclasses reach their content through getView.
 */
package com.evvador.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;

public class MyDialog extends Dialog {
    private LinearLayout mainLayout;
    private View mainView;

    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    private LinearLayout topLayout;
    private TextView titleTextView;

    /**
     * Remembered visibilities that show reapplies; by default positive and negative are shown and
     * neutral is hidden.
     */
    private int positiveVisibility, negativeVisibility, neutralVisibility;

    /**
     * These are only stored; they reach the buttons when show runs, so setting one after show has
     * no effect until the next show.
     */
    private View.OnClickListener positiveListener, negativeListener, neutralListener;
    private Context context;
    /**
     * Window gravity chosen at construction; Gravity.TOP also gets a small top offset in setRatio.
     */
    private int gravityDefault;

    public MyDialog(Context context, View view) {
        this(context, view, R.string.valid, R.string.back, R.string.cancel, Gravity.TOP);
    }

    public MyDialog(Context context, View view, int positiveText, int negativeText, int neutralText) {
        this(context, view, positiveText, negativeText, neutralText, Gravity.TOP);
    }

    public MyDialog(Context context, View view, int gravity) {
        this(context, view, R.string.valid, R.string.back, R.string.cancel, gravity);
    }

    public MyDialog(Context context, View view, int positiveText, int negativeText, int neutralText, int gravity) {
        super(context, R.style.AppCompatAlertDialogStyle);
        // The dialog is not cancelable, so back presses and outside taps do not close it; it
        // closes only through handlers that call dismiss.
        setCancelable(false);
        setContentView(R.layout.dialog_main_view);

        this.context = context;
        this.mainView = view;
        this.gravityDefault = gravity;

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        // The title bar stays hidden until setTitle receives non-blank text.
        topLayout.setVisibility(View.GONE);

        positiveButton = (Button) findViewById(R.id.positive);
        negativeButton = (Button) findViewById(R.id.negative);
        neutralButton = (Button) findViewById(R.id.neutral);
        titleTextView = (TextView) findViewById(R.id.txt_dia);

        setNegativeButton(negativeText, null);
        setPositiveButton(positiveText, null);
        setNeutralButton(neutralText, null);

        positiveVisibility = View.VISIBLE;
        negativeVisibility = View.VISIBLE;
        neutralVisibility = View.GONE;

        mainLayout.addView(mainView);

        setRatio();

        // Resize mode lets the window shrink when the keyboard opens, and the transparent window
        // background lets the layout's own background show.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Sets the button label from a string resource; click handling comes from setNegativeListener,
     * applied in show.
     */
    public void setNegativeButton(int title, Object listener) {
        negativeButton.setText(title);
    }

    public void setPositiveButton(int title, Object listener) {
        positiveButton.setText(title);
    }

    public void setNeutralButton(int title, Object listener) {
        neutralButton.setText(title);
    }

    public void setNeutralButton(String title, Object listener) {
        neutralButton.setText(title);
    }

    private void setRatio() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Wraps the height to its content and places the window by the chosen gravity; with
        // Gravity.TOP, y = 5 keeps it 5 pixels below the top edge.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravityDefault;
        if(gravityDefault == Gravity.TOP)
            lp.y = 5;
    }

    /**
     * Stretches the window across the screen width while its height still wraps its content;
     * setFullScreen fills the height as well.
     */
    public void setFullWidth() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setFullScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public Button getNeutralButton() {
        return neutralButton;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null, empty or whitespace-only titles are ignored and leave the title bar as it was, so
        // a blank title never hides a title shown earlier.
        if(title != null && !title.toString().trim().isEmpty()) {
            titleTextView.setText(title);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public View getFullView() {
        return getView();
    }

    public View getView() {
        return mainView;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setNeutralListener(View.OnClickListener listener) {
        this.neutralListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }

    /**
     * Applies the value at once when the button exists and records it so that show reapplies it.
     */
    public void setPositiveVisibility(int visibility) {
        if(positiveButton != null)
            positiveButton.setVisibility(visibility);
        this.positiveVisibility = visibility;
    }

    public void setNegativeVisibility(int visibility) {
        if(negativeButton != null)
            negativeButton.setVisibility(visibility);
        this.negativeVisibility = visibility;
    }

    public void setNeutralVisibility(int visibility) {
        if(neutralButton != null)
            neutralButton.setVisibility(visibility);
        this.neutralVisibility = visibility;
    }

    @Override
    public void show() {
        // Runs after super.show so the buttons end up with the listeners and visibilities set
        // beforehand, in whatever order they were set.
        super.show();
        positiveButton.setOnClickListener(positiveListener);
        setPositiveVisibility(positiveVisibility);
        negativeButton.setOnClickListener(negativeListener);
        setNegativeVisibility(negativeVisibility);
        neutralButton.setOnClickListener(neutralListener);
        setNeutralVisibility(neutralVisibility);
    }

    public Dialog get() {
        return this;
    }
}
