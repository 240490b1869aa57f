// Stand-in for the NCR platform library's PlatformException (not served by any registry).
package com.norsarel.platform;

public class PlatformException extends Exception {
    public PlatformException(String message) {
        super(message);
    }

    public PlatformException(String message, Throwable cause) {
        super(message, cause);
    }
}
