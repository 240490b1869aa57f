/*
 * Shows a client's credit entries, one JSONObject per row from a JSONArray, and lets the user pick
 * rows to pay. Selection lives in a SparseBooleanArray keyed by adapter position. Tapping a row
 * toggles it and calls updateBtn, which totals the selected entries, shows or hides the payment
 * button, and rebinds every row so the check mark and background follow. The payment button opens
 * CreditPaymentActivity with the total, the selected ids and the client id. Rows that have a print
 * button send the entry's invoice link to A4Printing.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.CreditPaymentActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.printing.A4Printing;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditRecyclerAdapter extends RecyclerView.Adapter<CreditRecyclerAdapter.ViewHolder> {
    public static String TAG = "CreditRecyclerAdapter";

    private JSONArray list;
    /**
     * Maps position to selected; positions never put read as false. Keys are list indexes, so
     * replacing the list must also reset it, as setList does.
     */
    private SparseBooleanArray mSelectedItem;

    private Activity activity;
    private Client clientToEdit;
    private int layout;
    private Button descriptionButton;

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
        // Starts a fresh empty selection sized for the new list, so old choices don't carry over
        // to other entries.
        mSelectedItem = new SparseBooleanArray(list.length());
    }

    public CreditRecyclerAdapter(Activity activity, Client clientToEdit, JSONArray list, Button button, int layout) {
        this.list = list;
        mSelectedItem = new SparseBooleanArray();
        this.clientToEdit = clientToEdit;
        this.activity = activity;
        this.layout = layout;
        this.descriptionButton = button;
    }

    /**
     * Marks each index of the current list, then refreshes the button and the rows in one go.
     */
    public void selectAll(boolean selected) {
        for (int i = 0; i< list.length(); i++)
            mSelectedItem.put(i, selected);

        updateBtn();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return list.length();
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {

        try {
            // Reads by the holder's adapter position rather than the passed index. A missing key
            // throws and skips the rest of the binding, leaving the row partly filled.
            final JSONObject item = list.getJSONObject(holder.getAdapterPosition());

            holder.ticketName.setText(item.getString("n_document"));
            holder.ticketTotal.setText(item.getString("value"));

            holder.ticketDate.setText(item.getString("date_text"));

            // Colors are reset on each bind because holders are reused for other entries.
            holder.ticketName.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.ticketTotal.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.ticketDate.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.cardView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

            if (mSelectedItem.get(holder.getAdapterPosition())) {
                holder.checkboxBtn.setVisibility(View.VISIBLE);
                holder.linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey));
            } else {
                holder.checkboxBtn.setVisibility(View.INVISIBLE);
                holder.linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            }

            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the position up at click time, so the toggle hits the entry the row
                    // shows now, not the one it was first bound to.
                    mSelectedItem.put(holder.getAdapterPosition(), !mSelectedItem.get(holder.getAdapterPosition()));
                    updateBtn();
                }
            });

            if (holder.printInvoice != null) {
                holder.printInvoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            new A4Printing(activity, item.getString("invoice_link"), "Facture").doWebViewPrint();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not static, so it can use the adapter's activity for the FontAwesome typeface.
     */
    class ViewHolder extends RecyclerView.ViewHolder  {

        TextView ticketName;
        TextView ticketDate;
        CardView cardView;
        Button checkboxBtn;
        TextView ticketTotal;
        Button printInvoice;

        LinearLayout linearLayout;
        LinearLayout invoiceEvent;
        TextView ticketType;

        ViewHolder(View itemView ) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.cv);
            invoiceEvent = (LinearLayout) itemView.findViewById(R.id.InvoiceEvent);
            ticketName= itemView.findViewById(R.id.TicketName);
            linearLayout= itemView.findViewById(R.id.LinearLayout);
            ticketDate = itemView.findViewById(R.id.TicketDate);
            ticketTotal = itemView.findViewById(R.id.TicketTotal);
            ticketType = itemView.findViewById(R.id.TicketType);
            printInvoice = itemView.findViewById(R.id.printInvoice);
            checkboxBtn = itemView.findViewById(R.id.checkboxBtn);

            printInvoice.setTypeface(FontManager.getFontAwesome(activity));
            checkboxBtn.setTypeface(FontManager.getFontAwesome(activity));
        }
    }

    /**
     * Gathers the "id" of each selected entry in list order and hands them to Tools.implode with
     * "," as separator. Entries whose JSON fails are logged and left out.
     */
    private String getSelectedLines() {
        ArrayList<String> list = new ArrayList<>();
        for (int i=0; i< this.list.length(); i++) {

            try {
                if (mSelectedItem.get(i))
                    list.add(this.list.getJSONObject(i).getString("id"));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }
        }
        return Tools.implode(",", list);
    }

    private void updateBtn() {
        // With no button there is nothing to total, and the rows are not refreshed here.
        if (descriptionButton == null)
            return;

        double total = 0;
        for (int i=0; i< list.length(); i++) {

            try {
                if (mSelectedItem.get(i)) {
                    // Each selected "total" is negated before adding, so entries of -12.5 and -7.5
                    // give 20 and show the button, while a sum of zero or less hides it.
                    total += -list.getJSONObject(i).getDouble("total");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }
        }

        if (total > 0) {
            descriptionButton.setVisibility(View.VISIBLE);
            descriptionButton.setText(activity.getString(R.string.cash).toUpperCase() + " / " + Tools.roundDecimals(activity, total) + MyCurrency.getSymbol(activity));
            // Drops the previous listener before adding one that carries the new total.
            descriptionButton.setOnClickListener(null);
            final double finalTotal = total;
            descriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CreditPaymentActivity.class);
                    intent.putExtra("CREDIT", "");
                    intent.putExtra("AMOUNT", finalTotal);
                    // CONTENT is built at click time from the current selection, while AMOUNT is
                    // the total captured at the last updateBtn.
                    intent.putExtra("CONTENT", getSelectedLines());
                    intent.putExtra("CLIENT", clientToEdit.getId());
                    activity.startActivity(intent);
                }
            });
        } else {
            descriptionButton.setVisibility(View.GONE);
        }
        this.notifyDataSetChanged(); // checkbox visibility
    }
}
