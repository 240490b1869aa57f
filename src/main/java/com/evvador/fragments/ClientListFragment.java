/*
 * Shows clients of one type in a grid and loads ClientRecyclerAdapter.COUNT rows at a time as the
 * user scrolls. The type comes from the "TYPE" argument and the search filter from ClientActivity;
 * both feed every page query. onStart resets to page 0, and the endless-scroll listener asks for
 * later pages. Each page is loaded by a LoadTask that collects rows in the background and appends
 * them to the adapter on the UI thread. Clicks and long clicks hand the client's id or cloud id to
 * the activity, depending on the activity's mode.
 */
package com.evvador.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.adapter.ClientRecyclerAdapter;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.EndlessRecyclerOnScrollListener;
import com.evvador.utility.ItemClickSupport;

import java.util.ArrayList;

/**
 * Fenêtre listant les clients, chargés page par page au défilement.
 */
public class ClientListFragment extends Fragment {

    public static final String TAG = "ClientListFragment";

    protected RecyclerView clientsList;
    protected ClientRecyclerAdapter adapter;
    protected GridLayoutManager linearLayoutManager;
    protected EndlessRecyclerOnScrollListener endlessRecycler;
    protected ClientActivity activity;
    private int type;

    /**
     * Position of the client last long-clicked for online deletion, read through
     * getCurrentDeletePosition. It stays -99 until such a long click happens.
     */
    private int currentDeletePosition = -99;

    public ClientRecyclerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentDeletePosition() {
        return currentDeletePosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_client_list, container, false);

        clientsList = (RecyclerView) view.findViewById(R.id.listViewClients);

        // The column count comes from the grid_datas integer resource, and the grid scrolls
        // vertically.
        linearLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_datas), GridLayoutManager.VERTICAL, false);

        activity = (ClientActivity) getActivity();

        adapter = new ClientRecyclerAdapter(activity, new ArrayList<>());

        // The listener passes its page counter to onLoadMore, and LoadTask turns page n into a row
        // offset of n * COUNT.
        endlessRecycler = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {

                AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "onLoadMore is called");

                new LoadTask(currentPage).execute();
            }

        };

        clientsList.setLayoutManager(linearLayoutManager);
        clientsList.setAdapter(adapter);
        clientsList.addOnScrollListener(endlessRecycler);

        // Reads the client type used in every page query. Bundle.getInt returns 0 when the "TYPE"
        // key is absent.
        type = getArguments().getInt("TYPE");

        ItemClickSupport.addTo(clientsList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // Instant-edit mode and the default case both open the editor; only ticket mode
                // returns the chosen client to the activity instead.
                if (activity.isInstantEdit()) {

                    activity._executeEditClient(adapter.getItem(position).getId());

                } else if (activity.isTicketMode()) {

                    activity._executeReturnClient(adapter.getItem(position).getId());

                } else {

                    activity._executeEditClient(adapter.getItem(position).getId());
                }

            }
        });

        ItemClickSupport.addTo(clientsList).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {

                // In ticket mode a long click edits the client. Otherwise only a client with a
                // cloud id above 0 can be deleted, and the online delete starts only when
                // clientHelper reports the client unused. The position is remembered even when the
                // delete does not start.
                if (activity.isTicketMode()) {

                    activity._executeEditClient(adapter.getItem(position).getId());

                } else {

                    if (adapter.getItem(position).getCloudId() > 0) {
                        currentDeletePosition = position;

                        if (!AppSingleton.getInstance().database.clientHelper.isUsed(adapter.getItem(currentDeletePosition).getId()))
                        activity._executeOnlineDelete(adapter.getItem(currentDeletePosition).getCloudId());
                    }

                }

                return true;
            }
        });

        return view;
    }

    /**
     * Restarts paging: the page counter goes back to 0 and the list is emptied and redrawn, then
     * page 0 is loaded. Because onStart calls this, the list is rebuilt each time the fragment
     * starts.
     */
    public void reset() {
        endlessRecycler.setCurrentPage(0);
        adapter.getClients().clear();
        adapter.notifyDataSetChanged();
        new LoadTask(0).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        reset();
    }

    class LoadTask extends AsyncTask<Integer, Void, String[]> {

        int offset;

        /**
         * Rows are gathered in the task's own list in the background and added to the adapter only
         * in onPostExecute. The adapter's list therefore changes only on the UI thread.
         */
        private final ArrayList loaded = new ArrayList();

        public LoadTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();



        }

        /**
         * The page number becomes a row offset. With a page size of 20, for example, page 2 reads
         * rows 40 to 59 that match the activity's filter and this fragment's type.
         */
        @Override
        protected String[] doInBackground(Integer... params) {




            // ClientRecyclerAdapter.COUNT clients par page
            loaded.addAll(AppSingleton.getInstance().database.clientHelper.get(activity.getFilter(), type, offset * ClientRecyclerAdapter.COUNT, ClientRecyclerAdapter.COUNT));


            return null;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            super.onPostExecute(result);

            adapter.getClients().addAll(loaded);
            adapter.notifyDataSetChanged();

        }

    }

}
