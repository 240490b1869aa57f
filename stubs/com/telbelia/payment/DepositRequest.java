// Stand-in for the AEVI SDK's DepositRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class DepositRequest extends FinancialRequest {

    private DepositRequest(Bundle bundle) {
        super(bundle);
    }

    public static DepositRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new DepositRequest(BundleHelper.bundleFromIntent(intent, DepositRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.DEPOSIT;
    }
}
