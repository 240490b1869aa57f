/*
 * Lets the user pick a day and prints that day's cash flow. The print button calls print(), which
 * turns the picker's date into a string, loads that day's payments and either prints them or shows
 * an error.
 */
package com.evvador.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.evvador.R;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.Service;
import com.evvador.dialogs.AlertView;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.Calendar;

public class GetMovementFragment extends Fragment {

    public final static String TAG = "GetMovementFragment";

    private DatePicker cashflowDatePicker;
    private Button cashflowPrintButton;
    private AppCompatActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_get_movement, container, false);
        // The host must be an AppCompatActivity; it is kept to show the error alert.
        activity = (AppCompatActivity) getActivity();
        cashflowDatePicker = (DatePicker) v.findViewById(R.id.cashflowDatePicker);
        cashflowPrintButton = (Button) v.findViewById(R.id.cashflowPrintButton);
        cashflowPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                print();
            }
        });
        return v;
    }

    public void print() {
        // Starts from the current time and replaces only the day, month and year. Calendar
        // combines fields only when getTimeInMillis runs, so the order of the three set calls does
        // not matter.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, cashflowDatePicker.getDayOfMonth());
        c.set(Calendar.MONTH, cashflowDatePicker.getMonth());
        c.set(Calendar.YEAR, cashflowDatePicker.getYear());
        String date = Tools.millisecondsToString(c.getTimeInMillis(), Service.DEFAULT_DATE_PATTERN);
        CashFlowEdit cashFlow = AppSingleton.getInstance().database.paymentHelper.get(2, date);
        // An error is shown only when the day has neither input nor output payments. Otherwise the
        // day is printed through printService with CASH_FLOW_EDIT.
        if (cashFlow.getInputPayments().isEmpty() && cashFlow.getOutputPayments().isEmpty()) {
            AlertView.showError(R.string.no_data_for_this_day, activity);
        } else {
            AppSingleton.getInstance().printService.execute(PrintService.CASH_FLOW_EDIT, cashFlow, false);
        }
    }
}
