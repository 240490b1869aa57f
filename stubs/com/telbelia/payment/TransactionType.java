// Stand-in for the AEVI SDK's TransactionType: one value per request class.
package com.telbelia.payment;

public enum TransactionType {
    PAYMENT,
    REFUND,
    MOTO_PAYMENT,
    MOTO_REFUND,
    REVERSAL,
    PRE_AUTHORISATION,
    COMPLETION,
    DEPOSIT,
    TOKEN
}
