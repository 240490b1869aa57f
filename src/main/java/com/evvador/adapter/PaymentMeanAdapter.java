/*
 * Shows a list of payment means in a RecyclerView, one row per PaymentMean with its name and icon.
 * For the entry whose id matches MovementConstant.CLIENT_ACCOUNT, the second text line shows the
 * current client's credit, and also the client's points when the point value is not 1. setClient
 * swaps the client but does not refresh any row, so the caller must also notify the adapter before
 * the new credit appears.
 */
package com.evvador.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class PaymentMeanAdapter extends RecyclerView.Adapter<PaymentMeanAdapter.ViewHolder> {
    /**
     * Held by reference, and getList returns this same list, so edits made through it show on the
     * next bind.
     */
    private ArrayList<PaymentMean> list;
    private Context ctx;
    /**
     * May be null, and then no row shows the credit line.
     */
    private Client client;
    public static final String TAG = "PaymentMeanAdapter";
    public PaymentMeanAdapter(Context ctx, Client client, ArrayList<PaymentMean> list) {
        this.ctx = ctx;
        this.list = list;
        this.client = client;
    }

    public void setClient(Client client){
        this.client = client;
    }

    public ArrayList<PaymentMean> getList() {
        return list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView textView, textView2;
        private ImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(android.R.id.text1);
            textView2 = (TextView)itemView.findViewById(android.R.id.text2);
            imageView = (ImageView)itemView.findViewById(R.id.imageView1);
        }
    }

    @Override
    public PaymentMeanAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_mean_adapter, parent, false);
        PaymentMeanAdapter.ViewHolder holder = new PaymentMeanAdapter.ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(PaymentMeanAdapter.ViewHolder holder, int position) {
        // Reset first because holders are recycled: a holder that once showed the client account
        // would otherwise keep its credit text visible when reused for another payment mean.
        // INVISIBLE keeps the line's space, so row height stays the same.
        holder.textView2.setVisibility(View.INVISIBLE);

        if(list.get(position).getId() == MovementConstant.CLIENT_ACCOUNT.getId() && client != null) {
            holder.textView2.setVisibility(View.VISIBLE);
            if (client != null) {
                // The credit is rounded by Tools.roundDecimals and suffixed with the currency
                // symbol. With a point value other than 1, a ' / ' separator follows, then the
                // rounded points amount with a 'P' suffix.
                String creditString = Tools.roundDecimals(ctx, client.getCreditAmount()) + MyCurrency.getSymbol(ctx);
                if (client.getPointValue() != 1) {
                    creditString += " / " + Tools.roundDecimals(ctx, client.getPointsAmount()) + "P";
                }
                holder.textView2.setText(creditString);

            }
        }
        holder.textView.setText(list.get(position).getName());
        // getRessource supplies the drawable resource id used as the row icon.
        holder.imageView.setImageResource(list.get(position).getRessource());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
