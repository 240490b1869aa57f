/*
 * Builds the rubric list for the order screen and binds it to whichever rubric widget the layout
 * contains. doInBackground fills the list, putting the pseudo-rubrics first and then the database
 * rubrics for the sale method. onPostExecute picks the rubric to preselect and binds either a
 * Spinner or a RecyclerView. With the Spinner, each selection starts a LoadOrderableTask for that
 * rubric id. With the RecyclerView, a RubricRecyclerAdapter holds the selection that getSelected
 * reports.
 */
package com.evvador.asynctask;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.activities.TakeOrderInterface;
import com.evvador.adapter.RubricRecyclerAdapter;
import com.evvador.datas.Rubric;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description :
 * Load rubrics on ArrayList
 */

public class LoadRubricsTask extends AsyncTask<Integer, Void, Void> {

    private TakeOrderInterface activity;

    private RubricRecyclerAdapter rubricAdapter;

    private List<Rubric> arrayListForRubrics;

    private RecyclerView recyclerViewForRubrics;
    private Spinner spinnerForRubrics;

    /**
     * A value above 0 limits the rubrics to that sale method; any other value loads them through
     * getAll(0).
     */
    private long saleMethod;

    public LoadRubricsTask(TakeOrderInterface context, long salemethodSelected){
        this.activity = context;
        this.saleMethod = salemethodSelected;
    }

    public List<Rubric> getArrayListForRubrics() {
        return arrayListForRubrics;
    }

    public long getSelected() {
        // Returns the id of the adapter's selected rubric, using position 0 when the selection is
        // negative. It returns 0 while rubricAdapter is null, which is the case in the spinner
        // layout and before onPostExecute runs.
        return (rubricAdapter != null) ? arrayListForRubrics.get((rubricAdapter.getSelected() >= 0) ? rubricAdapter.getSelected() : 0).getId() : 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The list is created on the main thread before doInBackground adds to it.
        if (arrayListForRubrics == null) {
            arrayListForRubrics = new ArrayList<>();
        }
    }

    @Override
    protected Void doInBackground(Integer... number) {

        // The list is filled only when empty, so the pseudo-rubrics are not added twice.
        if (arrayListForRubrics.isEmpty()) {

            // The pseudo-rubrics come first: VIEW_ALL, then VIEW_FAVORITES when HAS_FAVORITES.
            // LoadOrderableTask.getArray checks these ids.
            arrayListForRubrics.add(new Rubric(Rubric.VIEW_ALL, activity.getContext().getString(R.string.view_all).toUpperCase(Locale.getDefault()), null, null));

            if (TakeNoteActivity.HAS_FAVORITES) {
                arrayListForRubrics.add(new Rubric(Rubric.VIEW_FAVORITES, activity.getContext().getString(R.string.favorites).toUpperCase(Locale.getDefault()), null, null));
            }

            if (saleMethod > 0) {
                arrayListForRubrics.addAll(AppSingleton.getInstance().database.rubricHelper.getForSaleMethod(saleMethod));
            } else {
                arrayListForRubrics.addAll(AppSingleton.getInstance().database.rubricHelper.getAll(0));
            }

        }

        return null;
    }

    private int getRubricToSelect() {
        // By default the index is 1 when favorites exist, which is the FAVORITES entry, and 0
        // (VIEW_ALL) otherwise. The first rubric flagged as favorite overrides this; for example,
        // if the entry at index 2 is the first flagged one, index 2 is chosen.
        int rubricPosition = ((TakeNoteActivity.HAS_FAVORITES) ? 1 : 0);

        for(int i=0; i < arrayListForRubrics.size(); i++) {
            final Rubric rubric = arrayListForRubrics.get(i);

            if (rubric.isFavorite()) {
                rubricPosition = i;
                break;
            }
        }

        return rubricPosition;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        final int rubricToSelect = getRubricToSelect();

        // The views are looked up only after the list is ready. If the layout has both, the
        // spinner branch wins.
        spinnerForRubrics = (Spinner)activity.getContext().findViewById(R.id.spinner_order_rubric);
        recyclerViewForRubrics = (RecyclerView)activity.getContext().findViewById(R.id.listview_order_rubric);

        if (spinnerForRubrics != null) {
            // on crée une ArrayAdapter (pour notre spinner) avec notre ArrayList qui stockera
            // les rubriques a afficher
            ArrayAdapter<Rubric> dataAdapter = new ArrayAdapter<>(activity.getContext(), android.R.layout.simple_spinner_item, arrayListForRubrics);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerForRubrics.setAdapter(dataAdapter);

            spinnerForRubrics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Each selection starts a new LoadOrderableTask, because an AsyncTask instance
                    // can run only once.
                    new LoadOrderableTask(activity).execute(arrayListForRubrics.get(position).getId());
                }
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            // The selection is applied after the adapter and listener are attached.
            spinnerForRubrics.setSelection(rubricToSelect);

        } else if(recyclerViewForRubrics != null){
            // on crée un RubricRecyclerAdapter (pour notre RecyclerView) avec notre ArrayList qui stockera
            // les rubriques a afficher
            rubricAdapter = new RubricRecyclerAdapter(activity, arrayListForRubrics, android.R.layout.simple_list_item_1);

            recyclerViewForRubrics.setAdapter(rubricAdapter);
            recyclerViewForRubrics.setLayoutManager(new LinearLayoutManager(activity.getContext()));

            // Only this branch creates rubricAdapter, so only here does getSelected report a real
            // selection.
            rubricAdapter.setSelected(rubricToSelect);
        }
    }
}
