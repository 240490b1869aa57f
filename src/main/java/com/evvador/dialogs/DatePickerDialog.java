/*
 * Shows a calendar picker inside a dialog, lets the user confirm a past or current date and hands
 * that date to the subclass. The constructor builds the picker, caps it at the current moment and
 * wires the buttons: positive calls the abstract onValid, negative dismisses. While onValid runs,
 * the subclass reads the choice through getDate or getDateString. dismiss removes the picker
 * fragment hosted at R.id.datePicker_service from the activity's fragment manager before closing
 * the dialog.
 */
package com.evvador.dialogs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.tools.Tools;
import com.evvador.utility.MyCaldroidFragment;

import java.util.Calendar;
import java.util.Date;

public abstract class DatePickerDialog extends MyDialog {
    public static final String TAG = "DatePickerDialog";
    private MyCaldroidFragment datePicker;
    private AppCompatActivity ctx;

    public DatePickerDialog(AppCompatActivity ctx, String title) {
        super(ctx, View.inflate(ctx, R.layout.dialog_flash_info_choose, null));
        this.ctx = ctx;

        // The picker is placed in the R.id.datePicker_service container; its onSelect is empty, so
        // a selection is only read back later through getSelected.
        datePicker = new MyCaldroidFragment(ctx, true, R.id.datePicker_service) {
            @Override
            public void onSelect(Date date) {
            }
        };

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValid();
            }
        });
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Calendar now = Calendar.getInstance();
        // The cap is taken once, at construction, so later dates cannot be picked; a dialog kept
        // open past midnight keeps the earlier day's limit.
        datePicker.get().setMaxDate(now.getTime());
        datePicker.get().refreshView();
    }

    @Override
    public void show() {
        // Redraws the calendar before each show so the limit and current selection are painted.
        datePicker.get().refreshView();
        super.show();
    }

    @Override
    public void dismiss() {
        // Looks the fragment up by container id rather than through the field, so whatever
        // fragment occupies that container is removed.
        FragmentManager fragmentManager = ctx.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.datePicker_service);
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragment).commit();
        }
        super.dismiss();
    }

    public abstract void onValid();
    public Date getDate(){
        return datePicker.getSelected();
    }
    public MyCaldroidFragment getDatePicker() {
        return datePicker;
    }

    public String getDateString() {
        return Tools.millisecondsToString(datePicker.getSelected().getTime(), Service.DEFAULT_DATE_PATTERN);
    }

}
