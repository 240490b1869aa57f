package com.telbelia.payment;

import android.os.Bundle;

import com.telbelia.helpers.BundleHelper;
import com.telbelia.helpers.StringUtils;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Base class for any payment requests that has an amount.
 */
public abstract class FinancialRequest extends AeviRequest {

    /**
     * Constant names are used as bundle keys, directly through toString() for the type arrays and
     * the references. Renaming a constant moves its value to a different key, and requests built
     * with the old name can no longer be read.
     */
    private enum RequestOption {
        AMOUNT,
        CURRENCY,
        MERCHANT_ID,
        ACCOUNT_TYPES,
        CARD_ENTRY_TYPES,
        CARD_TYPES,
        REFERENCE_NUMBERS
    }

    /**
     * Wraps an existing bundle as it is. No amount validation runs here, so values read back from
     * an intent are not checked again.
     */
    protected FinancialRequest(Bundle bundle) {
        super(bundle);
    }

    /**
     * setAmount checks instanceof TokenRequest. That works here because the runtime type is
     * already the subclass while the super constructor runs, so the subclass alone decides whether
     * zero is accepted.
     */
    protected FinancialRequest(BigDecimal amount) {
        setAmount(amount);
    }

    /**
     * Returns the currency set on the request.
     *
     * @return The currency, or null if not set
     */
    public Currency getCurrency() {
        String currencyCode = BundleHelper.getString(getBundle(), RequestOption.CURRENCY);
        if (StringUtils.isBlank(currencyCode)) {
            return null;
        } else {
            // Currency.getInstance throws IllegalArgumentException if the stored code is not a
            // known ISO 4217 code.
            return Currency.getInstance(currencyCode);
        }
    }

    /**
     * Sets the (optional) currency to be used for this payment.
     *
     * @param currency The currency, e.g. EUR; must not be null
     * @return The same request for chaining
     */
    public FinancialRequest setCurrency(Currency currency) {
        // Null is rejected rather than clearing the value, so once a currency is set it cannot be
        // removed through this class.
        if (currency == null) {
            throw new IllegalArgumentException("Currency cannot be set to null");
        }
        BundleHelper.putString(getBundle(), RequestOption.CURRENCY, currency.getCurrencyCode());
        return this;
    }

    public BigDecimal getAmount() {
        return BundleHelper.getAmount(getBundle(), RequestOption.AMOUNT);
    }

    /**
     * Sets the amount for this payment.
     *
     * @param amount required big decimal amount. Must be positive and greater than zero for all transactions, except token requests which can be set to zero
     * @throws InvalidAmountException if amount is null, less than zero or zero for a none token request transaction
     */
    public FinancialRequest setAmount(BigDecimal amount) {
        if (amount == null) {
            throw new InvalidAmountException("Amount may not be null.");
        }
        // Token requests accept zero. Every other request needs an amount strictly above zero.
        if (this instanceof TokenRequest) {
            // The check compares the double value, so scale does not matter: 0.00 counts as zero
            // and -0.01 is rejected.
            if (amount.doubleValue() < 0) {
                throw new InvalidAmountException("Amount must be zero or a positive number.");
            }
        } else {
            if (amount.doubleValue() <= 0) {
                throw new InvalidAmountException("Amount must be a positive number.");
            }
        }
        BundleHelper.putAmount(getBundle(), RequestOption.AMOUNT, amount);
        return this;
    }

    /**
     * @param merchantId The ID of the merchant the payment is for. These IDs are configured as available merchants on the device
     * @return The same request for chaining
     */
    public FinancialRequest setMerchantId(String merchantId) {
        // No validation here. Null or unknown merchant IDs are passed through as given.
        BundleHelper.putString(getBundle(), RequestOption.MERCHANT_ID, merchantId);
        return this;
    }

    /**
     * @return merchant ID, if set prior
     */
    public String getMerchantId() {
        return BundleHelper.getString(getBundle(), RequestOption.MERCHANT_ID, null);
    }

    /**
     * A list of supported account types for this request. If not set or empty all are supported.
     *
     * @param accountTypes one or more account types
     * @return The same request for chaining
     */
    public FinancialRequest setAcceptedAccountTypes(AccountType... accountTypes) throws IllegalArgumentException {

        // Validate
        for (AccountType cardType : accountTypes) {
            // All entries are validated before anything is written, so a failing call leaves the
            // previously stored list untouched.
            if (cardType == AccountType.UNDEFINED) {
                throw new IllegalArgumentException("Invalid Account Type: " + cardType.toString());
            }
        }

        // Stored as strings and read back with valueOf(). The round trip relies on toString()
        // returning the constant name.
        String[] array = new String[accountTypes.length];
        for (int i = 0; i < accountTypes.length; ++i) {
            array[i] = accountTypes[i].toString();
        }
        // Replaces any earlier list. Calling with no arguments stores an empty array, which means
        // "all supported".
        getBundle().putStringArray(RequestOption.ACCOUNT_TYPES.toString(), array);

        return this;

    }

    /**
     * Returns an empty array when nothing is stored. valueOf throws IllegalArgumentException for a
     * stored name this enum does not contain.
     */
    public AccountType[] getAcceptedAccountTypes() {
        String[] names = getBundle().getStringArray(RequestOption.ACCOUNT_TYPES.toString());
        AccountType[] types = new AccountType[0];
        if (names != null && names.length > 0) {
            types = new AccountType[names.length];
            for (int i = 0; i < names.length; ++i) {
                types[i] = AccountType.valueOf(names[i]);
            }
        }
        return types;
    }

    /**
     * A list of supported card types for this request. If not set or empty all are supported.
     *
     * @param cardTypes one or more card types
     * @return The same request for chaining
     */
    public FinancialRequest setAcceptedCardTypes(CardType... cardTypes) throws IllegalArgumentException {

        // Validate
        for (CardType cardType : cardTypes) {
            // Same rules as the account types: UNDEFINED is refused, and nothing is written on
            // failure.
            if (cardType == CardType.UNDEFINED) {
                throw new IllegalArgumentException("Invalid Card Type: " + cardType.toString());
            }
        }

        String[] array = new String[cardTypes.length];
        for (int i = 0; i < cardTypes.length; ++i) {
            array[i] = cardTypes[i].toString();
        }
        // Replaces any earlier list. An empty array means all card types are accepted.
        getBundle().putStringArray(RequestOption.CARD_TYPES.toString(), array);

        return this;

    }

    /**
     * Get accepted card types for this transaction (if any).
     *
     * @return array of card types, an empty array will be returned if none are set
     */
    public CardType[] getAcceptedCardTypes() {
        // Unset and empty both yield an empty array. An unknown stored name throws.
        String[] names = getBundle().getStringArray(RequestOption.CARD_TYPES.toString());
        CardType[] types = new CardType[0];
        if (names != null && names.length > 0) {
            types = new CardType[names.length];
            for (int i = 0; i < names.length; ++i) {
                types[i] = CardType.valueOf(names[i]);
            }
        }
        return types;
    }

    /**
     * A list of supported card entry types for this request. If not set or empty all are supported.
     *
     * @param cardEntryTypes one or more card entry options
     * @return The same request for chaining
     */
    public FinancialRequest setAcceptedCardEntryTypes(CardEntryType... cardEntryTypes) throws IllegalArgumentException {

        // Validate
        for (CardEntryType cardType : cardEntryTypes) {
            // UNDEFINED is refused before any write.
            if (cardType == CardEntryType.UNDEFINED) {
                throw new IllegalArgumentException("Invalid Card Entry Type: " + cardType.toString());
            }
        }

        String[] array = new String[cardEntryTypes.length];
        for (int i = 0; i < cardEntryTypes.length; ++i) {
            array[i] = cardEntryTypes[i].toString();
        }
        // Replaces any earlier list. An empty array means all entry types are accepted.
        getBundle().putStringArray(RequestOption.CARD_ENTRY_TYPES.toString(), array);

        return this;

    }

    /**
     * Get accepted card entry types for this transaction (if any).
     *
     * @return array of card entry types, an empty array will be returned if none are set
     */
    public CardEntryType[] getAcceptedCardEntryTypes() {
        // Unset and empty both yield an empty array. An unknown stored name throws.
        String[] names = getBundle().getStringArray(RequestOption.CARD_ENTRY_TYPES.toString());
        CardEntryType[] types = new CardEntryType[0];
        if (names != null && names.length > 0) {
            types = new CardEntryType[names.length];
            for (int i = 0; i < names.length; ++i) {
                types[i] = CardEntryType.valueOf(names[i]);
            }
        }
        return types;
    }

    /**
     * Get any external reference numbers set on this request.
     *
     * @return object containing 0 or more reference code set on this request
     */
    public TransactionReferences getExtraReferences() {
        // The nested bundle is null until a reference is set. fromBundle turns that into an empty
        // result instead of null.
        return TransactionReferences.fromBundle(getBundle().getBundle(RequestOption.REFERENCE_NUMBERS.toString()));
    }

    /**
     * Set external reference number.
     *
     * @param referenceName  the name of the reference
     * @param referenceValue the value of the reference
     * @return The same request for chaining
     */
    public FinancialRequest setExtraReference(String referenceName, String referenceValue) {

        if (referenceName == null) {
            throw new IllegalArgumentException("Transaction Reference Name must not be null");
        }
        if (referenceValue == null) {
            throw new IllegalArgumentException("Transaction Reference Value must not be null");
        }

        // Reuses the existing nested bundle so earlier references are kept. A repeated name
        // overwrites its earlier value.
        Bundle bundle = getBundle().getBundle(RequestOption.REFERENCE_NUMBERS.toString());

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(referenceName, referenceValue);

        // Re-storing is required when the nested bundle was just created. Otherwise it puts back
        // the same object.
        getBundle().putBundle(RequestOption.REFERENCE_NUMBERS.toString(), bundle);

        return this;

    }
}
