// Stand-in for the AEVI SDK's CardEntryType: only the value that requests refuse is named by the callers.
package com.telbelia.payment;

public enum CardEntryType {
    UNDEFINED
}
