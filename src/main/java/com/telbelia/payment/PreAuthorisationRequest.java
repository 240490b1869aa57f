package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;
import com.telbelia.helpers.Version;

import java.math.BigDecimal;

/**
 * Pre-authorisation request to initiate all pre auth payment processes.
 * <p>
 * Configure your PreAuthorisationRequest with methods in {@link AeviRequest}, {@link FinancialRequest} and this class.
 */
public class PreAuthorisationRequest extends FinancialRequest {

    public static final Version COMPATIBILITY = new Version(2, 1, 0);

    /**
     * The amount must be greater than zero; zero or negative throws InvalidAmountException.
     */
    public PreAuthorisationRequest(BigDecimal amount) {
        super(amount);
    }

    /**
     * Private, so bundle-based instances come only from fromIntent, which skips amount validation.
     */
    private PreAuthorisationRequest(Bundle bundle) {
        super(bundle);
    }

    /*
     * Construct an PreAuthorisationRequest object from an intent.
     *
     * @param intent The {@link Intent} from which the result should be retrieved
     * @throws AeviRequestDataMissingException - if the intent contains no financial transaction result
     * @return an instance of PreAuthorisationRequest from the provided intent
     */
    public static PreAuthorisationRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        // The bundle is looked up under this class's name.
        Bundle resultBundle = BundleHelper.bundleFromIntent(intent, PreAuthorisationRequest.class.getName());
        return new PreAuthorisationRequest(resultBundle);
    }

    @Override
    public TransactionType getTransactionType() {
        // Always reports PRE_AUTHORISATION, whatever the bundle holds.
        return TransactionType.PRE_AUTHORISATION;
    }

}
