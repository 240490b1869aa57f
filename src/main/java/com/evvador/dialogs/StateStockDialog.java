/*
 * Lists the current stock state, optionally limited by a checkbox to items at their minimum, and
 * prints the same rows. load refills the shared states list that both the adapter displays and
 * print sends to the print service. display shows the dialog directly, or only after a LogDialog
 * authorization when the logged user lacks MANAGE_STATE_STOCK.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.manager.UserLogManager;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.StockUtility;

import java.util.ArrayList;

public class StateStockDialog extends MyDialog {

    public static final String TAG = "StateStockDialog";
    private ListView listView;
    private StateStockAdapter adapter;
    /**
     * Each row holds six columns, read by getView in the order name, remaining, initial, input,
     * output, quantity.
     */
    private ArrayList<String[]> states;
    private Activity ctx;
    private CheckBox displayAlertStock;

    public StateStockDialog(final Activity context, boolean displayAlertStock) {
        super(context, View.inflate(context, R.layout.dialog_state_stock, null), R.string.print, R.string.back, R.string.back);
        setTitle(R.string.state_stock);

        this.listView = getView().findViewById(R.id.listView);
        this.displayAlertStock = getView().findViewById(R.id.displayAlertStock);
        this.ctx = context;

        states = new ArrayList<>();
        adapter = new StateStockAdapter();
        this.listView.setAdapter(adapter);

        // Set before the listener is attached, so the initial state neither saves the preference
        // nor reloads; load runs explicitly at the end of the constructor.
        this.displayAlertStock.setChecked(displayAlertStock);

        this.displayAlertStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice, then reloads the rows with the new filter.
                StockUtility.setStateOnlyMinimum(context, isChecked);
                load(StateStockDialog.this.displayAlertStock.isChecked());
            }
        });

        setNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                print();
            }
        });
        load(displayAlertStock);
    }

    public void print() {
        AppSingleton.getInstance().printService.launchStateStock(states);
    }

    public void load(boolean onlyMinimum) {
        // Clear and refill keep the same list instance the adapter and print use.
        states.clear();
        states.addAll(AppSingleton.getInstance().database.stockModelHelper.getCurrent(onlyMinimum));
        adapter.notifyDataSetChanged();
    }

    public void display() {
        // With nobody logged in the dialog is shown directly; a logged user lacking
        // MANAGE_STATE_STOCK must first authorize through LogDialog.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_STATE_STOCK)) {
            final StateStockDialog that = this;
            LogDialog logDialog = new LogDialog(ctx, ctx.getString(R.string.error_authorization_log), UserPermission.MANAGE_STATE_STOCK) {
                @Override
                public void onValid(UserLog log) {
                    // Closes the authorization dialog before showing this one.
                    dismiss();
                    that.show();
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            };
            logDialog.show();
        } else {
            show();
        }
    }

    private class StateStockAdapter extends BaseAdapter {

        public StateStockAdapter() {
        }

        @Override
        public View getView(int i, View v, ViewGroup vg) {

            String[] data = states.get(i);
            // A recycled row view is reused; only a missing one is inflated.
            if (v == null) {
                v = View.inflate(ctx, R.layout.adapter_state_stock, null);
            }
            TextView adapterName = v.findViewById(R.id.adapter_name);
            TextView adapterQuantityInitial = v.findViewById(R.id.adapter_quantity_initial);
            TextView adapterQuantityInput = v.findViewById(R.id.adapter_quantity_input);
            TextView adapterQuantityOuput = v.findViewById(R.id.adapter_quantity_ouput);
            TextView adapterQuantity = v.findViewById(R.id.adapter_quantity);
            TextView adapterQuantityStaying = v.findViewById(R.id.adapter_quantity_staying);

            adapterName.setText(data[0]);
            adapterQuantityStaying.setText(data[1]);
            adapterQuantityInitial.setText(data[2]);
            adapterQuantityInput.setText(data[3]);
            adapterQuantityOuput.setText(data[4]);
            adapterQuantity.setText(data[5]);
            return v;
        }

        @Override
        public int getCount() {
            return states.size();
        }

        @Override
        public Object getItem(int i) {
            return states.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }
}
