/*
 * Base for a date-picking dialog: subclasses implement onValid, which the confirm button calls,
 * and read the chosen day through getDate or getDateString. The cancel button only dismisses the
 * dialog.
 */
package com.evvador.dialogs;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.tools.Tools;

import java.util.Calendar;
import java.util.Date;

public abstract class MyDatePickerDialog extends MyDialog  {
    public static final String TAG = "DatePickerDialog";
    private AppCompatActivity ctx;

    private DatePicker datePicker;

    public MyDatePickerDialog(AppCompatActivity context, String title) {
        super(context, View.inflate(context, R.layout.dialog_datepicker, null));
        this.ctx = context;
        if(title != null)
            setTitle(title);

        datePicker = (DatePicker) getView().findViewById(R.id.datePicker);

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValid();
            }
        });
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public Date getDate() {
        // Starts from the current moment, so the returned Date keeps today's time of day;
        // DatePicker months are zero-based like Calendar.MONTH, so they copy across unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
        return calendar.getTime();
    }

    public String getDateString() {
        // Formats the epoch milliseconds of getDate with the app's default date pattern.
        return Tools.millisecondsToString(getDate().getTime(), Service.DEFAULT_DATE_PATTERN);
    }

    public abstract void onValid();
}
