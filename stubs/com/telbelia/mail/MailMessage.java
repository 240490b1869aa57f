// Stand-in for the AEVI SDK's MailMessage: only its To recipients are read by the mail service.
package com.telbelia.mail;

import java.util.List;

public class MailMessage {

    private final List<String> recipientsTo;

    public MailMessage(List<String> recipientsTo) {
        this.recipientsTo = recipientsTo;
    }

    public List<String> getRecipientsTo() {
        return recipientsTo;
    }
}
