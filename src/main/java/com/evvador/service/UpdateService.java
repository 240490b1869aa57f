/*
 * Background service that sends tracing and stock-production data through MyHttpConnection. A
 * worker thread started in onCreate repeats a send-then-sleep loop until onDestroy clears the
 * running flag and interrupts it. Invoices are not part of that loop: clients reach
 * launchSyncInvoices through the binder to send them once, on a separate thread.
 */
package com.evvador.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evvador.http.MyHttpConnection;
import com.evvador.http._StockProductionSync;
import com.evvador.http._TicketSync;
import com.evvador.http._TracingSync;
import com.evvador.utility.AppSingleton;

@SuppressLint("HandlerLeak")
public class UpdateService extends Service {

    public static final String TAG = "UpdateService";
    public static final String UPDATE_FOLDER = "/app_updates/";

    private Thread tracingThread;
    private boolean IS_RUNNING = true;
    /**
     * 300000 ms between passes; the first pass runs as soon as the thread starts.
     */
    private int LOOP_TRACING_TIME = 5*60000;// 5 minutes

    private Context ctx;
    // Binder giving bound clients access to this service
    private final IBinder mBinder = new SyncBinder();

    public class SyncBinder extends Binder {
        public UpdateService getServerInstance() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each call starts its own thread with a new connection, so repeated calls can run side by
     * side with each other and with the loop.
     */
    public void launchSyncInvoices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                _TicketSync.send(ctx, new MyHttpConnection(ctx), null);
            }
        }).start();
    }


    @Override
    public void onCreate() {
        ctx = this;
        tracingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tracing is sent before stock production on every pass, each through a new
                // MyHttpConnection.
                while (IS_RUNNING) {
                    try {
                        _TracingSync.send(ctx, new MyHttpConnection(ctx));
                        _StockProductionSync.send(ctx,new MyHttpConnection(ctx));
                        Thread.sleep(LOOP_TRACING_TIME);
                    }catch (InterruptedException e){
                        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"InterruptedException : "+e.getMessage());
                    }
                }
            }
        });
        tracingThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the interrupt. The interrupt cuts the sleep short, the
        // InterruptedException is logged, and the loop then checks the flag again.
        IS_RUNNING = false;
        tracingThread.interrupt();
        tracingThread = null;
    }
}
