package com.evvador.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;

/**
 * Asked when the server flags an anomaly while the device registers. The operator states what the
 * anomaly is (data_1) and explains it (data_2); both are traced with operation
 * AUDIT_INTEGRITY_DEFAULT. The dialog can only be left by validating, with both fields filled in.
 */
public abstract class AnomalyDialog extends MyDialog {

    protected static String TAG = "AnomalyDialog";

    public AnomalyDialog(Context context) {
        super(context, new LinearLayout(context));
        setTitle(R.string.anomaly_title);

        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = (LinearLayout) getView();
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText(R.string.anomaly_message);
        layout.addView(message);

        final EditText data1 = new EditText(context);
        data1.setHint(R.string.anomaly_data_1);
        data1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(data1);

        final EditText data2 = new EditText(context);
        data2.setHint(R.string.anomaly_data_2);
        data2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        layout.addView(data2);

        setNegativeVisibility(View.GONE);
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value1 = data1.getText().toString().trim();
                String value2 = data2.getText().toString().trim();
                if (value1.isEmpty()) {
                    data1.setError(getContext().getString(R.string.error_field_required));
                } else if (value2.isEmpty()) {
                    data2.setError(getContext().getString(R.string.error_field_required));
                } else {
                    onValid(value1, value2);
                }
            }
        });
    }

    public abstract void onValid(String data_1, String data_2);
}
