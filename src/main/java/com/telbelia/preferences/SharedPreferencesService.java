package com.telbelia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.telbelia.helpers.Version;
import com.telbelia.helpers.services.AeviService;

/**
 * Allows store/retrieval of shared preferences across apps.
 *
 * The SharedPreferencesService provides one method to retrieve a SharedPreferences
 * instance.
 */
public class SharedPreferencesService implements AeviService {

    public static final Version COMPATIBILITY = new Version(2, 0, 0);

    private final ISharedPreferencesService remoteService;
    private Context context;

    /**
     * Both arguments are required, and a null for either throws IllegalArgumentException.
     */
    SharedPreferencesService(Context context, ISharedPreferencesService service) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        if (service == null) {
            throw new IllegalArgumentException("service must not be null");
        }

        this.context = context;
        this.remoteService = service;
    }

    /**
     * Retrieve an instance of the SharedPreferences interface to access and edit the shared
     * preference set.
     * @return shared preferences object
     * @throws RemoteException
     */
    public SharedPreferences getSharedPreferences() throws RemoteException {
        // Each call builds a new instance that reloads every key from the service. Listeners
        // registered on one instance are not shared with another.
        return new AeviSharedPreferences(remoteService, context);
    }
}
