package com.evvador.tools;

import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Reads the result of the zxing capture screen (request IntentIntegrator.REQUEST_CODE, 0xC0DE)
 * that Tools and the payment screens start.
 */
public class BarCodeScannerIntent {

    /**
     * Null when the request is not a scan; otherwise a result whose contents are null when the
     * scan was cancelled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return result == null ? null : new IntentResult(result.getContents());
    }
}
