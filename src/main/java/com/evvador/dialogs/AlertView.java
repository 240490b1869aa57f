/*
 * Static helpers that build and show one alert or confirm dialog per call. Error alerts have no
 * title and no callback.
 */
package com.evvador.dialogs;

import android.content.Context;

import java.util.concurrent.Callable;

public class AlertView {

    public static void showError(int message, Context context) {
        showAlert(null, context.getString(message), context, null);
    }

    public static void showAlert(String title, String message, Context context, Callable<Void> callback) {
        new MyAlertDialog(title, message, context, callback).show();
    }

    /**
     * The onValid and onCancel callables are passed to ConfirmDialog together with the button
     * resources.
     */
    public static void confirmAlert(int title, int negativeButton, String message, String positiveButton, Context context, Callable<Void> onValid, Callable<Void> onCancel) {
        new ConfirmDialog(title, negativeButton, message, positiveButton, context, onValid, onCancel).show();
    }
}
