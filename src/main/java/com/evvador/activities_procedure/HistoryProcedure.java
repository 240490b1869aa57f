/*
 * Carries out the reversal of a past sale from the history screen in three chained steps: a
 * permission check, a comment prompt with an optional stock choice, then the database write. Each
 * step starts the next from a dialog callback, so nothing is written until every dialog has been
 * answered. The last step turns the stored sale into a new closed note marked as a reversal and
 * saves it with its payments. It then closes and links the original, prints the new ticket,
 * records an audit operation, refreshes the activity and starts invoice sync.
 */
package com.evvador.activities_procedure;

import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.HistoryActivity;
import com.evvador.datas.Note;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.AlertConfirmDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.StockUtility;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;

public class HistoryProcedure {

    /**
     * Screen that owns the dialogs and supplies strings; it is re-initialized after a successful
     * reversal.
     */
    private HistoryActivity activity;

    public HistoryProcedure(HistoryActivity activity) {
        this.activity = activity;
    }


    /**
     * noteId is the database id of the sale to reverse and is passed unchanged through every later
     * step.
     */
    public void _askForReverse(final long noteId) {

        // The permission prompt appears only when a user log is active and lacks MANAGE_REVERSAL.
        // With no active log, the reversal goes straight to confirmation.
        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_REVERSAL))
            new LogDialog(activity, activity.getString(R.string.error_authorization_log), UserPermission.MANAGE_REVERSAL) {
                @Override
                public void onValid(UserLog log) {
                    this.dismiss();
                    // A validated log dialog continues to the comment prompt; cancel ends the flow
                    // with nothing written.
                    _confirmReverse(noteId);
                }

                @Override
                public void onCancel() {
                    this.dismiss();
                }

            }.show();
        else
            _confirmReverse(noteId);
    }

    private void _confirmReverse(final long noteId) {
        new PromptDialog(activity, R.string.enter_cancel_comment, "", 1, 0) {

            @Override
            public boolean onOkClicked(String input) {

                // Whitespace-only input trims to empty and is rejected by returning false; true
                // accepts the comment.
                final String comment = input.trim();
                if (comment.isEmpty())
                    return false;

                // With stock handling on, the user decides whether the reversal also reverses
                // stock: the valid button passes true and the skip button passes false. With stock
                // handling off, stock is never reversed.
                if(StockUtility.isEnabled(activity))
                    new AlertConfirmDialog(R.string.valid, R.string.skip, null, activity.getString(R.string.stock_reversal_confirmation), activity) {

                        @Override
                        public void onValid() {

                            _launchReverse(noteId, comment, true);
                            this.dismiss();
                        }

                        @Override
                        public void onCancel() {

                            _launchReverse(noteId, comment, false);
                            this.dismiss();
                        }

                    }.show();
                else
                    _launchReverse(noteId, comment, false);

                return true;
            }
        }.show();
    }

    private void _launchReverse(long noteId,  final String comment, boolean reverseStock) {

        // The stored sale is loaded and then rewritten in place to become the reversal note. Its
        // old ticket number is kept aside first, because the note's own number is cleared below
        // and the link to the original needs it.
        Note note = AppSingleton.getInstance().database.noteHelper.get(noteId, true);
        long numTicket;

        numTicket = note.getTicketNumber();
        note.setId(-99);
        note.setService(ServiceManager.getInstance().getCurrent());
        note.setLevel(Note.CLOSED);
        note.setTicketNumber(0);
        note.setNbPrintN(-1);
        note.setNbPrintT(-1);
        note.setNbPrintF(-1);
        note.setNbPrintJ(-1);
        note.setTypeOperation("Annulation");
        note.setDate(Tools.now());
        note.reversal();

        // insert returns the new row id; zero or less counts as failure and skips every later
        // write.
        long idNote = AppSingleton.getInstance().database.noteHelper.insert(activity, note, reverseStock);
        // Payments are written only against a saved sale, never against a failed insert's id.
        boolean paymentInsertionResult = idNote > 0 && AppSingleton.getInstance().database.paymentHelper.insert(activity, idNote, note);

        // If the note saves but its payments fail, only the error toast follows: the original
        // keeps its level and gets no link, and no print or audit entry is made.
        if (idNote > 0 && paymentInsertionResult) {

            // update old sale state
            AppSingleton.getInstance().database.noteHelper.updateLevel(noteId, Note.CLOSED);

            // set reversal
            AppSingleton.getInstance().database.noteHelper.setReversal(activity, idNote, numTicket, noteId, comment);



            //imprimer la note
            AppSingleton.getInstance().printService.execute(PrintService.TICKET, AppSingleton.getInstance().database.noteHelper.get(idNote, true), false);

            // The audit data carries the sale identification under data_1 and the reversal comment
            // under data_2, serialized into one JSON line for the tracing log.
            HashMap<String, String> map = new HashMap<>();
            map.put("data_1", note.getIdentification());
            map.put("data_2", comment);
            _MainTracingManager.getInstance(activity).addOperation(activity, NF525_Operation.AUDIT_REVERSE_TICKET, TracingDatabaseManager.getJsonLine(activity, NF525_Operation.AUDIT_REVERSE_TICKET, map).toString());
            Toast.makeText(activity, R.string.successful_reversal, Toast.LENGTH_SHORT).show();
            activity._initialize();
            AppSingleton.getInstance().syncService.launchSyncInvoices();
        }
        else
            Toast.makeText(activity, R.string.error_reversal, Toast.LENGTH_SHORT).show();
    }
}
