package com.evvador.manager;

import android.content.Context;

import com.evvador.datas.Note;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.SnackBarWrapper;

public class AutomaticPrintingManager {

    // EXECUTE AUTOMATIC PRINTING
    public static void execute(Context context, Note note, boolean isScanPrint, boolean printWithOldDevice, int copies){
        // print job type passed to the print service; -1 means nothing to print
        int type = PrintService.TICKET;
        // The note id is kept for the snackbar only when invoices are not auto-printed and a
        // ticket printer exists.
        if(note.getLevel() > Note.PAYABLE && !LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_invoice", false) && AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)) {
            // INVOICE IS NOT PRINTED AUTOMATICALLY: REMEMBER THE NOTE TO OFFER PRINTING THROUGH THE SNACKBAR
            SnackBarWrapper.SNACKBAR_INVOICE = note.getId();
        }
        // Branches are tried in order and the first match decides the type. In the first three,
        // the prepare preference gives TICKET_PREPARE; otherwise type stays TICKET and is still sent
        // to the print service.
        if(note.getLevel() > Note.PAYABLE && note.getTotalTTC() > Note.AMOUNT_PRINT){
            if(LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_prepare", false))
                type = PrintService.TICKET_PREPARE;
        }else if(LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_invoice_before", false)){
            if(LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_prepare", false))
                type = PrintService.TICKET_PREPARE;
        }else if(isScanPrint && LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_invoice", false)){
            if(LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_prepare", false))
                type = PrintService.TICKET_PREPARE;
        }else {
            if(LocalPreferenceManager.getInstance(context).getBoolean("preference_print_auto_prepare", false))
                type = PrintService.PREPARE;
            else if(printWithOldDevice)
                type = PrintService.CASH_DRAWER;
            else
                type = -1;
        }
        // Only the last branch yields -1, when neither prepare printing nor old-device printing
        // applies.
        if(type != -1) {
            AppSingleton.getInstance().printService.execute(type, note, printWithOldDevice, copies);
        }
    }

}
