/*
 * Holds one lazily created instance that keeps a progress dialog and a Callable, and builds a
 * fixed tcp URI on the link-local address 169.254.0.1.
 */
package com.belrorel;

import android.app.Activity;

import com.evvador.dialogs.ProgressDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

public class ITeliumConvergenceService {

    private static final String TAG = "ITeliumConvergence";


    /** Singleton instance. */
    private static ITeliumConvergenceService mInstance;

    /**
     * Synchronized so that two threads calling this at the same time cannot both see null and
     * create two instances; every later call returns the same object.
     */
    public static synchronized ITeliumConvergenceService getInstance() {
        if (mInstance == null) {
            mInstance = new ITeliumConvergenceService();
        }
        return mInstance;
    }

    private ProgressDialog progressDialog;

    private Callable<Void> callable;

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private ITeliumConvergenceService() {

    }

    private URI getUri() throws URISyntaxException {
        // The host is hard-coded, so getUri returns the same URI on every call; URISyntaxException
        // is declared but this literal parses.
        return new URI("tcp://169.254.0.1");
    }

    public void onConnect(final Activity activity) {

    }

    public void onDisconnect() {

    }

    public void onStartTransaction(final Activity activity, final double amount, Callable<Void> callable) {

    }

    private void registerTransactionDoneEvent(final Activity activity) throws Exception {

    }

    public void onAbortTransaction(final Activity activity) {


    }

}
