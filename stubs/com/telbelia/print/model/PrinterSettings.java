// Stand-in for the AEVI print API's PrinterSettings: a printer known to the printer service.
package com.telbelia.print.model;

public class PrinterSettings {

    private final String printerId;

    public PrinterSettings(String printerId) {
        this.printerId = printerId;
    }

    public String getPrinterId() {
        return printerId;
    }
}
