// Stand-in for the AEVI SDK's AeviServiceConnectionException: a call to a remote AEVI service failed.
package com.telbelia.helpers.services;

public class AeviServiceConnectionException extends RuntimeException {

    public AeviServiceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
