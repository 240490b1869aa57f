/*
 * Lets the user enter or pick an amount for one payment mean, then dispatches it according to the
 * mean. The constructor fills the amount and quantity fields, and several paths lead to valid: the
 * keyboard Done action, a tap on a preset value in the grid, the positive button, and typing a
 * second decimal digit. valid closes the dialog, then either hands the amount to an external
 * payment flow (INGENICO, CONVERGENCE_PAY, MOBO, AEVI_PAYMENT) or stores quantity and amount on
 * the movement and reports through onValid. The negative button passes the index to onRemove.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.IngenicoTransactionInterface;
import com.evvador.adapter.PaymentMeanValuesAdapter;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.ingenico.IngenicoIPOSPaymentManager;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.belrorel.ITeliumConvergenceService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentMeanDialog extends MyDialog {
    public static final String TAG = "PaymentMeanDialog";

    /**
     * Request code for the MOBO external payment activity; the host activity receives that
     * activity's result under this code.
     */
    public static final int PAY_WITH_INGENICO_INTENT_CODE = 5;
    protected GridView list;
    protected EditText editText;
    protected Activity context;
    protected IngenicoTransactionInterface pActivity;
    protected LinearLayout valuesLayout;
    protected LinearLayout linearLayoutQty;
    protected EditText editTextQty;
    protected Movement payment;
    /**
     * True when the constructor got an index of 0 or more; it is passed unchanged to onValid.
     */
    protected boolean editing = false;
    protected boolean INITIAL_ADD = false;

    public PaymentMeanDialog(final Activity context, final Movement payment, final double INITIAL_AMOUNT, final int index, final boolean productWindow, boolean enableQty) {
        super(context, View.inflate(context, R.layout.payment_dialog, null), R.string.valid, R.string.delete, R.string.cancel);
        setTitle(payment.getPaymentMean().getName());

        // The activity must implement IngenicoTransactionInterface or this cast throws
        // ClassCastException; the INGENICO path without the preference hands it to the transaction
        // call.
        pActivity = (IngenicoTransactionInterface) context;
        this.context = context;
        INITIAL_ADD = productWindow;

        list = getView().findViewById(R.id.gridView1);
        editText = getView().findViewById(R.id.editText1);
        linearLayoutQty = getView().findViewById(R.id.linear_layout_qty);
        editTextQty = getView().findViewById(R.id.edit_text_qty);
        valuesLayout = getView().findViewById(R.id.valuesLayout);
        this.payment = payment;

        editing = index >= 0;

        // APETIZ hides the quantity row, but its quantity field is still parsed in valid, so it
        // keeps the value set below.
        if (payment.getPaymentMean().getId() == MovementConstant.APETIZ.getId())
            linearLayoutQty.setVisibility(View.GONE);

        // With no preset values the grid row is hidden, leaving only the typed amount.
        if (payment.getPaymentMean().getValues().isEmpty()) {
            valuesLayout.setVisibility(View.GONE);
        }

        editTextQty.setEnabled(enableQty);

        // A negative amount is shown negated along with the negated quantity, so an initial amount
        // of -20 shows as 20.0.
        if (INITIAL_AMOUNT >= 0) {
            editTextQty.setText(String.valueOf(payment.getQuantity()));
            editText.setText(String.valueOf(INITIAL_AMOUNT));
        } else {
            editTextQty.setText(String.valueOf(-payment.getQuantity()));
            editText.setText(String.valueOf(-INITIAL_AMOUNT));
        }
        // Selecting the whole amount lets the first keystroke replace it.
        editText.selectAll();

        list.setAdapter(new PaymentMeanValuesAdapter(context, payment.getPaymentMean()));

        // Done on the keyboard validates the typed amount; any exception, from parsing the amount
        // or the quantity, shows a toast. The event is consumed either way.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        valid(Double.valueOf(editText.getText().toString()));
                    } catch (Exception ex) {
                        Toast.makeText(context, R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });

        // The tapped grid position indexes the payment mean's preset values, the same list the
        // adapter was built from.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    valid(payment.getPaymentMean().getValues().get(position));
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "NumberFormatException", ex);
                    Toast.makeText(context, R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Registered after the initial setText, so the preset amount does not trigger it. Once the
        // text has a point followed by two or more digits it validates: 12.50 splits into 12 and
        // 50, so valid(12.5) runs, while 12.5 or 12. does not. Errors here are only logged.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    String[] tabValue = s.toString().split("\\.");

                    if (tabValue.length > 1 && tabValue[1].length() > 1) {
                        valid(Double.valueOf(editText.getText().toString()));
                    }
                } catch (Exception ss) {
                    Log.e(TAG, "Exception", ss);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Parse failures of both the amount and the quantity surface as NumberFormatException and
        // show the toast; other exceptions are only logged.
        setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    valid(Double.valueOf(editText.getText().toString()));
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "NumberFormatException", ex);
                    Toast.makeText(context, R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }
            }
        });
        // Removal gets the index given to the constructor, which may be negative when editing is
        // false, and then the dialog closes.
        setNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRemove(index);
                dismiss();
            }
        });
    }

    /**
     * Same as the main constructor, with the quantity field enabled.
     */
    public PaymentMeanDialog(Activity context, Movement payment, double INITIAL_AMOUNT, int index, boolean productWindow) {
        this(context, payment, INITIAL_AMOUNT, index, productWindow, true);
    }

    /**
     * when the user chosen a value
     *
     * @param value : the chosen value
     */
    private void valid(double value) {
        // The quantity is read before the dialog closes, so an invalid quantity keeps it open.
        Integer quantity = null;
        // The four external payment means skip the quantity field, so quantity stays null for them
        // and is used only in the final else branch.
        if (payment.getPaymentMean().getId() != MovementConstant.INGENICO.getId()
                && payment.getPaymentMean().getId() != MovementConstant.CONVERGENCE_PAY.getId()
                && payment.getPaymentMean().getId() != MovementConstant.MOBO.getId()
                && payment.getPaymentMean().getId() != MovementConstant.AEVI_PAYMENT.getId()) {
            quantity = Integer.valueOf(editTextQty.getText().toString());
        }

        // Closing comes before dispatch, so each external payment flow starts with the dialog
        // already gone.
        dismiss();

        if (payment.getPaymentMean().getId() == MovementConstant.INGENICO.getId()) {
            // On success the movement is recorded as CREDIT_CARD for the amount sent, and the
            // response "_id" is kept as its comment.
            if (LocalPreferenceManager.getInstance(context).getBoolean("ingenico_ipos_enable", false)) {
                new IngenicoIPOSPaymentManager(context) {
                    @Override
                    public void onPay(JSONObject data) throws JSONException {
                        payment.setPaymentMean(MovementConstant.CREDIT_CARD);
                        payment.setComment(data.getString("_id"));
                        payment.setAmount(Tools.round(value, 2));
                        onValid(payment, editing);
                    }

                    @Override
                    public void onRefund(JSONObject data) {

                    }
                }.pay(value);
            } else {
                // Without the ingenico_ipos_enable preference, the amount goes to
                // PrintService.ingenico along with the host activity; this dialog does not call
                // onValid on that path.
                PrintService.ingenico.transaction(pActivity, context, value, -1);
            }
        } else if (payment.getPaymentMean().getId() == MovementConstant.CONVERGENCE_PAY.getId()) {
            // On other devices, nothing follows for CONVERGENCE_PAY once the dialog has closed.
            // The callback records the movement as CREDIT_CARD for the amount sent.
            if (POSDevices.isIngenicoConvergence()) {
                ITeliumConvergenceService.getInstance().onStartTransaction(context, value, () -> {
                    Log.d(TAG, "isIngenicoConvergence call");
                    payment.setPaymentMean(MovementConstant.CREDIT_CARD);
                    payment.setAmount(Tools.round(value, 2));
                    onValid(payment, editing);
                    return null;
                });
            }

        } else if (payment.getPaymentMean().getId() == MovementConstant.MOBO.getId()) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The amount is appended in its default double text form, for example 12.5 or 12.0.
            intent.setData(Uri.parse("roampay://x-callback-url/pay?rp-tender-type=CARD&rp-totalTTC=" + value));
            intent.setFlags(539131904);
            // resolveActivity returns null when no installed activity handles the URI; in that
            // case an error is shown instead of starting it.
            boolean isIntentSafe = intent.resolveActivity(pm) != null;

            if (isIntentSafe) {
                context.startActivityForResult(intent, PAY_WITH_INGENICO_INTENT_CODE);
            } else {
                AlertView.showError(R.string.error_mypaydesk_not_found, context);
            }

        } else if (payment.getPaymentMean().getId() == MovementConstant.AEVI_PAYMENT.getId()) {

            AlbertManager albertManager = new AlbertManager(context) {
                @Override
                public void onFinish(Movement movement) {
                    // Only logs. The payment result comes back through the host activity with
                    // request code REQUEST_CODE_ALBERT.
                    Log.e("AlbertManager", "onFinish is called");
                }
            };

            Intent intent = albertManager.prePayment(context, value, 0, 0, null);
            this.context.startActivityForResult(intent, RequestCodeManager.REQUEST_CODE_ALBERT);

        } else {
            // The quantity was parsed before the dialog closed. Each caller catches a parse
            // failure in its own way.
            payment.setQuantity(quantity);
            payment.setAmount(Tools.round(value, 2));
            // A zero amount, such as a typed 0, still closes the dialog but reports nothing
            // through onValid.
            if ((payment.getAmount()) != 0) {
                onValid(payment, editing);
            }
        }

    }

    /**
     * For INGENICO with ingenico_ipos_enable and for CONVERGENCE_PAY, this runs from their success
     * callbacks; the MOBO and AEVI_PAYMENT paths do not call it here.
     */
    public abstract void onValid(Movement payment, boolean editing);

    /**
     * when the user asks to remove a payment
     *
     * @param index : index of the payment to remove
     */
    public abstract void onRemove(int index);
}
