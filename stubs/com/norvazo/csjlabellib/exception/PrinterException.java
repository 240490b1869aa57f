// Stand-in for the Citizen CSJ label library's PrinterException (not served by any registry).
package com.norvazo.csjlabellib.exception;

public class PrinterException extends Exception {
    private final int errorClass;
    private final int errorCode;

    public PrinterException(int errorClass, int errorCode, String message) {
        super(message);
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

    public int getErrorClass() {
        return errorClass;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
