// Stand-in for the AEVI SDK's printing PrintPayload: print data that a payment request carries as
// a Bundle.
package com.telbelia.printing.model;

import android.os.Bundle;

import com.telbelia.helpers.BundleWrapper;

public class PrintPayload extends BundleWrapper {

    public PrintPayload(Bundle bundle) {
        super(bundle);
    }
}
