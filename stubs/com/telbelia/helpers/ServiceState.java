// Stand-in for the AEVI SDK's ServiceState: whether the payment application can be used.
package com.telbelia.helpers;

public enum ServiceState {
    UNAVAILABLE,
    NO_PERMISSION,
    AVAILABLE
}
