// Stand-in for the AEVI SDK's MailSslConnectionException, thrown by MailService.send.
package com.telbelia.mail;

public class MailSslConnectionException extends RuntimeException {

    public MailSslConnectionException(String message) {
        super(message);
    }
}
