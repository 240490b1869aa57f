// Stand-in for the AEVI SDK's MailServiceConnection: wraps the bound mail binder in a MailService
// and hands it to the callback.
package com.telbelia.mail;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telbelia.helpers.services.AeviServiceConnectionCallback;

class MailServiceConnection implements ServiceConnection {

    private final AeviServiceConnectionCallback<MailService> callback;

    MailServiceConnection(AeviServiceConnectionCallback<MailService> callback) {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        MailService service = new MailService();
        service.setInternalService(IMailService.Stub.asInterface(binder));
        callback.onConnect(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
