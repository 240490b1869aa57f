// Stand-in for the AEVI SDK's CompatibilityException: the installed payment services are too old.
package com.telbelia.helpers;

public class CompatibilityException extends RuntimeException {

    public CompatibilityException(String message) {
        super(message);
    }
}
