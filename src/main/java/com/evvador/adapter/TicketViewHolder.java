/*
 * Caches the views of one note row, looked up once by id when the row is inflated, so
 * TicketAdapter.getView can keep it as the view tag and createHolder can fill it on each bind
 * without repeated lookups.
 */
package com.evvador.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;

class TicketViewHolder {

    /**
     * A view the layout lacks comes back null; createHolder checks header, synchronizedState and
     * reversalState before use and treats the others as always present.
     */
    public ViewGroup header;
    public TextView hour;
    public TextView id;
    public TextView comment;
    public TextView detail;
    public TextView payment;
    public TextView amount;
    public TextView saleMethod;
    public ImageButton clientBtn;
    public ImageButton printBtn;
    public ImageButton listBtn;
    public ImageView reversalState;
    public TextView synchronizedState;
    public TextView tableInformation;
    public TextView peopleInformation;
    public LinearLayout peopleInformationSection;

    /**
     * The header is found by the adapter_note id, and createHolder recolours its background by the
     * note's level.
     */
    public TicketViewHolder(View v) {
        tableInformation = v.findViewById(R.id.adapter_note_table);
        peopleInformation = v.findViewById(R.id.adapter_note_people);
        peopleInformationSection = v.findViewById(R.id.adapter_note_people_section);
        header = v.findViewById(R.id.adapter_note);
        hour = v.findViewById(R.id.adapter_note_hour);
        id = v.findViewById(R.id.adapter_note_id);
        comment = v.findViewById(R.id.adapter_note_comment);
        detail = v.findViewById(R.id.adapter_note_detail);
        payment = v.findViewById(R.id.adapter_note_payment);
        amount = v.findViewById(R.id.adapter_note_amount);
        saleMethod = v.findViewById(R.id.adapter_note_sale_method);
        synchronizedState = v.findViewById(R.id.synchronized_state);
        reversalState = v.findViewById(R.id.reversal_state);
        clientBtn = v.findViewById(R.id.adapter_note_client);
        printBtn =v.findViewById(R.id.adapter_note_print);
        listBtn = v.findViewById(R.id.adapter_note_list);
    }
}
