/*
 * Form for creating or editing a VAT group: a name, two percentages and two tax rates chosen from
 * spinners that both draw on the stored rate list. Callers open it through show(VATGroup), which
 * picks add or edit mode, resets the fields to defaults, fills in an existing group and then shows
 * the dialog. The positive button parses the form and passes the result to onAdd or onUpdate; the
 * dialog is not dismissed there, so the subclass decides when to close it.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.TvaRate;
import com.evvador.datas.VATGroup;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.List;
import java.util.Locale;

public abstract class TvaCodeDialog extends MyDialog {

    private Context ctx;
    private EditText name,p1,p2;
    private boolean isEditing = false;
    private Spinner spinner,spinner2;
    private VATGroup tvaCode;
    private List<TvaRate> tvaRates;
    private TextView rate1,rate2;

    public TvaCodeDialog(Context ctx) {
        super(ctx, View.inflate(ctx, R.layout.tva_code_dialog, null));
        this.ctx = ctx;

        name = (EditText) getView().findViewById(R.id.editText1);
        p1 = (EditText) getView().findViewById(R.id.editText2);
        p2 = (EditText) getView().findViewById(R.id.editText3);
        spinner = (Spinner) getView().findViewById(R.id.spinner1);
        spinner2 = (Spinner) getView().findViewById(R.id.spinner2);
        rate1 = (TextView) getView().findViewById(R.id.rate1);
        rate2 = (TextView) getView().findViewById(R.id.rate2);

        // Loaded once in the constructor; rates added later are not offered until a new dialog is
        // built.
        tvaRates = AppSingleton.getInstance().database.tvaRateHelper.get();

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        // One adapter backs both spinners, so both offer the same rates in the same order and a
        // position indexes tvaRates directly.
        ArrayAdapter<TvaRate> arrayAdapter = new ArrayAdapter<TvaRate>(ctx,android.R.layout.simple_list_item_1, tvaRates);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner2.setAdapter(arrayAdapter);

        rate1.setText(ctx.getString(R.string.rate_1, LocalPreferenceManager.getInstance(ctx).getString("tax_title", "")));
        rate2.setText(ctx.getString(R.string.rate_2, LocalPreferenceManager.getInstance(ctx).getString("tax_title", "")));

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void show(VATGroup tvaCode) {
        this.tvaCode = tvaCode;
        // A null group means a new entry; a non-null one keeps its id so validate() can build an
        // update instead of an add.
        isEditing = tvaCode != null;
        this.reset();
        load();
        show();
    }

    public void reset() {
        name.setText("");
        p1.setText(String.valueOf(100));
        p2.setText(String.valueOf(0));
        // With no rates there is nothing to select, so the selection calls are skipped.
        if (!tvaRates.isEmpty()) {
            spinner.setSelection(0);
            spinner2.setSelection(0);
        }
    }

    private void validate() {
        try {
            // An empty or badly formatted percentage, such as "12,5", makes Float.valueOf throw
            // NumberFormatException, which lands in the catch and shows the entry-error alert.
            float p1 = Float.valueOf(this.p1.getText().toString());
            float p2 = Float.valueOf(this.p2.getText().toString());
            String name = this.name.getText().toString().trim().toUpperCase(Locale.getDefault());
            // With an empty rate list the spinners report no selected position (-1), so this get()
            // throws and is caught the same way as bad input.
            TvaRate rate1 = tvaRates.get(spinner.getSelectedItemPosition());
            TvaRate rate2 = tvaRates.get(spinner2.getSelectedItemPosition());
            if (isEditing) {
                VATGroup tvaCode = new VATGroup(this.tvaCode.getId(), name, rate1, rate2, p1, p2);
                onUpdate(tvaCode);
            } else {
                VATGroup tvaCode = new VATGroup(name, rate1, rate2, p1, p2);
                onAdd(tvaCode);
            }
        } catch (Exception e) {
            MyAlertDialog alertDialog = new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null);
            alertDialog.show();
        }
    }

    private void load() {
        if (!isEditing)
            return;
        name.setText(tvaCode.getName());
        p1.setText(String.valueOf(tvaCode.getPercentTva1()));
        p2.setText(String.valueOf(tvaCode.getPercentTva2()));
        // Each spinner ends on the last rate whose id matches; if none matches, it keeps the first
        // position set by reset().
        for (int i = 0; i < tvaRates.size(); i++) {
            if (tvaCode.getIdTva1() == tvaRates.get(i).getId())
                spinner.setSelection(i);
            if (tvaCode.getIdTva2() == tvaRates.get(i).getId())
                spinner2.setSelection(i);
        }
    }

    /*
        Callbacks
     */
    public abstract void onAdd(VATGroup tvaCode);

    public abstract void onUpdate(VATGroup tvaCode);
}
