/*
 * Turns receipt content into printer commands for one DevicePrinter. Small helpers send fixed
 * Command byte sequences for fonts, sizes, alignment, bold and line feeds, and composite methods
 * build the header, ticket top, footer, barcode and separator lines out of them. Strings printed
 * through text pass through toAsciiText first, so accents and currency signs become plain ASCII.
 * Formatting state lives on the printer between calls, so a helper such as horizontalLine leaves
 * standard size and left alignment in effect for whatever follows. A job ends with cut, which
 * picks the finishing action from the device model and connection mode.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.Country;
import com.evvador.datas.InfoNote;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.utility.Command;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.sunmi.SunmiPOSService;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Base for report printers such as StateStockManager, which call its protected helpers and
 * composite blocks.
 */
public class PrinterManager {
    public static final String TAG = "PrinterManager";
    public static final String SPACE = " ";
    protected Context ctx;
    protected DevicePrinter printer;
    /**
     * Point-of-sale details; header returns without printing anything while this is null, and
     * footer skips the description line.
     */
    protected PointOfSaleInfos userInfo;
    protected PointOfSaleInfos info;


    /**
     * logo layout: society name printed only when there is no logo
     */
    public static final int HIDE_NAME = 1;
    /**
     * logo layout: logo above the society name
     */
    public static final int ABOVE_NAME = 2;
    /**
     * logo layout: logo below the society name
     */
    public static final int BELOW_NAME = 3;

    public static String DEFAULT_DATE_PATTERN = "yyyyMMdd";

    public PrinterManager(Context ctx, DevicePrinter printer) {
        this.ctx = ctx;
        this.printer = printer;
        // The reference is read once here, so hasLogo and header see the value present at
        // construction, while logo reads MyApplication.INFORMATIONS again on each call.
        userInfo = MyApplication.INFORMATIONS;
    }

    protected void initialization() {
        printer.sendBytes(Command.INITIALIZATION);
    }

    protected void fontA() {
        printer.sendBytes(Command.FONT_A);
    }

    protected void fontB() {
        printer.sendBytes(Command.FONT_B);
    }

    protected void upsideDown(boolean yes) {
        if (yes) {
            printer.sendBytes(Command.UPSIDE_DOWN_ON);
        } else {
            printer.sendBytes(Command.UPSIDE_DOWN_OFF);
        }
    }

    protected void underlineOff() {
        printer.sendBytes(Command.UNDERLINE_OFF);
    }

    protected void underline_2dot() {
        printer.sendBytes(Command.UNDERLINE_2DOT_THICK);
    }

    protected void underline_1dot() {
        printer.sendBytes(Command.UNDERLINE_1DOT_THICK);
    }

    protected void boldOn() {
        printer.sendBytes(Command.BOLD_ON);
    }

    protected void boldOff() {
        printer.sendBytes(Command.BOLD_OFF);
    }

    protected void lineFeed() {
        printer.sendBytes(Command.LINE_FEED);
    }

    protected void text(String text) {
        // Converting to ASCII first means getBytes yields one byte per character under the
        // platform default charset.
        printer.sendBytes(toAsciiText(text).getBytes());
    }

    /**
     * Prints the code as readable text, resets the printer, then sends it as a barcode ending in a
     * check value. If any character lies outside 32..127 or there are more than 30 characters, it
     * returns after the text line and no barcode is sent.
     */
    protected void barCode(String code) {
        alignCenter();
        text(code);
        lineFeed();
        initialization();

        alignCenter();
        // Sized for the worst case: 30 characters all doubled fill indexes 6..65, and a two-byte
        // check value ends at index 67.
        byte[] data = new byte[130];
        data[0] = 29;
        data[1] = 107;
        data[2] = 73;


        int lengthdata = code.length();
        data[4] = 123;
        data[5] = 66;
        int countspacial = 0;
        for (int i = 0; i < lengthdata; i++) { //check chacracter in string
            if ((code.charAt(i) <= 127) && (code.charAt(i) >= 32)) {
                ;
            } else {
                return;
            }
        }
        if (lengthdata > 30) {
            return; //not support more than 30 barcode
        }
        int i, position = 6;
        for (i = 0; i < lengthdata; i++) {
            data[position++] = (byte) (code.charAt(i));
            // A character with code 123 is written twice, and countspacial counts these extra
            // bytes so the length byte includes them.
            if (code.charAt(i) == 123) {
                data[position++] = (byte) (code.charAt(i));
                countspacial++;
            }
        }
		/*
		Determine the Check Digit
		The values of all the characters in Code 128 are added for each position in the data
		To place in the Code 128 bar code. The modulo 103 remainder of this sum is the check
		Digit. This remainder can be any number from 0 through 102. A table has been included
		To show the characters, encodation values and bar codes for the Code 128 bar code set.
		*/

        int sum = 104;
        // Each character value (code minus 32) is weighted by its 1-based position and added to a
        // start of 104. Example "AB": 104 + 33×1 + 34×2 = 205, and 205 % 103 = 102.
        for (i = 0; i < lengthdata; i++) {
            sum += (code.charAt(i) - 32) * (i + 1);
        }

        int val = sum % 103;
        // Check values 0..95 fit in one byte (value + 32); 96..102 each need a pair starting with
        // 123, which raises the length byte by one. For "AB", 102 takes the last branch, writing
        // 123 then 49 and setting data[3] to 2 + 4 + 0 = 6.
        if (val >= 0 && val <= 95) {
            data[position] = (byte) (val + 32);
            // The length counts the two bytes at data[4] and data[5], every character with its
            // doubled copies, and the single check byte.
            data[3] = (byte) (lengthdata + 3 + countspacial);
        } else if (val == 96) {
            data[position++] = (byte) 123;
            data[position] = 51;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 97) {
            data[position++] = (byte) 123;
            data[position] = 50;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 98) {
            data[position++] = (byte) 123;
            data[position] = 83;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 99) {
            data[position++] = (byte) 123;
            data[position] = 67;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 100) {
            data[position++] = (byte) 123;
            data[position] = 52;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 101) {
            data[position++] = (byte) 123;
            data[position] = 65;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        } else if (val == 102) {
            data[position++] = (byte) 123;
            data[position] = 49;
            data[3] = (byte) (lengthdata + 4 + countspacial);
        }

        printer.sendBytes(data); // Send data to printer
        initialization();
    }

    /**
     * Finishes the job as the device needs: the Citizen label model is tested first and only
     * disconnects, then Bluetooth, then each connection mode in the order written; a mode matching
     * none sends nothing. fullcut reaches only the Bluetooth, WiFi/Ethernet and Ingenico branches.
     */
    protected void cut(boolean fullcut) {
        if (printer.device.model.equals(DevicePrinter.DeviceModel.Citizen_Label.toString())) {
            printer.labelPrinter.disconnect();
        } else if (printer.device.isBluetoothDevice()) {
            printer.sendBytes(Command.CUT_PAPER, fullcut);
            if (printer.device.model.equals(DevicePrinter.DeviceModel.Default.toString())) {
                // For this model the btPrintDriver's collected data is run and then cleared, so
                // the next job starts from an empty driver.
                printer.btPrintDriver.excute();
                printer.btPrintDriver.ClearData();
            }
        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())) {
            printer.sendBytes(Command.CUT_PAPER, fullcut);
        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.IPOS_Ingenico.toString())) {
            printer.sendBytes(Command.CUT_PAPER, fullcut);

        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString())) {

            try {
                // The Sunmi printer is driven through its service, not raw bytes; a
                // RemoteException is only logged, so the caller is not told the cut failed.
                SunmiPOSService.getInstance().getWoyouService().cutPaper(null);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException "+e.getMessage() );
            }


        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.Albert_Printer.toString())) {

            // This mode ends the job with albertPrinter.print() and sends no cut command.
            printer.albertPrinter.print();

        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.Poslab_COM1.toString())
                || printer.device.connection.equals(DevicePrinter.ConnectionMode.Poslab_COM2.toString())
                || printer.device.connection.equals(DevicePrinter.ConnectionMode.Freescale_COM1.toString())) {
            try {
                // Serial modes write straight to the output stream, bypassing sendBytes, and
                // ignore fullcut.
                printer.mOutputStream.write(Command.CUT_PAPER);
            } catch (IOException  e){
                Log.e(TAG, "IOException", e);
            }
        } else if (printer.device.connection.equals(DevicePrinter.ConnectionMode.USB_Host.toString())) {
            printer.sendBytes(Command.CUT_PAPER);
        }
    }

    protected void standardSize() {
        printer.sendBytes(Command.TEXT_SIZE_STANDARD);
    }

    protected void mediumSize() {
        printer.sendBytes(Command.TEXT_SIZE_MEDIUM_H);
    }

    protected void bigSize() {
        printer.sendBytes(Command.TEXT_SIZE_BIG);
    }

    /**
     * True only when userInfo exists and holds a bitmap logo; logo uses this test to decide
     * whether to print.
     */
    public boolean hasLogo() {
        return userInfo != null && userInfo.getBitmapLogo() != null;
    }


    /**
     * Prints, centred in font A, the point-of-sale description (only when the note has a client),
     * the note's log and the current user log each as id and full name, and a closing version
     * line. With a note that line uses the signature and software version stored on the note;
     * without one it uses the installed package's versionName, and a lookup failure only logs and
     * omits the line.
     */
    public void footer(Note note) {
        fontA();
        standardSize();
        alignCenter();

        if (note != null && note.getClient() != null && userInfo != null && !userInfo.getDescription().isEmpty()) {
            text(userInfo.getDescription());
            lineFeed();
        }

        if (note != null && note.getLog() != null) {
            text("V" + note.getLog().getId() + " / " + note.getLog().getFullName());
            lineFeed();
        }
        if (UserLogManager.getInstance().getLog() != null) {
            text("O" + UserLogManager.getInstance().getLog().getId() + " / " + UserLogManager.getInstance().getLog().getFullName());
            lineFeed();
        }

        standardSize();
        if (note != null) {
            text(note.getRestitutionSignature(ctx) + " - " + note.getSoftwareVersion());
            lineFeed();
        } else {
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                text(ctx.getString(R.string.version) + " : " + ctx.getString(R.string.app_name) + " " + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException", e);
            }
        }
    }

    /**
     * Prints the note identification block and then the client block; the note must not be null,
     * since its getters are called directly. numero above 0 marks a duplicate, e.g. 2 prints the
     * duplicata label followed by 2.
     */
    void ticketTop(Note note, int numero) {
        alignCenter();
        boldOn();
        if (numero > 0) {
            text(ctx.getString(R.string.duplicata) + " " + numero);
            lineFeed();
        }

        // Invoice and ticket references and the reversal state print only when the level is above
        // PAYABLE; a reversed note prints its own label, otherwise a positive reversal invoice id
        // follows the reverse_on label.
        if (note.getLevel() > Note.PAYABLE) {
            if (note.getInvoiceReference() != null && !note.getInvoiceReference().isEmpty()) {
                text(ctx.getString(R.string.invoice) + " " + note.getInvoiceReference());
                lineFeed();
            }
            text(ctx.getString(R.string.ticket) + " " + note.getTicketReference());
            lineFeed();
            if (note.isReverse()) {
                text(ctx.getString(R.string.reverse_invoice));
                lineFeed();
            } else if (!note.isReverse() && note.getReversalInvoiceId() > 0) {
                text(ctx.getString(R.string.reverse_on) + " " + note.getReversalInvoiceId());
                lineFeed();
            }
        }
        text(ctx.getString(R.string.note) + " " + note.getNoteReference());
        lineFeed();
        // Notes below CLOSED also get the note_mention_end line.
        if (note.getLevel() < Note.CLOSED) {
            text(ctx.getString(R.string.note_mention_end));
            lineFeed();
        }
        boldOff();

        text(note.getTypeOperation() + " - " + note.getSaleMethod().getName());
        lineFeed();

        text(toAsciiText(note.formatDateText()));
        lineFeed();

        text(ctx.getString(R.string.code_pos) + " " + note.getCodeDevice() + " / " + note.getDetails().size() + " " + ctx.getString(R.string.lines));
        lineFeed();

        // The free comment prints only when the print_comments preference is on and the comment is
        // non-empty.
        if (LocalPreferenceManager.getInstance(ctx).getBoolean("print_comments", false) && !note.getComment().isEmpty()) {
            text(note.getComment());
            lineFeed();
        }

        // Info notes whose values are blank or whitespace are skipped; the rest are joined on one
        // line as "name : value" pairs separated by ", ".
        ArrayList<String> listeTxt = new ArrayList<String>();
        for(InfoNote infoNote: note.getInfoNotes()) {
            if(!infoNote.getValue().trim().isEmpty()) {
                listeTxt.add(toAsciiText(infoNote.getName()) + " : " + toAsciiText(infoNote.getValue()));
            }
        }
        if (listeTxt.size() > 0) {
            text(toAsciiText(Tools.implode(", ", listeTxt)));
            lineFeed();
        }

        horizontalLine();

        // Client information stored on the note wins over the client record. Full name wins over
        // society, and a line feed still prints when both are empty.
        if (note.getNoteClientInformation() != null) {
            alignCenter();
            if (!note.getNoteClientInformation().getFullName().isEmpty()) {
                text(toAsciiText(note.getNoteClientInformation().getFullName()));
            } else if (!note.getNoteClientInformation().getSociety().isEmpty()) {
                text(toAsciiText(note.getNoteClientInformation().getSociety()));
            }
            lineFeed();

            if (!note.getNoteClientInformation().getAddress().isEmpty()) {
                text(toAsciiText(note.getNoteClientInformation().getAddress()));
                lineFeed();
            }

            if (note.getClient() != null && !note.getClient().getPhones().isEmpty()) {
                text(toAsciiText(note.getClient().getPhones()));
                lineFeed();
            }

            // The postal code always prints, with ", city" appended only when a city exists, so an
            // empty city leaves just the postal code.
            StringBuilder s = new StringBuilder();
            s.append(note.getNoteClientInformation().getPostal());
            if (!note.getNoteClientInformation().getCity().isEmpty()) {
                s.append(", " + note.getNoteClientInformation().getCity());
            }
            text(toAsciiText(s.toString()));
            lineFeed();
            if (!note.getNoteClientInformation().getSiret().isEmpty()) {
                text(LocalPreferenceManager.getInstance(ctx).getString("identification_title", "") + " : " + note.getNoteClientInformation().getSiret());
                lineFeed();
            }
            if (!note.getNoteClientInformation().getTva().isEmpty()) {
                text(AppSingleton.getInstance().database.accountInformationHelper.getTvaField() + " : " + note.getNoteClientInformation().getTva());
                lineFeed();
            }
            if (!note.getNoteClientInformation().getNaf().isEmpty()) {
                text(LocalPreferenceManager.getInstance(ctx).getString("activity_title", "") + " : " + note.getNoteClientInformation().getNaf());
                lineFeed();
            }

            horizontalLine();

            // Old and new balances print in currency; when the point value is not 1, the point
            // equivalent is appended with a "P" suffix.
            if (note.getCreditHistory() != null) {
                String labelLineOldCredit = toAsciiText(ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getOldCredit()) + MyCurrency.getSymbol(ctx));
                if (note.getPointValue() != 1) {
                    labelLineOldCredit += toAsciiText(" / " + Tools.roundDecimals(ctx, note.getCreditHistory().getOldCreditPoints(note.getPointValue())) + "P");
                }
                String labelLineNewCredit = toAsciiText(ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getNewCredit()) + MyCurrency.getSymbol(ctx));
                if (note.getPointValue() != 1) {
                    labelLineNewCredit += toAsciiText(" / " + Tools.roundDecimals(ctx, note.getCreditHistory().getNewCreditPoints(note.getPointValue())) + "P");
                }
                boldOn();
                text(ctx.getString(R.string.client_account));
                boldOff();
                lineFeed();
                text(labelLineOldCredit);
                lineFeed();
                text(labelLineNewCredit);
                lineFeed();
                horizontalLine();
            }
        } else if (note.getClient() != null) {
            alignCenter();
            text(toAsciiText(note.getClient().getFullName()));
            lineFeed();

            text(toAsciiText(note.getClient().getAddress()));
            lineFeed();

            text(toAsciiText(note.getClient().getPostalCode() + ", " + note.getClient().getCity()));
            lineFeed();

            horizontalLine();
            alignLeft();
        }
    }

    /**
     * Prints the business block: logo and/or name per the logo_layout preference, then address,
     * contact and legal identifiers, then a separator. Identity fields come from the note when one
     * is given, otherwise from userInfo; phones and website always come from userInfo.
     */
    public void header(Note note) {
        if (userInfo == null) {
            return;
        }
        String society = note != null ? note.getSociety() : userInfo.getDenomination();
        String address = note != null ? note.getAddress() : userInfo.getAddress();
        String postal = note != null ? note.getPostalCode() : userInfo.getPostalCode();
        String city = note != null ? note.getCity() : userInfo.getCity();
        String country = note != null ? note.getCountry() : userInfo.getCountry();
        String siret = note != null ? note.getSiret() : userInfo.getSiret();
        // An empty SIRET is replaced by the no_siret text before printing.
        if (siret.isEmpty()) {
            siret = ctx.getString(R.string.no_siret);
        }
        String tvaNumber = note != null ? note.getTvaNumber() : userInfo.getTvaNumber();
        String tvaField = AppSingleton.getInstance().database.accountInformationHelper.getTvaField();
        String naf = note != null ? note.getNaf() : userInfo.getNaf();

        // Reset to standard size, font A and centred, so formatting left by earlier output does
        // not change the header.
        initialization();
        standardSize();
        fontA();
        alignCenter();

        // The layout is stored as a string; a non-numeric value makes parseInt throw, and unknown
        // numbers fall into the HIDE_NAME branch.
        int logoPosition = Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString("logo_layout", String.valueOf(HIDE_NAME)));
        switch (logoPosition) {
            case ABOVE_NAME:
                // When there is no logo, a blank line takes its place.
                if (!logo()) {
                    lineFeed();
                }
                alignCenter();
                bigSize();
                // Cut to half the device width since it prints in the big size, e.g. width 48
                // allows 24 characters.
                text(Tools.cutString(society, printer.device.getWidth() / 2));
                standardSize();
                lineFeed();
                break;
            case BELOW_NAME:
                bigSize();
                text(Tools.cutString(society, printer.device.getWidth() / 2));
                standardSize();
                lineFeed();
                if (!logo()) {
                    lineFeed();
                }
                break;
            case HIDE_NAME:
            default:
                // In this layout the name prints only in place of a missing logo.
                if (!logo()) {
                    bigSize();
                    text(Tools.cutString(society, printer.device.getWidth() / 2));
                    standardSize();
                    lineFeed();
                }
                break;
        }
        standardSize();
        alignCenter();


        text(address);
        lineFeed();
        text(postal + " " + city + ", " + country);
        lineFeed();


        if (!userInfo.getPhones().isEmpty()) {
            text(userInfo.getPhones());
            lineFeed();
        }
        if (!userInfo.getWebsite().isEmpty()) {
            text(userInfo.getWebsite());
            lineFeed();
        }
        // Identification and activity lines print only when their title preferences are set.
        if (!LocalPreferenceManager.getInstance(ctx).getString("identification_title", "").isEmpty()) {
            text(LocalPreferenceManager.getInstance(ctx).getString("identification_title", "") + " : " + siret);
            lineFeed();
        }
        // The VAT line prints only when the account defines a VAT field label.
        if (!tvaField.isEmpty()) {
            // For country FRANCE with no VAT number, a fixed exemption line replaces the empty
            // field.
            if (AppSingleton.getInstance().database.accountInformationHelper.getCountryID() == Country.FRANCE && tvaNumber.isEmpty()) {
                text("TVA non applicable, art. 293 B du CGI");
                lineFeed();
            } else {
                text(tvaField + " : " + tvaNumber);
                lineFeed();
            }
        }
        if (!LocalPreferenceManager.getInstance(ctx).getString("activity_title", "").isEmpty()) {
            text(LocalPreferenceManager.getInstance(ctx).getString("activity_title", "") + " : " + naf);
            lineFeed();
        }
        horizontalLine();
    }

    /**
     * Sends the stored logo bytes framed by resets and a line feed. The result depends only on
     * hasLogo, so it can be true even when no byte form was available to send.
     */
    public boolean logo() {
        if (hasLogo()) {
            initialization();
            if (MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.getBytesLogo() != null) {
                printer.sendBytes(MyApplication.INFORMATIONS.getBytesLogo());
                initialization();
                lineFeed();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prints one dash per character of device width, e.g. 48 dashes for width 48, centred in
     * standard size, and leaves standard size and left alignment in effect. The dashes go straight
     * to sendBytes, since they are already ASCII.
     */
    public void horizontalLine() {
        StringBuilder chaine = new StringBuilder();

        for (int i = 0; i < printer.device.getWidth(); i++) {
            chaine.append("-");
        }
        standardSize();
        alignCenter();
        printer.sendBytes(chaine.toString().getBytes());
        lineFeed();
        alignLeft();
    }

    protected void alignLeft() {
        printer.sendBytes(Command.ALIGNMENT_LEFT);
    }

    protected void alignCenter() {
        printer.sendBytes(Command.ALIGNMENT_CENTER);
    }

    protected void alignRight() {
        printer.sendBytes(Command.ALIGNMENT_RIGHT);
    }

    /**
     * Currency signs become letters first because the last step would otherwise delete them; NFD
     * then splits accented letters into a base letter plus combining marks, and the regex drops
     * every non-ASCII character, so an accented e becomes e and 12€ becomes 12E. A null input
     * throws.
     */
    public static String toAsciiText(String chaine){
        chaine = chaine.replace("\u20ac", "E");
        chaine = chaine.replace("\u00a3", "P");
        chaine = chaine.replace("$", "D");
        chaine = Normalizer.normalize(chaine, Normalizer.Form.NFD);
        chaine = chaine.replaceAll("[^\\p{ASCII}]", "");
        return chaine;
    }


}
