// Stand-in for the AEVI SDK's ReceiptType: which receipt a print payload goes on.
package com.telbelia.payment;

public enum ReceiptType {
    ALL,
    CUSTOMER,
    MERCHANT
}
