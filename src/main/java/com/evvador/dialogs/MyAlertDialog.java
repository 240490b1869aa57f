/*
 * Shows a message with a single confirm button that closes the dialog and then runs an optional
 * callback. The constructors taking int ids resolve them to strings and pass them on to the string
 * constructor. That constructor inflates the confirm layout into the base dialog and hides its
 * negative button.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;

import java.util.concurrent.Callable;

public class MyAlertDialog extends MyDialog {
    public static final String TAG = "AlertDialog";
    private TextView textView;

    public MyAlertDialog(int title, String message, Context context, final Callable<Void> callback) {
        this(context.getString(title), message, context, callback);
    }

    public MyAlertDialog(int title, int message, Context context, final Callable<Void> callback) {
        this(context.getString(title), context.getString(message), context, callback);
    }

    public MyAlertDialog(String title, String message, Context context, final Callable<Void> callback) {
        super(context, View.inflate(context, R.layout.confirm_dialog, null), Gravity.CENTER_VERTICAL);
        setTitle(title);
        // The message view comes from the inflated layout, so getTextView lets callers restyle it
        // after construction.
        textView = (TextView) getView().findViewById(R.id.textView1);
        textView.setText(message);
        setNegativeVisibility(View.GONE);
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs, so it closes even if the
                // callback throws; a null callback only closes it, and any exception is logged
                // rather than rethrown.
                dismiss();
                try {
                    if(callback != null)
                        callback.call();
                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e.getMessage());
                }
            }
        });
    }

    public TextView getTextView() {
        return textView;
    }
}
