package com.evvador.utility;

import android.app.Application;

import com.evvador.datas.PointOfSaleInfos;

/**
 * The application: creates the AppSingleton and holds the shop's resource folder and point of
 * sale, which HomeActivity and the sync set.
 */
public class MyApplication extends Application {

    /**
     * External folder of printers.json, archives and end-of-day reports; set by HomeActivity.
     */
    public static String MAIN_DIRECTORY;

    /**
     * Point of sale of the logged-in account, or null until HomeActivity or the sync read it.
     */
    public static PointOfSaleInfos INFORMATIONS;

    @Override
    public void onCreate() {
        super.onCreate();
        AppSingleton.initInstance(this);
    }
}
