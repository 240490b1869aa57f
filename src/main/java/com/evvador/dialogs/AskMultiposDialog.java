/*
 * Builds a dialog from the multipos_dialog layout, titled with multipos_connect_slave, whose
 * negative button dismisses it, with onValid left for subclasses to implement. Its window is as
 * wide as the screen, or half as wide on tablets.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

public abstract class AskMultiposDialog extends MyDialog {

    public final static String TAG = "AskPriceDialog";

    public Callable<Void> callable;
    public abstract void onValid();

    private boolean authorizeMultiply;
    private boolean authorizeMinus;
    private boolean authorizePeriod;

    public AskMultiposDialog(Context context) {
        super(context, View.inflate(context, R.layout.multipos_dialog, null));

        setTitle(context.getString(R.string.multipos_connect_slave));

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        setNegativeListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        // get the Display Object
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full display width in pixels, halved on a tablet (for example 1920 becomes 960); the
        // height wraps the content.
        int width = size.x;

        if (AppSingleton.getInstance().isTablet)
            width /= 2;

        get().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
