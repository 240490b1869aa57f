/*
 * Shows client groups in a vertical RecyclerView filled by a background load. onCreateView builds
 * the adapter over an empty list and starts the first load through _initialize. LoadTask empties
 * the adapter's group list on the UI thread and appends every group from clientGroupHelper in the
 * background. It then notifies the adapter on the UI thread so the rows appear.
 */
package com.evvador.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvador.R;
import com.evvador.adapter.ClientGroupRecyclerAdapter;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

/**
 * Fenêtre listant les groupes de clients.
 */
public class ClientGroupListFragment extends Fragment {

    public static final String TAG = "ClientGroupListFragment";

    private RecyclerView recyclerView;
    private ClientGroupRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "onCreateView is called");

        View view = inflater.inflate(R.layout.fragment_client_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.listViewClients);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ClientGroupRecyclerAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);





        _initialize();

        return view;
    }

    @SuppressWarnings("unchecked")
    public void _initialize() {
        if (recyclerView != null) {
            new LoadTask().execute();
        }
    }

    class LoadTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here means a reload replaces the groups rather than appending a second
            // copy. The String[] result is always null and carries nothing.
            adapter.getGroups().clear();
        }

        @Override
        protected String[] doInBackground(Integer... params) {


            adapter.getGroups().addAll(AppSingleton.getInstance().database.clientGroupHelper.get());

            return null;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            super.onPostExecute(result);

            adapter.notifyDataSetChanged();

        }

    }

}
