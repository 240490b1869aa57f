/*
 * Lists rubrics for order taking and tracks one selected index. Tapping a row's text selects it:
 * setSelected redraws every row and starts a LoadOrderableTask with the chosen rubric's id for the
 * TakeOrderInterface. Row styling is decided first by selection, then by being the first position,
 * then by even or odd position.
 */
package com.evvador.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.TakeOrderInterface;
import com.evvador.asynctask.LoadOrderableTask;
import com.evvador.datas.Rubric;

import java.util.List;

public class RubricRecyclerAdapter extends RecyclerView.Adapter<RubricRecyclerAdapter.ViewHolder> {
    private List<Rubric> items;
    private int itemLayout;
    private TakeOrderInterface context;
    /**
     * An index into items that starts at 0. Binding and setSelected both read items.get(selected),
     * so the list must be non-empty and the index in range whenever rows bind or a selection is
     * made.
     */
    private int selected;
    public int getSelected() {
        return selected;
    }
    public void setSelected(int selected) {
        this.selected = selected;
        // The whole list is redrawn because both the previously selected row and the newly
        // selected one change style.
        RubricRecyclerAdapter.this.notifyDataSetChanged();
        // A new task starts on every call, even when the same rubric is selected again.
        new LoadOrderableTask(this.context).execute(Long.valueOf(items.get(selected).getId()));
    }
    public RubricRecyclerAdapter(TakeOrderInterface context, List<Rubric> items, int itemLayout) {
        this.items = items;
        this.itemLayout = itemLayout;
        this.context = context;
        this.selected = 0;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Rubric rubric = items.get(position);
        holder.primaryText.setText(rubric.getName());
        holder.itemView.setTag(rubric);
        // The selected row is matched by rubric id, so any row sharing that id is highlighted too.
        // Example with selected 2: position 2 is highlighted, position 0 is grey and bold,
        // position 4 is light grey, and position 3 is white.
        if(rubric.getId() == items.get(selected).getId()) {
            holder.itemView.setBackgroundResource(R.color.distributor);
            holder.primaryText.setTextColor(context.getContext().getResources().getColor(R.color.white));
            holder.primaryText.setTypeface(Typeface.DEFAULT_BOLD);
        } else if(position == 0){
            holder.itemView.setBackgroundResource(R.color.grey);
            holder.primaryText.setTextColor(context.getContext().getResources().getColor(R.color.black));
            holder.primaryText.setTypeface(Typeface.DEFAULT_BOLD);
        } else if(position % 2 ==0){
            holder.itemView.setBackgroundResource(R.color.light_grey);
            holder.primaryText.setTextColor(context.getContext().getResources().getColor(R.color.black));
            holder.primaryText.setTypeface(Typeface.DEFAULT);
        }else{
            holder.itemView.setBackgroundResource(R.color.white);
            holder.primaryText.setTextColor(context.getContext().getResources().getColor(R.color.black));
            holder.primaryText.setTypeface(Typeface.DEFAULT);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView primaryText;
        public ViewHolder(View view) {
            super(view);
            primaryText = (TextView) view.findViewById(android.R.id.text1);
            primaryText.setSingleLine(true);
            primaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the text view listens for taps, so the text is the clickable area
                    // rather than the whole row. Taps that report NO_POSITION during layout
                    // changes are ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) setSelected(getAdapterPosition());
                }
            });

        }
    }

}
