/*
 * Supports the payment screen: it builds the list of payment means offered for the current ticket
 * and saves the ticket with its payments. The list is rebuilt in place from the stored means, with
 * fixed and device-dependent means pushed to its front. Saving sets the ticket level from the
 * unpaid remainder and writes the note and its payments. It then prints or opens the cash drawer,
 * starts invoice sync and closes the screen.
 */
package com.evvador.activities_procedure;

import android.os.Build;

import com.evvador.R;
import com.evvador.activities.MovementActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.Note;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.manager.AlbertManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.SnackBarWrapper;

import java.util.ArrayList;

public class MovementProcedure {

    public static final String TAG = "MovementProcedure";

    private MovementActivity activity;

    public MovementProcedure(MovementActivity activity) {
        this.activity = activity;
    }


    /**
     * Each add at index 0 goes in front of everything already there, so the last condition checked
     * lands first. The static block sits after those means and before the stored ones.
     */
    public void _initializeMovementList(ArrayList<PaymentMean> list) {

        list.clear();
        // Clearing first means repeated calls never duplicate entries; the stored means form the
        // tail of the list.
        list.addAll(AppSingleton.getInstance().database.paymentMeanHelper.get(false));

        // add static payment means at the top of the list
        list.addAll(0, MovementConstant.getStatic(activity, (activity.getTicket().getClient() != null && activity.getTicket().getClient().getCloudId() > 0), true, false));

        // add Convergence payment mean at the top of the list
        if(POSDevices.isIngenicoConvergence())
            list.add(0, MovementConstant.CONVERGENCE_PAY);

        if(!LocalPreferenceManager.getInstance(activity).getString("apetiz_code", "").isEmpty())
            list.add(0, MovementConstant.APETIZ);

        if(Tools.isAppInstalled(activity, "com.bnpparibas.smart"))
            list.add(0, MovementConstant.MOBO);

        // On the matching manufacturer only its own terminal mean is added and the other terminal
        // check is skipped. On other devices that mean appears when a device is attached or its
        // preference is enabled.
        if (Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE))
            list.add(0, MovementConstant.AEVI_PAYMENT);
        else {
            // add Ingenico payment mean at the top of the list
            if (PrintService.ingenico.getDevice() != null || LocalPreferenceManager.getInstance(activity).getBoolean("ingenico_ipos_enable", false))
                list.add(0, MovementConstant.INGENICO);
        }
    }

    /**
     * remain is the amount still unpaid; printTicket goes to the print call and also controls the
     * cash drawer.
     */
    public void _executeCashTicket(boolean printTicket, double remain) {

        // A ticket already at CLOSED or beyond cannot be saved with money still owed. For example,
        // remain 2.50 on a closed ticket shows the error and writes nothing.
        if (remain > 0.0 && activity.getTicket().getLevel() >= Note.CLOSED) {
            AlertView.showError(R.string.incomplete_payment, activity);
            return;
        }

        // update sale state
        activity.getTicket().setLevel(remain > 0.0 ? Note.PAYABLE : Note.CLOSED);

        // create sale
        AppSingleton.getInstance().database.noteHelper.insert(activity, activity.getTicket());

        // create movements
        boolean success = AppSingleton.getInstance().database.paymentHelper.insert(activity, activity.getTicket().getId(), activity.getTicket());

        // Payments use the ticket id read after the note insert. On failure the note is already
        // inserted; only an error is shown and the screen stays open.
        if (success) {

            // Printing and the cash drawer happen only once nothing remains; a partial payment
            // goes straight to sync and close.
            if (remain <= 0.0) {
                // A total of exactly AMOUNT_PRINT does not trigger the automatic print; any higher
                // total does.
                if (LocalPreferenceManager.getInstance(activity).getBoolean("preference_print_auto_invoice", false) || activity.getTicket().totalTTC > Note.AMOUNT_PRINT)
                    AppSingleton.getInstance().printService.execute(PrintService.TICKET, activity.getTicket(), printTicket);
                else {
                    if (AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket))
                        SnackBarWrapper.SNACKBAR_INVOICE = activity.getTicket().getId();
                    if (printTicket)
                        AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, null, true);
                }
            }

            AppSingleton.getInstance().syncService.launchSyncInvoices();
            activity.finish();
            // Bundle.getInt returns 0 for a missing key, so extras without EDIT_MODE also reopen
            // note taking; with no extras at all it never reopens.
            if (activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getInt("EDIT_MODE") == 0)
                TakeNoteActivity.autoOpen(activity.getTicket().getSaleMethod(), activity);
        } else
            AlertView.showError(R.string.error_saving_payment, activity);
    }

}
