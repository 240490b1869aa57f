/*
 * Splits a note by letting the user pick individual units. The adapter constructor expands every
 * line and nested attribute into one copy per unit, with quantity 0 and no attributes, and drops
 * zero-price units. Each checkbox sets its copy's quantity to 1 or 0 and recomputes the running
 * total. On confirm, the selected units are subtracted from the original note and the unselected
 * copies are discarded. Selected attributes are re-nested under a selected parent, and a new
 * payable note is built from what remains. Both notes are stored, a tracing entry is written, and
 * MovementActivity opens on the new note in split mode.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.MovementActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.manager.RequestCodeManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SplitNoteDialog extends MyDialog {

    public static final String TAG = "SplitNoteDialog";
    private Note ticketToSplit;
    private TextView totalOrder;
    private RecyclerView detailListView;
    /**
     * One entry per unit, quantity 1 when selected and 0 otherwise; after confirm only the
     * selected entries remain.
     */
    private List<OrderDetail> splitDetails;
    private SplitDetailRecyclerAdapter splitDetailRecyclerAdapter;
    /**
     * Sum of the selected units, recomputed on each toggle.
     */
    double totalToSplit = 0;
    private MovementActivity ctx;

    public SplitNoteDialog(final MovementActivity ctx, Note ticket) {
        super(ctx, View.inflate(ctx, R.layout.dialog_split_note, null));
        setTitle(R.string.split_note);
        this.ticketToSplit = ticket;
        this.ctx = ctx;

        detailListView = getView().findViewById(R.id.detailListView);
        totalOrder = getView().findViewById(R.id.total_order);

        detailListView.setLayoutManager(new LinearLayoutManager(ctx));

        splitDetailRecyclerAdapter = new SplitDetailRecyclerAdapter(ctx);
        detailListView.setAdapter(splitDetailRecyclerAdapter);

        setNegativeListener(v -> dismiss());

        setPositiveListener(v -> {
            // 0 means nothing is selected and the full TTC means everything is, so neither is a
            // split. E.g. a 20.00 note with two 10.00 units accepts one unit (10.00) but rejects
            // both (20.00).
            if (totalToSplit == 0 || totalToSplit == ticketToSplit.getTotalTTC()) {
                Toast.makeText(ctx, R.string.error_entry, Toast.LENGTH_SHORT).show();
            } else {
                // Must run first: besides reducing the original note it prunes unselected copies
                // from splitDetails, so the following steps only see selected units.
                removeFromNote();
                reOrganizeAttributes();
                Note splitNote = Note.newInstance(ctx, ticketToSplit.getService(), ticketToSplit.getSaleMethod(), false);
                for (int i = 0; i < splitDetails.size(); i++) {
                    splitNote.addDetail(splitDetails.get(i));
                }
                splitNote.setLevel(Note.PAYABLE);
                // The reduced original is written before the new note is inserted.
                AppSingleton.getInstance().database.noteHelper.insert(ctx, ticketToSplit);
                long idSplitNote = AppSingleton.getInstance().database.noteHelper.insert(ctx, splitNote);
                HashMap<String, String> details = new HashMap<>();
                details.put("data_1", ticketToSplit.getNoteReference());
                details.put("data_2", splitNote.getNoteReference());
                _MainTracingManager.getInstance(ctx).addOperation(ctx, Intern_Operation.SPLIT_NOTE, TracingDatabaseManager.getJsonLine(ctx, Intern_Operation.SPLIT_NOTE, details).toString());
                dismiss();

                // Opens the new note by id in edit and split mode; the result returns under
                // SPLIT_NOTE_REQUEST.
                Intent intent = new Intent(ctx, MovementActivity.class);
                intent.putExtra("NOTE", idSplitNote);
                intent.putExtra("EDIT_MODE", 1);
                intent.putExtra("SPLIT_MODE", 1);
                ctx.startActivityForResult(intent, RequestCodeManager.SPLIT_NOTE_REQUEST);
            }
        });
    }

    /**
     * Walks the copies with an explicit iterator so unselected ones can be removed during the loop
     * without a ConcurrentModificationException.
     */
    private void removeFromNote() {
        Log.e(TAG, "removeFromNote");
        Iterator<OrderDetail> iterOrderDetails = splitDetails.iterator();
        while (iterOrderDetails.hasNext()) {
            OrderDetail od = iterOrderDetails.next();
            if (od.getQuantity() != 0) {
                // Only the first section's details are searched for the matching line.
                removeFromNote(ticketToSplit.getSections().get(0).getDetails(), od.getId(), od.getQuantity());
            } else {
                iterOrderDetails.remove();
            }
        }

    }

    /**
     * Depth-first search for the first line with this id, including nested attributes. It
     * subtracts the quantity, e.g. a line of 3 with one unit selected drops to 2. A line reaching
     * 0 is removed and its attributes are passed to ticketToSplit.addDetail. Returns true on the
     * first match so no other line is touched.
     */
    private boolean removeFromNote(List<OrderDetail> details, long idLine, int quantity) {

        Iterator<OrderDetail> iterOrderDetails = details.iterator();
        while (iterOrderDetails.hasNext()) {
            OrderDetail od = iterOrderDetails.next();
            if (od.getId() == idLine) {
                od.setRQuantity(od.getQuantity() - quantity);
                if (od.getQuantity() == 0) {
                    iterOrderDetails.remove();
                    for (OrderDetail attribute : od.getAttributes()) {
                        ticketToSplit.addDetail(attribute);
                    }
                }
                return true;
            } else {
                if (removeFromNote(od.getAttributes(), idLine, quantity)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first; returns the first selected entry with this id, skipping unselected copies that
     * share it, or null when none matches.
     */
    private OrderDetail searchForIdLineRec(List<OrderDetail> details, long idLine) {
        Log.e(TAG, "searchForIdLineRec = " + idLine);
        ListIterator<OrderDetail> iterOrderDetails = details.listIterator();
        while (iterOrderDetails.hasNext()) {
            OrderDetail od = iterOrderDetails.next();
            if (od.getQuantity() != 0 && od.getId() == idLine) {
                return od;
            }
            OrderDetail fromSub = searchForIdLineRec(od.getAttributes(), idLine);
            if (fromSub != null) {
                return fromSub;
            }
        }
        return null;
    }

    /**
     * A selected entry whose idLine is positive is moved under the first selected copy of the line
     * with that id and removed from the top level. If that parent was not selected, the entry
     * stays top-level.
     */
    private void reOrganizeAttributes() {
        Iterator<OrderDetail> iterOrderDetails = splitDetails.iterator();
        while (iterOrderDetails.hasNext()) {
            OrderDetail od = iterOrderDetails.next();
            if (od.getQuantity() != 0 && od.getIdLine() > 0) {
                Log.e(TAG, "getIdLine = " + od.getOrderable().getName());
                OrderDetail parent = searchForIdLineRec(splitDetails, od.getIdLine());
                if (parent != null) {
                    Log.e(TAG, "parent = " + parent.getOrderable().getName());
                    parent.getAttributes().add(od);
                    iterOrderDetails.remove();
                }
            }
        }
    }

    /**
     * For each detail, adds quantity clones with quantity 0 and empty attributes, then recurses
     * into its attributes. E.g. a line of 2 with an attribute of 2 gives 4 entries, parent copies
     * first. A failed clone skips that detail's remaining copies and its attributes.
     */
    private List<OrderDetail> addToList(List<OrderDetail> details) {
        List<OrderDetail> list = new ArrayList<>();
        for (OrderDetail detail : details) {
            try {
                OrderDetail copy;
                for (int i = 0; i < detail.getQuantity(); i++) {
                    copy = detail.clone();
                    copy.setRQuantity(0);
                    copy.setAttributes(new ArrayList<>());
                    list.add(copy);
                }
                list.addAll(addToList(detail.clone().getAttributes()));

            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException" + e.getMessage());
            }
        }
        return list;
    }

    /**
     * Zero-price units are left out of the list, so they cannot be selected.
     */
    private void generateSplitDetails() {
        splitDetails = new ArrayList<>();
        for (OrderDetail detail : addToList(ticketToSplit.getDetails())) {
            if (detail.getUnitTTC() != 0) {
                splitDetails.add(detail);
            }
        }
    }

    class SplitDetailRecyclerAdapter extends RecyclerView.Adapter<SplitDetailRecyclerAdapter.ViewHolder> {

        private Context context;

        /**
         * Builds the list and resets the total label before the RecyclerView first asks for the
         * item count.
         */
        private SplitDetailRecyclerAdapter(Context context) {
            this.context = context;
            totalOrder.setText(Tools.roundDecimals    (context, 0) + MyCurrency.getSymbol(context));
            generateSplitDetails();
        }

        @Override
        public SplitDetailRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_split_detail, parent, false);

            SplitDetailRecyclerAdapter.ViewHolder viewHolder = new SplitDetailRecyclerAdapter.ViewHolder(view, context);

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return splitDetails.size();
        }

        @Override
        public void onBindViewHolder(final SplitDetailRecyclerAdapter.ViewHolder holder, final int position) {

            final OrderDetail item = splitDetails.get(position);

            holder.shortName.setText(item.getOrderable().getShortName());
            holder.name.setText(Tools.roundDecimals(context, item.getUnitTTC()) + MyCurrency.getSymbol(context));
            // The old listener is cleared before setChecked so rebinding a recycled holder does
            // not fire the previous item's handler.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.getQuantity() == 1);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setRQuantity(isChecked ? 1 : 0);
                    notifyAdapterDataSetChanged();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap toggles the checkbox, which triggers the listener above.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });
            holder.itemView.setTag(item);
        }

        /**
         * Totals every selected entry with getTotalTTCInEuros at the note's point value and shows
         * the rounded result.
         */
        private void notifyAdapterDataSetChanged() {
            super.notifyDataSetChanged();
            totalToSplit = 0;

            for (OrderDetail detail : splitDetails) {
                if (detail.getQuantity() != 0)
                    totalToSplit += detail.getTotalTTCInEuros(ticketToSplit.getPointValue(), false);
            }

            totalOrder.setText(Tools.roundDecimals(context, totalToSplit) + MyCurrency.getSymbol(context));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView name;
            TextView shortName;
            CheckBox checkBox;

            ViewHolder(View itemView, final Context contex) {
                super(itemView);
                this.itemView = itemView;
                name = itemView.findViewById(R.id.name);
                shortName = itemView.findViewById(R.id.short_name);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }
}
