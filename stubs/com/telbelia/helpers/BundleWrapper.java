// Stand-in for the AEVI SDK's BundleWrapper: holds the Bundle that a request, result or payload
// travels in.
package com.telbelia.helpers;

import android.os.Bundle;

public class BundleWrapper {

    private final Bundle bundle;

    public BundleWrapper() {
        this(new Bundle());
    }

    public BundleWrapper(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
