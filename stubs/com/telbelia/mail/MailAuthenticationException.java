// Stand-in for the AEVI SDK's MailAuthenticationException, thrown by MailService.send.
package com.telbelia.mail;

public class MailAuthenticationException extends RuntimeException {

    public MailAuthenticationException(String message) {
        super(message);
    }
}
