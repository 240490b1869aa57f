package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.tools.FontManager;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends BaseAdapter {
	private List<Integer> images;
	private List<String> items;
    private Context context;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
		super();
		this.images = images;
		this.items = items;
        this.context = context;
	}

	/**
	 * Arrays.asList wraps the arrays as fixed-size lists backed by them.
	 */
	public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
		super();
		this.images = Arrays.asList(images);
		this.items = Arrays.asList(items);
        this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from items, so images must hold at least as many entries.
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call; convertView is not reused.
		View row = View.inflate(context, R.layout.list_item_icon_text, null);

		TextView icon = (TextView) row.findViewById(android.R.id.text1);
		icon.setTypeface(FontManager.getFontAwesome(context));
		// The Integer unboxes to setText(int), so each image entry is a string resource id whose
		// text is drawn with the icon font.
		icon.setText(images.get(position));

		TextView txtTitle = (TextView) row.findViewById(android.R.id.text2);
		txtTitle.setText(items.get(position));
		
		return row;
	}
}
