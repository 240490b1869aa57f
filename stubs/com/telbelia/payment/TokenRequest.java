// Stand-in for the AEVI SDK's TokenRequest: only read back from an intent here (no caller builds one).
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class TokenRequest extends FinancialRequest {

    private TokenRequest(Bundle bundle) {
        super(bundle);
    }

    public static TokenRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new TokenRequest(BundleHelper.bundleFromIntent(intent, TokenRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.TOKEN;
    }
}
