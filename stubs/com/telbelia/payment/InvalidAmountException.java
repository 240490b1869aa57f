// Stand-in for the AEVI SDK's InvalidAmountException: an amount given to a request is refused.
package com.telbelia.payment;

public class InvalidAmountException extends RuntimeException {

    public InvalidAmountException(String message) {
        super(message);
    }
}
