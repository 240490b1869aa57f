// Stand-in for the AEVI SDK's InternalMailMessage: the parcel form of a MailMessage sent to the
// mail service.
package com.telbelia.mail.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mail.MailMessage;

import java.util.List;

public class InternalMailMessage implements Parcelable {

    private final List<String> recipientsTo;

    public InternalMailMessage(MailMessage message) {
        this.recipientsTo = message.getRecipientsTo();
    }

    private InternalMailMessage(Parcel in) {
        this.recipientsTo = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(recipientsTo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InternalMailMessage> CREATOR = new Creator<InternalMailMessage>() {
        @Override
        public InternalMailMessage createFromParcel(Parcel in) {
            return new InternalMailMessage(in);
        }

        @Override
        public InternalMailMessage[] newArray(int size) {
            return new InternalMailMessage[size];
        }
    };
}
