// Stand-in for the AEVI SDK's RefundRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class RefundRequest extends FinancialRequest {

    private RefundRequest(Bundle bundle) {
        super(bundle);
    }

    public static RefundRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new RefundRequest(BundleHelper.bundleFromIntent(intent, RefundRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.REFUND;
    }
}
