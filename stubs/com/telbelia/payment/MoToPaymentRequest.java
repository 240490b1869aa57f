// Stand-in for the AEVI SDK's MoToPaymentRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class MoToPaymentRequest extends FinancialRequest {

    private MoToPaymentRequest(Bundle bundle) {
        super(bundle);
    }

    public static MoToPaymentRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new MoToPaymentRequest(BundleHelper.bundleFromIntent(intent, MoToPaymentRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.MOTO_PAYMENT;
    }
}
