/*
 * Shows, once, a snackbar offering to print the ticket for the invoice id left in
 * SNACKBAR_INVOICE. Callers set that field to a positive id; showPrintTicket consumes it and
 * resets it to -99, so a later call shows nothing until a new id is set.
 */
package com.evvador.utility;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evvador.R;
import com.evvador.service.PrintService;

public class SnackBarWrapper
{
    public static long SNACKBAR_INVOICE = -99L;

    public static void showPrintTicket(View view, Context context)
    {
        if(view == null) return;
        // A null view or a non-positive id, including the -99 reset value, shows nothing and
        // leaves the field as it is.
        if(SNACKBAR_INVOICE <= 0) return;

        // Captured before the reset below so the Print action still fetches this invoice after
        // SNACKBAR_INVOICE has been cleared.
        final long id = SNACKBAR_INVOICE;
        // 4000 is a custom duration in milliseconds.
        Snackbar snackbar = Snackbar.make(view, R.string.saved_payment, 4000);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.distributor));
        snackBarView.setPadding(16, 8, 16, 8);
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)snackBarView.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = 16;
        snackBarView.setLayoutParams(params);
        snackbar.setActionTextColor(context.getResources().getColor(R.color.white));
        snackbar.setAction(R.string.print, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Loads the note for the captured id and sends it to the print service as a TICKET
                // when the user taps Print.
                AppSingleton.getInstance().printService.execute(PrintService.TICKET, AppSingleton.getInstance().database.noteHelper.get(id, true), false);
            }
        });
        snackbar.show();
        SNACKBAR_INVOICE = -99L;
    }
}
