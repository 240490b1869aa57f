package com.evvador.epson;

import android.util.Log;

/**
 * Reports the outcome of the Epson line display calls. The callers hold no context, so
 * exceptions and result codes go to the log.
 */
public class ShowMsg {

    private static final String TAG = "ShowMsg";

    public static void showException(Exception e, String method) {
        Log.e(TAG, method + " : " + e.getMessage(), e);
    }

    /**
     * 0 is the success code of the display callback; any other code is logged as an error.
     */
    public static void showResult(int code) {
        if (code == 0) {
            Log.d(TAG, "result : " + code);
        } else {
            Log.e(TAG, "result : " + code);
        }
    }
}
