/*
 * Lists the available notes. The list is bound to a TicketAdapter that LoadNoteTask fills, and
 * tapping a row passes that adapter item to HomeActivity.selectItemIndex.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.adapter.TicketAdapter;
import com.evvador.asynctask.LoadNoteTask;
import com.evvador.datas.SaleMethod;

/**
 * NoteListFragment
 * <p>
 * List of notes available
 */
public class NoteListFragment extends Fragment {

    /**
     * Read in onCreateView and passed to LoadNoteTask, so it must be set before the view is
     * created.
     */
    public SaleMethod saleMethod;
    private ListView notesView;
    private RelativeLayout linearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.notes_list_view, container, false);

        linearLayout = (RelativeLayout) view.findViewById(R.id.linearLayout);
        notesView = (ListView) view.findViewById(R.id.listView1);
        final TicketAdapter notesAdapter = new TicketAdapter(getActivity());
        notesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The item is taken from the same adapter that the task fills, so the position
                // matches the visible row.
                HomeActivity.selectItemIndex(getActivity(), notesAdapter.getItem(i));
            }
        });
        notesView.setAdapter(notesAdapter);

        // Loading starts each time the view is created, and rows appear as the task fills the
        // adapter.
        new LoadNoteTask(getActivity(), notesAdapter, saleMethod).execute();

        return view;
    }
}
