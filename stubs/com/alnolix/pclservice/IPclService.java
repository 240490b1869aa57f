// Stand-in for the Ingenico PCL SDK's IPclService: what the app asks of the payment terminal.
package com.alnolix.pclservice;

public interface IPclService {

    boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut);

    boolean serverStatus(byte[] status);

    void flushMessages();

    boolean printText(String text, byte[] printerHandle);

    boolean openPrinter(byte[] printerHandle);

    boolean closePrinter(byte[] printerHandle);
}
