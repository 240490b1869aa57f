/*
 * Adapts a list of Note objects for a list with section headers, grouping rows by service date.
 * getView reuses or inflates the item row and leaves filling it to TicketAdapter.createHolder.
 * getHeaderId turns a note's serviceDate into a number so notes with the same date share a header,
 * and getHeaderView shows that date written out in full. The list starts empty and getItems
 * returns the live list, so callers fill it and then notify the adapter.
 */
package com.evvador.adapter;

import android.content.Context;
import android.net.ParseException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.datas.Note;
import com.evvador.datas.Service;
import com.evvador.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class CartAdapter extends BaseAdapter implements OverviewAdapter {
    private Context context;

    private LayoutInflater mInflater;

    private List<Note> mItems;
    private int mHeaderResId;
    private int mItemResId;

    private static String TAG = "CartAdapter";

    public CartAdapter(Context context, int headerResId, int itemResId) {
        init(context, headerResId, itemResId);
    }

    private void init(Context context, int headerResId, int itemResId) {
        mItems = new ArrayList<>();
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        this.context = context;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Note getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        if (mItems.size() > position)
            return mItems.get(position);

        return null;

    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TicketViewHolder holder;

        // Standard holder reuse: a new row gets its TicketViewHolder stored as the tag, a recycled
        // row hands it back.
        if(convertView == null) {
            convertView = View.inflate(context, mItemResId, null);

            holder = new TicketViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (TicketViewHolder) convertView.getTag();
        }

        final Note item = mItems.get(position);

        TicketAdapter.createHolder(context, holder, item);

        return convertView;
    }

    @Override
    public List<Note> getItems() {
        return mItems;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every row is enabled.
        return false;
    }

    public long getHeaderId(int position) {
        final Note item = getItem(position);
        if (item.serviceDate != null) {
            try {
                // Strips dashes and reads the rest as a number, so a value like 1-2-3 gives 123; a
                // null date or one with other non-digits falls back to 1, putting those notes
                // under one shared header.
                return Long.valueOf(item.serviceDate.replace("-", ""));
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException", e);
                return 1;
            }
        }
        return 1;
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        try {
            if (convertView == null) {
                convertView = mInflater.inflate(mHeaderResId, parent, false);

                holder = new HeaderViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            final Note item = getItem(position);
            Log.e(TAG, item.serviceDate);
            // Parses serviceDate with Service.DEFAULT_DATE_PATTERN and formats the time again with
            // the full-date pattern, capitalising the first letter.
            SimpleDateFormat formatter = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault());
            long time = formatter.parse(item.serviceDate).getTime();
            holder.textView.setText(StringUtils.capitalize(Tools.millisecondsToString(time, Tools.STRING_FULL_DATE_PATTERN)));

            return convertView;
        } catch (ParseException p) {
            Log.e(TAG, "ParseException " + p.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }

        return null;
    }

    static class HeaderViewHolder {
        public TextView textView;

        public HeaderViewHolder(View view) {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
