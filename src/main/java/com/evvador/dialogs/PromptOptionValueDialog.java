/*
 * Prompts for a name and a numeric value, with the default locale's currency code shown beside the
 * value. It passes both to the subclass's onOkClicked when the positive button is pressed, and the
 * dialog closes only if that callback returns true.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.R;

import java.util.Currency;
import java.util.Locale;

public abstract class PromptOptionValueDialog extends MyDialog {

    public abstract boolean onOkClicked(String name, double value);

    private TextView textViewCurrency;
    private EditText editText1, editText2;

    public PromptOptionValueDialog(Context context, int titleResId){
        super(context, View.inflate(context, R.layout.prompt_option_value_dialog, null));
        setTitle(titleResId);

        textViewCurrency = (TextView) getView().findViewById(R.id.textViewCurrency);
        editText1 = (EditText)  getView().findViewById(R.id.editText1);
        editText2 = (EditText)  getView().findViewById(R.id.editText2);

        textViewCurrency.setText(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        editText1.requestFocus();
        editText1.selectAll();

        setPositiveListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valid();
            }
        });



        setNegativeListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    private void valid() {
        // The name is trimmed and upper-cased in the default locale, so " abc " arrives as "ABC".
        String editText1Value = editText1.getText().toString().trim().toUpperCase(Locale.getDefault());
        double editText2Value = 0;
        // An empty or non-numeric value field throws NumberFormatException, and the value stays 0.
        // The callback then receives the same 0 as for an explicit zero.
        try {
            editText2Value = Double.valueOf(editText2.getText().toString());
        }catch (NumberFormatException e){}
        if(onOkClicked(editText1Value, editText2Value))
            dismiss();
    }
}
