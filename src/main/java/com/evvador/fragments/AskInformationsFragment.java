/*
 * Shows the fragment_ask_informations layout; it has no fields or logic of its own.
 */
package com.evvador.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvador.R;

public class AskInformationsFragment extends Fragment {

    /**
     * A fragment needs a public no-argument constructor so that the system can recreate it.
     */
    public AskInformationsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ask_informations, container, false);
    }

}
