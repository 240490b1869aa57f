/*
 * Shows the cash fund history for one payment mean at a time. A spinner lists the payment means
 * from CashFlowActivity.getAllForCashflow. The first one is loaded when the dialog opens, and each
 * selection reloads the rows by id from the database's cashFundHelper. Each row shows a date, the
 * payment mean name, the balance before, the change and the balance after, each followed by the
 * currency symbol. Only the positive button stays visible, and it just closes the dialog.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.CashFlowActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

public class CashFundHistoryDialog extends MyDialog {

    public static final String TAG = CashFundHistoryDialog.class.getSimpleName();
    private RecyclerView recyclerView;
    private Context context;
    private Spinner pmSpinner;

    public CashFundHistoryDialog(Context context) {
        super(context, View.inflate(context, R.layout.dialog_cashfund_history, null), R.string.valid, R.string.back, R.string.valid, Gravity.CENTER);
        setTitle(R.string.history);
        this.context = context;
        recyclerView = getView().findViewById(R.id.recyclerview_cashfund_history);
        pmSpinner = getView().findViewById(R.id.pmSpinner);
        final ArrayList<PaymentMean> pms = CashFlowActivity.getAllForCashflow(context);
        ArrayAdapter<PaymentMean> pmAdapter = new ArrayAdapter<PaymentMean>(context, android.R.layout.simple_spinner_item, pms);
        pmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pmSpinner.setAdapter(pmAdapter);
        pmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                load(pms.get(i).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reads the first entry directly, so the list from getAllForCashflow must not be empty
        // when the dialog is built.
        long pmId = pms.get(0).getId();

        load(pmId);

        setNegativeVisibility(View.GONE);
        setNeutralVisibility(View.GONE);
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each call replaces both the layout manager and the adapter with new ones built over the
     * fresh query result, so no rows from the previous payment mean stay on screen.
     */
    private void load(long pmId) {
        ArrayList<CashFundHistory> items = AppSingleton.getInstance().database.cashFundHelper.getAll(pmId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new CashFundRecyclerAdapter(getContext(), items));
    }

    /**
     * One history row as read from the database. newValue is the balance after the change and
     * addValue is the change itself, which is how the adapter derives the earlier balance.
     */
    public static class CashFundHistory {
        public long id;
        public double newValue;
        public double addValue;
        public String nPaymentMean;
        public String date;
        public String comment;

        public CashFundHistory(long id, double newValue, double addValue, String nPaymentMean, String date, String comment) {
            this.id = id;
            this.newValue = newValue;
            this.addValue = addValue;
            this.nPaymentMean = nPaymentMean;
            this.date = date;
            this.comment = comment;
        }
    }

    /**
     * Binds CashFundHistory rows to adapter_cash_history views; the list is kept as given and
     * never modified here.
     */
    public class CashFundRecyclerAdapter extends RecyclerView.Adapter<CashFundRecyclerAdapter.ViewHolder> {

        private int itemLayout;
        private List<CashFundHistory> items;
        private Context context;

        public CashFundRecyclerAdapter(Context context, List<CashFundHistory> items) {
            this.items = items;
            this.itemLayout = R.layout.adapter_cash_history;
            this.context = context;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CashFundHistory item = items.get(position);
            holder.date.setText(item.date);
            holder.name.setText(item.nPaymentMean);
            // The earlier balance is derived, not stored: newValue 150 with addValue 50 shows 100,
            // and newValue 80 with addValue -20 shows 100. Each amount is rounded by
            // Tools.roundDecimals before the symbol is appended.
            holder.old.setText(Tools.roundDecimals(context, (item.newValue - item.addValue)) + MyCurrency.getSymbol(context));
            holder.value.setText(Tools.roundDecimals(context, item.addValue) + MyCurrency.getSymbol(context));
            holder.current.setText(Tools.roundDecimals(context, item.newValue) + MyCurrency.getSymbol(context));
            // The row object is kept as the view's tag, so code holding the view can get the item
            // back.
            holder.itemView.setTag(item);
        }

        /**
         * Holds the five text views of a row so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView date;
            TextView name;
            TextView old;
            TextView value;
            TextView current;

            public ViewHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.adapter_date);
                name = itemView.findViewById(R.id.adapter_name);
                old = itemView.findViewById(R.id.adapter_old_value);
                value = itemView.findViewById(R.id.adapter_value);
                current = itemView.findViewById(R.id.adapter_new_value);
            }
        }
    }
}
