/*
 * Shows a list of options inside the base dialog and reports the picked option's id to the
 * subclass through onListItemClick, then closes. The list itself is the dialog's content view,
 * filled by an OptionListAdapter over the given options. Only the negative button stays visible,
 * and it just closes the dialog.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvador.adapter.OptionListAdapter;

import java.util.ArrayList;

public abstract class MyListDialog extends MyDialog {

    private ArrayList<MyListOption> items;
    private Context ctx;

    public MyListDialog(Context context, ArrayList<MyListOption> items) {
        super(context, new ListView(context), Gravity.CENTER_VERTICAL);
        this.ctx = context;
        this.items = items;

        ListView listView = (ListView) getView();
        listView.setAdapter(new OptionListAdapter(context, this.items));
        listView.setDividerHeight(1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Passes the option's own id, not its list position, so options can be listed in
                // any order.
                onListItemClick(MyListDialog.this.items.get(position).id);
                dismiss();
            }
        });

        setNeutralVisibility(View.GONE);
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public abstract void onListItemClick(int menuID);

    /**
     * One list entry: the id reported on click, a label and an optional icon resource.
     */
    public static class MyListOption {
        /**
         * The client and print id groups reuse the same numbers, for example 0 is both
         * HISTORY_CLIENT_MAIL_1 and HISTORY_PRINT_PREPARE, so an id only has meaning within the
         * list it came from.
         */
        public static int HISTORY_CLIENT_MAIL_1 = 0;
        public static int HISTORY_CLIENT_MAIL_2 = 1;
        public static int HISTORY_CLIENT_PHONE_1 = 2;
        public static int HISTORY_CLIENT_PHONE_2 = 3;
        public static int HISTORY_CLIENT_ITINARY = 4;

        public static int HISTORY_PRINT_PREPARE = 0;
        public static int HISTORY_PRINT_INVOICE = 1;
        public static int HISTORY_PRINT_TICKET = 2;
        public static int HISTORY_PRINT_JUSTIFICATIF = 3;
        public static int HISTORY_PRINT_NOTE = 4;
        public static int HISTORY_PRINT_ASSET = 5;
        public static int HISTORY_PRINT_A4 = 6;

        public int id;
        public String name;
        public Integer icon;

        public MyListOption(int id, String name, Integer icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
