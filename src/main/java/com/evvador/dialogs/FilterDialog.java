/*
 * Lets the user pick a from date and a to date for statistics on two calendar fragments already
 * present in the activity. Each fragment keeps one highlighted day: a tap clears the old day's
 * colours, stores the new date and paints it. The start dates come from the stored
 * "statistic_from" and "statistic_to" preferences. When a stored value does not parse, they fall
 * back to the first of the current month and today. onOkButton saves both dates back to those
 * keys, dismisses, then calls the abstract onValid, which can read them with getFrom and getTo.
 */
package com.evvador.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class FilterDialog extends MyDialog {
    public static final String TAG = "FilterDialog";
    private CaldroidFragment datePickerFrom, datePickerTo;
    private Date selectedFrom, selectedTo;
    private AppCompatActivity ctx;

    public FilterDialog(final AppCompatActivity ctx) {
        super(ctx, View.inflate(ctx, R.layout.filter_dialog, null));
        setTitle(R.string.statistic_filter);
        this.ctx = ctx;

        FragmentManager fragmentManager = ctx.getSupportFragmentManager();
        // The fragments are looked up, not created, so the activity must already host
        // CaldroidFragments at both ids or the listener calls fail.
        datePickerFrom = (CaldroidFragment) fragmentManager.findFragmentById(R.id.datePicker_from);
        datePickerFrom.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Reset previous date
                datePickerFrom.clearBackgroundDrawableForDate(selectedFrom);
                // selectedFrom is set before any tap can happen, so the first tap clears the
                // highlight painted at the end of the constructor.
                datePickerFrom.clearTextColorForDate(selectedFrom);
                selectedFrom = date;
                datePickerFrom.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), selectedFrom);
                // The colour is passed as a resource id, while the background is built from the
                // resolved colour value.
                datePickerFrom.setTextColorForDate(R.color.white, selectedFrom);
                datePickerFrom.refreshView();
            }
        });
        datePickerTo = (CaldroidFragment) fragmentManager.findFragmentById(R.id.datePicker_to);
        datePickerTo.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Reset previous date
                datePickerTo.clearBackgroundDrawableForDate(selectedTo);
                datePickerTo.clearTextColorForDate(selectedTo);
                selectedTo = date;
                datePickerTo.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), selectedTo);
                datePickerTo.setTextColorForDate(R.color.white, selectedTo);
                datePickerTo.refreshView();
            }
        });

        try {
            // Parsing uses the fixed pattern yyyy-MM-dd in the default locale.
            selectedFrom = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(LocalPreferenceManager.getInstance(ctx).getString("statistic_from", ""));
        } catch (ParseException e) {
            Calendar calendar = Calendar.getInstance();
            // The time of day is kept, so opened at 15:30 on the 17th this gives the 1st at 15:30.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            selectedFrom = calendar.getTime();
        }
        try {
            selectedTo = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(LocalPreferenceManager.getInstance(ctx).getString("statistic_to", ""));
        } catch (ParseException e) {
            selectedTo = Calendar.getInstance().getTime();
        }

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkButton();
            }
        });
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The listeners are already attached, but they only run on user taps, so this first paint
        // is done by hand with the same colours.
        datePickerFrom.setSelectedDate(selectedFrom);
        datePickerFrom.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), selectedFrom);
        datePickerFrom.setTextColorForDate(R.color.white, selectedFrom);
        datePickerFrom.refreshView();
        datePickerTo.setSelectedDate(selectedTo);
        datePickerTo.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), selectedTo);
        datePickerTo.setTextColorForDate(R.color.white, selectedTo);
        datePickerTo.refreshView();
    }

    public abstract void onValid();

    public String getFrom(){
        // Both getters format with Service.DEFAULT_DATE_PATTERN and assume a date has been set,
        // which the constructor guarantees.
        return Tools.millisecondsToString(selectedFrom.getTime(), Service.DEFAULT_DATE_PATTERN);
    }

    public String getTo(){
        return Tools.millisecondsToString(selectedTo.getTime(), Service.DEFAULT_DATE_PATTERN);
    }

    public void onOkButton() {
        // The strings are stored before dismiss and onValid, so a subclass reading the preferences
        // in onValid sees the new range.
        LocalPreferenceManager.getInstance(ctx).putString("statistic_from", getFrom());
        LocalPreferenceManager.getInstance(ctx).putString("statistic_to", getTo());

        dismiss();
        onValid();
    }
}
