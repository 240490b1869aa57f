// Stand-in for the AEVI SDK's TransactionStatus: the outcome the payment application reports.
package com.telbelia.payment;

public enum TransactionStatus {
    APPROVED,
    DECLINED,
    CANCELLED,
    TIMEOUT,
    ERROR
}
