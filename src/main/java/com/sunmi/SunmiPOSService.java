/*
 * Keeps one process-wide handle to the remote IWoyouService, bound through Android's bindService.
 * initialize starts the bind, and the connection callback later stores the service reference that
 * getWoyouService returns. disconnect clears that reference and unbinds. Callers must expect a
 * null service until the asynchronous connect callback runs, after disconnect, and after the
 * remote process goes away.
 */
package com.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPOSService {

    public static String TAG = "SunmiPOSService";

    private static SunmiPOSService mInstance;

    /**
     * Set only in onServiceConnected, so it stays null until the asynchronous bind completes.
     */
    private IWoyouService woyouService;

    /**
     * True once bindService accepted the request, so disconnect only unbinds a connection that was
     * actually registered.
     */
    private boolean mBound;

    private SunmiPOSService() {
        Log.d(TAG, "SunmiPOSService() is called");
    }

    public IWoyouService getWoyouService() {
        return woyouService;
    }

    public static synchronized SunmiPOSService getInstance() {
        if (mInstance == null) {
            mInstance = new SunmiPOSService();
        }

        return mInstance;
    }

    public void disconnect(Context ctx) {
        Log.d(TAG, "disconnect() is called");
        // Unbinding is skipped unless a bind request was accepted and not yet unbound.
        if(mBound) {
            mBound = false;
            woyouService = null;
            ctx.unbindService(connService);
        }
    }

    public void initialize(Context ctx) {
        Log.d(TAG, "initialize() is called");
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // If bindService returns false, mBound stays false and a later disconnect does nothing.
        if (ctx.bindService(intent, connService, Context.BIND_AUTO_CREATE)) {
            mBound = true;
        }
    }

    private ServiceConnection connService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() is called");
            // The binding stays registered here and mBound stays true, so with BIND_AUTO_CREATE
            // the system can call onServiceConnected again when the service restarts.
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected() is called");
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };
}
