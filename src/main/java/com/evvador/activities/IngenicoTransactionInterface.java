/*
 * Callback receiving a payment transaction's input, output and resulting state code.
 */
package com.evvador.activities;

import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

public interface IngenicoTransactionInterface {
    void onTransactionDone(TransactionIn txIn, TransactionOut txOut, int transactionState);
}
