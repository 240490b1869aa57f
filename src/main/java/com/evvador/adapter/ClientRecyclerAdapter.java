/*
 * Lists clients in a RecyclerView, one adapter_client row each. The constructor reads once whether
 * client account handling is enabled. Binding then picks an icon from the client's category,
 * writes the name, an optional account balance line and an optional line of contact details, and
 * stores the Client as the row's tag. Each visibility is set in both branches because holders are
 * reused for other clients.
 */
package com.evvador.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class ClientRecyclerAdapter extends RecyclerView.Adapter<ClientRecyclerAdapter.ViewHolder> {
    public static String TAG = "ClientRecyclerAdapter";
    public static final int COUNT = 48;

    /**
     * Read from local preferences under "enable_payment_" plus the client-account movement id,
     * with a default of false. It is only read in the constructor, so a later change needs a new
     * adapter.
     */
    protected boolean accountGestion;
    private ArrayList<Client> clients;
    private ClientActivity activity;


    public ArrayList<Client> getClients() {
        return clients;
    }

    public ClientRecyclerAdapter(ClientActivity activity, ArrayList<Client> clients) {
        this.clients = clients;
        this.activity = activity;
        this.accountGestion = LocalPreferenceManager.getInstance(activity).getBoolean("enable_payment_" + MovementConstant.CLIENT_ACCOUNT.getId(), false);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_client, parent, false);
        return new ViewHolder(activity, itemView);
    }

    public Client getItem(int i) {
        return clients.get(i);
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        Client c = clients.get(i);

        // Any category other than CATEGORY_PERSON gets the briefcase icon.
        if(c.getCategory() == Client.CATEGORY_PERSON)
            holder.iconClient.setText(R.string.fa_icon_usercircle);
        else
            holder.iconClient.setText(R.string.fa_icon_briefcase);

        holder.name.setText(c.toString());

        if (accountGestion) {
            holder.account.setVisibility(View.VISIBLE);

            // Credit amount followed by the currency symbol. Points are added only when the
            // client's point value is not 1, giving the rounded credit, the symbol, " / ", the
            // rounded points and "P".
            String s = Tools.roundDecimals(activity, c.getCreditAmount()) + MyCurrency.getSymbol(activity);
            if (c.getPointValue() != 1)
                s += " / " + Tools.roundDecimals(activity, c.getPointsAmount()) + "P";

            String prepend = activity.getString(R.string.client_account_short)+" : ";
            holder.account.setText(prepend + s);
        } else {
            holder.account.setVisibility(View.GONE);
        }

        // Collects reference, mail, mobile and phone in that order, skipping null or empty ones.
        // With only a mail and a phone, the line gets those two joined by " / "; with none, the
        // line is hidden.
        ArrayList<String> list = new ArrayList<>();
        if (c.getReference() != null && !c.getReference().isEmpty())
            list.add(c.getReference());

        if (c.getMail() != null && !c.getMail().isEmpty())
            list.add(c.getMail());

        if (c.getMobile() != null &&!c.getMobile().isEmpty())
            list.add(c.getMobile());

        if (c.getPhone() != null &&!c.getPhone().isEmpty())
            list.add(c.getPhone());


        if (list.isEmpty())
            holder.infos.setVisibility(View.GONE);
        else {
            holder.infos.setVisibility(View.VISIBLE);
            holder.infos.setText(Tools.implode(" / ", list));
        }
        holder.itemView.setTag(c);
    }



    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView account;
        TextView iconClient;
        TextView infos;

        ViewHolder(Context context, View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            account = itemView.findViewById(R.id.account);
            iconClient = itemView.findViewById(R.id.iconClient);
            iconClient.setTypeface(FontManager.getFontAwesome(context));
            infos = itemView.findViewById(R.id.mailPhone);
        }
    }

}
