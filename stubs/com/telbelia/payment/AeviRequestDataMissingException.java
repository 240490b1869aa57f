// Stand-in for the AEVI SDK's AeviRequestDataMissingException: an intent or request lacks the data asked for.
package com.telbelia.payment;

public class AeviRequestDataMissingException extends RuntimeException {

    public AeviRequestDataMissingException(String message) {
        super(message);
    }
}
