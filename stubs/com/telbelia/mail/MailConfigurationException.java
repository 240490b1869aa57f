// Stand-in for the AEVI SDK's MailConfigurationException, thrown by MailService.send.
package com.telbelia.mail;

public class MailConfigurationException extends RuntimeException {
}
