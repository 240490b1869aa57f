/*
 * Shows each Category as a row with its name, how many products it has selected and its maximum
 * entry count, reading the caller's list directly. notifyDataSetChanged also passes the sections
 * ListView to Tools.setListViewHeightBasedOnChildren after every data change.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * The empty list is only a default; the constructor replaces it with the caller's list.
     */
    private List<Category> categories = new ArrayList<>();
    private ListView sections;

    public CategoryAdapter(Context context, List<Category> categories, ListView sections) {
        this.context = context;
        this.sections = sections;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return placeholders, so callers must use the position to reach a
        // category.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged () {
        super.notifyDataSetChanged();
        Tools.setListViewHeightBasedOnChildren(sections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // A recycled row is reused, but its three text views are looked up again on each call.
        if(convertView == null) {
            v = View.inflate(context, R.layout.adapter_item_category, null);
        } else {
            v = convertView;
        }

        TextView entry = (TextView) v.findViewById(R.id.adapter_category_entry);
        TextView name = (TextView) v.findViewById(R.id.adapter_category_name);
        TextView selected = (TextView) v.findViewById(R.id.adapter_category_selected);

        name.setText(categories.get(position).getName());
        // Shows the selected-product count before the label, so a category with 3 products reads
        // as 3 followed by the selected_products string.
        selected.setText(categories.get(position).getProducts().size() + " " + context.getString(R.string.selected_products));
        entry.setText(context.getString(R.string.maximum_entry) + " : " + categories.get(position).getQuantity());

        return v;
    }
}
