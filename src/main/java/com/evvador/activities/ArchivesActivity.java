/*
 * Shows the stored archives in a vertical list. onCreate sets up the toolbar and RecyclerView,
 * then starts ArchiveTask. The task loads the archive cursors from the database helper on a worker
 * thread behind a progress dialog and, once done, hands the filled list to a new
 * ArchiveRecyclerAdapter.
 */
package com.evvador.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvador.R;
import com.evvador.adapter.ArchiveRecyclerAdapter;
import com.evvador.database.ArchiveHelper;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public class ArchivesActivity extends AppCompatActivity {

    public static final String TAG = "ArchivesActivity";

    /**
     * Kept so the inner task can pass the activity to the adapter.
     */
    private ArchivesActivity ctx;
    private RecyclerView archiveListView;
    /**
     * Filled only by ArchiveTask on the worker thread; the adapter is created from it after
     * loading ends.
     */
    private ArrayList<ArchiveHelper.ArchiveCursor> archives;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        ctx = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this, null);
        archives = new ArrayList<>();

        archiveListView = (RecyclerView) findViewById(R.id.archiveListView);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        archiveListView.setLayoutManager(mLayoutManager);

        ArchiveTask task = new ArchiveTask();
        task.execute();
    }

    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class ArchiveTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Results are appended to the shared list. The returned 1 only completes the task
            // signature, since onPostExecute reads the list instead.
            archives.addAll(AppSingleton.getInstance().database.archiveHelper.getCursor(true));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer aInteger) {
            // The dialog closes first, then the adapter is built from the now complete list.
            progressDialog.dismiss();

            // create and set the adapter
            ArchiveRecyclerAdapter mAdapter = new ArchiveRecyclerAdapter(ctx, archives);
            archiveListView.setAdapter(mAdapter);
        }
    }
}
