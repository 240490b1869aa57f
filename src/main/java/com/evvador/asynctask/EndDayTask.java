/*
 * Builds the end-of-day summary for a given date. The background step loads that date's closed
 * notes into the notes field, and the UI step wraps them in an EndOfPeriod. For automatic runs it
 * also saves a TotalPeriod record and creates an archive when that insert returns a positive id.
 * It then shows the summary dialog, or, for manual runs with no notes, an empty-period alert.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.evvador.R;
import com.evvador.archives.ArchiveGenerator;
import com.evvador.database.NoteHelper;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.Note;
import com.evvador.datas.TotalPeriod;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.ScEndOfDayDialog;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EndDayTask extends AsyncTask<Integer, Void, ArrayList<Note>> {
    public static final String TAG = "EndDayTask";
    private Context ctx;

    private String selectedDate;
    private ArrayList<Note> notes;
    private boolean manualOperation;
    private ProgressDialog progressDialog;
    private DatePickerDialog endDayEditionDialog;

    public EndDayTask(Context ctx, DatePickerDialog endDayEditionDialog, ProgressDialog progressDialog, String date, boolean mo){
        this.selectedDate = date;
        this.manualOperation = mo;
        this.endDayEditionDialog = endDayEditionDialog;
        this.ctx = ctx;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The date picker dialog is optional and is dismissed only when one was given and it is
        // still showing.
        if (endDayEditionDialog != null && endDayEditionDialog.isShowing()) {
            endDayEditionDialog.dismiss();
        }

        // progressDialog is used without a null check, so the caller must supply one.
        progressDialog.setTitle(ctx.getString(R.string.is_handling));
        progressDialog.show();
    }

    @Override
    protected ArrayList<Note> doInBackground(Integer... params) {
        // The notes are kept in a field rather than returned. onPostExecute reads the field and
        // ignores its own argument, which is always null.
        notes = AppSingleton.getInstance().database.noteHelper.get(null, selectedDate, -1, " >= "+Note.CLOSED, NoteHelper.SORT_BY_SERVICE_INVOICE, -99, true, false);

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Note> aVoid) {
        EndOfPeriod endOfPeriod = new EndOfPeriod( ctx, selectedDate, MyApplication.INFORMATIONS != null ? MyApplication.INFORMATIONS.getDenomination() : "", notes);
        endOfPeriod.setUp();


        // Only automatic runs save a total. An insert id above 0 counts as success and triggers
        // the archive; otherwise no archive is made.
        if (!manualOperation) {
            endOfPeriod.totalPeriod = new TotalPeriod(-99, 50, Calendar.getInstance(Locale.getDefault()), "D-"+selectedDate, endOfPeriod.getNotesCount(), endOfPeriod.getAmount(false), endOfPeriod.getAmount(true), endOfPeriod.getNoteTaxes());
            endOfPeriod.totalPeriod.setDatePeriod(selectedDate);

            long total_id = AppSingleton.getInstance().database.totalPeriodHelper.insert(endOfPeriod.totalPeriod, false);
            endOfPeriod.totalPeriod.setId(total_id);
            if (total_id > 0) {
                new ArchiveGenerator(ctx, endOfPeriod);
            }
        }

        progressDialog.dismiss();

        // With no notes, a manual run shows an alert and an automatic run ends without any
        // message. With notes, the summary dialog is shown in both cases.
        if (notes.isEmpty()) {
            if (manualOperation) {
                AlertView.showAlert(ctx.getString(R.string.end_of_day), ctx.getString(R.string.empty_period), ctx, null);
            }
        }else{
            new ScEndOfDayDialog(ctx, selectedDate, endOfPeriod).show();
        }

    }
}
