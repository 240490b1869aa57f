/*
 * Shows a list of time slots, one row each, with the upper-cased name, the begin and end hours,
 * and delete and edit icons drawn in the FontAwesome typeface. The icon listeners are wired once,
 * when a holder is created. At click time they resolve the row's current position and hand the
 * matching TimeSlot to the owning OrderConfigurationActivity through removeTs or editTs. Nothing
 * in this class notifies RecyclerView of changes to the list.
 */
package com.evvador.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.OrderConfigurationActivity;
import com.evvador.datas.TimeSlot;
import com.evvador.tools.FontManager;

import java.util.ArrayList;
import java.util.Locale;

public class TimeSlotRecyclerAdapter extends RecyclerView.Adapter<TimeSlotRecyclerAdapter.ViewHolder> {
    public static String TAG = "TimeSlotRecyclerAdapter";
    /**
     * The caller's list, not a copy, so positions from the holders index straight into whatever
     * the activity has put in it.
     */
    private ArrayList<TimeSlot> timeSlots;
    /**
     * Receives the delete and edit callbacks and serves as the Context for loading the icon
     * typeface.
     */
    private OrderConfigurationActivity activity;

    public TimeSlotRecyclerAdapter(OrderConfigurationActivity act, ArrayList<TimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
        this.activity = act;
    }

    @Override
    public TimeSlotRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_time_slot, parent, false);
        // The activity goes to the holder so the click listeners can be attached once per view
        // rather than on every bind.
        return new TimeSlotRecyclerAdapter.ViewHolder(view, activity);
    }

    @Override
    public int getItemCount() {
        return timeSlots.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TimeSlot ts = timeSlots.get(position);
        // Upper-casing follows the device locale, so a name like "lunch" shows as "LUNCH".
        holder.textViewName.setText(ts.getName().toUpperCase(Locale.getDefault()));
        // If the slot's hours are 11:30 and 14:00, the row reads "11:30 / 14:00".
        holder.textViewHour.setText(ts.getHourBegin() + " / " + ts.getHourEnd());
        // Code that holds only the row view can read its TimeSlot back from this tag.
        holder.itemView.setTag(ts);
    }

    /**
     * A non-static inner class, so the click listeners can read the adapter's timeSlots list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView textViewHour;
        TextView deleteIcon;
        TextView editIcon;
        TextView printerType;
        TextView printerConnection;

        ViewHolder(View itemView, final OrderConfigurationActivity act) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.TextViewName);
            textViewHour = (TextView) itemView.findViewById(R.id.TextViewHour);

            deleteIcon = (TextView) itemView.findViewById(R.id.DeleteIcon);
            // Both icons are text views whose glyphs come from this typeface, so it must be set
            // before they render.
            deleteIcon.setTypeface(FontManager.getFontAwesome(act));

            editIcon = (TextView) itemView.findViewById(R.id.EditIcon);
            editIcon.setTypeface(FontManager.getFontAwesome(act));

            deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, because the holder may have
                    // been rebound since creation. NO_POSITION means the row is being removed or
                    // laid out, and skipping it avoids timeSlots.get(-1) throwing.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    act.removeTs(timeSlots.get(pos));
                }
            });

            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    act.editTs(timeSlots.get(pos));
                }
            });
        }
    }
}
