// Stand-in for the Ingenico PCL SDK's TransactionOut: the terminal's answer, its C3 error code
// ("0000" when approved) and the amount in cents.
package com.alnolix.pclservice;

public class TransactionOut {

    private String c3Error;
    private String amount;

    public String getC3Error() {
        return c3Error;
    }

    void setC3Error(String c3Error) {
        this.c3Error = c3Error;
    }

    public String getAmount() {
        return amount;
    }

    void setAmount(String amount) {
        this.amount = amount;
    }
}
