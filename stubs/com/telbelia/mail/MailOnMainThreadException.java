// Stand-in for the AEVI SDK's MailOnMainThreadException, thrown by MailService.send.
package com.telbelia.mail;

public class MailOnMainThreadException extends RuntimeException {
}
