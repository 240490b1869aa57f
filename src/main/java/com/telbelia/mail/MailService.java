/*
 * Sends a MailMessage through an IMailService, which must first be supplied through
 * setInternalService; until then the service field is null. send checks that it is not on the main
 * thread and that the message has recipients. It then asks the remote side for a connection status
 * and turns the known failure codes into specific exceptions before handing the message over for
 * delivery. All failures reach the caller as unchecked exceptions, with remote errors wrapped in
 * AeviServiceConnectionException.
 */
package com.telbelia.mail;

import android.os.Looper;
import android.os.RemoteException;

import com.telbelia.helpers.Version;
import com.telbelia.helpers.services.AeviService;
import com.telbelia.helpers.services.AeviServiceConnectionException;
import com.telbelia.mail.internal.InternalMailMessage;

public class MailService implements AeviService {

    public static final Version COMPATIBILITY = new Version(2, 1, 0);

    private IMailService service;

    protected MailService() {
    }

    public void send(final MailMessage message) {
        try {
            // Both remote calls below block until the other process replies, so calls from the
            // main thread are rejected first.
            validateNonUiThread();
            validateMessage(message);
            // Status codes: 4 = configuration error, 2 = authentication error, 3 = SSL error
            int connectionStatus = service.validateConnection();
            // Only codes 4, 2 and 3 stop the send; any other status, such as 0 or 1, goes on to
            // the actual send.
            if (connectionStatus == 4) {
                throw new MailConfigurationException();
            } else if (connectionStatus == 2) {
                throw new MailAuthenticationException("Authentication with the mail service failed");
            } else if (connectionStatus == 3) {
                throw new MailSslConnectionException("Authentication with the mail service failed");
            }

            // A false reply from the remote side is reported as MailSendException.
            if (!service.send(new InternalMailMessage(message))) {
                throw new MailSendException();
            }
        } catch(IllegalArgumentException e) {
            throw new MailConfigurationException();
        } catch (RemoteException e) {
            throw new AeviServiceConnectionException("Connection error while trying to send an email" , e);
        }
    }

    private void validateNonUiThread() {
        // The current thread is compared with the thread that owns the main Looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new MailOnMainThreadException();
        }
    }

    private void validateMessage(MailMessage message) {
        // Only the To recipients are checked: a null or empty list is rejected, and other fields
        // are passed on unchecked.
        if (message.getRecipientsTo() == null || message.getRecipientsTo().size() == 0) {
            throw new IllegalArgumentException("A mail should at least have one recipient");
        }
    }

    protected void setInternalService(final IMailService service) {
        this.service = service;
    }
}
