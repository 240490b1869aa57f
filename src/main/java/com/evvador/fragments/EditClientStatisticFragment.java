/*
 * Inflates the client statistics layout and, when the "CLIENT" argument is positive, loads that
 * client from the local database into clientToEdit.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.utility.AppSingleton;

public class EditClientStatisticFragment extends Fragment {

    public static final String TAG = "EditClientStatFrag";
    private Client clientToEdit;

    public EditClientStatisticFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_client_statistic, container, false);
        // A missing id reads as 0 from the Bundle, which leaves clientToEdit null.
        if(getArguments().getLong("CLIENT") > 0){
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(getArguments().getLong("CLIENT"));
        }
        return view;
    }
}
