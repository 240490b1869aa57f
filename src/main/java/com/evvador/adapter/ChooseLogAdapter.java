package com.evvador.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the operators that can log in: full name, then profile name, both upper-cased.
 */
public class ChooseLogAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<UserLog> logs;

    public ChooseLogAdapter(Activity context, ArrayList<UserLog> logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = view;
        if (view == null) {
            v = View.inflate(this.context, R.layout.adapter_two_lines_star, null);
        }
        UserLog log = this.logs.get(position);

        TextView title = v.findViewById(R.id.adapter_datas_title);
        TextView subtitle = v.findViewById(R.id.adapter_datas_subtitle);
        ImageView imageView = v.findViewById(R.id.imageView1);

        title.setText(log.getFullName().toUpperCase(Locale.getDefault()));
        subtitle.setText(log.getProfile().getName().toUpperCase(Locale.getDefault()));
        imageView.setImageResource(R.drawable.ic_list_users);

        return v;
    }

    @Override
    public int getCount() {
        return this.logs.size();
    }

    @Override
    public Object getItem(int position) {
        return this.logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.logs.get(position).getId();
    }
}
