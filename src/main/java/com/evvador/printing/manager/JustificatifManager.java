/*
 * Prints justification receipts for one share of a note. Each copy shows the note header, the
 * number of parts with a suffix, the share amount as the total, and the note's tax lines scaled
 * down to that share, then the closing messages and the footer. The note's justification print
 * count goes up once per call and is saved to the database after each copy.
 */
package com.evvador.printing.manager;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

public class JustificatifManager extends PrinterManager {

    public static final String TAG = "JustificatifManager";

    public JustificatifManager(Context ctx, DevicePrinter d){
        super(ctx, d);
        printer.init();
    }

    /**
     * number is the count of copies; with zero or less nothing prints, and the in-memory counter
     * still rises but is never saved.
     */
    public void print(Note note, int number, int nbreParts, double part, String suffix){

        // Ratio of the full TTC to the share; dividing each tax figure by it scales the note's
        // totals to the share, so totalTTC 90 and part 30 give a ratio of 3 and a TVA of 15.00
        // prints as 5.00.
        double reductionRatio = note.totalTTC / part;

        // Incremented once before the loop, so every copy shows the same count and ticketTop
        // receives that value.
        note.setNbPrintJ(note.getNbPrintJ()+1);

        for(int x=0; x < number; x++) {
            header(note);

            ticketTop(note,note.getNbPrintJ());

            alignLeft();
            lineFeed();

            mediumSize();
            alignRight();
            // The part count is padded to 3 columns before the suffix.
            text( Tools.padRight(String.format("%s", nbreParts), 3) + suffix);
            lineFeed();
            lineFeed();
            horizontalLine();

            bigSize();
            alignRight();

            String totalText = ctx.getString(R.string.total) + " " + ((toAsciiText(Tools.roundDecimals(ctx, part) + MyCurrency.getISO4217(ctx))));
            text("" + totalText);
            alignLeft();
            standardSize();
            lineFeed();
            horizontalLine();

            for (NoteTaxe tax : note.getTaxes()) {
                boldOn();
                text(toAsciiText(tax.getTvaRate().getName() + " " + tax.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, tax.getTotalTVA() / reductionRatio) + MyCurrency.getSymbol(ctx)));
                boldOff();
                lineFeed();
                text("HT = " + Tools.roundDecimals(ctx, tax.getTotalHT() / reductionRatio) + MyCurrency.getSymbol(ctx)
                        + " / TTC = " + Tools.roundDecimals(ctx, tax.getTotalTTC() / reductionRatio) + MyCurrency.getSymbol(ctx));
                lineFeed();
                if (tax.getTotalDiscount() != 0) {
                    text(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, tax.getTotalDiscount() / reductionRatio) + MyCurrency.getSymbol(ctx));
                    lineFeed();
                }
            }
            horizontalLine();
            alignCenter();
            boldOn();
            text( ctx.getString(R.string.justificatif_mention_end) );
            boldOff();
            lineFeed();
            lineFeed();

            fontB();
            mediumSize();

            // Custom end message from preferences, falling back to the default_end_ticket string.
            text( LocalPreferenceManager.getInstance(ctx).getString("print_cstm_msg", ctx.getString(R.string.default_end_ticket)) );

            lineFeed();

            standardSize();

            // The promo block is printed only when that preference is non-empty.
            String message_promo  =  LocalPreferenceManager.getInstance(ctx).getString("print_promo_msg", "");
            if(!message_promo.isEmpty()) {
                lineFeed();
                text( message_promo );
                lineFeed();
            }

            lineFeed();
            footer(note);

            lineFeed();lineFeed();lineFeed();lineFeed();lineFeed();
            // Only the last copy passes true to cut.
            cut(x + 1 == number);

            //Save nbrePrint
            AppSingleton.getInstance().database.noteHelper.updateNbPrintJ(note);
        }
    }
}
