/*
 * Lists the payment movements of a PaymentArrayList and handles their removal. confirmDelete
 * rejects movements that may not be removed, then shows a confirmation dialog. Card payments
 * marked as Ingenico transactions start a refund through PrintService.ingenico. Other card
 * payments with a comment are refunded with IngenicoIPOSPaymentManager and removed only when its
 * onRefund fires. Everything else goes straight to performDelete. performDelete applies its own
 * guards, frees used assets, removes the row and has the activity update.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.CashInterface;
import com.evvador.activities.IngenicoTransactionInterface;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.ingenico.IngenicoIPOSPaymentManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.PaymentArrayList;

import java.text.DecimalFormat;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAdapter extends BaseAdapter {

    private PaymentArrayList list;
    private Context ctx;
    private IngenicoTransactionInterface ingenicoInterface;
    private CashInterface activity;

    public PaymentAdapter(Context ctx, IngenicoTransactionInterface ingenicoInterface, CashInterface activity, PaymentArrayList list) {
        this.activity = activity;
        this.ctx = ctx;
        this.ingenicoInterface = ingenicoInterface;
        this.list = list;
    }

    public PaymentArrayList getList() {
        return list;
    }

    /**
     * Movements with an orderId above 0 are never removed. Client-credit movements are kept once
     * the ticket's level is above PAYABLE. The index is captured by the dialog callbacks, so it
     * refers to the row's position when the dialog was opened.
     */
    public void confirmDelete(final int index) {
        if (list.get(index).orderId > 0) return;
        if (activity.getTicket() != null
                && activity.getTicket().getLevel() > Note.PAYABLE
                && list.get(index).getPaymentMean().getId() == MovementConstant.CREDIT_CLIENT.getId()) {
            return;
        }
        if (list.get(index).getPaymentMean().getId() == MovementConstant.CREDIT_CARD.getId()
                && list.get(index).getComment().equals("INGENICO_TRANSACTION")) {

            AlertView.confirmAlert(R.string.ok, R.string.cancel, null, ctx.getString(R.string.confirm_refund), ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The refund is handed the amount and the row index. This branch never calls
                    // performDelete itself.
                    PrintService.ingenico.transaction(ingenicoInterface , ctx, list.get(index).getAmount(), index);
                    return null;
                }
            }, null);

        } else if (list.get(index).getPaymentMean().getId() == MovementConstant.CREDIT_CARD.getId()
                && !list.get(index).getComment().isEmpty()) {

            AlertView.confirmAlert(R.string.ok, R.string.cancel, null, ctx.getString(R.string.confirm_refund), ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // The card comment is used as the refund reference, and the row is deleted
                    // only from onRefund. A refund that never reaches onRefund leaves the movement
                    // listed.
                    new IngenicoIPOSPaymentManager(ctx) {
                        @Override
                        public void onPay(JSONObject jsonResponse) throws JSONException { }
                        @Override
                        public void onRefund(JSONObject jsonResponse) { performDelete(index); }
                    }.refund(list.get(index).getComment());
                    return null;
                }
            }, null);

        } else {

            AlertView.confirmAlert(R.string.ok, R.string.cancel, null, ctx.getString(R.string.confirm_delete), ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    performDelete(index);
                    return null;
                }
            }, null);

        }
    }

    /**
     * Returns true on every path, including the guarded cases that leave the list untouched.
     */
    private boolean performDelete(int index) {
        // Can't delete the deposit
        if (list.get(index).getPaymentMean().getId() == MovementConstant.DEPOSIT.getId()) return true;

        // Can't delete the client account
        if (activity.getTicket() != null
                && activity.getTicket().getLevel() > Note.PAYABLE
                && list.get(index).getPaymentMean().getId() == MovementConstant.CLIENT_ACCOUNT.getId()) return true;

        // For asset movements, the comment names the asset, which is marked as not used again
        // before its row is removed.
        if (list.get(index).getPaymentMean().getId() == MovementConstant.ASSET.getId())
            AppSingleton.getInstance().database.assetHelper.setUsed(list.get(index).getComment(), false);

        remove(index);
        return true;
    }


    /**
     * The activity is updated after removal so its totals follow the shortened list. Later rows
     * shift down by one index.
     */
    public void remove(int position) {
        list.remove(position);
        activity.update();
    }

    /**
     * Adds each movement's getSum and passes the total to Tools.round with 2 decimal places. An
     * empty list gives the rounding of 0.
     */
    public double getSum(){
        double amount = 0;
        for (Movement mvt: list) {
            amount += mvt.getSum();
        }
        return Tools.round(amount, 2);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The row view is reused when given. All three labels are rewritten on every call, so no
        // stale text survives.
        if(view == null){
            view = View.inflate(ctx, R.layout.adapter_payment, null);
        }

        TextView quantity = (TextView) view.findViewById(R.id.adapter_payment_quantity);
        TextView name = (TextView) view.findViewById(R.id.adapter_payment_name);
        TextView total = (TextView) view.findViewById(R.id.adapter_payment_total);

        Movement movement = list.get(i);
        quantity.setText(String.valueOf(movement.getQuantity()));
        name.setText(movement.getPaymentMean().getName());
        // "0.00" always shows two decimals and a leading zero, so 0.5 formats as "0.50".
        total.setText(new DecimalFormat("0.00").format(movement.getSum()) + movement.getnCurrency());

        return view;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
