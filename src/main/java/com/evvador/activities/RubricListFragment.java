/*
 * Shows the rubric list with a product search field for the activity behind TakeOrderInterface,
 * which it reads through getActivity. initialize must be called before any typing, because the
 * text watcher reads the selected rubric from the task that initialize creates. Typed text reloads
 * the orderable items for that rubric, filtered or unfiltered.
 */
package com.evvador.activities;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.asynctask.LoadOrderableTask;
import com.evvador.asynctask.LoadRubricsTask;

import java.util.Locale;

public class RubricListFragment extends Fragment {
    private EditText editTextForSearchProduct;
    private LoadRubricsTask loadRubricTask;
    private TakeOrderInterface rootActivity;

    public LoadRubricsTask getLoadRubricTask() {
        return loadRubricTask;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rubric_list, container, false);

        editTextForSearchProduct = view.findViewById(R.id.searchProduct);
        rootActivity = (TakeOrderInterface) getActivity();

        if(editTextForSearchProduct != null) {
            // A click on a non-empty field clears it, and that change fires onTextChanged with
            // empty text, which reloads the unfiltered items.
            editTextForSearchProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    if(!editTextForSearchProduct.getText().toString().isEmpty()) // si world non vide, on l'efface
                        editTextForSearchProduct.setText("");
                }
            });

            editTextForSearchProduct.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only the trimmed, upper-cased length decides; the untrimmed original text is
                    // what gets passed to the task.
                    String keyWorld = s.toString().trim().toUpperCase(Locale.getDefault());

                    // "ab" loads nothing, "abc" loads items matching the text, and an empty field
                    // loads the rubric's full list.
                    if(keyWorld.length() > 2) {
                        new LoadOrderableTask(rootActivity, s.toString()).execute(loadRubricTask.getSelected());
                    }
                    else if(keyWorld.length() == 0) { // its empty
                        new LoadOrderableTask(rootActivity).execute(loadRubricTask.getSelected());
                    }
                }
            });
        }
        return view;
    }

    /**
     * Clearing the field reloads the full list through the watcher; the keyboard is then hidden
     * and focus removed, even when the field was already empty.
     */
    public void resetSearchField() {
        if(editTextForSearchProduct != null) {
            if(!editTextForSearchProduct.getText().toString().isEmpty())
                editTextForSearchProduct.setText(""); // ca va provoquer l'affichage des produits
            InputMethodManager imm = (InputMethodManager)rootActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextForSearchProduct.getWindowToken(), 0);
            editTextForSearchProduct.clearFocus();
        }
    }

    /**
     * Reads the sale method id from the activity's bundle, keeping -99 when there is no bundle,
     * then starts loading rubrics for that id and resets the search field.
     */
    public void initialize() {
        long saleMethodId = -99;

        if(rootActivity.getBundle() != null) {
            // Bundle.getLong returns 0 when the key is missing.
            saleMethodId = rootActivity.getBundle().getLong("SALE_METHOD");
        }

        this.loadRubricTask = new LoadRubricsTask(rootActivity,  saleMethodId);
        this.loadRubricTask.execute();

        resetSearchField();
    }
}
