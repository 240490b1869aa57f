/*
 * Deletes a note that is not yet closed, after a confirmation dialog. Details already sent are
 * copied into the note's cancellation list before the note is cleared, so a cancellation ticket
 * can print before the note is removed. The callable runs only when the removal succeeds.
 */
package com.evvador.manager;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.dialogs.AlertView;
import com.evvador.service.PrintService;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

public class TicketManagement {

    public static void destroy(final Context context, final long identification, final Callable<Void> callable) {
        AlertView.confirmAlert(R.string.ok, R.string.cancel, context.getString(R.string.delete), context.getString(R.string.confirm_delete), context, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                final Note note = AppSingleton.getInstance().database.noteHelper.get(identification, true);
                for(OrderDetail detail : note.getDetails()) {
                    if(detail.isSended())
                        note.getCancellation().add(detail);
                }
                // Cleared only after the sent details have been copied into the cancellation list.
                note.clear();
                if(destroy(context, note))
                    callable.call();
                return null;
            }
        }, null);
    }

    public static boolean destroy(Context context, Note note) {
        // Notes at level CLOSED or above are refused with false, without printing.
        if(note.getLevel() >= Note.CLOSED)
            return false;
        // Print a cancellation ticket for details already sent
        if(!note.getCancellation().isEmpty())
            AppSingleton.getInstance().printService.execute(PrintService.PREPARE, note, false);
        // The result is the database removal outcome, which decides whether the caller's callable
        // runs.
        return AppSingleton.getInstance().database.noteHelper.remove(note.getId());
    }

}
