package com.evvador.service;

import com.evvador.utility.AppSingleton;

/*
Static helpers to start a print job without a reference to the service :
print the preparation order or the ticket
the cash drawer opening

The printing itself is carried out by the class PrintService
 */
public class LocalService {

    /*
    print the preparation order or the ticket, the main method
     */
    public static void print(int mode, long noteId){
        // Mode 0 prints the customer ticket and mode 1 the preparation order. Any other value does
        // nothing. The note is reloaded by id, and the drawer is not opened on this path.
        if(mode == 0){
            AppSingleton.getInstance().printService.execute(PrintService.TICKET, AppSingleton.getInstance().database.noteHelper.get(noteId, true), false);
        }else if(mode == 1)
            AppSingleton.getInstance().printService.execute(PrintService.PREPARE, AppSingleton.getInstance().database.noteHelper.get(noteId, true), false);
    }

    /*
    cash drawer only
     */
    public static void cashdrawer() {
        // No note is needed: a CASH_DRAWER job never reads the object, and passing true fires the
        // POS drawer before any printer job.
        AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, null, true);
    }
}
