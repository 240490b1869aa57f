package com.evvador.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A plain chooser: one row per item. A tap passes the item's index to the listener, then closes
 * the dialog; the back button closes it without a choice.
 */
public class ListDialog extends MyDialog {

    private ListView listView;

    public ListDialog(Context context) {
        super(context, new ListView(context), Gravity.CENTER_VERTICAL);
        listView = (ListView) getView();

        setPositiveVisibility(View.GONE);
        setNeutralVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null)
                    listener.onClick(ListDialog.this, position);
                dismiss();
            }
        });
    }
}
