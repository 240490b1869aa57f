/*
 * Keyboard view that picks its key layout from the android text attribute in XML. "calculator"
 * loads the calculator layout; any other value, or no attribute, keeps the number layout built in
 * the constructor.
 */
package com.evvador.utility;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.evvador.R;

public class MyKeyboardView extends KeyboardView {
    public static final String TAG = "MyKeyboardView";

    static final String ANDROIDXML = "http://schemas.android.com/apk/res/android";

    private Keyboard keyboard;
    private Context ctx;

    public MyKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        keyboard = new Keyboard(ctx, R.layout.keyboard_number);
        // attrs must be non-null, because setAttributes reads from it without a check.
        setAttributes(attrs);
    }

    @Override
    public Keyboard getKeyboard() {
        return keyboard;
    }

    protected void setAttributes(AttributeSet attrs) {
        String text = "number";
        if(attrs.getAttributeValue(ANDROIDXML, "text") != null) {
            text = attrs.getAttributeValue(ANDROIDXML, "text");
        }
        setKeyboard(text);
    }

    /**
     * Any value other than "calculator" re-applies the keyboard currently held, which is the
     * number layout unless calculator was chosen earlier.
     */
    public void setKeyboard(String type) {
        if(type.equals("calculator")) {
            keyboard = new Keyboard(ctx, R.layout.keyboard_calculator);
        }
        setKeyboard(keyboard);
    }
}
