/*
 * Applies a percentage discount either to a single order line or to the whole note. The input
 * starts with the line's current discount as a whole number, all selected, so typing replaces it.
 * validate parses the text and keeps it only if it lies in 0..100. It then writes the discount to
 * the line or note, records an ITEM_DISCOUNT tracing entry, refreshes the order list and the
 * display screen, and dismisses. The amount mode behind switch1 turns a money amount into a
 * percentage of the note total, but the switch is hidden, so the percentage path is the one the
 * user reaches.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.adapter.OrderAdapter;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.tools.Tools;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

class DiscountDialog extends MyDialog {
    public static final String TAG = "DiscountDialog";
    public Callable<Void> callable;
    public EditText name;
    public CheckBox check;
    protected OrderDetail order;
    protected Note note;
    protected OrderAdapter orderAdapter;
    protected TextView textView1;
    protected Switch switch1;
    public Activity ctx;


    public DiscountDialog(final Activity activity, Note note, final OrderAdapter orderAdapter, int positionInList) {
        super(activity, View.inflate(activity, R.layout.discount_dialog, null));
        this.note = note;
        this.ctx = activity;
        this.orderAdapter = orderAdapter;
        // The line is fetched from the adapter's details by position, so the position must be
        // valid in that list.
        this.order = orderAdapter.getDetails().get(positionInList);

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        name = (EditText)getView().findViewById(R.id.editText1);
        check = (CheckBox) getView().findViewById(R.id.checkBox1);
        textView1 = (TextView) getView().findViewById(R.id.textView1);
        switch1 = (Switch) getView().findViewById(R.id.switch1);

        // The cast drops decimals, so a stored 12.5 shows as 12.
        name.setText(String.valueOf((int)order.getDiscount()));
        name.selectAll();

        textView1.setText(ctx.getString(R.string.discount_hint));

        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    textView1.setText(ctx.getString(R.string.discount_money_hint, MyCurrency.getSymbol(activity)));
                } else {
                    textView1.setText(ctx.getString(R.string.discount_hint));
                }
            }
        });

	    // Hidden here, so switch1 stays in its initial state unless code elsewhere changes it.
	    switch1.setVisibility(View.GONE);

        // Once the note has a discount, the note-wide box is forced on and locked, so further
        // discounts also go to the note.
        if(note.getDiscount() > 0.0) {
            check.setChecked(true);
            check.setEnabled(false);
        }

        // Validate automatically once a full percentage has been typed
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(!switch1.isChecked()) {
                    try {
                        // Auto-validation fires for "0" or any two-digit value of at least 10, for
                        // example "25"; a single digit other than 0 waits for a second digit or
                        // the editor action, and "05" never fires.
                        if ((s.toString().length() == 1 && Integer.valueOf(s.toString()) == 0)
                                || (s.toString().length() == 2 && Integer.valueOf(s.toString()) >= 10)) {
                            validate();
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validate();
                // Returning false lets the editor's default handling continue after validate.
                return false;
            }
        });
    }

    private void validate() {
        double discount = 0;
        if(!switch1.isChecked()) {
            try {
                // Text that is not an integer leaves discount at 0, which passes the range check,
                // so such input applies a 0 discount.
                discount = (double)Integer.valueOf(name.getText().toString());
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            try {
                // The amount is rounded to 2 decimals and taken as a share of the note's TTC
                // total, rounded to 4 decimals; for example 20 on a total of 80 gives 25.
                discount = Tools.round((Tools.round(Double.valueOf(name.getText().toString()), 2)*100/note.getTotalTTC()), 4);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Out-of-range values such as 150 return silently and leave the dialog open.
        if(!(discount >= 0 && discount <= 100)) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("data_1", String.valueOf(note.getIdentification()));
        data.put("data_2", String.valueOf(discount) + "%");
        // The tracing entry's third field names the target: the note, or the line's quantity and
        // short name.
        if(check.isChecked()) {
            data.put("data_3", ctx.getString(R.string.applied_to_note));
            note.setDiscount(discount, true);
        }else {
            data.put("data_3", String.valueOf(order.getQuantity() + " " + order.getOrderable().getShortName()));
            order.setDiscount(discount);
        }
        // The trace is recorded before the list is refreshed and the display screen is told about
        // the change.
        _MainTracingManager.getInstance(ctx).addCode(ctx, Intern_Operation.ITEM_DISCOUNT, TracingDatabaseManager.getJsonLine(ctx, Intern_Operation.ITEM_DISCOUNT, data).toString());
        orderAdapter.notifyDataSetChanged();
        DisplayScreenManager.order(ctx, note, order);
        dismiss();
    }
}
