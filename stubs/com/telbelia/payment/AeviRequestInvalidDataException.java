// Stand-in for the AEVI SDK's AeviRequestInvalidDataException: data given to a request is refused.
package com.telbelia.payment;

public class AeviRequestInvalidDataException extends RuntimeException {

    public AeviRequestInvalidDataException(String message) {
        super(message);
    }
}
