/*
 * Lists the audit entries recorded for one date and one hour of the day, using a date picker, an
 * hour spinner and a filter drawer. The entries are loaded by TracingTask, which reads the picker
 * and spinner on the UI thread, queries _MainTracingManager in the background and refills the list
 * on the UI thread. The menu can run VerifyTask to check the tracing database, which reloads the
 * list when the check fails. It can also copy the databases out through copyFile, which may first
 * ask for a log holding MANAGE_FILE_SYSTEM. The audits list, the adapter and the progress dialog
 * are shared by both tasks.
 */
package com.evvador.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.TracingRecyclerAdapter;
import com.evvador.archives.ArchiveGenerator;
import com.evvador.asynctask.CopyDatabaseTask;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.manager.UserLogManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyCaldroidFragment;
import com.valnetix.NF525_Audit;
import com.valnetix._MainTracingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TracingActivity extends AppCompatActivity {

    public static final String TAG = "TracingActivity";
    /**
     * Holds 24 labels, where entry i covers hour i to i+1, so a spinner position doubles as the
     * hour of the day (0 to 23) that TracingTask passes to the query.
     */
    public static String[] hourArray = {	"00h00 / 01h00","01h00 / 02h00","02h00 / 03h00","03h00 / 04h00","04h00 / 05h00","05h00 / 06h00",
                                            "06h00 / 07h00","07h00 / 08h00","08h00 / 09h00","09h00 / 10h00","10h00 / 11h00","11h00 / 12h00",
                                            "12h00 / 13h00","13h00 / 14h00","14h00 / 15h00","15h00 / 16h00","16h00 / 17h00","17h00 / 18h00",
                                            "18h00 / 19h00","19h00 / 20h00","20h00 / 21h00","21h00 / 22h00","22h00 / 23h00","23h00 / 00h00"
                                        };
    /**
     * Points at this activity and is set in onCreate; the inner tasks and copyFile pass it to the
     * managers.
     */
    private TracingActivity ctx;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLinear;
    /**
     * Shared by TracingTask, VerifyTask and both copy tasks, so a task's title replaces whatever
     * title was set before.
     */
    private ProgressDialog progressDialog;
    /**
     * The same instance is handed to the adapter, so it is changed in place and never reassigned.
     */
    private ArrayList<NF525_Audit> audits;
    private TracingRecyclerAdapter tracingAdapter;

    private Spinner spinner;
    private MyCaldroidFragment datePicker;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracing);
		ctx = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// onSelect is empty, so picking a date does not reload anything; TracingTask reads the
		// selection later through getSelected.
		datePicker = new MyCaldroidFragment(this, R.id.fragment_caldroid) {
            @Override
            public void onSelect(Date date) {
            }
        };
		progressDialog = new ProgressDialog(this,  null);
		Button validButton = findViewById(R.id.validButton);
		spinner = findViewById(R.id.spinner);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLinear = findViewById(R.id.left_drawer);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, hourArray);
		spinner.setAdapter(adapter);

		// "HH" gives the hour as 00 to 23, which selects the matching slot. For example, at 09:40
		// it yields "09", parsed as 9, which selects "09h00 / 10h00".
		SimpleDateFormat sdf = new SimpleDateFormat("HH",  Locale.getDefault());
		spinner.setSelection(Integer.valueOf(sdf.format(new Date())));

		audits = new ArrayList<>();
		RecyclerView listView = findViewById(R.id.tracingListView);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(mLayoutManager);
		tracingAdapter = new TracingRecyclerAdapter(audits);
		listView.setAdapter(tracingAdapter);

		validButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// findViewById returns null when the layout has no drawer_layout, so the drawer
				// calls are guarded here and in the back and filter handlers.
				if(mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mDrawerLinear);
				}
				new TracingTask().execute();
			}
		});

		// The first load runs as soon as the screen is built, using the picker's starting date and
		// the current hour set just above.
		new TracingTask().execute();
		
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tracing, menu);

        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On tablets the filter item is hidden, so the drawer cannot be opened from the menu
		// there.
		if(AppSingleton.getInstance().isTablet) {
			menu.findItem(R.id.menu_filter).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		if(mDrawerLayout != null) {
			// While the end drawer is open, Back only closes it, and a second press leaves the
			// screen.
			if(mDrawerLayout.isDrawerOpen(Gravity.END)) {
				mDrawerLayout.closeDrawer(mDrawerLinear);
			}else {
				super.onBackPressed();
			}
		}else {
			super.onBackPressed();
		}

	}

	/**
	 * Starts two copies, first the main database and then the tracing database, whose file name
	 * the manager derives from the current login. Under the default AsyncTask executor the two
	 * copies run one after the other. The ArchiveGenerator is built right away and does not wait
	 * for either copy.
	 */
	private void copyFile() {
		new CopyDatabaseTask(this, progressDialog, _MainDatabaseHelper.DB_PATH, "DATABASE_V1_").execute();
		new CopyDatabaseTask(this, progressDialog, ctx.getFilesDir().getPath()+"/"+_MainTracingManager.getInstance(ctx).getDBName(AppSingleton.getInstance().login), "DATABASE_TR_").execute();
        new ArchiveGenerator(ctx);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.verifiy_integrity:
                new VerifyTask().execute();
                return true;
            case R.id.to_file:
                // With no logged user, or one holding MANAGE_FILE_SYSTEM, the copy starts at once.
                // Otherwise a LogDialog asks for a log that has it, and the copy runs only from
                // onValid.
                if( UserLogManager.getInstance().getLog() == null || UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_FILE_SYSTEM)) {
                    copyFile();
                }else {
                    new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_FILE_SYSTEM) {

                        @Override
                        public void onValid(UserLog log) {
                            dismiss();
                            copyFile();
                        }

                        @Override
                        public void onCancel() {
                            dismiss();
                        }
                    }.show();
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
			case R.id.menu_filter:
                if(mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(Gravity.END);
                }
                return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fields are filled in onPreExecute and doInBackground and read in onPostExecute, so each run
     * needs its own instance.
     */
    private class TracingTask extends AsyncTask<Integer, Void, Integer> {

        private String selectedDate;
        private int hour;
        private ArrayList<NF525_Audit> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
            // The date and hour are read here on the UI thread, before doInBackground
            // runs. The background step only uses the copied selectedDate and hour.
            Date d = datePicker.getSelected();
            selectedDate = Tools.millisecondsToString(d.getTime(), Service.DEFAULT_DATE_PATTERN);
            hour = spinner.getSelectedItemPosition();
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            // The result is copied into a fresh list here, and the shared audits list is changed
            // only in onPostExecute on the UI thread.
            loaded = new ArrayList<>(_MainTracingManager.getInstance(TracingActivity.this.ctx).get(selectedDate, hour));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            progressDialog.dismiss();
            // The list is emptied before each fill, so a repeated run replaces the rows instead of
            // appending to them. The adapter holds the same audits list, so it only needs a refresh.
            audits.clear();
            audits.addAll(loaded);
            tracingAdapter.notifyDataSetChanged();
        }
    }

    private class VerifyTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Runs the integrity check of the tracing database off the UI thread; its boolean
            // result chooses the toast below.
            return _MainTracingManager.getInstance(TracingActivity.this.ctx).getDatabase().verify(TracingActivity.this.ctx);
        }

        @Override
        protected void onPostExecute(Boolean res) {
            progressDialog.dismiss();
            Toast.makeText(ctx, res ? R.string.cashflow_success : R.string.audit_integrity_default, Toast.LENGTH_LONG).show();
            // Only a failed check reloads the list, for the date and hour selected at that moment.
            if(!res) {
                // on recharge
                new TracingTask().execute();
            }
        }
    }
}
