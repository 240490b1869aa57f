// Stand-in for the AEVI SDK's ApiStatus: why a payment API cannot be used.
package com.telbelia.helpers;

public enum ApiStatus {
    INCOMPATIBLE,
    DISABLED
}
