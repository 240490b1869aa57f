/*
 * Fills the product list of a TakeOrderInterface screen with orderables that either match a search
 * text or belong to a chosen rubric. onPreExecute shows the progress bar and empties the adapter.
 * doInBackground uses getSearch when a search string was given, and otherwise getArray with the
 * first rubric id passed to execute. onPostExecute adds the list kept in loaded and hides the
 * progress bar. The source list is the cached orderables for the ticket's sale method when that id
 * is above 0, and the product stocks from the database otherwise.
 */
package com.evvador.asynctask;

import android.os.AsyncTask;
import android.view.View;

import com.evvador.activities.TakeOrderInterface;
import com.evvador.datas.Orderable;
import com.evvador.datas.Rubric;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Locale;

public class LoadOrderableTask extends AsyncTask<Long, Void, Integer> {

    public static final String TAG = "LoadOrderableTask";

    private TakeOrderInterface activity;
    private String search;
    private ArrayList<Orderable> loaded;

    public LoadOrderableTask(TakeOrderInterface context) {
        this.activity = context;
        // A null search makes doInBackground use rubric mode.
        search = null;
    }

    public LoadOrderableTask(TakeOrderInterface context, String search) {
        this.activity = context;
        // The search text is trimmed and upper-cased once so getSearch can compare it with
        // upper-cased names; for example, " cola " becomes "COLA". A null argument throws here.
        this.search = search.trim().toUpperCase(Locale.getDefault());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        activity.getProgressBar().setVisibility(View.VISIBLE);

        activity.getRecyclerViewAdapterForProducts().getArrayList().clear();
        activity.getRecyclerViewAdapterForProducts().updateData();

        // Reset before each load; only getFavorites sets it back to true.
        activity.getRecyclerViewAdapterForProducts().favoriteMode = false;
    }

    public ArrayList<Orderable> getSearch() {

        ArrayList<Orderable> listContainsSearch = new ArrayList<>();

        ArrayList<Orderable> orderables;

        // A sale method id of 0 or less falls back to stock products instead of the
        // per-sale-method cache.
        if (activity.getContext().getTicket().getSaleMethod().getId() > 0) {
            orderables = AppSingleton.getInstance().orderables.get(activity.getContext().getTicket().getSaleMethod().getId());
        } else {
            orderables = AppSingleton.getInstance().database.productHelper.getStocks();
        }

        if (orderables != null) {
            for (Orderable orderable : orderables) {
                // A match is a substring test on the short name or the full name, both upper-cased
                // with the default locale, so a search that is empty after trimming matches every
                // orderable.
                if (orderable.getShortName().toUpperCase(Locale.getDefault()).contains(search) ||
                        orderable.getName().toUpperCase(Locale.getDefault()).contains(search)) {
                    listContainsSearch.add(orderable);
                }
            }
        }

        return listContainsSearch;
    }

    private ArrayList<Orderable> getFavorites() {

        // Set so that the adapter treats this load as the favorites view.
        activity.getRecyclerViewAdapterForProducts().favoriteMode = true;

        ArrayList<Orderable> favoriteProducts = new ArrayList<>();

        // Unlike getArray, favorites always read the sale-method cache with no stock fallback, and
        // a null cache entry gives an empty list.
        ArrayList<Orderable> orderables = AppSingleton.getInstance().orderables.get(activity.getContext().getTicket().getSaleMethod().getId());

        if (orderables != null) {
            for (Orderable orderable : orderables) {
                if (orderable.isFavorite()) {
                    favoriteProducts.add(orderable);
                }
            }
        }

        return favoriteProducts;
    }

    /**
     * Get products to show
     * @return an Array List of orderables
     */
    private ArrayList<Orderable> getArray(long rubricSelected){

        // VIEW_FAVORITES is the favorites entry added by LoadRubricsTask.
        if (rubricSelected == Rubric.VIEW_FAVORITES) {
            return getFavorites();
        }

        ArrayList<Orderable> orderableToAdd = new ArrayList<>();

        ArrayList<Orderable> orderables;

        if (activity.getContext().getTicket().getSaleMethod().getId() > 0) {
            orderables = AppSingleton.getInstance().orderables.get(activity.getContext().getTicket().getSaleMethod().getId());
        } else {
            orderables = AppSingleton.getInstance().database.productHelper.getStocks();
        }

        if (orderables != null) {
            for (Orderable orderable : orderables) {

                // VIEW_ALL is the "view all" entry. It keeps only orderables whose rubric is above
                // 0, so rubric 0 or negative never shows.
                if(rubricSelected == Rubric.VIEW_ALL && orderable.getRubric() > 0) {
                    orderableToAdd.add(orderable);
                } else if (orderable.getRubric() == rubricSelected) {
                    orderableToAdd.add(orderable);
                }
            }
        }

        return orderableToAdd;
    }

    @Override
    protected Integer doInBackground(Long... rubricIDs) {

        if (search != null){
            loaded = getSearch();
        } else {
            // Only the first rubric id is used, so execute must be given at least one.
            loaded = getArray(rubricIDs[0]);
        }

        // The return value is constant; the results reach onPostExecute through the loaded field.
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        activity.getRecyclerViewAdapterForProducts().getArrayList().addAll(loaded);
        activity.getRecyclerViewAdapterForProducts().updateData();

        activity.getProgressBar().setVisibility(View.GONE);
    }
}
