package com.telbelia.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import com.telbelia.helpers.ApiStatus;
import com.telbelia.helpers.BundleHelper;
import com.telbelia.helpers.BundleWrapper;
import com.telbelia.helpers.CompatibilityException;
import com.telbelia.helpers.ServiceState;
import com.telbelia.helpers.StringUtils;
import com.telbelia.helpers.Version;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to retrieve and inspect configuration state of the payment application.
 */
public class PaymentAppConfiguration extends BundleWrapper {

    private final static String TAG = PaymentAppConfiguration.class.getSimpleName();

    /**
     * Keys into the configuration bundle written by the payment application. The names here must
     * match the ones it writes.
     */
    protected enum ConfigurationOptions {
        VENDOR,
        VERSION,
        SUPPORTED_CURRENCIES,
        DEFAULT_CURRENCY,
        MERCHANT_IDS,
        MERCHANTS,
        SUPPORTED_TRANSACTIONS,
        APPLICATION_STATE,
        INTEGRATION_MODE,
        EXTRA_PRINT_DATA,
        ACCESSIBLE_MODE,
        TERMINAL_ID
    }

    /**
     * Each constant keys a string array of ApiStatus names for one request type. A missing key
     * marks that API as INCOMPATIBLE.
     */
    protected enum CompatibilityOptions {
        PAYMENT_REQUEST,
        REFUND_REQUEST,
        MOTO_REQUEST,
        MOTO_REFUND_REQUEST,
        PRE_AUTH,
        REVERSAL,
        DEPOSIT,
        TOKEN_REQUEST
    }

    /**
     * The version of the payment configuration action is compatible with v2.1.0 onwards
     */
    public static final Version COMPATIBILITY = new Version(2, 1, 0);

    /**
     * String for {@link android.content.Intent} broadcast action when integrated mode changes, to be defined by the payment application
     */
    public static final String ACTION_BROADCAST_INTEGRATED_MODE = "com.telbelia.payment.BROADCAST_INTEGRATION_MODE";

    /**
     * Key to store flag for integrated mode on {@link android.content.Intent} broadcast action, used by the payment application
     */
    public static final String EXTRA_INTEGRATED_MODE = "com.telbelia.payment.EXTRA_INTEGRATED_MODE";

    /**
     * Creates an empty configuration without the version check.
     */
    protected PaymentAppConfiguration() {
        super();
    }

    /**
     * Every bundle-based instance, including those from fromIntent, goes through this version
     * check and throws CompatibilityException on mismatch.
     */
    protected PaymentAppConfiguration(Bundle bundle) {
        super(bundle);

        Version installedVersion = Version.parse(getVersion());
        // The required version is taken from the COMPATIBILITY constant.
        Version requiredVersion = COMPATIBILITY;
        if (!installedVersion.isCompatible(requiredVersion)) {
            String message = String.format("Installed payment services version %s is incompatible with this application SDK version %s",
                    installedVersion.toString(), requiredVersion.toString());
            throw new CompatibilityException(message);
        }

    }

    /**
     * The vendor name of the payment application
     *
     * @return vendor name
     */
    public String getVendor() {
        // Falls back to a placeholder string rather than null.
        return BundleHelper.getString(getBundle(), ConfigurationOptions.VENDOR, "Unknown Vendor");
    }

    /**
     * The version of the payment application
     *
     * @return application version string
     */
    public String getVersion() {
        // When the value is missing, this placeholder is what the constructor's version check
        // parses.
        return BundleHelper.getString(getBundle(), ConfigurationOptions.VERSION, "Unknown Version");
    }

    /**
     * Returns list of currencies supported by the payment app
     *
     * @return array of ISO 4217 currencies
     */
    public Currency[] getSupportedCurrencies() {
        String[] currencies = BundleHelper.getStringArray(getBundle(), ConfigurationOptions.SUPPORTED_CURRENCIES);

        List<Currency> currencyList = new ArrayList<>();
        for (String currencyCode : currencies) {
            if (StringUtils.isNotBlank(currencyCode)) {
                // Blank codes are skipped. A non-blank code that is not ISO 4217 makes
                // Currency.getInstance throw, so one bad entry fails the whole call.
                currencyList.add(Currency.getInstance(currencyCode));
            }
        }

        return currencyList.toArray(new Currency[currencyList.size()]);
    }

    /**
     * Get the default currency to be used for transactions
     *
     * @return the default currency, e.g. EUR. Null if no currency is set.
     */
    public Currency getDefaultCurrency() {
        // A missing or blank code yields null, not an exception.
        String currencyCode = getBundle().getString(ConfigurationOptions.DEFAULT_CURRENCY.toString());
        if (StringUtils.isBlank(currencyCode)) {
            return null;
        } else {
            return Currency.getInstance(currencyCode);
        }
    }

    /**
     * @return The Terminal ID of the device
     */
    public String getTerminalId() {
        // Falls back to a placeholder string rather than null.
        return BundleHelper.getString(getBundle(), ConfigurationOptions.TERMINAL_ID, "Unknown Terminal ID");
    }

    /**
     * Plural version of {@link #getMerchants()}, kept for compatibility with old app versions
     *
     * @return Array of merchant ids
     */
    @Deprecated
    public String[] getMerchantIds() {
        return BundleHelper.getStringArray(getBundle(), ConfigurationOptions.MERCHANT_IDS);
    }

    /**
     * Get all configured merchants supported by payment app. Entries with a blank id or name are skipped.
     *
     * @return array of merchants
     */
    public MerchantInfo[] getMerchants() {
        Bundle merchantBundle = getBundle().getBundle(ConfigurationOptions.MERCHANTS.toString());

        List<MerchantInfo> merchants = new ArrayList<>();

        if (merchantBundle != null) {
            // The MERCHANTS bundle maps merchant ID keys to names. The result follows the bundle's
            // key order, which is not insertion order.
            for (String merchantId : merchantBundle.keySet()) {
                String merchantName = merchantBundle.getString(merchantId);
                // Entries with a blank ID or name are dropped without logging.
                if (StringUtils.isNotBlank(merchantName) && StringUtils.isNotBlank(merchantId)) {
                    merchants.add(new MerchantInfo(merchantId, merchantName));
                }
            }
        }

        return merchants.toArray(new MerchantInfo[merchants.size()]);
    }

    /**
     * Get list of supported transaction types
     *
     * @return array of transaction type supported by the payment app
     */
    public TransactionType[] getSupportedTransactionTypes() {
        String[] transactionTypes = BundleHelper.getStringArray(getBundle(), ConfigurationOptions.SUPPORTED_TRANSACTIONS);
        ArrayList<TransactionType> supportedTypes = new ArrayList<>();
        for (String transactionType : transactionTypes) {
            if (StringUtils.isNotBlank(transactionType)) {
                try {
                    // Names this enum does not know are logged and skipped, so the remaining types
                    // are still returned. This differs from getApiStatus, which throws on an
                    // unknown status name.
                    supportedTypes.add(TransactionType.valueOf(transactionType));
                } catch (IllegalArgumentException e) {
                    Log.i(TAG, "Encountered illegal transaction type", e);
                }
            }
        }

        return supportedTypes.toArray(new TransactionType[supportedTypes.size()]);
    }

    /**
     * Retrieve high level state of the payment application
     *
     * @return {@link ApplicationState}
     */
    public ApplicationState getApplicationState() {
        // Reports AVAILABLE when the payment application sends no state.
        return BundleHelper.get(getBundle(), ConfigurationOptions.APPLICATION_STATE, ApplicationState.class, ApplicationState.AVAILABLE);
    }

    /*
     * Get an instance of the PaymentAppConfiguration class from an Intent.
     *
     * @param intent The {@link Intent} from which the configuration should be retrieved
     * @throws AeviRequestDataMissingException - if the intent contains no configuration data.
     * @return a valid PaymentAppConfiguration instance.
     */
    public static PaymentAppConfiguration fromIntent(Intent intent) throws AeviRequestDataMissingException {
        Bundle resultBundle = BundleHelper.bundleFromIntent(intent, PaymentAppConfiguration.class.getName());
        return new PaymentAppConfiguration(resultBundle);
    }

    /**
     * Returns the {@link ServiceState} for the payment application on the current device.
     *
     * @param context the context calling this method
     * @return the state of the payment application
     */
    public static ServiceState getPaymentApplicationStatus(Context context) {
        // Installation is checked before permissions, so a missing app reports UNAVAILABLE even
        // without permissions.
        if (!isPaymentApplicationInstalled(context)) {
            return ServiceState.UNAVAILABLE;
        }

        // Binder.getCallingUid returns the remote caller only during an incoming binder call.
        // Otherwise it is this process's own UID, and the check applies to this app.
        String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());

        // Both CONFIGURATION and PAYMENT_REQUEST permissions are required. Missing either one
        // gives NO_PERMISSION.
        if (context.getPackageManager().checkPermission("com.telbelia.permission.CONFIGURATION", packageName) != PackageManager.PERMISSION_GRANTED) {
            return ServiceState.NO_PERMISSION;
        }

        if (context.getPackageManager().checkPermission("com.telbelia.permission.PAYMENT_REQUEST", packageName) != PackageManager.PERMISSION_GRANTED) {
            return ServiceState.NO_PERMISSION;
        }

        return ServiceState.AVAILABLE;
    }

    /**
     * Check if the Payment Flow Manager is installed on the current device.
     *
     * @param context the context calling this method
     * @return true if the Payment Flow Manager is found, false otherwise
     */
    public static boolean isPaymentFlowManagerInstalled(Context context) {
        // Check Payment Flow Manager
        Intent pfmIntent = AeviRequest.createPaymentFlowManagerIntent();
        return hasUniqueActivityResolver(pfmIntent, "Payment Flow Manager", context);
    }

    /**
     * Check if the Payment Application is installed on the current device.
     *
     * @param context the context calling this method
     * @return true if the Payment Application is found, false otherwise
     */
    public static boolean isPaymentApplicationInstalled(Context context) {
        // Check if app config is available
        Intent configIntent = PaymentAppConfigurationRequest.createIntent();
        // Both the configuration activity and the payment request handler must resolve, each to
        // exactly one activity.
        boolean configAvailable = hasUniqueActivityResolver(configIntent, "PaymentAppConfiguration", context);

        // Check payment request handler
        Intent requestIntent = AeviRequest.createPaymentRequestIntent();
        boolean paymentRequestAvailable = hasUniqueActivityResolver(requestIntent, "Payment Application Request", context);

        return configAvailable && paymentRequestAvailable;
    }

    /**
     * Exactly one resolving activity counts as present. Zero or several return false, so two
     * competing handlers make the application look absent.
     */
    private static boolean hasUniqueActivityResolver(final Intent intent, final String logLabel, final Context context) {
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);

        if (resolves == null || resolves.size() == 0) {
            Log.e(TAG, "Did not find any providers for " + logLabel);
            return false;
        } else if (resolves.size() > 1) {
            Log.e(TAG, String.format("Found %s providers for %s", resolves.size(), logLabel));
            return false;
        }

        return true;
    }

    /**
     * Convenience method expressing if the payment api can be used. It checks the payment api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the payment api has a status that contains no status values
     */
    public boolean isPaymentApiUsable() {
        // Any status at all, including DISABLED from integrated mode, makes the API unusable.
        return getApiStatus(CompatibilityOptions.PAYMENT_REQUEST).isEmpty();
    }

    /**
     * Retrieve the current payment api status.
     *
     * @return a set of status values for the payment api. An empty set indicates there are no issues with the payment api and that it is able to be used.
     */
    public Set<ApiStatus> getPaymentApiStatus() {
        return getApiStatus(CompatibilityOptions.PAYMENT_REQUEST);
    }

    /**
     * Convenience method expressing if the MOTO request api can be used. It checks the MOTO request api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the MOTO request api has a status that contains no status values
     */
    public boolean isMoToRequestApiUsable() {
        return getApiStatus(CompatibilityOptions.MOTO_REQUEST).isEmpty();
    }

    /**
     * Retrieve the current MOTO request api status.
     *
     * @return a set of status values for the MOTO request api. An empty set indicates there are no issues with the MOTO request api and that it is able to be used.
     */
    public Set<ApiStatus> getMotoRequestApiStatus() {
        return getApiStatus(CompatibilityOptions.MOTO_REQUEST);
    }

    /**
     * Convenience method expressing if the MOTO refund request api can be used. It checks the MOTO refund request api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the MOTO refund request api has a status that contains no status values
     */
    public boolean isMoToRefundRequestApiUsable() {
        return getApiStatus(CompatibilityOptions.MOTO_REFUND_REQUEST).isEmpty();
    }

    /**
     * Retrieve the current MOTO refund request api status.
     *
     * @return a set of status values for the MOTO refund request api. An empty set indicates there are no issues with the MOTO refund request api and that it is able to be used.
     */
    public Set<ApiStatus> getMotoRefundRequestApiStatus() {
        return getApiStatus(CompatibilityOptions.MOTO_REFUND_REQUEST);
    }

    /**
     * Convenience method expressing if the reversal api can be used. It checks the reversal api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the reversal api has a status that contains no status values
     */
    public boolean isReversalApiUsable() {
        return getApiStatus(CompatibilityOptions.REVERSAL).isEmpty();
    }

    /**
     * Retrieve the current reversal api status.
     *
     * @return a set of status values for the reversal api. An empty set indicates there are no issues with the reversal api and that it is able to be used.
     */
    public Set<ApiStatus> getReversalApiStatus() {
        return getApiStatus(CompatibilityOptions.REVERSAL);
    }

    /**
     * Convenience method expressing if the refund request api can be used. It checks the refund request api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the refund request api has a status that contains no status values
     */
    public boolean isRefundRequestApiUsable() {
        return getApiStatus(CompatibilityOptions.REFUND_REQUEST).isEmpty();
    }

    /**
     * Retrieve the current refund request api status.
     *
     * @return a set of status values for the refund request api. An empty set indicates there are no issues with the refund request api and that it is able to be used.
     */
    public Set<ApiStatus> getRefundRequestApiStatus() {
        return getApiStatus(CompatibilityOptions.REFUND_REQUEST);
    }

    /**
     * Convenience method expressing if the pre authorisation api can be used. It checks the pre authorisation api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the pre authorisation api has a status that contains no status values
     */
    public boolean isPreAuthorisationApiUsable() {
        return getApiStatus(CompatibilityOptions.PRE_AUTH).isEmpty();
    }

    /**
     * Retrieve the current pre authorisation api status.
     *
     * @return a set of status values for the pre authorisation api. An empty set indicates there are no issues with the pre authorisation api and that it is able to be used.
     */
    public Set<ApiStatus> getPreAuthorisationApiStatus() {
        return getApiStatus(CompatibilityOptions.PRE_AUTH);
    }

    /**
     * Convenience method expressing if the deposit api can be used. It checks the deposit api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the deposit api has a status that contains no status values
     */
    public boolean isDepositApiUsable() {
        return getApiStatus(CompatibilityOptions.DEPOSIT).isEmpty();
    }

    /**
     * Retrieve the current deposit api status.
     *
     * @return a set of status values for the deposit api. An empty set indicates there are no issues with the deposit api and that it is able to be used.
     */
    public Set<ApiStatus> getDepositApiStatus() {
        return getApiStatus(CompatibilityOptions.DEPOSIT);
    }

    /**
     * Convenience method expressing if the token api can be used. It checks the token api status and if there are any statuses listed, it will return false.
     *
     * @return true if and only if the token api has a status that contains no status values
     */
    public boolean isTokenApiUsable() {
        return getApiStatus(CompatibilityOptions.TOKEN_REQUEST).isEmpty();
    }

    /**
     * Retrieve the current token api status.
     *
     * @return a set of status values for the token api. An empty set indicates there are no issues with the token api and that it is able to be used.
     */
    public Set<ApiStatus> getTokenApiStatus() {
        return getApiStatus(CompatibilityOptions.TOKEN_REQUEST);
    }

    /**
     * Check if payment application is in integrated mode or not
     *
     * @return true if in integrated mode, false otherwise
     */
    public boolean isIntegratedMode() {
        // Defaults to false when the flag is missing.
        return getBundle().getBoolean(ConfigurationOptions.INTEGRATION_MODE.toString(), false);
    }

    /**
     * Check if payment application has some accessibility modes available
     *
     * @return true if accessibility options available, false otherwise
     */
    public boolean hasAccessibilityMode() {
        return getBundle().getBoolean(ConfigurationOptions.ACCESSIBLE_MODE.toString(), false);
    }

    /**
     * Check if payment application can print a combined receipt for print requests that include payment result data
     *
     * @return true if it can combine, false otherwise
     */
    public boolean canPrintCombinedReceipt() {
        return getBundle().getBoolean(ConfigurationOptions.EXTRA_PRINT_DATA.toString(), false);
    }

    /**
     * Returns an {@link Intent} that can be used to broadcast the current integration modes state. Apps implementing this API should provide
     * their own broadcast receivers and listen for this when implementing integrated mode functionality.
     *
     * @return an {@link Intent} that can be broadcast by the payment application to signal integrated mode changes to other apps
     */
    public Intent getIntegratedModeBroadcastIntent() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_INTEGRATED_MODE);
        // Captures the integrated mode value at call time. A later change needs a new intent.
        broadcastIntent.putExtra(EXTRA_INTEGRATED_MODE, isIntegratedMode());
        return broadcastIntent;
    }

    /**
     * Builds a new set on every call, so callers may change it freely.
     */
    private Set<ApiStatus> getApiStatus(CompatibilityOptions option) {
        Set<ApiStatus> statuses = new HashSet<>();
        // When the key is absent, only INCOMPATIBLE is returned, and integrated mode is not
        // considered.
        if (!BundleHelper.contains(getBundle(), option)) {
            statuses.add(ApiStatus.INCOMPATIBLE);
            return statuses;
        }
        // Integrated mode disables every API listed in the bundle, whatever its own statuses.
        if (isIntegratedMode()) {
            statuses.add(ApiStatus.DISABLED);
        }
        String[] statusStrings = BundleHelper.getStringArray(getBundle(), option);
        for (String status : statusStrings) {
            Log.d(TAG, "Found status:" + status);
            if (StringUtils.isNotBlank(status)) {
                // valueOf throws IllegalArgumentException for a status name this enum does not
                // contain. Blank entries are skipped.
                statuses.add(ApiStatus.valueOf(status));
            }
        }
        return statuses;
    }
}
