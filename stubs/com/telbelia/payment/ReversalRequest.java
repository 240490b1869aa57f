// Stand-in for the AEVI SDK's ReversalRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class ReversalRequest extends AeviRequest {

    private ReversalRequest(Bundle bundle) {
        super(bundle);
    }

    public static ReversalRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new ReversalRequest(BundleHelper.bundleFromIntent(intent, ReversalRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.REVERSAL;
    }
}
