// Stand-in for the thermal printer SDK's PrinterException (not served by any registry).
package com.brilavik.sdk.thermalprinter;

public class PrinterException extends Exception {
    public PrinterException(int errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
