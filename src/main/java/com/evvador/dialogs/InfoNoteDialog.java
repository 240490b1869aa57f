/*
 * Builds one editable row for each given info note, fills it from the values already stored on the
 * note, and writes the edits back to the note on confirmation. Each row's text watcher writes the
 * trimmed text straight into its InfoNote object, so the list passed in holds the edited state
 * that save() later attaches to the note. Before saving, save() rejects a table number that the
 * database helper reports as already in use. It closes the dialog and calls the subclass's
 * onFinish only when the note reports valid information.
 */
package com.evvador.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.List;

public abstract class InfoNoteDialog extends MyDialog {

    public static final String TAG = "InfoNoteDialog";
    private Note myNote;
    protected Activity ctx;

    /**
     * The same InfoNote objects passed to the constructor; the rows change their values in place,
     * and save() stores this list on the note.
     */
    private List<InfoNote> infos;
    private EditText noteComment;

    public InfoNoteDialog(Activity c, Note _myNote, List<InfoNote> infoNotes) {
        super(c, View.inflate(c, R.layout.info_note_layout, null));

        myNote = _myNote;
        ctx = c;
        infos = infoNotes;

        noteComment = (EditText) getView().findViewById(R.id.comment);

        // Set once a compulsory empty field has taken focus, so only the first such field requests
        // it.
        boolean focused = false;

        for (int i = 0; i < infoNotes.size(); i++) {
            final InfoNote info = infoNotes.get(i);

            @SuppressLint("InflateParams")
            final LinearLayout layout = (LinearLayout) View.inflate(c, R.layout.info_note_view, null);
            final TextView textView = (TextView) layout.findViewById(R.id.TextView);
            final EditText editText = (EditText) layout.findViewById(R.id.EditText);

            // Fill in the value already stored on the note
            for (InfoNote i2 : _myNote.getInfoNotes())
                if (i2.getId() == info.getId()) {
                    // Rows are matched to stored values by id, and the first match wins. Copying
                    // the value into info as well keeps the stored value for a field the user
                    // never touches, because save() replaces the note's whole list. Any exception,
                    // such as a null value reaching trim, is logged and leaves the field empty.
                    try {
                        editText.setText(i2.getValue().trim());
                        info.setValue(i2.getValue().trim());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                    break;
                }

            // Selecting all on focus lets typing replace a prefilled value.
            editText.setSelectAllOnFocus(true);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action saves; returning false lets the editor carry on with
                    // its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        save();
                    }

                    return false;
                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Highlights the focused row and restores black text on a transparent
                    // background when focus leaves it.
                    if (hasFocus) {
                        editText.setTextColor(c.getResources().getColor(R.color.white));
                        textView.setTextColor(c.getResources().getColor(R.color.white));
                        layout.setBackground(ContextCompat.getDrawable(c, R.drawable.background_info_note_list));
                    } else {
                        editText.setTextColor(c.getResources().getColor(R.color.black));
                        textView.setTextColor(c.getResources().getColor(R.color.black));
                        layout.setBackgroundColor(c.getResources().getColor(android.R.color.transparent));
                    }
                }
            });

            String it = info.getName();
            textView.setText(it);
            // Only the first sale method entry decides whether the field is compulsory. An empty
            // list throws here.
            if (info.getSaleMethods().get(0).isCompulsory()) {
                // Example: with compulsory fields A (filled) and B (empty), only B requests focus,
                // and any later empty compulsory field does not.
                if (!focused && editText.getText().toString().isEmpty()) {
                    focused = true;
                    editText.requestFocus();
                }
                textView.setTypeface(null, Typeface.BOLD);
            }
            if (info.isNumeric())
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so info always holds the current trimmed text; the
                    // list reaches the note only through save().
                    info.setValue(s.toString().trim());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            ((LinearLayout) getView().findViewById(R.id.infoNoteLayout)).addView(layout);
            // When no compulsory empty field took focus, the last row gets focus on the final
            // iteration.
            if (i == (infos.size() - 1) && !focused)
                editText.requestFocus();
        }
        noteComment.setText(_myNote.getComment());

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The id of the info note that holds the table number is read from preferences, with -99
        // as the fallback when the key is unset.
        long tableID = LocalPreferenceManager.getInstance(ctx).getLong("table_info", -99L);
        for (InfoNote infoNote : infos) {
            Log.e(TAG, infoNote.getName() + " " + infoNote.getValue());
            // Only the table info note is checked. Its value is parsed as an integer and passed,
            // with the sale method id and the note id, to issetTable. A positive result means the
            // table is taken, so an alert shows and nothing is saved. A non-numeric value is only
            // logged, and the check is skipped.
            if (infoNote.getId() == tableID) {
                try {
                    long l = AppSingleton.getInstance().database.infoNoteHelper.issetTable(ctx, myNote.getSaleMethod().getId(), tableID, Integer.valueOf(infoNote.getValue()), myNote.getId());
                    if (l > 0) {
                        new MyAlertDialog(R.string.error, R.string.error_used_table, ctx, null).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException", e);
                }
            }
        }
        myNote.setComment(noteComment.getText().toString());
        myNote.setInfoNotes(infos);
        // When the note reports invalid information, the dialog stays open, but the comment and
        // the list have already been set on the note.
        if (myNote.hasValidInformations()) {
            dismiss();
            onFinish();
        }
    }

    public abstract void onFinish();
}
