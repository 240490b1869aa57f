// Stand-in for the AEVI SDK's PaymentRequest: a sale amount with optional tip and cash-out, sent
// in its Bundle to the payment application.
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

import java.math.BigDecimal;

public class PaymentRequest extends FinancialRequest {

    private enum RequestOption {
        TIP_AMOUNT,
        CASH_OUT_AMOUNT
    }

    public PaymentRequest(BigDecimal amount) {
        super(amount);
    }

    private PaymentRequest(Bundle bundle) {
        super(bundle);
    }

    public PaymentRequest setTipAmount(BigDecimal tipAmount) {
        BundleHelper.putAmount(getBundle(), RequestOption.TIP_AMOUNT, tipAmount);
        return this;
    }

    public PaymentRequest setCashOutAmount(BigDecimal cashOutAmount) {
        BundleHelper.putAmount(getBundle(), RequestOption.CASH_OUT_AMOUNT, cashOutAmount);
        return this;
    }

    public static PaymentRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        return new PaymentRequest(BundleHelper.bundleFromIntent(intent, PaymentRequest.class.getName()));
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.PAYMENT;
    }
}
