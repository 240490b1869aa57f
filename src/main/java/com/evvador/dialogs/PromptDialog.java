/*
 * Shows a one-field text prompt and hands the text to the subclass's onOkClicked, whose return
 * value decides whether the dialog closes. Three paths reach it: the positive button, the
 * keyboard's editor action, and typing the set number of digits after a dot; the negative button
 * only dismisses.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.R;

public abstract class PromptDialog extends MyDialog {

    private static final String TAG = "PromptDialog";

    /**
     * Return true to close the dialog; false keeps it open with the text unchanged so the user can
     * correct it.
     */
    public abstract boolean onOkClicked(String text);

    public PromptDialog(Context context, int titleResId, String textDefault, int inputType, final int decimals){
        super(context, View.inflate(context, R.layout.prompt_dialog, null));
        setTitle(titleResId);

        final EditText editText = (EditText)  getView().findViewById(R.id.editText1);
        editText.setText(textDefault);
        editText.requestFocus();
        editText.setInputType(inputType);
        // Selecting the default text lets the first keystroke replace it instead of appending to
        // it.
        editText.selectAll();
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e(TAG, "keyCode "+keyCode);
                return false;
            }
        });


        setPositiveListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onOkClicked(editText.getText().toString()))
                    dismiss();
            }
        });
        setNegativeListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // When onOkClicked refuses the text, returning true marks the action as handled, so the
        // editor's default handling for it does not run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(onOkClicked(editText.getText().toString())) {
                    dismiss();
                    return false;
                }else
                    return true;
            }
        });

        // validates automatically once the expected number of decimals has been typed
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The watcher is added after setText, so the default text never triggers it.
                    // With decimals 2, "12.5" splits into ["12","5"] and waits, while "12.50"
                    // gives a second part of length 2 and submits. "12." gives a single part,
                    // because split drops trailing empty strings.
                    String[] split = s.toString().split("\\.");
                    if (split.length > 1) {
                        if (split[1].length() == decimals && onOkClicked(editText.getText().toString())) {
                            dismiss();
                        }
                    }
                } catch (Exception e){
                    Log.e(TAG, "auto-validation failed", e);
                }
            }
        });

    }
}
