/*
 * Holds app-wide state in one lazily created instance: the database helper, the printer manager,
 * the bound print and update services, and the orderable lists for each sale method. initInstance
 * must run before getInstance, which otherwise returns null. The database field must be set before
 * loadOrderables, which reads saleMethodHelper and productHelper from it. executePrintingService
 * and executeSynchronizerService bind or unbind their service through the two ServiceConnection
 * fields. Those fields fill printService and syncService once the connection arrives.
 */
package com.evvador.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.telbelia.print.PrinterApi;
import com.telbelia.print.PrinterManager;
import com.evvador.activities.SplashActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Orderable;
import com.evvador.datas.SaleMethod;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.service.UpdateService;

import java.util.ArrayList;
import java.util.Hashtable;

public class AppSingleton {

    public static final String TAG = "AppSingleton";

    private Context context;
    public int maxDaysSync = 7;
    public boolean isTablet;
    public _MainDatabaseHelper database;
    public PrintService printService;
    public UpdateService syncService;
    public String login;
    public PrinterManager printerManager;
    public MyUSBManager myUSBManager;

    private boolean printingBounded;
    private boolean syncBounded;

    /**
     * Maps a sale method id to its priced orderables; each loadOrderables call builds it again
     * from scratch.
     */
    public Hashtable<Long, ArrayList<Orderable>> orderables;

    public Bitmap defaultBmp;

    private static AppSingleton instance = null;

    private AppSingleton(Context context){

        this.context = context;
        this.printerManager = PrinterApi.getPrinterManager(context);
    }

    public void loadOrderables () {
        Log.d(TAG, "loadOrderables() is called");

        // A new table is assigned rather than the old one cleared, so code still holding the old
        // table keeps the old lists.
        this.orderables = new Hashtable<>();
        TakeNoteActivity.HAS_FAVORITES = false;

        for (SaleMethod saleMethod : this.database.saleMethodHelper.getAll(0, false)) {

            ArrayList<Orderable> orderableArrayList = new ArrayList<Orderable>();
            // The scan mode preference is read again for every sale method and passed on to the
            // price query with the sale method id.
            orderableArrayList.addAll(this.database.productHelper.getPrices(-1, saleMethod.getId(), LocalPreferenceManager.getInstance(context).getBoolean("preference_scan_mode", false)));

            // Image tasks start only for lists of at most 2000 orderables. A list of 2001 gets no
            // image tasks at all but is still stored in the map below.
            if(orderableArrayList.size() <= 2000) {
                for (Orderable orderable : orderableArrayList) {
                    new SplashActivity.LoadImageTask().execute(orderable);
                }
            }

            orderables.put(saleMethod.getId(), orderableArrayList);
        }
    }

    /**
     * Only the first call's context is kept; later calls do nothing, even when given a different
     * context.
     */
    public static void initInstance(Context context){

        if(instance == null){
            instance = new AppSingleton(context);
        }
    }

    /**
     * Returns null until initInstance has run.
     */
    public static AppSingleton getInstance(){

        return instance;
    }


    public void executePrintingService(boolean running) {

        if (running) {
            // Each true call asks to bind again. printingBounded is set as soon as the bind
            // request succeeds, so a stop request before the connection arrives still unbinds.
            this.printingBounded = this.context.bindService(new Intent(this.context, PrintService.class), myPrinterConnection, this.context.BIND_AUTO_CREATE);
        } else {
            if (this.printingBounded) {
                this.context.unbindService(myPrinterConnection);
                this.printingBounded = false;
            }
        }
    }

    public void executeSynchronizerService(boolean running) {

        if (running) {
            // As with printing, the bound flag records whether the bind request itself succeeded,
            // so a later false call unbinds even if no connection ever arrived.
            this.syncBounded = this.context.bindService(new Intent(this.context, UpdateService.class), mySynchronizerConnection, this.context.BIND_AUTO_CREATE);
        } else {
            if (this.syncBounded) {
                this.context.unbindService(mySynchronizerConnection);
                this.syncBounded = false;
            }
        }
    }


    /**
     * On disconnect the flag and the service reference are cleared, so callers see null instead of
     * a dead service. On connect the binder is cast to PrintService.LocalBinder to reach the
     * running service instance.
     */
    private ServiceConnection myPrinterConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            printingBounded = false;
            AppSingleton.getInstance().printService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            printingBounded = true;
            PrintService.LocalBinder localBinder = (PrintService.LocalBinder) service;
            printService = localBinder.getServerInstance();
        }
    };

    /**
     * Mirrors the print connection for UpdateService. syncService stays null between the bind
     * request and onServiceConnected, so callers must check it before use.
     */
    private ServiceConnection mySynchronizerConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            syncBounded = false;
            AppSingleton.getInstance().syncService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            syncBounded = true;
            UpdateService.SyncBinder localBinder = (UpdateService.SyncBinder) service;
            syncService = localBinder.getServerInstance();
        }
    };

}
