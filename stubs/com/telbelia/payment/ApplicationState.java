// Stand-in for the AEVI SDK's ApplicationState: the payment application's own state.
package com.telbelia.payment;

public enum ApplicationState {
    AVAILABLE
}
