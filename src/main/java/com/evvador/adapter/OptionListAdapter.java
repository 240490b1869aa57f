package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.dialogs.MyListDialog;
import com.evvador.tools.FontManager;

import java.util.ArrayList;

/**
 * Rows of MyListDialog: the option's FontAwesome glyph (a string resource) beside its name.
 */
public class OptionListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MyListDialog.MyListOption> items;

    public OptionListAdapter(Context context, ArrayList<MyListDialog.MyListOption> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = View.inflate(context, R.layout.list_item_icon_text, null);
        }
        MyListDialog.MyListOption option = items.get(position);

        TextView icon = row.findViewById(android.R.id.text1);
        icon.setTypeface(FontManager.getFontAwesome(context));
        // An option without an icon keeps the column empty.
        if (option.icon != null) {
            icon.setText(option.icon);
        } else {
            icon.setText("");
        }

        TextView name = row.findViewById(android.R.id.text2);
        name.setText(option.name);

        return row;
    }
}
