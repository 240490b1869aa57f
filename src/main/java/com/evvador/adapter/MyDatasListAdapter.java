package com.evvador.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyDatas;

import java.util.List;
import java.util.Locale;

/**
 * Tiles of the "my data" grid: each MyDatas entry as its image and its upper-cased title. Clicks
 * are attached by the caller (ItemClickSupport).
 */
public class MyDatasListAdapter extends RecyclerView.Adapter<MyDatasListAdapter.ViewHolder> {

    private Activity context;
    private List<MyDatas> items;

    public MyDatasListAdapter(Activity context, List<MyDatas> items) {
        this.context = context;
        this.items = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.adapter_datas_title);
            image = itemView.findViewById(R.id.imageView1);
            // The shared two-line row has no subtitle here.
            View subtitle = itemView.findViewById(R.id.adapter_datas_subtitle);
            if (subtitle != null) {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_two_lines_star, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyDatas item = items.get(position);
        holder.title.setText(item.getTitle().toUpperCase(Locale.getDefault()));
        holder.image.setImageResource(item.getImg());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
