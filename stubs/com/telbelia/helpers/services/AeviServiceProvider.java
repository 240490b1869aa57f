// Stand-in for the AEVI SDK's AeviServiceProvider: a subclass names the service intent and the
// connection that wraps the bound binder.
package com.telbelia.helpers.services;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public abstract class AeviServiceProvider<T extends AeviService> {

    protected final Context context;

    protected AeviServiceProvider(Context context) {
        this.context = context;
    }

    protected abstract Intent createIntent();

    protected abstract ServiceConnection createConnection(AeviServiceConnectionCallback<T> serviceCallback);

    /**
     * The service is addressed by an action named after its class.
     */
    protected static Intent getServiceIntent(Context context, Class<?> serviceClass) {
        return new Intent(serviceClass.getName());
    }
}
