// Stand-in for the AEVI SDK's MerchantInfo: a merchant configured in the payment application.
package com.telbelia.payment;

public class MerchantInfo {

    private final String id;
    private final String name;

    public MerchantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + " " + name;
    }
}
