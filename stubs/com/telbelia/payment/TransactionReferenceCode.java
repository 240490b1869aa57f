// Stand-in for the AEVI SDK's TransactionReferenceCode: one named reference of a transaction.
package com.telbelia.payment;

public class TransactionReferenceCode {

    private final String name;
    private final String value;

    public TransactionReferenceCode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
