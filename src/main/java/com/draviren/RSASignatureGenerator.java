/*
 * Builds the exact text to be signed for audit traces, receipts, receipt and period totals,
 * reprints, invoice complements, notes and fiscal archives, then passes it to
 * RSASignatureManager._getSignature, which returns a Base64 signature. Most builders put fields in
 * a fixed order and join them with commas. Amounts become integers in the currency's smallest
 * unit: the amount is multiplied by 10 to the power of MyCurrency.getDecimals and then rounded.
 * The signature covers that exact string, so changing the field order, a separator or a date
 * format changes every signature this code produces.
 */
package com.draviren;

import android.content.Context;
import android.util.Log;

import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.PrintHistory;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.TotalTicket;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.valnetix.NF525_Audit;

import java.text.ParseException;
import java.util.ArrayList;

public class RSASignatureGenerator {

    public static String TAG = "RSASignatureGenerator";

    public static String URL_DOC = "https://storage.googleapis.com/nf_docs/SM02%20-%20Notice%20Signatures%20Electroniques%20-%2002-2018-2.pdf";

    /**
     * Each tax becomes "percent:amount", with the amount scaled to minor units, and the entries
     * are joined with "|". For example, with 2 decimals, a TTC of 12.34 becomes 1234.
     */
    public static String getTaxeFormatter(Context context, ArrayList<NoteTaxe> taxes) {
        ArrayList<String> result = new ArrayList<>();
        for (NoteTaxe taxe : taxes) {
            result.add(taxe.getTvaRate().getPercent() + ":"+ (int) (Math.round(taxe.getTotalTTC() * Math.pow(10, MyCurrency.getDecimals(context))))); // Taxe : taux:total TTC
        }
        return Tools.implode("|", result);
    }

    /**
     * Joins eight audit fields with commas. String.valueOf turns a null field into the text "null"
     * instead of failing. The previous signature is the last field, so each trace's signature
     * depends on the one before it.
     */
    public static String auditSignature(Context context, NF525_Audit audit) {
        ArrayList<String> signature =new ArrayList<>();
        signature.add(String.valueOf(audit.getAuditId())); // Numéro de séquence
        signature.add(String.valueOf(audit.getOperation())); // Code de la trace
        signature.add(String.valueOf(audit.getDescription())); // Commentaire de la trace
        signature.add(String.valueOf(NF525_Audit.signatureDateFormat.format(audit.getHorodatage()))); // Horodatage
        signature.add(String.valueOf(audit.getOperateur())); // Opérateur
        signature.add(String.valueOf(audit.getTerminal())); // Terminal
        signature.add(String.valueOf(audit.hasReportSignature())); // Présence d'une rupture
        signature.add(String.valueOf(audit.getPreviousSignature())); // Empreinte précédente
        // RSASignatureManager removes all spaces before signing, so spaces in the description or
        // operator do not change the signature.
        String textToSign = Tools.implode(",", signature);
        Log.d(TAG, "jet is called");
        Log.d(TAG, textToSign);
        return RSASignatureManager._getSignature(context, textToSign);
    }

    /**
     * Six fields: taxes, the total in minor units, the total's timestamp, the document number, and
     * the first and last signatures of the range covered.
     */
    public static String total_ticket(Context context, TotalTicket totalTicket) {
        int decimals = MyCurrency.getDecimals(context);
        ArrayList<String> signature =new ArrayList<>();
        signature.add(getTaxeFormatter(context, totalTicket.getTaxes())); // Taxe
        signature.add(String.valueOf((int) (Math.round(totalTicket.getTotal() * Math.pow(10, decimals)))));  // Montant TTC
        // This uses the static TotalPeriod.signatureDateFormat, so ticket totals and period totals
        // share the same date layout.
        signature.add(TotalPeriod.signatureDateFormat.format(totalTicket.getCalendar().getTime())); // Date et horodatage du total
        signature.add(totalTicket.getnDocument()); // Numéro du document
        signature.add(totalTicket.getFirstSignature()); // Première signature
        signature.add(totalTicket.getLastSignature()); // Dernière signature
        String textToSign = Tools.implode(",", signature);
        Log.d(TAG, "total_ticket is called");
        Log.d(TAG, textToSign);
        return RSASignatureManager._getSignature(context, textToSign);
    }

    /**
     * Built by string concatenation rather than Tools.implode. It has eight comma-separated
     * fields, and a null field appears as "null".
     */
    public static String duplicata(Context context, PrintHistory printHistory){
        String textToSign = printHistory.getnDocument()+","+printHistory.getTypeDocument()+","+printHistory.getNbPrint()+","+printHistory.getNLog()+","+PrintHistory.signatureDateFormat.format(printHistory.getDate())+","+printHistory.getnTicket()+","+printHistory.isFirstSignature()+","+printHistory.getLastSignature();
        Log.d(TAG, "duplicata is called");
        Log.d(TAG, textToSign);
        return RSASignatureManager._getSignature(context, textToSign);
    }

    /**
     * Same layout as total_ticket, except that the fourth field is the period value instead of a
     * document number.
     */
    public static String total_period(Context context, TotalPeriod totalPeriod) {
        int decimals = MyCurrency.getDecimals(context);
        ArrayList<String> signature =new ArrayList<>();
        signature.add(getTaxeFormatter(context, totalPeriod.getTaxes())); // Taxe
        signature.add(String.valueOf((int) (Math.round(totalPeriod.getTotal() * Math.pow(10, decimals)))));  // Montant TTC
        signature.add(TotalPeriod.signatureDateFormat.format(totalPeriod.getCalendar().getTime())); // Date et horodatage du total
        signature.add(totalPeriod.getPeriod()); // Période
        signature.add(totalPeriod.getFirstSignature()); // Première signature
        signature.add(totalPeriod.getLastSignature()); // Dernière signature
        String textToSign = Tools.implode(",", signature);
        Log.d(TAG, "total_period is called");
        Log.d(TAG, textToSign);
        return RSASignatureManager._getSignature(context, textToSign);
    }

    /**
     * The note date is parsed with Note.dateFormat and re-rendered with Note.signatureDateFormat.
     * If parsing fails, the literal "ParseException" takes the date's place and the text is still
     * signed. The last field is the typeOperation argument, added after the note's own type of
     * operation.
     */
    public static String ticket(Context context, Note note, String typeOperation) {
        int decimals = MyCurrency.getDecimals(context);
        ArrayList<String> signature =new ArrayList<>();
        signature.add(getTaxeFormatter(context, note.getTaxes())); // Taxe
        signature.add(String.valueOf((int) (Math.round(note.getTotalTTC() * Math.pow(10, decimals)))));  // Montant TTC
        try {
            signature.add(Note.signatureDateFormat.format(Note.dateFormat.parse(note.getDate()))); // Date et horodatage
        } catch (ParseException e) {
            signature.add("ParseException");
        }
        signature.add(note.getIdentification()); // Identification
        signature.add(note.getTypeOperation()); // Type d'opération
        signature.add(note.getHasPreviousSignature()); // Présence d'une signature précédente
        signature.add(typeOperation);
        String textToSign = Tools.implode(",", signature);
        Log.d(TAG, "ticket is called");
        Log.d(TAG, textToSign);
        return RSASignatureManager._getSignature(context, textToSign);
    }

    /**
     * signatureAvoir must not be null, because isEmpty is called on it. getClient must not return
     * null, because its fields are read directly.
     */
    public static String complement(Context context, Note note, String signatureAvoir){
        int decimals = MyCurrency.getDecimals(context);
        ArrayList<String> signature =new ArrayList<>();
        signature.add(getTaxeFormatter(context, note.getTaxes())); // Taxe
        signature.add(String.valueOf((int) (Math.round(note.getTotalTTC() * Math.pow(10, decimals)))));  // Montant TTC
        try {
            signature.add(Note.signatureDateFormat.format(Note.dateFormat.parse(note.getDate()))); // Date et horodatage
        } catch (ParseException e) {
            signature.add("ParseException");
        }
        signature.add(note.getInvoiceReference()); // Référence de la facture
        signature.add(note.getClient().toString()); // Identification client
        signature.add(note.getClient().getPostalCode()); // Code postal du client
        signature.add(note.getClient().getTva()); // Numéro de TVA du client

        // For example, an empty signatureAvoir adds "N" and then an empty field, while a non-empty
        // one adds "O" and then the signature itself.
        signature.add(signatureAvoir.isEmpty() ? "N" : "O"); // N : pas de signature d'avoir, O : signature d'avoir présente
        signature.add(signatureAvoir); // Signature de l'avoir

        String signatureFinal = Tools.implode(",", signature);
        Log.d(TAG, "complement is called");
        Log.d(TAG, signatureFinal);
        return RSASignatureManager._getSignature(context, signatureFinal);
    }

    /**
     * Unlike ticket, the first field is the receipt signature that is passed in, not the tax
     * breakdown. The date and the credit-note flag follow the same rules as in complement.
     */
    public static String note(Context context, Note note, String signatureTicketRecu, String signatureAvoir){
        int decimals = MyCurrency.getDecimals(context);
        ArrayList<String> signature =new ArrayList<>();
        signature.add(signatureTicketRecu);
        signature.add(String.valueOf((int) (Math.round(note.getTotalTTC() * Math.pow(10, decimals)))));  // Montant TTC
        try {
            signature.add(Note.signatureDateFormat.format(Note.dateFormat.parse(note.getDate()))); // Date et horodatage
        } catch (ParseException e) {
            signature.add("ParseException");
        }
        signature.add(note.getNoteReference()); // Référence de la note
        signature.add(note.getTypeOperation()); // Type d'opération

        signature.add(signatureAvoir.isEmpty() ? "N" : "O"); // N : pas de signature d'avoir, O : signature d'avoir présente
        signature.add(signatureAvoir); // Signature de l'avoir


        String signatureFinal = Tools.implode(",", signature);
        Log.d(TAG, "note is called");
        Log.d(TAG, signatureFinal);
        return RSASignatureManager._getSignature(context, signatureFinal);
    }

    /**
     * Signs the given text with no formatting added; only the space removal in RSASignatureManager
     * applies.
     */
    public static String archive_file(Context context, String value_to_cipher) {
        return RSASignatureManager._getSignature(context, value_to_cipher);
    }

    /**
     * endOfPeriod.totalPeriod is read directly and must be set. The tax list repeats
     * getTaxeFormatter's format inline, and MyCurrency.getDecimals is called again for each tax
     * and for the total.
     */
    public static String archive(Context context, EndOfPeriod endOfPeriod, String pathFile, String datecreate, boolean modeTest) {
        ArrayList<String> signature =new ArrayList<>();

        ArrayList<String> taxes = new ArrayList<>();
        for (NoteTaxe taxe : endOfPeriod.totalPeriod.getTaxes()) {
            taxes.add(taxe.getTvaRate().getPercent() + ":"+ (int) (Math.round(taxe.getTotalTTC() * Math.pow(10, MyCurrency.getDecimals(context))))); // Taxe : taux:total TTC
        }
        signature.add(Tools.implode("|", taxes));

        signature.add(String.valueOf((int) (Math.round(endOfPeriod.totalPeriod.getTotal() * Math.pow(10, MyCurrency.getDecimals(context)))))); // Total

        signature.add(pathFile); // Nom de l’archive

        // The "prefix" preference defaults to 1 when it has never been stored.
        int prefix = LocalPreferenceManager.getInstance(context).getInteger("prefix", 1);
        signature.add(String.valueOf(prefix));
        signature.add("Archive_fiscale"); // Archive fiscale

        signature.add(modeTest ? "N" : "O"); // Mode test : "N" si actif, sinon "O"

        // datecreate is appended exactly as given, so the caller decides its format.
        signature.add(datecreate);

        String result = Tools.implode(",", signature);
        return RSASignatureManager._getSignature(context, result);
    }
}
