// Stand-in for the AEVI SDK's PaymentStatus: on which outcome a print payload is printed.
package com.telbelia.payment;

public enum PaymentStatus {
    ALL,
    SUCCESS,
    FAILURE
}
