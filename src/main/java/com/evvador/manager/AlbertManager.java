/*
 * Bridges the app to an external card-payment flow. prePayment packs the amount, tip and cashback
 * (as absolute values) plus an optional receipt email into a PaymentRequest and returns its
 * Intent. postPayment reads a TransactionResult out of an Intent. An approved result with a
 * non-zero amount becomes a credit-card Movement, which is passed to the subclass's onFinish;
 * every other status shows an error alert on the Activity given to the constructor.
 */
package com.evvador.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telbelia.payment.PaymentRequest;
import com.telbelia.payment.TransactionReferenceCode;
import com.telbelia.payment.TransactionResult;
import com.telbelia.payment.TransactionStatus;
import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.tools.Tools;

import java.math.BigDecimal;
import java.util.Currency;

public abstract class AlbertManager {
    public static final String TAG = "AlbertManager";
    public static String AEVI_DEVICE = "Aevi";
    /**
     * Only used as the host for the error alerts shown in postPayment.
     */
    private Activity activity;
    public abstract void onFinish(Movement movement);
    public AlbertManager(Activity activity) {
        this.activity = activity;
    }

    public Intent prePayment(Context context, double totalpayable, double totalTip, double amountCashback, String email)
    {
        // Math.abs turns negative totals positive. Going through String.valueOf gives the
        // BigDecimal the double's short decimal form, so 12.1 becomes exactly 12.1 rather than the
        // long binary expansion that new BigDecimal(double) would give.
        final PaymentRequest paymentRequest = new PaymentRequest(new BigDecimal(String.valueOf(Math.abs(totalpayable))));
        // Currency.getInstance throws IllegalArgumentException if the stored code is not a valid
        // ISO 4217 code.
        paymentRequest.setCurrency(Currency.getInstance(MyCurrency.getISO4217(context)));
        paymentRequest.setTipAmount(new BigDecimal(String.valueOf(String.valueOf(Math.abs(totalTip)))));
        paymentRequest.setCashOutAmount(new BigDecimal(String.valueOf(String.valueOf(Math.abs(amountCashback)))));

        if(email != null) {
            paymentRequest.setEmailAddress(email);
        }

        return paymentRequest.createIntent(context);
    }

    public void postPayment(Intent data, String note)
    {
        final TransactionResult transactionResult = TransactionResult.fromIntent(data);
        if (transactionResult.getTransactionStatus() == TransactionStatus.APPROVED) {
            String transaction_reference = "";
            double amount = 0.0;
            Movement movement;
            // Scans every reference code, and if a name repeats, the last value wins. A
            // non-numeric amount makes Double.valueOf throw NumberFormatException.
            for(TransactionReferenceCode atrc : transactionResult.getTransactionReferences().getTransactionCodes()) {
                if(atrc.getName().equals("amount")) {
                    amount = Double.valueOf(atrc.getValue());
                }else if(atrc.getName().equals("transaction_reference")) {
                    transaction_reference = atrc.getValue();
                }
            }
            // An approved result with a missing or zero amount ends silently, with no Movement, no
            // onFinish call and no alert.
            if(amount != 0.0) {
                // The Movement is tied to the current user log id, or to -1 when no log is open.
                movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, amount,
                        Tools.now(), note, transaction_reference, (UserLogManager.getInstance().getLog() != null) ? UserLogManager.getInstance().getLog().getId(): -1L);
                onFinish(movement);
            }

        } else if (transactionResult.getTransactionStatus() == TransactionStatus.CANCELLED) {
            Log.e(TAG, "TransactionStatus.CANCELLED");
            AlertView.showError(R.string.error_cancelled, activity);
        } else if (transactionResult.getTransactionStatus() == TransactionStatus.DECLINED) {
            Log.e(TAG, "TransactionStatus.DECLINED");
            AlertView.showError(R.string.error_declined, activity);
        } else if (transactionResult.getTransactionStatus() == TransactionStatus.TIMEOUT) {
            Log.e(TAG, "TransactionStatus.TIMEOUT");
            AlertView.showError(R.string.error_time_out, activity);
        } else if (transactionResult.getTransactionStatus() == TransactionStatus.ERROR) {
            Log.e(TAG, "TransactionStatus.ERROR");
            AlertView.showError(R.string.error_retry, activity);
        } else {
            Log.e(TAG, "UNDEFINED");
            AlertView.showError(R.string.error_retry, activity);
        }
    }
}
