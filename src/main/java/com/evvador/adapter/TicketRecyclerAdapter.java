/*
 * Binds a list of notes to a RecyclerView, with each row inflating credit_history_adapter and
 * showing the note's invoice reference and its fixed amount text. The list is kept by reference,
 * so changes the caller makes to it appear after the usual notify calls.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Note;

import java.util.ArrayList;

public class TicketRecyclerAdapter extends RecyclerView.Adapter<TicketRecyclerAdapter.ViewHolder> {

    public static String TAG = "TicketRecyclerAdapter";

    private ArrayList<Note> tickets;
    private Activity activity;

    public TicketRecyclerAdapter(Activity ctx, ArrayList<Note> tickets) {
        this.tickets = tickets;
        this.activity = ctx;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false so layout params come from the RecyclerView while the
        // recycler attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.credit_history_adapter, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        Note note = tickets.get(i);

        viewHolder.ticketName.setText(note.getInvoiceReference());
        viewHolder.ticketTotal.setText(note.getAmountValueFixed());
        // The row view is tagged with its note so code handling row clicks can read it back from
        // the view.
        viewHolder.itemView.setTag(note);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView ticketName;
        TextView ticketTotal;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ticketName = itemView.findViewById(R.id.TicketName);
            ticketTotal = itemView.findViewById(R.id.TicketTotal);
        }
    }
}
