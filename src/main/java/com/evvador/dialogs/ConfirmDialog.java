/*
 * Shows a title and a message with two buttons. Each button closes the dialog and then runs its
 * own Callable: the first for positive, the second for negative. A null Callable does nothing, and
 * any exception thrown by one is caught and discarded.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;

import java.util.concurrent.Callable;

public class ConfirmDialog extends MyDialog {

    public static final String TAG = ConfirmDialog.class.getSimpleName();

    private TextView textView;

    /**
     * positive and negative are string resource ids used as the button labels.
     */
    public ConfirmDialog(int positive, int negative, String title, String message, Context context, final Callable<Void> callable, final Callable<Void> callable2){
        super(context, View.inflate(context, R.layout.confirm_dialog, null), positive, negative, negative, Gravity.CENTER);

        setTitle(title);

        textView = getView().findViewById(R.id.textView1);
        textView.setText(message);

        this.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                try {
                    if(callable != null)
                        callable.call();
                } catch (Exception e){
                }
            }
        });

        this.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                try {
                    if(callable2 != null)
                        callable2.call();
                } catch (Exception e){
                }
            }
        });
    }

    /**
     * Gives callers the message view so they can change its text or look after construction.
     */
    public TextView getTextView() {
        return this.textView;
    }
}
