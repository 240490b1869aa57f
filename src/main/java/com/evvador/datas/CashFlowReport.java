/*
 * Holds one cash flow entry: its id, the value before and after, whether it is an output, and the
 * payment Movement involved, with a formatted sequence id derived from the numeric id.
 */
package com.evvador.datas;

import com.evvador.datas.payment.Movement;

public class CashFlowReport {

    private double oldValue, newValue;
    private long id;
    private boolean output;
    private Movement payment;

    public CashFlowReport(long id, double oldValue, double newValue, boolean output, Movement payment){
        this.oldValue = oldValue;
        this.id = id;
        this.newValue = newValue;
        this.output = output;
        this.payment = payment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Zero-pads the id to six digits after a "P": id 42 gives "P000042". Longer ids are not
     * truncated, and -5 gives "P-00005".
     */
    public String getSequenceID(){
        return "P" + String.format("%06d", this.id);
    }

    public boolean isOutput() {
        return output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public double getNewValue() {
        return newValue;
    }

    public void setNewValue(double newValue) {
        this.newValue = newValue;
    }

    public Movement getPayment() {
        return payment;
    }

    public void setPayment(Movement payment) {
        this.payment = payment;
    }

    public double getOldValue() {
        return oldValue;
    }

    public void setOldValue(double oldValue) {
        this.oldValue = oldValue;
    }
}
