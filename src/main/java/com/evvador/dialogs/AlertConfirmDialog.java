/*
 * Base for confirm dialogs that forward the positive and negative button clicks to the abstract
 * onValid and onCancel hooks.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;

/*
  Abstract class model for a confirm dialog, user must be redefine the 'onValid' and 'onCancel' method
 */
public abstract class AlertConfirmDialog extends MyDialog {

    private TextView textView;
    public static final String TAG = "AlertConfirmDialog";

    /**
     * The message argument becomes the dialog title and title_position becomes the body text. The
     * button resource id is passed for both buttons. The listeners here only call the hooks and do
     * not dismiss the dialog.
     */
    public AlertConfirmDialog(int title, int button, String message, String title_position, Context context) {
        super(context, View.inflate(context, R.layout.confirm_dialog, null), title, button, button);

        setTitle(message);
        textView = getView().findViewById(R.id.textView1);
        textView.setText(title_position);

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValid();
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    /**
     * Lets subclasses or callers change the body text after construction.
     */
    public TextView getTextView() {
        return textView;
    }

    public abstract void onValid();
    public abstract void onCancel();

}
