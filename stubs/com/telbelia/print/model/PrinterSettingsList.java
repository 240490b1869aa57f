// Stand-in for the AEVI print API's PrinterSettingsList: every printer known to the printer service.
package com.telbelia.print.model;

public class PrinterSettingsList {

    private final PrinterSettings[] printerSettings;

    public PrinterSettingsList(PrinterSettings[] printerSettings) {
        this.printerSettings = printerSettings;
    }

    public PrinterSettings[] getPrinterSettings() {
        return printerSettings;
    }
}
