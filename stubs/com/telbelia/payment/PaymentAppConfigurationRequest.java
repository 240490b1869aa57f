// Stand-in for the AEVI SDK's PaymentAppConfigurationRequest: the intent that asks the payment
// application for its configuration.
package com.telbelia.payment;

import android.content.Intent;

public final class PaymentAppConfigurationRequest {

    public static final String CONFIGURATION_ENTRY_POINT = AeviRequest.PACKAGE_NAME + ".CONFIGURATION";

    private PaymentAppConfigurationRequest() {
    }

    public static Intent createIntent() {
        return new Intent(CONFIGURATION_ENTRY_POINT);
    }
}
