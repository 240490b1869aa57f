/*
 * Menu panel that can show an on-screen number keypad feeding a text field, and hands out the
 * typed value as an integer. The keypad section is shown and wired only when the sale-method data
 * reports a keypad. Otherwise it is hidden and the field is never filled. getInfoValue reads the
 * typed value and, when it parses, clears the field.
 */
package com.evvador.utility;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;

public class LeftMenuHomeView extends LinearLayout {
    public static final String TAG = "LeftMenuHomeView";

    private LinearLayout keyboardLayout;
    private MyKeyboardView keyboardView;
    private TextView editTextKeyBoard;

    public LeftMenuHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View layout = inflate( getContext(), R.layout.view_home_table_menu, this );
        keyboardLayout = (LinearLayout) layout.findViewById(R.id.KeyboardLayout);
        keyboardView = (MyKeyboardView) layout.findViewById(R.id.MyKeyboardView);
        editTextKeyBoard = (TextView) layout.findViewById(R.id.EditTextKeyBoard);

        // The key listener is attached only in this branch; when the keypad is hidden, no listener
        // is set.
        if (AppSingleton.getInstance().database.saleMethodHelper.hasSmKeyboard()) {

            keyboardLayout.setVisibility(VISIBLE);
            keyboardView.setOnKeyboardActionListener(
                    new KeyboardView.OnKeyboardActionListener() {
                        @Override
                        public void onKey(int primaryCode, int[] keyCodes) {
                        }

                        @Override
                        public void onPress(int primaryCode) {
                        }

                        // Input is handled on key release; onKey and the other callbacks are left
                        // empty.
                        @Override
                        public void onRelease(int primaryCode) {
                            String value = editTextKeyBoard.getText().toString();
                            char c = (char) primaryCode;
                            // 47 = / ; 57 = 9 ; 67 clears the field.
                            if (primaryCode >= 47 &&
                                    primaryCode <= 57 &&
                                    value.length() < 6) {
                                // Appends only while the field holds fewer than 6 characters. For
                                // example, "12345" takes one more code and becomes six long, after
                                // which further keys in this range are ignored.
                                String newValue = value + c;
                                editTextKeyBoard.setText(newValue);
                            } else if (primaryCode == 67) {
                                // The field is set to a single space, not emptied; getInfoValue
                                // trims it, so a cleared field parses as "" and fails.
                                editTextKeyBoard.setText(" ");
                            }
                        }

                        @Override
                        public void onText(CharSequence text) {
                        }

                        @Override
                        public void swipeLeft() {
                        }

                        @Override
                        public void swipeRight() {
                        }

                        @Override
                        public void swipeDown() {
                        }

                        @Override
                        public void swipeUp() {
                        }
                    });
        } else {
            keyboardLayout.setVisibility(GONE);
        }
    }

    /**
     * Returns -99 when the field is missing or its trimmed text is not an integer, for example
     * when it is blank or holds "/". A successful parse clears the field; a failed one leaves the
     * text in place and logs the error through the database log helper.
     */
    public int getInfoValue() {
        int value = -99;
        if (editTextKeyBoard != null) {
            try {
                value = Integer.parseInt(editTextKeyBoard.getText().toString().trim());
                editTextKeyBoard.setText("");
            } catch (NumberFormatException e) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "NumberFormatException : " + e.getMessage());
            }
        }
        return value;
    }
}
