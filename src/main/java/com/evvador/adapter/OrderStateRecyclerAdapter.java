/*
 * Shows the order levels in a RecyclerView, each with its name on a background parsed from the
 * level's colour string. Edit and delete icons are shown only for levels whose id is 2 or more.
 * Clicks on those icons go to OrderConfigurationActivity's editOl and removeOl, with the level
 * found at the row's current position. The adapter keeps the list it was given rather than a copy
 * of its own, so changes the activity makes to that list show up here once it notifies the
 * adapter.
 */
package com.evvador.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.OrderConfigurationActivity;
import com.evvador.datas.OrderLevel;
import com.evvador.tools.FontManager;

import java.util.ArrayList;

public class OrderStateRecyclerAdapter extends RecyclerView.Adapter<OrderStateRecyclerAdapter.ViewHolder> {
    public static String TAG = "OrderStateRecyclerAdapter";

    private ArrayList<OrderLevel> orderLevels;
    private OrderConfigurationActivity activity;

    public OrderStateRecyclerAdapter(OrderConfigurationActivity activity, ArrayList<OrderLevel> orderLevels) {
        this.orderLevels = orderLevels;
        this.activity = activity;
    }

    @Override
    public OrderStateRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_order_state, parent, false);
        return new ViewHolder(v, activity);
    }

    @Override
    public int getItemCount() {
        return orderLevels.size();
    }

    @Override
    public void onBindViewHolder(OrderStateRecyclerAdapter.ViewHolder holder, int i) {
        OrderLevel orderLevel = orderLevels.get(i);
        holder.textViewName.setText(orderLevel.getName());
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for a colour it cannot parse.
        holder.frameLayout.setBackgroundColor(Color.parseColor(orderLevel.getColor()));

        // Levels with id 0, 1 or any negative id are fixed, so their edit and delete icons are
        // hidden. The else branch must show them again because the holder may be reused from a
        // fixed level.
        if (orderLevel.getId() < 2) {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.VISIBLE);
        }
            // The level itself is stored as the row's tag so that code holding only the view can
            // get back to it.
            holder.itemView.setTag(orderLevel);
    }


    /**
     * Inner (non-static) class so its click listeners can read the adapter's orderLevels at click
     * time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView textViewHour;
        FrameLayout frameLayout;
        TextView deleteIcon;
        TextView editIcon;
        TextView printerType;
        TextView printerConnection;

        ViewHolder(View itemView, final OrderConfigurationActivity activity) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.TextViewName);
            textViewHour = (TextView) itemView.findViewById(R.id.TextViewHour);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.FrameLayout);
            deleteIcon = (TextView) itemView.findViewById(R.id.DeleteIcon);
            // Both icons use the FontAwesome typeface, so their glyphs come from the text set in
            // the layout.
            deleteIcon.setTypeface(FontManager.getFontAwesome(activity));
            editIcon = (TextView) itemView.findViewById(R.id.EditIcon);
            editIcon.setTypeface(FontManager.getFontAwesome(activity));
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than kept from binding,
                    // so the click still targets the right level after rows move. A click during a
                    // pending layout (NO_POSITION) is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    activity.removeOl(orderLevels.get(position));
                }
            });
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    activity.editOl(orderLevels.get(position));
                }
            });
        }
    }

}
