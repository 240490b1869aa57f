// Stand-in for the AEVI SDK's MailSendException, thrown by MailService.send.
package com.telbelia.mail;

public class MailSendException extends RuntimeException {
}
