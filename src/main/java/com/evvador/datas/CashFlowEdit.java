package com.evvador.datas;

import com.evvador.datas.payment.Movement;

import java.util.List;

/**
 * Cash-flow report of one service day ("yyyy-MM-dd"): the cash entries and the outflows.
 */
public class CashFlowEdit {

    private String date;
    private List<Movement> inputPayments;
    private List<Movement> outputPayments;

    public CashFlowEdit(String date, List<Movement> inputPayments, List<Movement> outputPayments) {
        this.date = date;
        this.inputPayments = inputPayments;
        this.outputPayments = outputPayments;
    }

    public String getDate() {
        return date;
    }

    public List<Movement> getInputPayments() {
        return inputPayments;
    }

    public List<Movement> getOutputPayments() {
        return outputPayments;
    }
}
