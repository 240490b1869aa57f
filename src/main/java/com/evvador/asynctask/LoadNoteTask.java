/*
 * Reloads the ticket list for one sale method from the local database into a TicketAdapter.
 * onPreExecute empties the adapter's items on the main thread, doInBackground queries the note
 * helper, and onPostExecute appends the results and refreshes the view.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.evvador.activities.SplashActivity;
import com.evvador.adapter.TicketAdapter;
import com.evvador.datas.Note;
import com.evvador.datas.SaleMethod;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class LoadNoteTask extends AsyncTask<Integer, Void, List<Note>> {

    public static final String TAG = "LoadNoteTask";

    private TicketAdapter notesAdapter;
    private Context context;

    private SaleMethod saleMethod;

    public LoadNoteTask(Context context, TicketAdapter notesAdapter, SaleMethod currentSaleMethod) {
        this.context = context;
        this.saleMethod = currentSaleMethod;
        this.notesAdapter = notesAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Items are cleared before the query, so the list never shows old and new notes mixed
        // together.
        notesAdapter.getItems().clear();
    }

    @Override
    protected List<Note> doInBackground(Integer... idsToAdd) {

        List<Note> arrayList = new ArrayList<>();

        // Without a current service the query is skipped and the list stays empty.
        if (ServiceManager.getInstance().getCurrent() != null) {
            // The query gets the condition " < " + Note.CLOSED and a sort value parsed as an int
            // from the ticket_sort_by preference. When that preference is unset, the default is
            // "4" if MyApplication.INFORMATIONS is non-null and SplashActivity.KEYBOARD_MANAGEMENT
            // is true, and "0" otherwise.
            arrayList = AppSingleton.getInstance().database.noteHelper.get(null,null,-1, " < "+Note.CLOSED, Integer.parseInt(LocalPreferenceManager.getInstance(context).getString("ticket_sort_by", MyApplication.INFORMATIONS != null && SplashActivity.KEYBOARD_MANAGEMENT ? "4" : "0")), saleMethod.getId(), false,false);
        }

        return arrayList;
    }

    @Override
    protected void onPostExecute(List<Note> resultsList) {
        super.onPostExecute(resultsList);

        // The results are appended to the list emptied in onPreExecute, so the adapter holds only
        // this load.
        notesAdapter.getItems().addAll(resultsList);

        notesAdapter.notifyDataSetChanged();
    }

}
