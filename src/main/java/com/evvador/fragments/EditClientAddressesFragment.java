/*
 * Shows the addresses a client has in the local database and sends deletions and address edits to
 * the server through synchronization. onCreateView builds the list and a Handler whose callbacks
 * react to server replies: each close the progress dialog, and the add and delete callbacks write
 * the reply into the local address table before calling initialize. initialize re-reads the
 * client's addresses into the one list that the adapter was built with, then picks between the
 * list and the empty view. delete and editAddress both pass that same handler and progress dialog
 * on, so every reply comes back to these callbacks.
 */
package com.evvador.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvador.R;
import com.evvador.adapter.ClientAddressRecyclerAdapter;
import com.evvador.datas.clients.Addresse;
import com.evvador.dialogs.AddressDialog;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.http._ClientSync;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class EditClientAddressesFragment extends Fragment {

    public static final String TAG = "EditClientAddressesFrag";


    /**
     * The addresses list below is the object handed to the adapter, so initialize refills it in
     * place instead of replacing it.
     */
    private RecyclerView clientAddressesRecyclerView;
    private ClientAddressRecyclerAdapter clientAddressRecyclerAdapter;
    private ProgressDialog progressDialog;
    private Activity activity;
    private long argumentIdClient;
    private ArrayList<Addresse> addresses;
    private LinearLayout emptyView;
    private AddressDialog addressDialog;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_client_addresses, container, false);
        activity = getActivity();
        progressDialog = new ProgressDialog(activity,null);
        addresses = new ArrayList<>();

        clientAddressesRecyclerView = (RecyclerView) view.findViewById(R.id.clientAddressesRecyclerView);
        clientAddressesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        clientAddressRecyclerAdapter = new ClientAddressRecyclerAdapter(this, addresses);
        clientAddressesRecyclerView.setAdapter(clientAddressRecyclerAdapter);

        // getArguments must not be null here; with no CLIENT entry the id falls back to 0 and the
        // addresses are queried for client 0.
        argumentIdClient =  this.getArguments().getLong("CLIENT", 0L);

        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);


            // Replies from Synchronization and AddressDialog reach the fragment only through this
            // handler, and EditDataHandler dispatches them to the callbacks below.
            handler = new Handler(new EditDataHandler(activity,progressDialog){
                @Override
                public void onShowMessage(int success) {

                }

                @Override
                public void onAdded(JSONObject response) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    // addressDialog is only assigned in editAddress, so an add reply expects
                    // editAddress to have opened the dialog first.
                    addressDialog.dismiss();
                    try {
                        // The reply carries the whole address array under "list" and the owning
                        // client id under "client"; if either key is missing the insert is skipped
                        // and a retry alert shows, but initialize still runs.
                        AppSingleton.getInstance().database.clientAddresseHelper.insert(response.getJSONArray("list"), response.getLong("client"));
                    } catch (JSONException e) {
                        AlertView.showAlert(activity.getString(R.string.error),getString(R.string.error_retry),activity,null);
                    }
                    initialize();
                }

                @Override
                public void onDeleted(JSONObject response) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        // The local row is removed by the "id" that the server echoes back, not by
                        // the Addresse the user tapped.
                        AppSingleton.getInstance().database.clientAddresseHelper.delete(response.getLong("id"));
                    } catch (JSONException e) {
                        AlertView.showAlert(activity.getString(R.string.error),getString(R.string.error_retry),activity,null);
                    }
                    initialize();
                }

                @Override
                public void onSynchronized(JSONObject response) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onSynchronizeError(JSONObject error) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    AlertView.showAlert(activity.getString(R.string.error),getString(R.string.error_synchronize),activity,null);
                }

                @Override
                public void onAddError(JSONObject error) {

                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        // The server's own "message" text is shown; if the error object lacks it,
                        // the generic retry text is used instead.
                        AlertView.showAlert(activity.getString(R.string.error),error.getString("message"),activity,null);
                    } catch (JSONException e) {
                        AlertView.showAlert(activity.getString(R.string.error),getString(R.string.error_retry),activity,null);
                    }
                }

            });





        initialize();
        return view;
    }

    public void initialize(){


        // Clearing and refilling rather than assigning a new list keeps the adapter pointing at
        // the data it displays.
        addresses.clear();
        addresses.addAll(AppSingleton.getInstance().database.clientAddresseHelper.getForClient(argumentIdClient));
        clientAddressRecyclerAdapter.notifyDataSetChanged();

        // Exactly one of the two views is visible: an empty result hides the list and shows
        // emptyView, any row does the reverse.
        if(addresses.size()>0){
            emptyView.setVisibility(View.GONE);
            clientAddressesRecyclerView.setVisibility(View.VISIBLE);
        }else{
            clientAddressesRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    public void delete(final Addresse address){
        // The delete request is built and sent only inside the confirm callback, so cancelling
        // sends nothing.
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), activity, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();

                ContentValues content = new ContentValues();
                content.put(Synchronization.ACTION,Synchronization.DELETE);
                content.put(Synchronization.TYPE,_ClientSync.CLIENT_ADDRESSES);
                // The id is sent as a string, for example id 42 becomes "42".
                content.put(Synchronization.ID,String.valueOf(address.getId()));

                Synchronization.operate(activity, Synchronization.DELETE, handler, content);

                return null;
            }
        },null);
    }

    public void editAddress(Addresse addresse) {
        // A new dialog is created on each call and kept in addressDialog so that onAdded can close
        // the most recent one.
        addressDialog = new AddressDialog(getActivity(), argumentIdClient,progressDialog, handler, addresse);
        addressDialog.show();
    }

}
