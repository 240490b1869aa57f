// Stand-in for the AEVI SDK's CardType: only the value that requests refuse is named by the callers.
package com.telbelia.payment;

public enum CardType {
    UNDEFINED
}
