// Stand-in for the AEVI SDK's MoToRefundRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class MoToRefundRequest extends FinancialRequest {

    private MoToRefundRequest(Bundle bundle) {
        super(bundle);
    }

    public static MoToRefundRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new MoToRefundRequest(BundleHelper.bundleFromIntent(intent, MoToRefundRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.MOTO_REFUND;
    }
}
