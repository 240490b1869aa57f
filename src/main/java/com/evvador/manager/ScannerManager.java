package com.evvador.manager;

import android.view.KeyEvent;

/**
 * Buffer of a keyboard-wedge barcode scanner: the screens append each typed character until the
 * scanner ends the code with Tab or Enter.
 */
public class ScannerManager {

    public static final int H_TAB = KeyEvent.KEYCODE_TAB;
    public static final int ENTER = KeyEvent.KEYCODE_ENTER;

    private final StringBuilder sequence = new StringBuilder();

    public StringBuilder getSequence() {
        return sequence;
    }

    public void reset() {
        sequence.setLength(0);
    }
}
