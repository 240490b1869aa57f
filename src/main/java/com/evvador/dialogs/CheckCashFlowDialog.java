/*
 * Runs a cash flow check. It lists the movements of each payment mean through
 * CashFlowActivity.displayMovements, with an automatic-output checkbox per row. On validation,
 * every checked payment mean with a nonzero balance difference becomes a bank movement. The
 * neutral button opens the cash drawer through the print service and the negative one closes the
 * dialog. The positive one saves each checkbox state, builds the movements, closes the dialog and
 * passes the list to onValid. A bank selector appears only when the shared information holds
 * banks.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.activities.CashFlowActivity;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Bank;
import com.evvador.datas.MovementType;
import com.evvador.datas.Service;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.manager.UserLogManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

public abstract class CheckCashFlowDialog extends MyDialog {

    public static final String TAG = CheckCashFlowDialog.class.getSimpleName();

    private final LinearLayout linearlayoutMovements;
    private final LinearLayout linearLayoutAssocied;
    private final LinearLayout linearLayoutTop;
    private Spinner cashflowAssociedSpinner;
    private ArrayList<Bank> banks;

    public CheckCashFlowDialog(Context context, Service currentService){
        super(context, View.inflate(context, R.layout.dialog_cashflow, null), R.string.valid, R.string.back, R.string.cash_drawer);
        setTitle(R.string.cashflow_check);

        this.linearlayoutMovements = getView().findViewById(R.id.linearlayoutMovements);
        this.linearLayoutAssocied =  getView().findViewById(R.id.linearLayoutAssocied);
        this.cashflowAssociedSpinner =  getView().findViewById(R.id.cashflowAssociedSpinner);
        this.linearLayoutTop = getView().findViewById(R.id.linearLayoutTop);

        // The top section shows only when CashFundHelper reports the cash fund as enabled.
        if(!CashFundHelper.isEnable(context)) {
            this.linearLayoutTop.setVisibility(View.GONE);
        } else {
            this.linearLayoutTop.setVisibility(View.VISIBLE);
        }

        linearLayoutAssocied.setVisibility(View.GONE);
        this.banks =  new ArrayList<>();
        this.banks = MyApplication.INFORMATIONS.getBanks();

        // With no banks the selector stays hidden, and the movements built later carry no bank.
        if(!this.banks.isEmpty()) {
            linearLayoutAssocied.setVisibility(View.VISIBLE);
            cashflowAssociedSpinner.setAdapter(new ArrayAdapter<Bank>(context, android.R.layout.simple_spinner_dropdown_item, banks));
        }

        final ArrayList<View> views = CashFlowActivity.displayMovements(context, this.linearlayoutMovements, true);

        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, null, true);
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views and payment means are paired by index, so displayMovements must yield one
                // view per payment mean, in the same order as this fresh getAllForCashflow list.
                ArrayList<PaymentMean> paymentMeans = CashFlowActivity.getAllForCashflow(context);
                ArrayList<Movement> movements = new ArrayList<>();
                for(int i = 0; i <  views.size(); i++) {
                    View v1 =  views.get(i);
                    CheckBox cb = v1.findViewById(R.id.checkBoxforAutomaticOutput);
                    // The flag is stored for every payment mean, checked or not, before any
                    // movement is built.
                    CashFundHelper.setAutomaticOutput(context, paymentMeans.get(i).getId(), cb.isChecked());
                    if(cb.isChecked()) {
                        double montant = AppSingleton.getInstance().database.cashFundHelper.diff(context, paymentMeans.get(i).getId(), 0);
                        // A zero difference produces no movement, so the list passed to onValid
                        // can be empty even when boxes are checked.
                        if(montant != 0.0) {
                            // The movement is stamped with the current time and the service's
                            // date. It is tagged with the current user log id, or -1 when no user
                            // log is set.
                            Movement movement = new Movement(Movement.ACTION_MOVEMENT, 1, paymentMeans.get(i), montant, Tools.now(), currentService.getDate(), "REMISE EN BANQUE AUTOMATIQUE", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1L);
                            movement.setType(MovementType.MOVEMENT_BANK);
                            if(!banks.isEmpty()) {
                                movement.setBank(banks.get(cashflowAssociedSpinner.getSelectedItemPosition()).getId());
                            }

                            movements.add(movement);
                        }
                    }
                }

                dismiss();

                onValid(movements);
            }
        });
    }

    public abstract void onValid(ArrayList<Movement> movements);
}
