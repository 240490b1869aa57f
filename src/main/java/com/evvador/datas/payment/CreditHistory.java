/*
 * Records one change to a client's credit: the credit before it, the change, the linked invoice
 * reference and its date; line is always 1.
 */
package com.evvador.datas.payment;

public class CreditHistory {

    private long id, idClient;
    private String date, rInvoice;
    private double oldCredit, value;
    private int line;

    public CreditHistory(long id, long idClient, String date, String rInvoice, double oldSolde, double amount) {
        this.id = id;
        this.idClient = idClient;
        this.date = date;
        this.rInvoice = rInvoice;
        this.oldCredit = oldSolde;
        this.value = amount;
        this.line = 1;
    }

    public long getIdClient() {
        return idClient;
    }

    public int getLine() {
        return line;
    }

    public long getId() {
        return id;
    }

    public String getrInvoice() {
        return rInvoice;
    }

    public double getValue() {
        return value;
    }

    public double getOldCredit() {
        return oldCredit;
    }

    /**
     * Converts currency to points by dividing by the rate, so a credit of 25 at a rate of 0.5
     * gives 50 points; a rate of 0 gives infinity or NaN rather than an exception.
     */
    public double getOldCreditPoints(float conversionRate) {
        return oldCredit / conversionRate;
    }

    public double getNewCredit() {
        return oldCredit + value;
    }

    /**
     * Same conversion, applied to the old credit plus the value.
     */
    public double getNewCreditPoints(float conversionRate) {
        return getNewCredit() / conversionRate;
    }
}
