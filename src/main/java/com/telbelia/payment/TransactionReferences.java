package com.telbelia.payment;

import android.os.Bundle;

import com.telbelia.helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A collection of transaction reference codes. These items may be included in a financial transaction result
 * depending on the nature of the transaction.
 */
public final class TransactionReferences {

    /**
     * Common reference names. Any non-blank name is also accepted through
     * FinancialRequest.setExtraReference.
     */
    public static final String CARDHOLDER_NAME = "cardholder_name";
    public static final String MASKED_PAN = "masked_pan";
    public static final String EXPIRY_DATE = "expiry_date";
    public static final String TRANSACTION_REFERENCE = "transaction_reference";
    public static final String CARD_SCHEME = "card_scheme";
    public static final String SERVICE_CODE = "service_code";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String CARD_ENTRY_TYPE = "card_entry_type";
    public static final String CARD_TOKEN = "card_token";

    /**
     * Filled only by fromBundle, so names are unique bundle keys, and every entry has a non-blank
     * name and value.
     */
    private List<TransactionReferenceCode> transactionReferenceCodes = new ArrayList<>();

    private TransactionReferences() {
    }

    /**
     * Get all transaction reference codes.
     *
     * @return array of transaction reference codes, possibly an empty array.
     */
    public TransactionReferenceCode[] getTransactionCodes() {
        return transactionReferenceCodes.toArray(new TransactionReferenceCode[transactionReferenceCodes.size()]);
    }

    /**
     * Get a specific transaction reference code based on the name. If none exists null will be returned.
     *
     * @param name name of the reference
     * @return the reference code or null if one does not exist
     */
    public TransactionReferenceCode getTransactionReferenceCode(String name) {
        for (TransactionReferenceCode transactionReferenceCode : transactionReferenceCodes) {
            // The first match wins. A null name never matches and returns null.
            if (transactionReferenceCode.getName().equals(name)) {
                return transactionReferenceCode;
            }
        }
        return null;
    }

    /**
     * Convert a transaction references bundle into a TransactionReferences instance
     *
     * @param bundle the bundle to convert
     * @return a new instance containing all relevant data
     */
    public static TransactionReferences fromBundle(Bundle bundle) {
        TransactionReferences transactionReferences = new TransactionReferences();

        // A null bundle yields an empty instance, so callers never receive null.
        if (bundle == null) {
            return transactionReferences;
        }

        Set<String> referenceKeys = bundle.keySet();

        for (String key : referenceKeys) {
            // Bundle.getString returns null for non-string values, which the blank check then
            // drops.
            String value = bundle.getString(key);

            // Blank keys or values are skipped, so a bundle rebuilt with getBundle() can hold
            // fewer entries than its source.
            if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(key)) {
                TransactionReferenceCode transactionReferenceCode = new TransactionReferenceCode(key, value);
                transactionReferences.transactionReferenceCodes.add(transactionReferenceCode);
            }
        }

        return transactionReferences;
    }

    /**
     * Convert the references data into a bundle
     *
     * @return a bundle
     */
    public Bundle getBundle() {
        // Builds a fresh bundle on each call. Changes to it do not affect this instance.
        Bundle bundle = new Bundle();
        for (TransactionReferenceCode transactionReferenceCode : transactionReferenceCodes) {
            bundle.putString(transactionReferenceCode.getName(), transactionReferenceCode.getValue());
        }

        return bundle;
    }
}
