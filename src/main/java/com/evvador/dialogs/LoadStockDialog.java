/*
 * Lets the user start a new stock screen or open one from a saved stock model picked in a spinner,
 * and the dialog shows itself at the end of the constructor. Models come from the stock model
 * helper, called with false, and the model section is hidden when the list is empty. Loading a
 * model opens the stock screen with that model's id, closes the dialog and calls onValid. Creating
 * a new one opens the screen with -99 and does not call onValid.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.stock.StockModel;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.StockUtility;

import java.util.ArrayList;

public abstract class LoadStockDialog extends MyDialog {

    private static String TAG = "LoadStockDialog";

    protected Activity context;
    private AlertDialog dialog;
    private Button btnNewModel;
    private Button btnLoadModel;
    private Spinner spinnerModels;
    private LinearLayout layoutModel;

    public LoadStockDialog(final Activity c) {
        super(c, View.inflate(c, R.layout.dialog_load_stock, null));
        setNeutralVisibility(View.GONE);
        setPositiveVisibility(View.GONE);

        btnNewModel = (Button) getView().findViewById(R.id.btnNewModel);
        btnLoadModel = (Button) getView().findViewById(R.id.btnLoadModel);
        spinnerModels = (Spinner) getView().findViewById(R.id.spinnerModels);
        layoutModel = (LinearLayout) getView().findViewById(R.id.layoutModel);

        final ArrayList<StockModel> modelArrayList = AppSingleton.getInstance().database.stockModelHelper.get(false);
        spinnerModels.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, modelArrayList));

        btnNewModel.setOnClickListener(view -> {
            dismiss();
            StockUtility.openStockScreen(c, 0, -99L);
        });

        btnLoadModel.setOnClickListener(view -> {
            // The spinner position indexes the same list handed to the adapter, so the position
            // and the model line up.
            StockUtility.openStockScreen(c, 0, modelArrayList.get(spinnerModels.getSelectedItemPosition()).getId());
            dismiss();
            onValid();
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (modelArrayList.isEmpty()) {
            layoutModel.setVisibility(View.GONE);
        }
        // Building the dialog already shows it, so callers need not call show().
        show();
    }

    public abstract void onValid();
}
