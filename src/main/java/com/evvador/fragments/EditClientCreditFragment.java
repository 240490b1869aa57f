/*
 * Shows a client's credit history with a select-all toggle and a button that computes the account
 * balance at a chosen date. onCreateView looks up the client, starts the list with an empty
 * adapter and wires the two buttons. The history itself is fetched by GetClientCreditTask in
 * onStart, so it is requested again each time the fragment starts. The balance is computed by
 * AccountsBalanceTask after the user confirms a date.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvador.R;
import com.evvador.adapter.CreditRecyclerAdapter;
import com.evvador.asynctask.AccountsBalanceTask;
import com.evvador.asynctask.GetClientCreditTask;
import com.evvador.datas.clients.Client;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.tools.FontManager;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditClientCreditFragment extends Fragment {

    public static final String TAG = "EditClientCredFrag";

    private RecyclerView historyRecyclerView;


    private JSONArray credits;
    /**
     * Tracks the select-all toggle between clicks; it starts false on each view creation.
     */
    private boolean selectAll;
    private CreditRecyclerAdapter creditRecyclerAdapter;
    private Button descriptionButton;
    private Button selectAllBtn;
    private Button creditBtn;

    private Client clientToEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_client_credit, container, false);

        historyRecyclerView = (RecyclerView) view.findViewById(R.id.historyRecyclerView);
        descriptionButton = (Button) view.findViewById(R.id.buttonTextView);
        selectAllBtn = (Button) view.findViewById(R.id.selectAll);
        creditBtn = (Button) view.findViewById(R.id.creditBtn);

        // The description button stays hidden here but is handed to the adapter, which may show it
        // later.
        descriptionButton.setVisibility(View.GONE);
        selectAll = false;


        // With no CLIENT argument or an id of 0 or below, clientToEdit stays null; the balance
        // button then does nothing.
        long idClient = this.getArguments().getLong("CLIENT", -1L);
        if(idClient>0){
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(idClient);
        }

        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty array, so the list is blank until the credit task fills
        // it.
        creditRecyclerAdapter = new CreditRecyclerAdapter(getActivity(), clientToEdit, new JSONArray(), descriptionButton, R.layout.credit_history_adapter);
        historyRecyclerView.setAdapter(creditRecyclerAdapter);

        creditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for a reference date, then compute the account balance at that date
                new com.evvador.dialogs.DatePickerDialog((AppCompatActivity)getActivity(),getString(R.string.reference_date)) {
                    @Override
                    public void onValid() {
                        dismiss();



                        // This check runs after the dialog closes, so a missing client simply ends
                        // the action with no message.
                        if (clientToEdit == null) {
                            return;
                        }
                        // The task gets the picked date as a string and the client's cloud id
                        // rather than its local id.
                        AccountsBalanceTask accountsBalanceTask = new AccountsBalanceTask(getActivity(),getDateString(),clientToEdit.getCloudId());
                        accountsBalanceTask.execute();
                    }
                }.show();
            }
        });



        selectAllBtn.setTypeface(FontManager.getFontAwesome(getActivity()));
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the flag, marks the button pressed to match, and applies the
                // same state to every row in the adapter.
                selectAll = !selectAll;
                selectAllBtn.setPressed(selectAll);
                creditRecyclerAdapter.selectAll(selectAll);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The task receives the recycler view itself, along with clientToEdit even when that is
        // null.
        GetClientCreditTask getCredit = new GetClientCreditTask(getActivity(), clientToEdit, historyRecyclerView);
        getCredit.execute();
    }



}
