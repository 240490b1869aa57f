/*
 * Wraps a Caldroid calendar to keep a highlighted selection, either one date or a set of toggled
 * dates. One constructor creates a new calendar and places it in a container, while the other
 * takes an existing one from the layout. Both install a listener that updates the highlights
 * through select and then calls the abstract onSelect supplied by the subclass. A highlight is a
 * background and a text color set per date, followed by a view refresh.
 */
package com.evvador.utility;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evvador.R;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class MyCaldroidFragment {

    private Date lastSelectedDate;
    private AppCompatActivity ctx;
    private ArrayList<Date> selectedDates;
    /**
     * When true, one date is kept at a time; when false, each tap toggles a date in selectedDates.
     */
    private boolean selectOnlyOne;
    private CustomCaldroidFragment datePicker;

    public MyCaldroidFragment(AppCompatActivity ctx, int container) {
        // This constructor always uses single-selection mode, since selectOnlyOne is set to true
        // below.
        FragmentManager fragmentManager = ctx.getSupportFragmentManager();

        // Create caldroidfragment
        MyCaldroidFragment.this.datePicker = new CustomCaldroidFragment();
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", CustomCaldroidFragment.MONDAY);
        datePicker.setArguments(args);

        // Attach to the activity
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.replace(container, datePicker);
        t.commit();

        this.ctx = ctx;
        this.selectedDates = new ArrayList<>();
        selectOnlyOne = true;

        MyCaldroidFragment.this.datePicker.setCaldroidListener(new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // select runs before onSelect, so the subclass already sees the new state; for
                // example, getSelected returns the tapped date.
                MyCaldroidFragment.this.select(date);
                MyCaldroidFragment.this.onSelect(date);
            }
        });
        // Today is highlighted at start, including the current time of day.
        lastSelectedDate = Calendar.getInstance(Locale.getDefault()).getTime();
        select(lastSelectedDate);
    }

    public MyCaldroidFragment(AppCompatActivity ctx, boolean selectOnlyOne, int container) {

        // Get the embedded caldroidfragment
        MyCaldroidFragment.this.datePicker = (CustomCaldroidFragment) ctx.getSupportFragmentManager().findFragmentById(container);
        // Setup arguments
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", CustomCaldroidFragment.MONDAY);
        datePicker.setArguments(args);
        datePicker.refreshView();


        this.ctx = ctx;
        this.selectedDates = new ArrayList<>();
        this.selectOnlyOne = selectOnlyOne;

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                MyCaldroidFragment.this.select(date);
                MyCaldroidFragment.this.onSelect(date);
            }
        };
        // Setup Caldroid
        MyCaldroidFragment.this.datePicker.setCaldroidListener(listener);
        // In multi mode nothing starts selected and lastSelectedDate stays null, so getSelected
        // returns null there.
        if (selectOnlyOne) {
            lastSelectedDate = Calendar.getInstance(Locale.getDefault()).getTime();
            select(lastSelectedDate);
        }
    }

    public CustomCaldroidFragment getDatePicker() {
        return datePicker;
    }

    /**
     * Returns the same object as getDatePicker.
     */
    public CustomCaldroidFragment get() {
        return datePicker;
    }

    public abstract void onSelect(Date date);

    public Date getSelected() {
        return lastSelectedDate;
    }

    public void select(Date date) {
        // Multi mode: a date equal by Date.equals, meaning the same millisecond, to one in the
        // list is removed and unhighlighted; otherwise it is added and highlighted. Tapping the
        // same date twice leaves it unselected.
        if (!selectOnlyOne) {
            boolean trouve = false;
            for (int i = 0; i < selectedDates.size(); i++) {
                if (date.equals(selectedDates.get(i))) {
                    datePicker.clearBackgroundDrawableForDate(date);
                    datePicker.clearTextColorForDate(date);
                    selectedDates.remove(i);
                    trouve = true;
                    break;
                }
            }
            if (!trouve) {
                selectedDates.add(date);
                datePicker.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), date);
                datePicker.setTextColorForDate(R.color.white, date);
            }
            datePicker.refreshView();
        } else {
            // Single mode: the previous date loses its highlight before the new one gets it;
            // lastSelectedDate is null only before the first call.
            if (lastSelectedDate != null) {
                datePicker.clearBackgroundDrawableForDate(lastSelectedDate);
                datePicker.clearTextColorForDate(lastSelectedDate);
            }
            lastSelectedDate = date;
            datePicker.setBackgroundDrawableForDate(new ColorDrawable(ctx.getResources().getColor(R.color.distributor)), lastSelectedDate);
            datePicker.setTextColorForDate(R.color.white, lastSelectedDate);
            datePicker.refreshView();
        }
    }
}
