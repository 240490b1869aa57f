/*
 * Records a manual cash-flow movement, meaning money taken out of or put into a payment mean, and
 * then reports it. onCreateView wires the spinners. The action spinner picks the outgoing or
 * incoming movement-type list and rebuilds the payment-mean list, and the type spinner then shows
 * a bank or supplier picker. validate reads each selection by position from the same lists the
 * adapters were built on and checks the amount against the fund balance. It then inserts the
 * payment, prints a report and resets the form through initialize. The amount and the comment are
 * entered only through PromptDialog pop-ups opened by clicking their fields.
 */
package com.evvador.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.CashFlowActivity;
import com.evvador.datas.Bank;
import com.evvador.datas.CashFlowReport;
import com.evvador.datas.MovementType;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class AddMovementFragment extends Fragment {

    public final static String TAG = "AddMovementFragment";
    private CashFlowActivity activity;
    private EditText cashFlowValueEdiText, cashFlowCommentEdiText;
    private Spinner cashflowTypeSpinner, cashflowActionSpinner, cashflowPaymentMeanSpinner, cashflowAssociedSpinner;
    private TextView cashflowDateTextView, textViewAssocied;
    private Button cashflowValidButton;
    private ArrayAdapter<PaymentMean> paymentMeanAdapter;
    /**
     * Positions in these lists must match the type spinner's positions, because both the adapters
     * and getTypeMovement index them. The input list has two entries and the output list has
     * three.
     */
    private ArrayList<MovementType> movementTypeInput, movementTypeOutput;
    private LinearLayout linearLayoutAssocied;
    private ArrayList<Bank> banks;
    /**
     * Holds the suppliers from the database plus a default-supplier entry inserted at index 0 with
     * id -99. validate's id > 0 test keeps that entry from being linked to a payment.
     */
    private List<Client> providers;

    /**
     * Rebuilt on every action change: only MovementConstant.CASH for incoming, or the activity's
     * cash-flow payment means for outgoing. validate indexes it by the payment-mean spinner
     * position, so it must stay in step with that spinner's adapter.
     */
    private ArrayList<PaymentMean> paymentMeans;

    public AddMovementFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_movement, container, false);

        activity = (CashFlowActivity) getActivity();

        cashflowAssociedSpinner = (Spinner) view.findViewById(R.id.cashflowAssociedSpinner);
        cashflowPaymentMeanSpinner = (Spinner) view.findViewById(R.id.cashflowPaymentMeanSpinner);
        cashflowTypeSpinner = (Spinner) view.findViewById(R.id.cashflowTypeSpinner);
        cashflowDateTextView = (TextView) view.findViewById(R.id.cashflowDateTextView);
        textViewAssocied = (TextView) view.findViewById(R.id.textViewAssocied);
        cashflowValidButton = (Button) view.findViewById(R.id.cashflowValidButton);
        cashFlowValueEdiText = (EditText) view.findViewById(R.id.cashFlowValueEdiText);
        cashFlowCommentEdiText = (EditText) view.findViewById(R.id.cashFlowCommentEdiText);
        linearLayoutAssocied = (LinearLayout) view.findViewById(R.id.linearLayoutAssocied);

        // The header date comes from the current service's calendar, formatted with the full-date
        // pattern and capitalised.
        cashflowDateTextView.setText(StringUtils.capitalize(Tools.millisecondsToString(ServiceManager.getInstance().getCurrent().getCalendar().getTimeInMillis(), Tools.STRING_FULL_DATE_PATTERN)));

        // Position 0 is outgoing and position 1 is incoming; getTypeMovement, validate, initialize
        // and the action listener all rely on this order.
        String[] actions = new String[] { getString(R.string.cashflow_output), getString(R.string.cashflow_input)};
        ArrayAdapter<String> adapterAction = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                actions);
        cashflowActionSpinner = (Spinner) view.findViewById(R.id.cashflowActionSpinner);
        cashflowActionSpinner.setAdapter(adapterAction);

        banks = new ArrayList<>();
        providers = AppSingleton.getInstance().database.clientHelper.getProviders();
        // Prepending the default supplier means the picker has at least one entry, and index 0
        // never maps to a real supplier.
        providers.add(0, new Client(-99, 0, Client.CATEGORY_ENTITY, true, "", "", getString(R.string.default_supplier), "", "", "", "", "", "", "", "", null, "", "", "", "", ""));
        banks = MyApplication.INFORMATIONS.getBanks();

        movementTypeInput = new ArrayList<>();
        movementTypeInput.add(new MovementType(MovementType.MOVEMENT_BANK, "Entrée depuis la banque"));
        movementTypeInput.add(new MovementType(MovementType.MOVEMENT_DEFAULT, "Autre"));

        movementTypeOutput = new ArrayList<>();
        movementTypeOutput.add(new MovementType(MovementType.MOVEMENT_BANK, "Remise en banque"));
        movementTypeOutput.add(new MovementType(MovementType.MOVEMENT_PROVIDER, "Règlement facture fournisseur"));
        movementTypeOutput.add(new MovementType(MovementType.MOVEMENT_DEFAULT, "Autre"));

        // Choosing an action swaps both the payment-mean adapter and the movement-type adapter.
        // Setting a new type adapter in turn drives the type listener below, which shows or hides
        // the associated picker.
        cashflowActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                ArrayAdapter<MovementType> adapter;

                // Position 1 is incoming, and money can then enter only as cash.
                if (position == 1) {

                    paymentMeans = new ArrayList<>();
                    paymentMeans.add(MovementConstant.CASH);
                    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, movementTypeInput);

                } else {
                    paymentMeans = CashFlowActivity.getAllForCashflow(activity);
                    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, movementTypeOutput);
                }

                cashflowPaymentMeanSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, paymentMeans));
                cashflowTypeSpinner.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cashflowTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // The associated picker is hidden first and shown again only for a bank or
                // supplier type whose list is non-empty. An "Autre" type therefore leaves it
                // hidden.
                linearLayoutAssocied.setVisibility(View.GONE);

                int typeMovement = getTypeMovement();
                if (typeMovement == MovementType.MOVEMENT_BANK) {
                    textViewAssocied.setText(getString(R.string.associed_bank));

                    // With no banks the picker stays hidden; validate checks the same emptiness
                    // before it reads a bank by position.
                    if (!banks.isEmpty()) {
                        linearLayoutAssocied.setVisibility(View.VISIBLE);
                        ArrayAdapter<Bank> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, banks);
                        cashflowAssociedSpinner.setAdapter(adapter);
                    }



                } else if (typeMovement == MovementType.MOVEMENT_PROVIDER) {
                    textViewAssocied.setText(getString(R.string.associed_provider));

                    if (!providers.isEmpty()) {
                        ArrayAdapter<Client> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, providers);
                        cashflowAssociedSpinner.setAdapter(adapter);
                        linearLayoutAssocied.setVisibility(View.VISIBLE);
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        cashflowValidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        // The amount and comment fields open a prompt on click instead of being typed into
        // directly. Each prompt starts from the field's current text and writes the accepted value
        // back.
        cashFlowValueEdiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForAmount();
            }
        });

        cashFlowCommentEdiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForComment();
            }
        });

        return view;
    }

    /**
     * Opens a numeric prompt that allows a decimal point and copies the entered text into the
     * amount field.
     */
    public void askForAmount() {

        PromptDialog dialog = new PromptDialog(getActivity(), R.string.quick_selection_amount,
                cashFlowValueEdiText.getText().toString(),
                InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {

            @Override
            public boolean onOkClicked(String value) {
                cashFlowValueEdiText.setText(value);
                return true;
            }

        };

        dialog.show();
    }

    public void askForComment() {

        PromptDialog dialog = new PromptDialog(getActivity(), R.string.comment,
                cashFlowCommentEdiText.getText().toString(), InputType.TYPE_CLASS_TEXT,
                0) {

            @Override
            public boolean onOkClicked(String value) {
                cashFlowCommentEdiText.setText(value);
                return true;
            }

        };

        dialog.show();

    }

    /**
     * Returns the id of the selected movement type from the list that matches the action. Action
     * position 0 (outgoing) indexes movementTypeOutput, anything else indexes movementTypeInput.
     * For example, outgoing with type position 1 gives MOVEMENT_PROVIDER.
     */
    private int getTypeMovement() {
        boolean action = (cashflowActionSpinner.getSelectedItemPosition() == 0);

        if (action) {
            return movementTypeOutput.get(cashflowTypeSpinner.getSelectedItemPosition()).getId();
        } else {
            return movementTypeInput.get(cashflowTypeSpinner.getSelectedItemPosition()).getId();
        }
    }

    /**
     * Returns true only when a movement was saved. It returns false after prompting for a missing
     * field, refusing an overdraw, or rejecting the amount.
     */
    private boolean validate() {

        boolean action = (cashflowActionSpinner.getSelectedItemPosition() == 0);
        int typeMovement = getTypeMovement();

        PaymentMean paymentMean = paymentMeans.get(cashflowPaymentMeanSpinner.getSelectedItemPosition());

        final String comment = cashFlowCommentEdiText.getText().toString().trim();
        final String msg = cashFlowValueEdiText.getText().toString();

        // A missing amount is asked for first, then a missing comment, and either case reopens its
        // prompt and stops without saving. The comment is trimmed, so a blank-only comment counts
        // as missing; the amount is not trimmed.
        if (msg.isEmpty()) {
            askForAmount();
            return false;
        }

        if (comment.isEmpty()) {
            askForComment();
            return false;
        }

        try {
            // Double.valueOf needs a dot as the decimal separator, so text such as "12,5" throws
            // NumberFormatException, which is logged before the error_entry alert. Zero or
            // negative amounts skip the block and reach the same alert.
            double value = Double.valueOf(msg);

            if (value > 0) {

                // Outgoing movements are stored as negative sums.
                if(action) value = -value; // si je veux soustraire

                // The chosen payment mean's balance must cover an outgoing sum. With 50 in the
                // fund, taking out 30 gives 50 - 30 = 20 and passes, while taking out 80 gives -30
                // and is refused. Incoming sums are positive, so they pass unless the balance is
                // already below minus the sum.
                final double free = AppSingleton.getInstance().database.cashFundHelper.get(paymentMean.getId());

                // si le decaissement est supérieur à l'argent présent dans la caisse
                if (free + value < 0) {

                    AlertView.showError(R.string.alert_no_cashflow, getActivity());

                    return false;
                }

                // Read before the insert so that the report can show the balance both before and
                // after the movement.
                double old = AppSingleton.getInstance().database.cashFundHelper.get(paymentMean.getId()); // ancienne valeur de la caisse
                String date = Tools.now();
                String calendar = ServiceManager.getInstance().getCurrent().getDate();

                // The movement carries the current time, the current service date and the logged
                // user's id, or -1 when nobody is logged in.
                Movement movement = new Movement(Movement.ACTION_MOVEMENT, 1, paymentMean, value, date, calendar, comment, UserLogManager.getInstance().getLog() == null ? -1 : UserLogManager.getInstance().getLog().getId());

                // The report starts with the old balance and 0 as its new value, because the new
                // balance is only known after the insert.
                final CashFlowReport report = new CashFlowReport(-99, old, 0, action, movement);
                report.getPayment().setType(typeMovement);

                // A bank or supplier link is added only when its list is non-empty, read at the
                // picker's selected position. A bank is stored by its id, a supplier by its cloud
                // id.
                if (typeMovement == MovementType.MOVEMENT_BANK && !banks.isEmpty()) {
                    report.getPayment().setBank(banks.get(cashflowAssociedSpinner.getSelectedItemPosition()).getId());
                } else if (typeMovement == MovementType.MOVEMENT_PROVIDER && !providers.isEmpty() && providers.get(cashflowAssociedSpinner.getSelectedItemPosition()).getId() > 0) {
                    report.getPayment().setClient(providers.get(cashflowAssociedSpinner.getSelectedItemPosition()).getCloudId());
                }

                report.setId(AppSingleton.getInstance().database.paymentHelper.insert(getActivity(), -99, report.getPayment(), true)); // insertion de l'opération dans la base avec les détails
                // The new value is the balance of the chosen payment mean, like the old value.
                report.setNewValue(AppSingleton.getInstance().database.cashFundHelper.get(paymentMean.getId())); // nouvelle valeur de la caisse en espece

                // The report is printed at once; the confirm dialog's print button prints the same
                // report again.
                AppSingleton.getInstance().printService.execute(PrintService.CASH_FLOW_REPORT, report, false);

                // The form is reset before the summary is built. The summary reads only from
                // report, not from the fields, so the reset does not change it.
                initialize();

                StringBuilder cashFlowDetail = new StringBuilder();
                // The summary lists the old balance, then the payment-mean name with the absolute
                // moved sum, then the comment, then the linked supplier if found by cloud id, then
                // the new balance. Each amount is rounded and suffixed with the ISO 4217 currency
                // code.
                cashFlowDetail.append(getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(getActivity(), report.getOldValue())+MyCurrency.getISO4217(getActivity()));
                cashFlowDetail.append("\n\n");
                cashFlowDetail.append(report.getPayment().getPaymentMean().getName()+" : "+ Tools.roundDecimals(getActivity(), Math.abs(report.getPayment().getSum()))+MyCurrency.getISO4217(getActivity()));
                cashFlowDetail.append("\n");
                cashFlowDetail.append(report.getPayment().getComment());
                cashFlowDetail.append("\n");

                if (report.getPayment().getClient() > 0) {
                    Client client = AppSingleton.getInstance().database.clientHelper.getByCloudID(report.getPayment().getClient());
                    if (client != null) {
                        cashFlowDetail.append(client.toString());
                        cashFlowDetail.append("\n");
                    }

                }

                cashFlowDetail.append("\n").append(getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(getActivity(), report.getNewValue())+MyCurrency.getISO4217(getActivity()));

                // The first callback (valid) does nothing; the second (print) prints the report
                // again.
                AlertView.confirmAlert(R.string.valid, R.string.print, getString(R.string.cashflow_success)+" - "+report.getSequenceID(), cashFlowDetail.toString(), getActivity(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        AppSingleton.getInstance().printService.execute(PrintService.CASH_FLOW_REPORT, report, false);

                        return null;
                    }
                });

                return true;
            }

        } catch (NumberFormatException e) {

            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "NumberFormatException : " + e.getMessage());
        }

        AlertView.showError(R.string.error_entry, getActivity());
        return false;
    }

    /**
     * Calls the activity's initialize, then puts every spinner back to position 0 and empties both
     * text fields. Position 0 of the action spinner is outgoing.
     */
    public void initialize() {
        activity.initialize();
        cashflowTypeSpinner.setSelection(0);
        cashflowActionSpinner.setSelection(0);
        cashflowPaymentMeanSpinner.setSelection(0);
        cashFlowValueEdiText.setText("");
        cashFlowCommentEdiText.setText("");
    }

}
