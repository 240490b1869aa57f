/*
 * Lists a client's advance payments, but only for a client that has a cloud id. onCreateView looks
 * the client up from the CLIENT argument and calls load only when that cloud id is positive. load
 * asks the host activity to initialize, clears any earlier adapter, and starts
 * GetAdvancePaymentTask. The task builds a new adapter from the database on a background thread
 * and attaches it to the list on the UI thread.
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
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.adapter.AdvancePaymentRecyclerAdapter;
import com.evvador.datas.clients.Client;
import com.evvador.utility.AppSingleton;

import org.json.JSONObject;

public class EditClientAdvancePaymentFragment extends Fragment {

    public static final String TAG = "EditClientAdvancePFrag";

    private RecyclerView advancePaymentRecyclerView;
    private AdvancePaymentRecyclerAdapter advancePaymentRecyclerAdapter;
    private Client clientToEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_advance_payment, container, false);

        advancePaymentRecyclerView = (RecyclerView) view.findViewById(R.id.advancePaymentRecyclerView);
        advancePaymentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The -1 default means a missing argument, like any id of 0 or below, leaves the list
        // without an adapter.
        long idClient = this.getArguments().getLong("CLIENT", -1L);
        if(idClient>0){
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(idClient);

            if(clientToEdit.getCloudId()>0)
                load();
        }

        return view;
    }

    public void load(){
        ((EditClientActivity)getActivity()).initialize();
        if(advancePaymentRecyclerAdapter!=null)
            advancePaymentRecyclerAdapter.clear();

        GetAdvancePaymentTask getAdvancePaymentTask = new GetAdvancePaymentTask();
        getAdvancePaymentTask.execute();
    }

    public class GetAdvancePaymentTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // The database is queried by the client's cloud id, not its local id; only the adapter
            // is created here, since views may be touched only on the UI thread.
            advancePaymentRecyclerAdapter = new AdvancePaymentRecyclerAdapter(EditClientAdvancePaymentFragment.this, clientToEdit,AppSingleton.getInstance().database.advancePaymentHelper.get(clientToEdit.getCloudId(), -99L, true));

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject r) {
            // Attaching here on the UI thread replaces whatever adapter an earlier load set.
            advancePaymentRecyclerView.setAdapter(advancePaymentRecyclerAdapter);
        }
    }

}
