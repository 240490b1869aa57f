/*
 * Prints a justificatif for a note from a count, a unit amount, a label and a service number. The
 * note's total including tax is read once, at construction. The minus and plus buttons move the
 * count between 1 and 30 and reset the amount to the total divided by the count. print() validates
 * the count, the amount and the label, and stores the label in preferences for next time. It then
 * passes everything to the print service and closes the dialog.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

public class JustificatifDialog extends MyDialog {

    public static String TAG = "JustificatifDialog";
    private Context ctx;
    private NumberPicker numberPickerService;
    private EditText nb;
    private EditText libelle;
    private EditText amount;
    private Button lessBtn;
    private Button moreBtn;

    /**
     * Snapshot of note.totalTTC taken in the constructor; later changes to the note do not reach
     * the amount calculations.
     */
    private double totalTTC;
    private Note note;

    public JustificatifDialog(final Context c, final Note note) {
        super(c, View.inflate(c, R.layout.justificatif_dialog, null));

        setTitle(R.string.justificatifs);

        this.ctx = c;
        this.note = note;

        this.totalTTC = note.totalTTC;
        Log.d(TAG, "JustificatifDialog note " + totalTTC);

        numberPickerService = (NumberPicker) getView().findViewById(R.id.numberPicker1);
        nb = (EditText) getView().findViewById(R.id.numberPicker2);
        libelle = (EditText) getView().findViewById(R.id.editText1);
        amount = (EditText) getView().findViewById(R.id.editText2);

        lessBtn = (Button) getView().findViewById(R.id.lessBtn);
        moreBtn = (Button) getView().findViewById(R.id.moreBtn);

        InfoNote peopleCount = note.getPeopleInformation(c);
        // The service picker runs from 1 to the note's people count when the note has that
        // information, and to 99 otherwise.
        this.numberPickerService.setMaxValue(peopleCount != null ? Integer.valueOf(peopleCount.getValue()) : 99);
        this.numberPickerService.setMinValue(1);
        this.numberPickerService.setWrapSelectorWheel(false);
        // Starts at count 1 with the full total as the amount.
        this.nb.setText("1");
        this.amount.setText(totalTTC + "");
        // Restores the label saved by the last print, or a default when none is saved.
        this.libelle.setText(LocalPreferenceManager.getInstance(c).getString("justificatif_libelle", "prestation(s)"));

        this.lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value;
                try {
                    // A non-numeric count typed into the field makes the button do nothing.
                    value = Integer.valueOf(nb.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Decrementing stops at 1, which also keeps the division away from zero. Example:
                // a total of 90 at count 3 becomes count 2 with amount 45.
                if (value > 1) {
                    value--;
                    nb.setText(String.valueOf(value));
                    amount.setText("" + Tools.round(totalTTC / value, 2));
                }
            }
        });

        this.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value;
                try {
                    value = Integer.valueOf(nb.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // The count is capped at 30 here, independently of the service picker's maximum.
                if (value < 30) {
                    value++;
                    nb.setText(String.valueOf(value));
                    amount.setText("" + Tools.round(totalTTC / value, 2));
                }
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        // Any editor action on the amount field prints, not only Done.
        this.amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                print();
                return false;
            }
        });
        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Just dismisses; it serves both the negative button and the end of a successful print.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    public void print() {
        int nb;
        double unitAmount;
        try {
            nb = Integer.valueOf(this.nb.getText().toString());
            unitAmount = Double.valueOf(this.amount.getText().toString());
        } catch (NumberFormatException e) {
            AlertView.showError(R.string.error_retry, ctx);
            return;
        }
        // Rejects an empty label, or an amount whose total over all copies exceeds the note total.
        // 33.33 × 3 = 99.99 passes against 100.00, while 33.34 × 3 = 100.02 fails. A non-numeric
        // count or amount shows the error above.
        if (this.libelle.getText().toString().trim().isEmpty() || !(Tools.round(unitAmount * nb, 2) <= Tools.round(totalTTC, 2))) {
            AlertView.showError(R.string.error_retry, ctx);
            return;
        }
        // The label is stored trimmed before printing and then read back from preferences as the
        // label argument.
        LocalPreferenceManager.getInstance(ctx).putString("justificatif_libelle", this.libelle.getText().toString().trim());

        // The amount is parsed again from the field rather than taken from unitAmount. The service
        // number comes from the picker, and the count from the nb field.
        AppSingleton.getInstance().printService.justificatif(
                note,
                nb,
                this.numberPickerService.getValue(),
                Double.valueOf(this.amount.getText().toString()),
                LocalPreferenceManager.getInstance(ctx).getString("justificatif_libelle", ""));

        cancel();
    }
}
