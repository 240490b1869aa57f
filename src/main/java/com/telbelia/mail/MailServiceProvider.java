/*
 * Plugs the mail service into AeviServiceProvider by supplying the Intent that targets MailService
 * and a MailServiceConnection that reports to the given callback.
 */
package com.telbelia.mail;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.telbelia.helpers.services.AeviServiceConnectionCallback;
import com.telbelia.helpers.services.AeviServiceProvider;

public class MailServiceProvider extends AeviServiceProvider<MailService> {

    public MailServiceProvider(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected Intent createIntent() {
        return getServiceIntent(context, MailService.class);
    }

    @Override
    protected ServiceConnection createConnection(final AeviServiceConnectionCallback<MailService> serviceCallback) {
        // Each call creates a new connection wrapping the callback it is given.
        return new MailServiceConnection(serviceCallback);
    }
}
