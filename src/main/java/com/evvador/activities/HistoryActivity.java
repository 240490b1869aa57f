/*
 * Shows the notes recorded on one chosen day whose status meets a condition built from
 * Note.CLOSED, either for the whole day or for one hour slot. onCreate builds the hour-slot list,
 * sets up the notes list and makes today the selected day. Loads are started by onStart and by a
 * day picked from the filter menu, both through _initialize, and by a tap on an hour slot. Each
 * LoadHistoryTask captures the day and the checked hour when it is built, queries noteHelper in
 * the background, and fills the adapter only if it is still the newest task held in currentTask.
 * Tapping a row opens a TicketDialog for that note.
 */
package com.evvador.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.activities_procedure.HistoryProcedure;
import com.evvador.adapter.TicketAdapter;
import com.evvador.datas.Note;
import com.evvador.datas.Service;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TicketDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class HistoryActivity extends MyAppCompatActivity {
    public static final String TAG = "HistoryActivity";

    /**
     * Adapter whose getItems list is emptied and refilled by each finished load and read by
     * position when a row is tapped.
     */
    private TicketAdapter adapterForTickets;
    private HistoryProcedure historyProcedure;

    // widgets
    private ListView hourListView;
    private LinearLayout linearLayoutHours;
    /**
     * Holds this activity so the anonymous listeners and dialogs below can use it where plain this
     * would mean the inner object.
     */
    private AppCompatActivity ctx;

    /**
     * A single progress dialog shared by all loads: it is shown before each query and dismissed
     * only by the newest task.
     */
    private ProgressDialog loadingDialog;
    /**
     * Day whose notes are listed; only its text in Service.DEFAULT_DATE_PATTERN reaches the query.
     */
    private Date selected;
    /**
     * Newest LoadHistoryTask, set in its constructor, so a slower older task that finishes later
     * is ignored.
     */
    private LoadHistoryTask currentTask;

    private static ArrayList<String> hourArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Position 0 means the whole day and position n means hour n-1, so the list has 25
        // entries.
        hourArray = new ArrayList<>();
        hourArray.add(getString(R.string.all_day));
        hourArray.add("00h00 / 01h00");
        hourArray.add("01h00 / 02h00");
        hourArray.add("02h00 / 03h00");
        hourArray.add("03h00 / 04h00");
        hourArray.add("04h00 / 05h00");
        hourArray.add("05h00 / 06h00");
        hourArray.add("06h00 / 07h00");
        hourArray.add("07h00 / 08h00");
        hourArray.add("08h00 / 09h00");
        hourArray.add("09h00 / 10h00");
        hourArray.add("10h00 / 11h00");
        hourArray.add("11h00 / 12h00");
        hourArray.add("12h00 / 13h00");
        hourArray.add("13h00 / 14h00");
        hourArray.add("14h00 / 15h00");
        hourArray.add("15h00 / 16h00");
        hourArray.add("16h00 / 17h00");
        hourArray.add("17h00 / 18h00");
        hourArray.add("18h00 / 19h00");
        hourArray.add("19h00 / 20h00");
        hourArray.add("20h00 / 21h00");
        hourArray.add("21h00 / 22h00");
        hourArray.add("22h00 / 23h00");
        hourArray.add("23h00 / 00h00");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linearLayoutHours = findViewById(R.id.linearLayoutHours);

        ctx = this;

        this.historyProcedure = new HistoryProcedure(this);

        adapterForTickets = new TicketAdapter(this);
        ListView lvForTickets = findViewById(R.id.listView);
        lvForTickets.setEmptyView(findViewById(R.id.emptyView));
        lvForTickets.setAdapter(adapterForTickets);
        lvForTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The note is loaded again from noteHelper by the tapped item's id instead of
                // being taken from the list.
                new TicketDialog(ctx, AppSingleton.getInstance().database.noteHelper.get(adapterForTickets.getItems().get(position).getId(), true)).show();
            }
        });

        // Single-choice rows let the ListView's checked position carry the selected hour slot.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, hourArray);

        // Only layouts with linearLayoutHours show hour slots; without them hourListView stays
        // null and every load covers the whole day.
        if (linearLayoutHours != null) {
            Date now = new Date();
            String hourString = new SimpleDateFormat("HH", Locale.getDefault()).format(now);

            // hours
            int hour = Integer.valueOf(hourString);
            // One is added because position 0 is the whole day: at 14:35 "14" becomes 15, which
            // checks "14h00 / 15h00", and at 23:10 it becomes 24, the last slot.
            hour++;

            hourListView = findViewById(R.id.hourListView);
            hourListView.setAdapter(adapter);
            hourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each tap starts a fresh task, which reads the newly checked position in its
                    // constructor.
                    new LoadHistoryTask().execute();
                }
            });
            hourListView.setItemChecked(hour, true);
            hourListView.smoothScrollToPosition(hour);
        }

        loadingDialog = new ProgressDialog(this, getString(R.string.is_handling));

        // Must be set before onStart, which runs after onCreate and builds the first task from
        // this value.
        selected = Calendar.getInstance().getTime();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible, so returning from another screen shows
        // current data.
        _initialize();
    }

    public HistoryProcedure getHistoryProcedure() {
        return this.historyProcedure;
    }

    public void _initialize() {
        // StringUtils.capitalize upper-cases only the first letter of the formatted full date.
        getSupportActionBar().setSubtitle(StringUtils.capitalize(Tools.millisecondsToString(selected.getTime(), Tools.STRING_FULL_DATE_PATTERN)));
        new LoadHistoryTask().execute();
    }

    private void _chooseDate() {
        new DatePickerDialog(ctx, "") {
            @Override
            public void onValid() {
                dismiss();

                // The picked day is stored before _initialize, because the new task's constructor
                // reads selected.
                HistoryActivity.this.selected = getDate();

                // load ticket notes
                HistoryActivity.this._initialize();
            }
        }.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_filter:
                _chooseDate();
                break;
        }
        // Every item is reported as handled, including ids neither case matches.
        return true;
    }

    /**
     * The Integer parameters are never read; all inputs are captured in the constructor.
     */
    private class LoadHistoryTask extends AsyncTask<Integer, Void, List<Note>> {
        public static final String TAG = "LoadHistoryTask";

        private String date;
        private int hour;

        LoadHistoryTask() {
            currentTask = this;

            // Checked position minus one: position 15 gives hour 14, and position 0 gives -1, the
            // same whole-day value used when there is no hour list.
            hour = hourListView != null
                    ? hourListView.getCheckedItemPosition() - 1
                    : -1; // all hours

            date = Tools.millisecondsToString(selected.getTime(), Service.DEFAULT_DATE_PATTERN);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the dialog is visible during the
            // query.
            loadingDialog.show();
        }

        @Override
        protected List<Note> doInBackground(Integer... params) {
            // Runs off the UI thread with the captured date and hour and a status condition
            // string; the remaining arguments are fixed.
            return AppSingleton.getInstance().database.noteHelper.get(
                    date,
                    null,
                    hour,
                    " >= " + Note.CLOSED,
                    0,
                    -99L,
                    false,
                    false
            );
        }

        @Override
        protected void onPostExecute(List<Note> list) {
            super.onPostExecute(list);
            // Only the most recently started load updates the list.
            if (currentTask != this)
                return;
            // Runs on the UI thread, so the adapter is emptied, filled and notified there.
            adapterForTickets.getItems().clear();
            adapterForTickets.getItems().addAll(list);
            adapterForTickets.notifyDataSetChanged();

            // A superseded task returns before this point, so the dialog stays up until the newest
            // load finishes.
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    }
}
