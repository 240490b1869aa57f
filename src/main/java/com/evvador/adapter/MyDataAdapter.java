/*
 * Adapts a list of MyDatas to rows of the two-line layout, using only its title line and image.
 * Titles are shown upper-cased in the device's default locale, and the subtitle is hidden on every
 * row.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyDatas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyDataAdapter extends BaseAdapter {

    private Context context;

    private int layout;

    /**
     * The initial empty list is replaced by the constructor argument, which is kept by reference.
     */
    private List<MyDatas> mobileValues = new ArrayList<>();

    public MyDataAdapter(Context context, List<MyDatas> mobileValues) {
        this.context = context;
        this.layout = R.layout.adapter_two_lines_star;
        this.mobileValues = mobileValues;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View v = view;
        if (view == null) {
            v = View.inflate(this.context, this.layout, null);
        }
        TextView textViewTitle = v.findViewById(R.id.adapter_datas_title);
        TextView textViewSubTitle = v.findViewById(R.id.adapter_datas_subtitle);
        // The subtitle view may be absent from the layout, hence the null check; the title and
        // image views are used without one.
        if (textViewSubTitle != null) {
            textViewSubTitle.setVisibility(View.GONE);
        }
        ImageView imageView = v.findViewById(R.id.imageView1);
        // Upper-casing uses the default locale, so the result can differ between device languages.
        textViewTitle.setText(this.mobileValues.get(position).getTitle().toUpperCase(Locale.getDefault()));
        imageView.setImageResource(this.mobileValues.get(position).getImg());

        return v;
    }

    @Override
    public int getCount() {
        return this.mobileValues.size();
    }

    /**
     * getItem gives null and getItemId gives 0 for every position, so a caller can't get a row's
     * data back through the adapter.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
