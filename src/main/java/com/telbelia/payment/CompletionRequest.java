/*
 * A completion request that carries the TransactionReferences of an earlier transaction, nested in
 * the request bundle under the REFERENCE_NUMBERS name. The public constructor requires references
 * and stores them. fromIntent reads the bundle that addToIntent stored under this class's name,
 * and the base constructor restores the id and print data from it.
 */
package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;

public class CompletionRequest extends AeviRequest {

    private enum RequestOption {
        REFERENCE_NUMBERS
    }

    public CompletionRequest(TransactionReferences transactionReferences) {
        if (transactionReferences == null) {
            throw new IllegalArgumentException("transactionReferences must not be null");
        }
        setTransactionReferences(transactionReferences);
    }

    private CompletionRequest(Bundle bundle) {
        // The Bundle constructor does not check that references are present in the bundle.
        super(bundle);
    }

    public static CompletionRequest fromIntent(Intent intent) throws AeviRequestDataMissingException {
        Bundle b = BundleHelper.bundleFromIntent(intent, CompletionRequest.class.getName());
        return new CompletionRequest(b);
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.COMPLETION;
    }

    public TransactionReferences getTransactionReferences() {
        // The key is the enum name REFERENCE_NUMBERS; whatever is stored there, null included, is
        // handed to fromBundle.
        Bundle transactionReferencesBundle = getBundle().getBundle(RequestOption.REFERENCE_NUMBERS.toString());
        return TransactionReferences.fromBundle(transactionReferencesBundle);
    }

    private CompletionRequest setTransactionReferences(TransactionReferences transactionReferences) {
        if (transactionReferences == null) {
            throw new IllegalArgumentException("transactionReferences must not be null");
        }

        // The references' own bundle is nested inside the request bundle, so it travels with the
        // request in addToIntent.
        getBundle().putBundle(RequestOption.REFERENCE_NUMBERS.toString(), transactionReferences.getBundle());

        return this;
    }
}
