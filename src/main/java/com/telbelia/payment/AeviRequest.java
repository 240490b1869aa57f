/*
 * Base for payment requests whose state lives in a wrapped Bundle, so a request can travel between
 * apps inside an Intent. Besides the e-mail and accessibility options, it stores print payloads in
 * two linked structures. A SparseArray under KEY_PRINT_DATA holds each payload's bundle by an int
 * uid. A Bundle under KEY_PRINT_DATA_MAP maps keys of the form position_receipt_status to that
 * uid, so one payload added with ALL is reachable through several keys. createIntent picks the
 * payment-flow-manager action when it is installed and the plain request action otherwise.
 * addToIntent stores the bundle under the subclass's class name, which fromIntent uses to choose
 * the subclass to rebuild.
 */
package com.telbelia.payment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;

import com.telbelia.helpers.BundleHelper;
import com.telbelia.helpers.BundleWrapper;
import com.telbelia.helpers.StringUtils;
import com.telbelia.printing.model.PrintPayload;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public abstract class AeviRequest extends BundleWrapper {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG = AeviRequest.class.getSimpleName();
    public static final String PAYMENT_FLOW_MANAGER_ENTRY_POINT = "com.telbelia.paymentflow.manager.REQUEST";
    public static final String PACKAGE_NAME = AeviRequest.class.getPackage().getName();
    /**
     * The package name gives the action com.telbelia.payment.REQUEST.
     */
    public static final String REQUEST_ENTRY_POINT = PACKAGE_NAME + ".REQUEST";
    private static final String KEY_PRINT_DATA = AeviRequest.class.getName() + ".printdata";
    private static final String KEY_PRINT_DATA_MAP = AeviRequest.class.getName() + ".printdatamap";
    /**
     * addToIntent writes this key and the Bundle constructor reads it back, so a request keeps its
     * id across an Intent.
     */
    private static final String KEY_TRANSACTION_ID = PACKAGE_NAME + ".ID";

    /**
     * The per-instance counter starts at 1 on a new request. When built from a bundle it starts
     * after the highest uid already stored there.
     */
    private int currentPosUid = 1;
    private String id;

    /**
     * The enum constants are passed to BundleHelper as the keys for these option values.
     */
    private enum RequestOption {
        EMAIL,
        ACCESSIBILE_MODE
    }

    protected enum PrintLayoutPosition {
        HEADER, BASKET, FOOTER
    }

    protected AeviRequest() {
        // A new request gets a random UUID as its transaction id.
        this.id = UUID.randomUUID().toString();
    }

    protected AeviRequest(Bundle bundle) {
        super(bundle);
        // If the bundle carries no id, a fresh random UUID is used, so the rebuilt request no
        // longer matches the sender's id.
        this.id = bundle.getString(KEY_TRANSACTION_ID, UUID.randomUUID().toString());
        SparseArray<Bundle> existingData = getPrintData(bundle);
        if (existingData != null && existingData.size() > 0) {
            // SparseArray keeps its keys sorted ascending, so the last key is the highest uid.
            // With uids 1, 2 and 5 stored, the counter resumes at 6 and new payloads cannot
            // overwrite existing entries.
            currentPosUid = existingData.keyAt(existingData.size() - 1) + 1;
        }
    }

    public abstract TransactionType getTransactionType();

    public String getTransactionId() {
        return id;
    }

    public String getEmailAddress() {
        String emailAddress = BundleHelper.getString(getBundle(), RequestOption.EMAIL);
        // A blank stored value is reported as no address, that is null.
        if (StringUtils.isBlank(emailAddress)) {
            return null;
        } else {
            return emailAddress;
        }
    }

    public AeviRequest setEmailAddress(String mailAddress) throws IllegalArgumentException {
        // A null or empty address, or one that fails Android's e-mail pattern, throws, and nothing
        // is stored.
        if (TextUtils.isEmpty(mailAddress) || !Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches()) {
            throw new IllegalArgumentException("The parameter contains an invalid eMail address");
        }

        BundleHelper.putString(getBundle(), RequestOption.EMAIL, mailAddress);

        return this;
    }

    public AeviRequest setAccessibleMode(boolean accessibleModeEnabled) {
        // The flag is stored as the string "true" or "false".
        BundleHelper.putString(getBundle(), RequestOption.ACCESSIBILE_MODE, String.valueOf(accessibleModeEnabled));
        return this;
    }

    public boolean getAccessibleMode() {
        String accessibleMode = BundleHelper.getString(getBundle(), RequestOption.ACCESSIBILE_MODE);
        if (StringUtils.isBlank(accessibleMode)) {
            return false;
        } else {
            // Boolean's String constructor yields true only for "true", ignoring case; any other
            // non-blank text reads as false.
            return new Boolean(accessibleMode);
        }
    }

    public void addPrintPayloadForHeader(ReceiptType receiptType, PaymentStatus paymentStatus, PrintPayload printPayload) {
        addPrintData(printPayload, receiptType, paymentStatus, PrintLayoutPosition.HEADER);
    }

    public void addPrintPayloadForFooter(ReceiptType receiptType, PaymentStatus paymentStatus, PrintPayload printPayload) {
        addPrintData(printPayload, receiptType, paymentStatus, PrintLayoutPosition.FOOTER);
    }

    public void addPrintPayloadForBasket(ReceiptType receiptType, PaymentStatus paymentStatus, PrintPayload printPayload) {
        addPrintData(printPayload, receiptType, paymentStatus, PrintLayoutPosition.BASKET);
    }

    public boolean hasPrintPayloadForHeader(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return checkForPrintKey(receiptType, paymentStatus, PrintLayoutPosition.HEADER);
    }

    public boolean hasPrintPayloadForFooter(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return checkForPrintKey(receiptType, paymentStatus, PrintLayoutPosition.FOOTER);
    }

    public boolean hasPrintPayloadForBasket(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return checkForPrintKey(receiptType, paymentStatus, PrintLayoutPosition.BASKET);
    }

    public PrintPayload getPrintPayloadForHeader(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return getPrintData(receiptType, paymentStatus, PrintLayoutPosition.HEADER);
    }

    public PrintPayload getPrintPayloadForFooter(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return getPrintData(receiptType, paymentStatus, PrintLayoutPosition.FOOTER);
    }

    public PrintPayload getPrintPayloadForBasket(ReceiptType receiptType, PaymentStatus paymentStatus) {
        return getPrintData(receiptType, paymentStatus, PrintLayoutPosition.BASKET);
    }

    protected boolean checkForPrintKey(ReceiptType receiptType, PaymentStatus paymentStatus, PrintLayoutPosition position) {
        // This looks up only the single key built from the arguments. Unlike addPrintData, ALL is
        // not expanded here, so a match needs the concrete receipt type and status that were
        // stored.
        return getPrintDataMap(getBundle()).containsKey(getPositionKey(receiptType, paymentStatus, position));
    }

    protected PrintPayload getPrintData(ReceiptType receiptType, PaymentStatus paymentStatus, PrintLayoutPosition position) {
        // Each argument is checked before getPositionKey, which would otherwise dereference a null
        // enum.
        if (receiptType == null) {
            throw new IllegalArgumentException("Receipt type must not be null");
        }
        if (paymentStatus == null) {
            throw new IllegalArgumentException("Payment type must not be null");
        }
        if (position == null) {
            throw new IllegalArgumentException("Print position must not be null");
        }

        Bundle b = getBundle();
        Bundle keyMap = getPrintDataMap(b);
        String key = getPositionKey(receiptType, paymentStatus, position);
        // The lookup takes two steps, key to uid through the map and uid to payload through the
        // SparseArray. A miss at either step throws AeviRequestDataMissingException rather than
        // returning null.
        if (keyMap.containsKey(key)) {
            SparseArray<Bundle> data = getPrintData(b);
            int uid = keyMap.getInt(key);
            if (data.indexOfKey(uid) >= 0) {
                Bundle payloadBundle = data.get(uid);
                return new PrintPayload(payloadBundle);
            }
        }

        throw new AeviRequestDataMissingException("Print data not found in request");
    }

    protected void addPrintData(PrintPayload printPayload, ReceiptType receiptType, PaymentStatus paymentStatus, PrintLayoutPosition position) {
        if (printPayload == null) {
            throw new IllegalArgumentException("Print payload data cannot be null");
        }
        if (receiptType == null) {
            throw new IllegalArgumentException("Receipt types must not be null");
        }
        if (paymentStatus == null) {
            throw new IllegalArgumentException("Payment types must not be null");
        }
        if (position == null) {
            throw new IllegalArgumentException("Print position must not be null");
        }

        Bundle b = getBundle();
        Bundle keyMap = getPrintDataMap(b);
        String[] potentialKeys = getPositionKeys(receiptType, paymentStatus, position);
        // If any expanded key is already taken, the whole add is rejected before anything is
        // written. For example, HEADER with ALL/ALL fails once HEADER_CUSTOMER_SUCCESS exists.
        if (hasExistingData(potentialKeys, keyMap)) {
            throw new AeviRequestInvalidDataException("Attempt to set print data into the same location more than once");
        }

        SparseArray<Bundle> data = getPrintData(b);
        // A uid is used up only after the duplicate check passes, so a rejected add leaves the
        // counter unchanged.
        int uid = generateUid();
        // Every expanded key points at the same uid, so the payload is stored once and serves up
        // to four receipt and status combinations.
        for (String key : potentialKeys) {
            keyMap.putInt(key, uid);
        }
        // The getters may return fresh objects that are not yet in the bundle, so both the map and
        // the array are written back after each change.
        b.putBundle(KEY_PRINT_DATA_MAP, keyMap);
        data.put(uid, printPayload.getBundle());
        b.putSparseParcelableArray(KEY_PRINT_DATA, data);
    }

    protected SparseArray<Bundle> getPrintData(Bundle b) {
        // An absent array comes back as a new empty SparseArray that is not stored until
        // addPrintData puts it.
        if (!b.containsKey(KEY_PRINT_DATA)) {
            return new SparseArray<>();
        }
        return b.getSparseParcelableArray(KEY_PRINT_DATA);
    }

    protected Bundle getPrintDataMap(Bundle b) {
        if (!b.containsKey(KEY_PRINT_DATA_MAP)) {
            return new Bundle();
        }
        return b.getBundle(KEY_PRINT_DATA_MAP);
    }

    protected boolean hasExistingData(String[] potentialKeys, Bundle positionMap) {
        for (String potentialKey : potentialKeys) {
            if (positionMap.containsKey(potentialKey)) {
                return true;
            }
        }
        return false;
    }

    protected int generateUid() {
        // Post-increment returns the current value and then advances it, so successive calls on a
        // new request give 1, 2, 3 and so on.
        return currentPosUid++;
    }

    protected String[] getPositionKeys(ReceiptType receiptType, PaymentStatus paymentStatus, PrintLayoutPosition position) {
        Set<ReceiptType> possibleReceiptTypes = EnumSet.noneOf(ReceiptType.class);
        // ALL expands to CUSTOMER and MERCHANT, and a status of ALL expands to SUCCESS and
        // FAILURE. For example, (ALL, SUCCESS, HEADER) gives HEADER_CUSTOMER_SUCCESS and
        // HEADER_MERCHANT_SUCCESS.
        if (receiptType == ReceiptType.ALL) {
            possibleReceiptTypes = EnumSet.of(ReceiptType.CUSTOMER, ReceiptType.MERCHANT);
        } else {
            possibleReceiptTypes.add(receiptType);
        }
        Set<PaymentStatus> possibleStatuses = EnumSet.noneOf(PaymentStatus.class);
        if (paymentStatus == PaymentStatus.ALL) {
            possibleStatuses = EnumSet.of(PaymentStatus.SUCCESS, PaymentStatus.FAILURE);
        } else {
            possibleStatuses.add(paymentStatus);
        }
        // The array size is the product of the two set sizes, so 1, 2 or 4 keys.
        String[] keys = new String[possibleReceiptTypes.size() * possibleStatuses.size()];
        int index = 0;
        for (ReceiptType possibleReceiptType : possibleReceiptTypes) {
            for (PaymentStatus possibleStatus : possibleStatuses) {
                keys[index] = getPositionKey(possibleReceiptType, possibleStatus, position);
                index++;
            }
        }
        return keys;
    }

    protected String getPositionKey(ReceiptType receiptType, PaymentStatus paymentStatus, PrintLayoutPosition position) {
        // Keys use enum names, for example FOOTER_MERCHANT_FAILURE.
        return position.name() + "_" + receiptType.name() + "_" + paymentStatus.name();
    }

    /**
     * Create an {@link Intent} with this request in it, for managing the full payment flow.
     *
     * @return Configured intent for starting an activity for result
     * @throws IllegalArgumentException If the context is null
     */
    public Intent createIntent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        return doCreateIntent(context);
    }

    /**
     * Create an {@link Intent} with this request in it, for managing the full payment flow.
     *
     * @return Configured intent for starting an activity for result
     * @deprecated Use {@link #createIntent(Context)} instead. This method still uses hack for getting context.
     */
    @Deprecated
    public Intent createIntent() {
        // This may be null if the reflective lookup fails, and doCreateIntent then falls back to
        // the plain request action.
        Context applicationContext = getApplicationContext();
        return doCreateIntent(applicationContext);
    }

    /**
     * This method by default will create an intent using the PFM if installed (preferred) or the MPM if not installed.
     *
     * If context is null, then the request will be created using the MPM.
     *
     * @param context Context to check. Can be null.
     * @return An {@link Intent} ready to use in startActivityForResult.
     */
    private Intent doCreateIntent(Context context) {
        Intent intent;
        // A null context skips the installation check and always gives the request-action Intent.
        if (context != null && PaymentAppConfiguration.isPaymentFlowManagerInstalled(context)) {
            intent = createPaymentFlowManagerIntent();
        } else {
            intent = createPaymentRequestIntent();
        }

        addToIntent(intent);

        return intent;
    }

    /**
     * Get the application context using the ActivityThread class.
     *
     * @return the application context, or null if it could not be obtained
     */
    private Context getApplicationContext() {
        try {
            // This makes a reflective call to ActivityThread.currentApplication. Any exception is
            // logged and turned into a null return.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    .invoke(null, (Object[]) null);
        } catch(Exception e) {
            Log.e(TAG, "Failed to get application context. Not on UI Thread?", e);
        }
        return null;
    }

    public void addToIntent(Intent intent) {
        Bundle b = getBundle();
        // The id is written into the bundle at this point so the receiving Bundle constructor
        // restores it instead of making a new UUID.
        b.putString(KEY_TRANSACTION_ID, id);
        // The extra's key is the runtime subclass name, which is what fromIntent tests for.
        intent.putExtra(getClass().getName(), b);
    }

    public static AeviRequest fromIntent(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent must not be null");
        }
        // The extras are tested in this fixed order and the first match wins; if none is present,
        // AeviRequestDataMissingException is thrown.
        if (intent.hasExtra(PaymentRequest.class.getName())) {
            return PaymentRequest.fromIntent(intent);
        } else if (intent.hasExtra(RefundRequest.class.getName())) {
            return RefundRequest.fromIntent(intent);
        } else if (intent.hasExtra(MoToPaymentRequest.class.getName())) {
            return MoToPaymentRequest.fromIntent(intent);
        } else if (intent.hasExtra(MoToRefundRequest.class.getName())) {
            return MoToRefundRequest.fromIntent(intent);
        } else if (intent.hasExtra(ReversalRequest.class.getName())) {
            return ReversalRequest.fromIntent(intent);
        } else if (intent.hasExtra(PreAuthorisationRequest.class.getName())) {
            return PreAuthorisationRequest.fromIntent(intent);
        } else if (intent.hasExtra(CompletionRequest.class.getName())) {
            return CompletionRequest.fromIntent(intent);
        } else if (intent.hasExtra(DepositRequest.class.getName())) {
            return DepositRequest.fromIntent(intent);
        } else if (intent.hasExtra(TokenRequest.class.getName())) {
            return TokenRequest.fromIntent(intent);
        } else {
            throw new AeviRequestDataMissingException("No known request type found.");
        }
    }

    public static Intent createPaymentRequestIntent() {
        // These Intents carry only an action, with no component or package set.
        return new Intent(REQUEST_ENTRY_POINT);
    }

    public static Intent createPaymentFlowManagerIntent() {
        return new Intent(PAYMENT_FLOW_MANAGER_ENTRY_POINT);
    }
}
