/*
 * Builds a row of quick payment buttons for the note being taken and turns a tap into a cash-out
 * of the note's whole total. The constructor loads the payment means, and init binds the note and
 * places one button per means either in the action bar (tablets) or in layout_pm. cash checks the
 * note, guards against re-entry with isCashing, then either asks for the tendered amount in a
 * dialog or routes by means type before recording a movement. finish saves the note as closed,
 * stores its payments, starts sync and automatic printing, then resets or closes the activity.
 * init must run before cash, since cash and finish read the note it sets.
 */
package com.evvador.manager;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvador.R;
import com.evvador.activities.ContextClientActivity;
import com.evvador.activities.IngenicoTransactionInterface;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FavoritePaymentMeanManager {
    public static final String TAG  = "FavoritePaymentMeanManager";

    /**
     * Built-in means from MovementConstant come first, followed by those from the payment mean
     * helper.
     */
    private List<PaymentMean> paymentsMeans;

    private TakeNoteActivity activity;

    private LinearLayout layoutPm;

    private View mainLayout;
    private LinearLayout layout;

    /**
     * Re-entry guard, set when a cash-out starts and cleared on each path that abandons one
     * (dialog removal, cash fund refusal, client selection, sold-out client, direct asset tap);
     * finish does not clear it, init does.
     */
    private boolean isCashing;

    /**
     * Note being cashed, set by init.
     */
    private Note myNote;

    public FavoritePaymentMeanManager(TakeNoteActivity activity) {
        this.activity = activity;
        paymentsMeans = AppSingleton.getInstance().database.paymentMeanHelper.get(true);
        // Index 0 puts the built-in means ahead of the database ones in the button row.
        paymentsMeans.addAll(0, MovementConstant.getStatic(activity.getContext(), false, true,  true));
    }

    public void init(Note note) {
        this.myNote = note;
        isCashing = false;
        layoutPm = activity.getContext().findViewById(R.id.layout_pm);
        // Without layout_pm no buttons are built, even on tablets.
        if(layoutPm == null)
            return;
        mainLayout = View.inflate(activity.getContext(), R.layout.horizontal_scrollview, null);
        layout = mainLayout.findViewById(R.id.scrollViewLayout);
        for(int i = 0; i< paymentsMeans.size(); i++) {
            final PaymentMean paymentMean = paymentsMeans.get(i);

            View rePmButton = View.inflate(activity.getContext(), R.layout.fpm_button, null);
            Button pmButton = rePmButton.findViewById(R.id.pmButton);
            pmButton.setText(paymentMean.getName());
            layout.addView(rePmButton);
            pmButton.setOnClickListener(null);
            pmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Button taps pass direct = true, so Ingenico starts a terminal transaction
                    // and asset does nothing.
                    cash(paymentMean, true);
                }
            });
        }

        if(AppSingleton.getInstance().isTablet) {//TABLET
            activity.getContext().getSupportActionBar().setCustomView(mainLayout);
            // The custom view is added alongside title, home and up rather than replacing them.
            activity.getContext().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        } else {
            if (layoutPm != null) {
                // Clearing first means a repeated init replaces the previous row instead of
                // stacking a second one.
                layoutPm.removeAllViews();
                layoutPm.addView(mainLayout);
            }
        }
    }

    public void cash(PaymentMean paymentMean) {
        cash(paymentMean, true);
    }

    /**
     * direct is false on retries after the info dialog or client selection; then Ingenico and
     * asset skip their early exits and are recorded as a plain movement for the full total.
     */
    private void cash(final PaymentMean paymentMean, final boolean direct) {
        // Info fields for the note's sale method, handed to InfoNoteDialog.
        final ArrayList list = AppSingleton.getInstance().database.infoNoteHelper.getInBySm(myNote.getSaleMethod().getId());
        if (myNote.getDetails().isEmpty()) {
            AlertView.showError(R.string.empty_order, activity.getContext());
            return;
        }
        if(!myNote.hasValidInformations()) {
            // Once the missing information is filled in, the dialog retries with direct = false.
            new InfoNoteDialog(activity.getContext(), myNote, list) {
                @Override
                public void onFinish() {
                    cash(paymentMean, false);
                }
            }.show();
            return;
        }
        // Checked after the empty and info checks, so the info dialog can re-enter; a second tap
        // during a cash-out is ignored.
        if(isCashing) {
            return;
        }
        isCashing = true;
        // An exact zero total skips payment recording and goes straight to finish.
        if(myNote.getTotalTTC() == 0)
            finish();
        else {
            // The amount dialog is used only when the preference is on and the means is none of
            // Ingenico, client account, client credit or asset; those four always take the branch
            // below.
            if (LocalPreferenceManager.getInstance(activity).getBoolean("preference_change_on_fast_cash", false)
                    && paymentMean.getId() != MovementConstant.INGENICO.getId()
                    && paymentMean.getId() != MovementConstant.CLIENT_ACCOUNT.getId()
                    && paymentMean.getId() != MovementConstant.CREDIT_CLIENT.getId()
                    && paymentMean.getId() != MovementConstant.ASSET.getId()) {
                // Proposed movement for the full total; log id is -1 when no user is logged in.
                final Movement payment = new Movement(Movement.ACTION_CASH, 1, paymentMean, myNote.getTotalTTC(), Tools.now(), myNote.getService().getDate(), "", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                new PaymentMeanDialog(activity.getContext(), payment, myNote.getTotalTTC(), -1, true) {

                    @Override
                    public void onRemove(int index) {
                        // Removing the payment in the dialog abandons the cash-out and re-enables
                        // the buttons.
                        isCashing = false;
                    }

                    @Override
                    public void onValid(Movement newPayment, boolean byForce) {
                        dismiss();
                        myNote.getPayments().add(myNote.getIdentification(), 0, newPayment);
                        final Movement overPayment = myNote.getOverPayment(context);
                        if (overPayment != null) {
                            if (overPayment.getSum() != 0.0) {
                                // Refuses the over-payment when the cash fund is enabled and would
                                // go negative, e.g. fund 5.0 plus over-payment -10.0 gives -5.0;
                                // the tender is removed again and the cash-out abandoned.
                                if (overPayment.getPaymentMean().getId() == MovementConstant.MONEY.getId() && CashFundHelper.isEnable(activity) && AppSingleton.getInstance().database.cashFundHelper.get() + overPayment.getSum() < 0) {
                                    myNote.getPayments().remove(newPayment);
                                    AlertView.showAlert(null, activity.getString(R.string.alert_no_cashflow), activity, null);
                                    isCashing = false;
                                    return;
                                }
                                // The over-payment is recorded next to the tender, and finish runs
                                // only after OverPaymentDialog validates.
                                myNote.getPayments().add(myNote.getIdentification(), 0, overPayment);
                                new OverPaymentDialog(activity.getContext(), myNote, overPayment) {
                                    @Override
                                    public void onValid() {
                                        dismiss();
                                        finish();
                                    }
                                }.show();
                            } else
                                finish();
                        } else
                            activity.cash(null);
                    }
                }.show();
            } else {
                // Client-based means need a client: the guard is released and the stored callable
                // retries with direct = false once a client is chosen.
                if ((myNote.getClient() == null && (paymentMean.getId() == MovementConstant.CREDIT_CLIENT.getId() || paymentMean.getId() == MovementConstant.CLIENT_ACCOUNT.getId()))) {
                    if (myNote.getClient() == null) {
                        isCashing = false;
                        activity.setClientCallable(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                cash(paymentMean, false);
                                return null;
                            }
                        });
                        activity._launchChooseClient();
                        return;
                    }
                } else {
                    if (paymentMean.getId() == MovementConstant.CLIENT_ACCOUNT.getId()) {
                        // A client whose account cannot cover the total is offered an advance
                        // payment instead, and the cash-out is abandoned.
                        if (myNote.getClient().isSoldOut(myNote.getTotalTTC())) {
                            AlertView.confirmAlert(R.string.client_do_advance_payment, R.string.cancel, activity.getContext().getString(R.string.error), activity.getContext().getString(R.string.error_sold_out_client), activity.getContext(),
                                    new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            activity.getContext()._launchAdvancePayment();
                                            return null;
                                        }
                                    }, null);
                            isCashing = false;
                            return;
                        }
                    } else {
                        if (direct && paymentMean.getId() == MovementConstant.INGENICO.getId()) {
                            // Returns with isCashing still true; the activity is handed over as
                            // the IngenicoTransactionInterface for the terminal transaction.
                            PrintService.ingenico.transaction((IngenicoTransactionInterface) activity.getContext(), activity.getContext(), myNote.getTotalTTC(), -1);
                            return;
                        } else if (direct && paymentMean.getId() == MovementConstant.ASSET.getId()) {
                            // A direct asset tap only releases the guard.
                            isCashing = false;
                            return;
                        }
                    }
                }
                // Reached by ordinary means, a client account that can cover the total, and every
                // retry with direct = false: one movement for the full total, then finish.
                myNote.getPayments().add(myNote.getIdentification(), 0, new Movement(Movement.ACTION_CASH, 1, paymentMean, myNote.getTotalTTC(), Tools.now(), myNote.getService().getDate(), "", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1));
                finish();
            }
        }
    }

    public void finish() {
        // A non-positive id means the closed note was not saved, so nothing else happens.
        final long idNumber = activity.saveOrder(Note.CLOSED);
        if(idNumber <= 0)
            return;

        // Sync, printing and navigation run only when the payments were stored against the saved
        // id.
        if (AppSingleton.getInstance().database.paymentHelper.insert(activity.getContext(), idNumber, myNote)) {
            AppSingleton.getInstance().syncService.launchSyncInvoices();
            // The cash drawer opens only if the last payment's means can trigger it and the auto
            // drawer preference is on.
            final boolean open = !myNote.getPayments().isEmpty() && myNote.getPayments().get(myNote.getPayments().size() - 1).getPaymentMean().canTriggerCashDrawer() && LocalPreferenceManager.getInstance(activity).getBoolean("preference_auto_cash_drawer", false);
            // Print type is 2 when both auto-invoice preferences are set, otherwise 1.
            final int printType = LocalPreferenceManager.getInstance(activity).getBoolean("preference_print_auto_invoice_before", false) && LocalPreferenceManager.getInstance(activity).getBoolean("preference_print_auto_invoice", false) ? 2 : 1;

            AutomaticPrintingManager.execute(activity, myNote, true, open, printType);
            // Auto-open sale methods in creation mode, outside order mode, re-initialize the
            // activity with -99 arguments instead of closing it.
            if(myNote.getSaleMethod().isAutoOpen() && activity.isCreationMode() && !activity.isOrderMode()) {
                activity.initialize(-99L, -99L, -99, -99L);
            }//auto-open
            else
                activity.getContext().finish();
        }
    }

}
