package com.telbelia.payment;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;
import com.telbelia.helpers.BundleWrapper;

import java.util.Date;

/**
 * Base class for all transaction/payment results
 */
public class TransactionResult extends BundleWrapper {

    /**
     * The original request that generated this result
     */
    protected final AeviRequest aeviRequest;

    /**
     * The request is stored as given, separately from the result bundle.
     */
    protected TransactionResult(AeviRequest request, Bundle resultBundle) {
        super(resultBundle);
        this.aeviRequest = request;
    }

    protected TransactionResult(AeviRequest request) {
        this.aeviRequest = request;
    }
    
    /**
     * Key names must match those written by the payment application.
     */
    protected enum ResultOption {
        TRANSACTION_STATUS,
        TRANSACTION_ERROR_CODE,
        MERCHANT_ID,
        MERCHANT_NAME,
        TERMINAL_ID,
        TIME_STAMP,
        TRANSACTION_REFERENCES
    }

    /**
     * Returns the original request that created this result object
     *
     * @return the request
     */
    public AeviRequest getOriginatingRequest() {
        return aeviRequest;
    }

    /**
     * Get the status result of the transaction
     *
     * @return the status
     */
    public TransactionStatus getTransactionStatus() {
        // A missing status reads as CANCELLED, so an empty result looks like a cancelled
        // transaction.
        return BundleHelper.get(getBundle(), ResultOption.TRANSACTION_STATUS, TransactionStatus.class, TransactionStatus.CANCELLED);
    }

    /**
     * Get the transaction error code (optional).
     *
     * @return the error code, or {@link TransactionErrorCode#UNDEFINED} if none is set
     */
    public TransactionErrorCode getTransactionErrorCode() {
        // UNDEFINED means no code was sent. NONE is a value the sender sets explicitly.
        return BundleHelper.get(getBundle(), ResultOption.TRANSACTION_ERROR_CODE, TransactionErrorCode.class, TransactionErrorCode.UNDEFINED);
    }

    /**
     * @return The ID of the merchant this transaction was associated with
     */
    public String getMerchantId() {
        return BundleHelper.getString(getBundle(), ResultOption.MERCHANT_ID);
    }

    /**
     * @return Terminal ID for terminal that executed the transaction
     */
    public String getTerminalId() {
        return BundleHelper.getString(getBundle(), ResultOption.TERMINAL_ID);
    }

    /**
     * Get the time the result was generated
     *
     * @return the time stamp
     */
    public Date getTimeStamp() {
        // getLong returns 0 when the key is missing, which gives a Date at the Unix epoch.
        long timeStampLong = getBundle().getLong(ResultOption.TIME_STAMP.name());
        return new Date(timeStampLong);
    }

    /**
     * Get transaction reference code information from the response (if any)
     *
     * @return The transaction reference codes, empty if none were found
     */
    public TransactionReferences getTransactionReferences() {
        Bundle referenceNumbers = getBundle().getBundle(ResultOption.TRANSACTION_REFERENCES.toString());
        // A missing references bundle yields an empty instance, never null.
        return TransactionReferences.fromBundle(referenceNumbers);
    }

    /**
     * Construct a TransactionResult object from an intent.
     *
     * @param intent The {@link Intent} from which the result should be retrieved
     * @throws AeviRequestDataMissingException - if the intent contains no transaction result
     * @return an instance of TransactionResult from the provided intent
     */
    public static TransactionResult fromIntent(Intent intent) throws AeviRequestDataMissingException {
        // The request is parsed first from the same intent. Either lookup can throw
        // AeviRequestDataMissingException.
        AeviRequest aeviRequest = AeviRequest.fromIntent(intent);
        Bundle resultBundle = BundleHelper.bundleFromIntent(intent, TransactionResult.class.getName());
        return new TransactionResult(aeviRequest, resultBundle);
    }
}
