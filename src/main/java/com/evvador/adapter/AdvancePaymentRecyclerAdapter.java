/*
 * Displays a client's advance payments in a RecyclerView, one row each, with date, amount, old and
 * new credit, payment mean names and a sync marker. Each row's print icon sends that payment to
 * the print service. Its delete icon appears only for uncancelled payments while a service is
 * current, and asks for confirmation before recording a reversing payment. A successful reversal
 * marks the original cancelled in the database and asks the owning fragment to reload.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.AlertView;
import com.evvador.fragments.EditClientAdvancePaymentFragment;
import com.evvador.manager.ServiceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public class AdvancePaymentRecyclerAdapter extends RecyclerView.Adapter<AdvancePaymentRecyclerAdapter.ViewHolder> {

    public static String TAG ="AdvPaytRecyclerAdapter";

    /**
     * Owner fragment; it is reloaded after a cancellation and is the source of the activity used
     * for strings, fonts and dialogs.
     */
    private EditClientAdvancePaymentFragment fragment;
    /**
     * Held by reference, so changes made by the caller or by clear() affect both sides.
     */
    private ArrayList<AdvancePayment> advancePayments;
    /**
     * Client passed to reverse() when a payment is cancelled.
     */
    private Client client;
    private Activity activity;

    public AdvancePaymentRecyclerAdapter(EditClientAdvancePaymentFragment fragment, final Client client, ArrayList<AdvancePayment> advancePayments) {

        // init variable
        this.advancePayments = advancePayments;
        this.fragment = fragment;
        // The activity is read once, at construction; ViewHolder reads this field each time a row
        // is created.
        this.activity = fragment.getActivity();
        this.client = client;
    }


    @Override
    public AdvancePaymentRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_advance_payment, parent, false);
        return new AdvancePaymentRecyclerAdapter.ViewHolder(v);
    }

    /**
     * Empties the list shared with the caller; no change notification is sent from here.
     */
    public void clear() {
        advancePayments.clear();
    }

    @Override
    public int getItemCount() {
        return advancePayments.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        final AdvancePayment item = advancePayments.get(i);



        try {
            // Stored dates are parsed as year-month-day with 24-hour time, then reformatted with
            // weekday and month names in the default locale. A parse failure is logged and the
            // date text is left unchanged.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date dateToSimplify = dateFormat.parse(item.getDate());

            SimpleDateFormat _dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy - HH:mm:ss", Locale.getDefault());
            String simpleDate = _dateFormat.format(dateToSimplify);
            viewHolder.advancePaymentDate.setText(simpleDate +"");
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }

        // Amounts are rounded by Tools.roundDecimals, and the currency symbol is appended directly
        // with no space.
        viewHolder.advancePaymentTotal.setText(Tools.roundDecimals(activity, item.getAmount()) + MyCurrency.getSymbol(activity));
        viewHolder.advancePaymentOldSold.setText(Tools.roundDecimals(activity, item.getOldCredit()) + MyCurrency.getSymbol(activity));
        viewHolder.advancePaymentNewSold.setText(Tools.roundDecimals(activity, item.getNewCredit()) + MyCurrency.getSymbol(activity));
        viewHolder.synchronizedState.setVisibility(item.isSynchronized() ? View.VISIBLE : View.GONE);

        // Each movement adds its payment mean name, one per line, so a payment with no movements
        // shows empty text.
        ArrayList<String> paymentTicketList = new ArrayList<>();
        for (Movement sp : item.getPayments())
            paymentTicketList.add(sp.getPaymentMean().getName());

        viewHolder.advancePaymentDetail.setText(TextUtils.join("\n", paymentTicketList));

        // Listeners are set again on every bind so that a recycled row acts on its current item.
        viewHolder.printIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSingleton.getInstance().printService.execute(PrintService.ADVANCE_PAYMENT, item, false);
            }
        });

        // A payment that is cancelled, or that records a cancelled id, cannot be deleted again.
        // INVISIBLE rather than GONE keeps the row's size unchanged.
        if(item.isCancelled() || item.getIdCancelled() > 0)
            viewHolder.deleteLayout.setVisibility(View.INVISIBLE);
        else {

            if(ServiceManager.getInstance().getCurrent() != null)
                viewHolder.deleteLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.deleteLayout.setVisibility(View.INVISIBLE);
        }

        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertView.confirmAlert(R.string.valid, R.string.cancel, activity.getString(R.string.removing),
                        activity.getString(R.string.confirm_delete), activity, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // reverse(client) builds the opposite payment and create saves it.
                                // Only on success is the original flagged, stored as cancelled and
                                // the list reloaded; otherwise an error alert appears and nothing
                                // changes here.
                                if(AdvancePayment.create(activity, item.reverse(client))) {
                                    item.setCancelled(true);
                                    AppSingleton.getInstance().database.advancePaymentHelper.setCancelled(activity, item);
                                    fragment.load();
                                } else {
                                    AlertView.showAlert(activity.getString(R.string.error),
                                            activity.getString(R.string.error_retry), activity, null);
                                }
                                return null;
                            }
                        }, null);
            }
        });

        viewHolder.itemView.setTag(item);
    }

    /**
     * A non-static inner class, so it can read the adapter's activity to apply the icon font to
     * three of its views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView advancePaymentDate;
        TextView advancePaymentOldSold;
        TextView advancePaymentTotal;
        TextView advancePaymentNewSold;
        TextView printIcon;
        TextView deleteIcon;
        TextView advancePaymentDetail;
        TextView synchronizedState;
        LinearLayout syncLayout, deleteLayout;

        public ViewHolder(View v) {

            super(v);

            advancePaymentDate = v.findViewById(R.id.AdvancePaymentDate);
            advancePaymentOldSold = v.findViewById(R.id.AdvancePaymentOldSold);
            advancePaymentNewSold = v.findViewById(R.id.AdvancePaymentNewSold);
            printIcon = v.findViewById(R.id.PrintIcon);
            deleteIcon = v.findViewById(R.id.DeleteIcon);
            advancePaymentDetail = v.findViewById(R.id.AdvancePaymentDetail);
            synchronizedState = v.findViewById(R.id.synchronized_state);
            syncLayout = v.findViewById(R.id.syncLayout);
            deleteLayout = v.findViewById(R.id.deleteLayout);


            printIcon.setTypeface(FontManager.getFontAwesome(activity));
            synchronizedState.setTypeface(FontManager.getFontAwesome(activity));
            deleteIcon.setTypeface(FontManager.getFontAwesome(activity));

            // The total view is looked up after the fonts are set and keeps its default typeface.
            advancePaymentTotal = v.findViewById(R.id.AdvancePaymentTotal);

        }
    }
}
