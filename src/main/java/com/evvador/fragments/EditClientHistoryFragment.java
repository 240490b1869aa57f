/*
 * Shows a client's ticket history in a RecyclerView. onCreateView binds an empty list to the
 * adapter, looks the client up by its id argument and, if found, starts GetClientHistoryTask. The
 * task sends a notes request for the client, parses the reply into Note objects, adds them to the
 * same list and refreshes the adapter.
 */
package com.evvador.fragments;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.TicketRecyclerAdapter;
import com.evvador.datas.Note;
import com.evvador.datas.clients.Client;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditClientHistoryFragment extends Fragment {

    public static final String TAG = "EditClientHistFrag";
    private Client clientToEdit;
    private RecyclerView historyRecyclerView;
    private ArrayList<Note> tickets;
    private TicketRecyclerAdapter ticketRecyclerAdapter;

    public EditClientHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "onCreateView is called");
        View view = inflater.inflate(R.layout.fragment_edit_client_history, container, false);

        historyRecyclerView = view.findViewById(R.id.historyRecyclerView);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps this list, and the task clears and appends to it in place, so
        // replacing the list object would disconnect it from the screen.
        tickets = new ArrayList<Note>();
        ticketRecyclerAdapter = new TicketRecyclerAdapter(getActivity(), tickets);
        historyRecyclerView.setAdapter(ticketRecyclerAdapter);

        if(getArguments().getLong("CLIENT") > 0){
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(getArguments().getLong("CLIENT"));
        }
        // Without a client there is no history to fetch, and the list stays empty.
        if(clientToEdit != null)
            new GetClientHistoryTask().execute();

        return view;
    }


    /**
     * onPreExecute and onPostExecute run on the main thread and share the list with the adapter.
     * Only the HTTP request runs in the background, using the parameters built beforehand in nvps.
     */
    public class GetClientHistoryTask extends AsyncTask<JSONObject, Void, JSONObject> {

        public static final String TAG = "GetClientHistoryTask";
        private ContentValues nvps;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            nvps = new ContentValues();

            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put("action", Synchronization.GET);
            nvps.put("type", Synchronization.NOTES);
            // The server is queried with the client's cloud id, not the local database id taken
            // from the arguments.
            nvps.put("client", String.valueOf(clientToEdit.getCloudId()));

            // Clearing before the request keeps a repeated run from duplicating entries.
            tickets.clear();
        }


        @Override
        protected JSONObject doInBackground(JSONObject... params) {

            MyHttpConnection httpPost = new MyHttpConnection(getActivity());
            return httpPost.launchURLRequest("https://www.pos-service.example/api.php", nvps) ;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // A fragment left before the reply has no screen to show it on.
            if (!isAdded())
                return;

            if(result != null) {

                Log.e(TAG, result.toString());

                try {
                    // Notes are added one at a time, so a JSONException stops at the failing entry
                    // and keeps the notes parsed before it.
                    JSONArray jsonArray = result.getJSONArray(Synchronization.NOTES);
                    for(int i = 0 ; i < jsonArray.length() ; i++){
                        tickets.add(Note.fromJSON(jsonArray.getJSONObject(i), getActivity()));
                    }
                } catch (JSONException e) {
                    AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "JSONException : "+e.getMessage());
                }

            } else {
                // A null reply shows a connection error toast and leaves the list empty, since it
                // was cleared in onPreExecute.
                Toast.makeText(getActivity(), getString(R.string.error_internet_ok), Toast.LENGTH_SHORT).show();
            }

            // The refresh runs on every path, so a cleared or partly filled list is always
            // redrawn.
            ticketRecyclerAdapter.notifyDataSetChanged();
        }

    }
}
