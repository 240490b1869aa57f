package com.evvador.manager;

import com.evvador.datas.Service;
import com.evvador.utility.AppSingleton;

/**
 * The service (till session) that is open now, read from the services table each time so that it
 * follows every open and close.
 */
public class ServiceManager {

    private static ServiceManager instance;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * The open service, or null when none is open or the database is not opened yet.
     */
    public Service getCurrent() {
        AppSingleton appSingleton = AppSingleton.getInstance();
        if (appSingleton == null || appSingleton.database == null || appSingleton.database.serviceHelper == null) {
            return null;
        }
        return appSingleton.database.serviceHelper.current();
    }

    public boolean hasServiceOpened() {
        return getCurrent() != null;
    }
}
