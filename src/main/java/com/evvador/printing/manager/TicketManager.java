/*
 * Builds a note's receipt and sends it to a thermal printer through the PrinterManager helpers for
 * text, feeds, sizes, alignment and cuts. print reloads the note from the database when it has an
 * id. For each copy it raises and saves one print counter and writes a PrintHistory row. It then
 * prints the header, detail lines split by TVA, totals, payments and taxes, the closing messages,
 * the footer, barcodes for linked items and one prestation ticket per unit. The cash drawer
 * command follows all copies, and the last copy's cut depends on whether the drawer is opened.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvador.R;
import com.evvador.database.NoteDetailHelper;
import com.evvador.database.NoteDetailTVAHelper;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.PrintHistory;
import com.evvador.datas.Product;
import com.evvador.datas.payment.Movement;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.MobilePrinter;
import com.evvador.printing.utility.Command;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.BarCodeGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TicketManager extends PrinterManager {

    /**
     * The printer is initialized right after the superclass sets it up, so every instance starts
     * from an initialized device before any print call.
     */
    public TicketManager(Context context, DevicePrinter device) {
        super(context, device);
        printer.init();
    }

    /**
     * print calls this once, after the copy loop, only when cash_drawer is true.
     */
    public void cashDrawer() {
        printer.sendBytes(Command.CASH_DRAWER, true);
    }


    // Formater sur 2 colonnes
    private String getDetailLine(String _name, String _values) {
        // Aligns the values to the right edge: the name is cut to width minus values length minus
        // one when too long, then padded to width minus values length. Example: width 32 and
        // values "PU   TOTAL  " (12 chars) leave 20 columns, so a 25-character name is cut to 19
        // chars and padded to 20.
        String f = Tools.padRight(_name.length()>printer.device.getWidth()-_values.length()?_name.substring(0,printer.device.getWidth()-_values.length()-1):_name, printer.device.getWidth()-_values.length()) + _values;
        return f;
    }

    // Impression du ticket
    public void print(Note note, boolean cash_drawer, int number) {
        // Rechercher les données
        if (note.getId()> 0)
            note = AppSingleton.getInstance().database.noteHelper.get(note.getId(), true);

        // Runs once before the copy loop; the prestation section calls it again around each
        // bitmap.
        initialization();

        // Nombre d'exemplaires pour une note clôturée
        if (note.getLevel() >= Note.CLOSED && number == 1)
            number = Integer.valueOf(LocalPreferenceManager.getInstance(ctx).getString("preference_nb_print_ticket", "1"));

        // Each pass prints one complete copy; i == number marks the last copy for the final cut.
        for (int i = 1; i <= number; i++ ) {
            int currentNbPrint = 0;
            // Picks the counter to raise: N for notes below CLOSED, F for closed notes with an
            // invoice reference, T for other closed notes. It is saved before printing, so
            // ticketTop already counts this copy: from a stored 0, the first pass prints 1 and the
            // second prints 2.
            if (note.getLevel() < Note.CLOSED) {

                note.setNbPrintN(note.getNbPrintN()+1);
                currentNbPrint = note.getNbPrintN();
                AppSingleton.getInstance().database.noteHelper.updateNbPrintN(ctx, note);
            }
            else if (note.getInvoiceReference() != null && !note.getInvoiceReference().isEmpty()) {
                // Impression facturation
                note.setNbPrintF(note.getNbPrintF()+1);
                currentNbPrint = note.getNbPrintF();
                AppSingleton.getInstance().database.noteHelper.updateNbPrintF(note);
            } else {
                // Impression ticket
                note.setNbPrintT(note.getNbPrintT()+1);
                currentNbPrint = note.getNbPrintT();
                AppSingleton.getInstance().database.noteHelper.updateNbPrintT(note);
            }
            // Logs each copy with its counter value, the service date, the number of details, the
            // logged user's full name (empty when nobody is logged) and the current time.
            if (currentNbPrint > 0) {
                PrintHistory log = new PrintHistory(-99, note.getId(), note.getTicketReference(), note.getIdentification(),
                    ServiceManager.getInstance().getCurrent().getDate(), currentNbPrint, note.getDetails().size(),
                    UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getFullName() : "", note.getTypeDocument(), Calendar.getInstance(Locale.getDefault()).getTime()
                );
                AppSingleton.getInstance().database.duplicataHelper.insert(log);
            }


            // Entête
            header(note);

            // Pré texte
            ticketTop(note, currentNbPrint);

            // Alignement à gauche pour les détails
            alignLeft();


            // Rows come from the detail helper rather than note.getDetails(); each row carries its
            // TVA splits in row.tvas.
            ArrayList<NoteDetailHelper.TicketDetailRow> details = AppSingleton.getInstance().database.noteDetailHelper.getCursor(note.getId(), -99);
            // The column header goes through getDetailLine, so its labels line up with the price
            // columns below.
            text(getDetailLine("Qte Designation","PU   TOTAL  "));
            lineFeed();

            for (NoteDetailHelper.TicketDetailRow row : details)
            {
                for (NoteDetailTVAHelper.DetailTVACursor dtva : row.tvas) {
                    double ttcUnit = dtva.ttcUnit;
                    double ttcTotal = dtva.ttcTotal;
                }

                // ITERATE TVA ROW
                boolean firstLine = true;
                // Prints one line per TVA split; only the first line carries quantity and name,
                // and later splits show prices under a blank left column.
                for(NoteDetailTVAHelper.DetailTVACursor tva : row.tvas)
                {
                    boldOn();

                    // On va chercher le code TVA
                    String tvaCode = "";
                    // The tax code is matched by exact comparison of the rate percent; with no
                    // match it stays empty.
                    for (NoteTaxe taxe : note.getTaxes()) {
                        if (taxe.getTvaRate().getPercent() == tva.rate) {
                            tvaCode = taxe.getCode();
                            break;
                        }
                    }


                    String totalPriceStr;
                    // Free rows show the free label in place of prices and get no tax code.
                    if (row.free == 1) {
                        totalPriceStr = ctx.getString(R.string.free);
                    }
                    else {
                        // Notes with a client show HT amounts, others TTC. When quantityDecimal is
                        // not 1, the unit column shows row.basePrice instead of the split's unit
                        // price. The total is left-padded to 8 characters.
                        totalPriceStr = (note.getClient()!=null)?
                                // CLIENT
                                ((row.quantityDecimal!=1)?
                                        (" " + Tools.roundDecimals(ctx, row.basePrice) + Tools.padLeft(Tools.roundDecimals(ctx, tva.htTotal), 8))
                                        :
                                        (" " + Tools.roundDecimals(ctx, tva.htUnit) + Tools.padLeft(Tools.roundDecimals(ctx, tva.htTotal), 8))
                                )
                                :
                                // PAS CLIENT
                                ((row.quantityDecimal!=1)?
                                        (" " + Tools.roundDecimals(ctx, row.basePrice) + Tools.padLeft(Tools.roundDecimals(ctx, tva.ttcTotal), 8))
                                        :
                                        (" " +Tools.roundDecimals(ctx, tva.ttcUnit) + Tools.padLeft(Tools.roundDecimals(ctx, tva.ttcTotal), 8))
                                );
                        // The tax code is appended only once the note level is above PAYABLE.
                        totalPriceStr += " "+((note.getLevel()<=Note.PAYABLE)?"":tvaCode);
                    }

                    String name = "";
                    if (firstLine) {

                        // Quantité et nom sur la première ligne seulement
                        name = Tools.padRight(String.format("%d", row.quantity),4)+((row.idLine>0)?" ":"")+toAsciiText(row.name);
                        firstLine = false;
                    }
                    String str = getDetailLine(name, totalPriceStr);
                    text(str);
                    lineFeed();

                    // A decimal quantity gets its own indented line under the price line.
                    if (row.quantityDecimal != 1) {
                        text(("    " + row.quantityDecimal));
                        lineFeed();
                    }

                    // Discount and rate lines appear only above PAYABLE. The rate is
                    // right-aligned, and alignment goes back to left so the next line starts at
                    // the margin.
                    if (note.getLevel()>Note.PAYABLE) {
                        if (row.discount !=0) {
                            // Afficher la réduction si elle est différente de 0
                            text(ctx.getString(R.string.discount) + " " + row.discount + "%" + " / " + Tools.roundDecimals(ctx, tva.discountTotal));
                            lineFeed();
                        }

                        if (note.getClient()!=null) {
                            // Affiche taux de TVA
                            alignRight();
                            text(tva.rate + "%");
                            lineFeed();
                            alignLeft();
                        }
                    }
                    boldOff();

                }

                // Comments follow all splits of a row, only when the "print_comments" preference
                // is true and the comment is non-empty.
                if (LocalPreferenceManager.getInstance(ctx).getBoolean("print_comments",false)) {
                    if (row.comment != null && row.comment.isEmpty() == false) {
                        text(row.comment);
                        lineFeed();
                    }
                }

            }

            // Ligne de fin
            horizontalLine();

            // Totaux
            fontB();
            mediumSize();
            alignRight();

            // Subtotal and discount lines appear only when the note discount is positive. Each
            // label is padded to half of the width minus the amount length: width 32 and "12.50"
            // give a 13-column label. The discount amount is final minus initial, so it prints
            // negative, and its percent is that of the first detail.
            if (note.getDiscount() > 0) {
                double finalTotal = note.getTotalTTC(), initialTotal = note.getAmountWithoutDiscount();

                String s = toAsciiText(Tools.roundDecimals(ctx, initialTotal));
                text(Tools.padRight(ctx.getString(R.string.subtotal), (printer.device.getWidth()-s.length())/2)+s);
                lineFeed();

                // REMISE
                s = Tools.roundDecimals(ctx, finalTotal - initialTotal);

                text(Tools.padRight(toAsciiText(ctx.getString(R.string.discount) + " " + note.getDetails().get(0).getDiscount() + "%" + " : "), (printer.device.getWidth()-s.length())/2)+s);
                lineFeed();

            }

            boldOn();
            // When the point value is not 1, the total is shown both in points and in currency at
            // medium size; for example, totalTTC 20 with point value 2 shows "10P". Otherwise the
            // currency total alone is printed at big size.
            if (note.getPointValue() != 1)  {
                text(ctx.getString(R.string.total) + " " + Tools.roundDecimals(ctx, note.totalTTC / note.getPointValue()) + "P" + " / " + toAsciiText(Tools.roundDecimals(ctx, note.totalTTC) + MyCurrency.getISO4217(ctx)));
            }
            else {
                bigSize();
                text(ctx.getString(R.string.total) + " " + toAsciiText(Tools.roundDecimals(ctx, note.totalTTC) + MyCurrency.getISO4217(ctx)));
            }
            lineFeed();
            // The HT total is shown only for closed notes, stepping back from big to medium size.
            if (note.getLevel()>=Note.CLOSED) {
                mediumSize();
                text(ctx.getString(R.string.total_ht)+" : "+toAsciiText(Tools.roundDecimals(ctx, note.totalHT) + MyCurrency.getISO4217(ctx)));
                lineFeed();
            }

            boldOff();

            // Impression de la TVA et du mode de paiement
            fontA();
            alignLeft();
            standardSize();

            String payment_str;
            String tva_str;


            // Payment and tax blocks are printed only for closed notes.
            if (note.getLevel()>=Note.CLOSED) {

                // Impression du mode de paiement
                if (!note.getPayments().isEmpty()) {
                    // Ligne de fin
                    horizontalLine();

                    boldOn();

                    for (Movement move : note.getPayments()) {
                        // Each movement line shows quantity, payment mean name, rounded sum and
                        // the movement's own currency, folded to ASCII.
                        payment_str = move.getQuantity()+"   "+move.getPaymentMean().getName()+" : "+Tools.roundDecimals(ctx,move.getSum()) + move.getnCurrency();
                        payment_str = toAsciiText(payment_str);
                        text(payment_str);
                        lineFeed();
                    }
                    boldOff();

                }


                if (!note.getTaxes().isEmpty()) {
                    // Ligne de fin
                    horizontalLine();
                    // For each tax it prints a bold code, rate name, percent and VAT amount, then
                    // an HT/TTC line, then a discount line only when that tax's discount is
                    // nonzero. These lines use the currency symbol, while the totals use the ISO
                    // code.
                    for (NoteTaxe taxe : note.getTaxes()) {
                        // Impression code -> taux% : TVA €
                        boldOn();
                        tva_str = taxe.getCode()+" "
                                +toAsciiText(taxe.getTvaRate().getName()+" "+taxe.getTvaRate().getPercent()+"%"
                                + " : " + Tools.roundDecimals(ctx, taxe.getTotalTVA()) + MyCurrency.getSymbol(ctx));
                        text(tva_str);
                        boldOff();

                        lineFeed();


                        // Impression HT = xx XY / TTC= xx XY
                        tva_str = ctx.getString(R.string.ht) + " = "
                                + Tools.roundDecimals(ctx, taxe.getTotalHT()) + MyCurrency.getSymbol(ctx)
                                + " / " + ctx.getString(R.string.ttc) + " = "
                                + Tools.roundDecimals(ctx, taxe.getTotalTTC()) + MyCurrency.getSymbol(ctx);
                        text(tva_str);
                        lineFeed();

                        if (taxe.getTotalDiscount() != 0) {
                            // Montant de la réduction pour cette taxe
                            tva_str = ctx.getString(R.string.discount) + " = "
                                    + (Tools.roundDecimals(ctx, taxe.getTotalDiscount()) + MyCurrency.getSymbol(ctx));
                            text(tva_str);
                            lineFeed();
                        }

                    }
                }
            }

            // Ligne de fin
            horizontalLine();
            lineFeed();


            // FINALE MESSAGE
            fontB();
            mediumSize();
            alignCenter();

            // Message personnalisé
            text(LocalPreferenceManager.getInstance(ctx).getString("print_cstm_msg", ctx.getString(R.string.default_end_ticket)));
            lineFeed();
            standardSize();
            String promo = LocalPreferenceManager.getInstance(ctx).getString("print_promo_msg", "");
            if (!promo.isEmpty()) {
                lineFeed();
                text(promo);
                lineFeed();
            }
            lineFeed();

            footer(note);

            // Codes-barres des articles liés
            for (OrderDetail detail : note.getDetails()) {
                // A detail whose orderable has a LeniID gets a barcode built from the detail
                // comment, at the printer width and 100 high. Nothing is printed, not even the
                // name, when the generator returns null.
                if (detail.getOrderable().getLeniID() != null) {
                    lineFeed();
                    lineFeed();
                    // ici detail.getComment() contient le code
                    Bitmap lenii = BarCodeGenerator.generate(detail.getComment(), printer.device.getWidth(), 100);
                    if (lenii != null) {
                        boldOn();
                        text(detail.getOrderable().getName());
                        boldOff();
                        lineFeed();
                        printer.sendBytes(MobilePrinter.getdots(lenii).toByteArray());
                        lineFeed();
                        lineFeed();
                    }
                }
            }


            // Impression étiquettes et prestations
            Bitmap icon;
            byte[] sendData;
            for (OrderDetail detail : note.getDetails()) {
                // Prestation tickets print only for orderables with a positive prestation quantity
                // on notes above PAYABLE, one ticket per unit of the detail quantity. Each starts
                // with seven feeds and cut(false), then the header and the short name.
                if (detail.getOrderable().getPrestationQuantity() > 0 && note.getLevel()>Note.PAYABLE) {
                    int typeQuantity = detail.getOrderable().getPrestationDisplay();
                    int carreauQuantity = detail.getOrderable().getPrestationQuantity();
                    // The square count is split into nbLong images built with Tools.overlay(icon,
                    // 2) and, when odd, one built with Tools.overlay(icon, 1). For example, 5
                    // gives two of the first and one of the second.
                    int nbLong = carreauQuantity / 2;
                    int nbUnit = carreauQuantity % 2;

                    for (int m = 0; m < detail.getQuantity(); m++) {

                        // Ligne de saut
                        lineFeed();
                        lineFeed();
                        lineFeed();
                        lineFeed();
                        lineFeed();
                        lineFeed();
                        lineFeed();

                        // découpe avant
                        cut(false);
                        // Afficher l'entête
                        header(note);

                        // Afficher le nom court de l'orderable
                        mediumSize();
                        alignCenter();
                        text(detail.getOrderable().getShortName());
                        standardSize();
                        // Central ligne vide x2

                        lineFeed();
                        lineFeed();

                        if (typeQuantity == Product.PRESTATION_DISPLAY_SQUARE)
                        {
                            // CARREAU
                            icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.square);
                            sendData = MobilePrinter.getdots(Tools.overlay(icon, 2)).toByteArray();
                            for (int o = 0; o < nbLong; o++)
                            {
                                // Each bitmap send sits between two initialization() calls, so the
                                // next output starts from an initialized printer state.
                                initialization();
                                printer.sendBytes(sendData);
                                initialization();
                                lineFeed();
                            }
                            if (nbUnit > 0)
                            {
                                icon = Tools.overlay(icon, nbUnit);
                                sendData = MobilePrinter.getdots(icon).toByteArray();
                                initialization();
                                printer.sendBytes(sendData);
                                initialization();
                                lineFeed();
                            }
                        }
                        else if (typeQuantity == Product.PRESTATION_DISPLAY_ROW) //LIGNE
                        {
                            // Row mode prints the square_line image once per unit of
                            // carreauQuantity.
                            icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.square_line);
                            sendData = MobilePrinter.getdots(icon).toByteArray();
                            for (int j = 0; j < carreauQuantity; j++) {
                                initialization();
                                printer.sendBytes(sendData);
                                initialization();
                                lineFeed();
                            }
                        }

                    }
                }
            }

            // Ligne vide x7
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();

            // Only the last copy, and only when the drawer will not be opened, ends with
            // cut(true); every other copy ends with cut(false).
            cut( (i == number) && !cash_drawer);
        }
        // The drawer command comes after every copy has been printed and cut.
        if (cash_drawer)
            cashDrawer();

    }

}
