/*
 * Builds, signs and stores tamper-evident archive files in the app's private directory, in three
 * modes picked by constructor: a full end-of-period XML archive, a tracing-only XML archive, or a
 * zip that bundles earlier period archives. The two XML modes assemble the document from many
 * small builder methods, each turning one database row or object into an element whose attributes
 * are joined strings. An AsyncTask builds the text off the main thread, then _goSaveFiles writes
 * it beside a signature file, zips both, and copies the zip to the external archives folder.
 * Instance fields carry the names, date and signatures from constructor to task to file writer, so
 * they must be set before the task runs.
 */
package com.evvador.archives;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.database.AccountClientHistoryHelper;
import com.evvador.database.ArchiveHelper;
import com.evvador.database.DuplicataHelper;
import com.evvador.database.NoteClientHelper;
import com.evvador.database.NoteDetailHelper;
import com.evvador.database.NoteDetailTVAHelper;
import com.evvador.database.NoteSignatureHelper;
import com.evvador.database.NoteTVAHelper;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.TotalTicket;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._ArchiveSync;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.draviren.RSASignatureGenerator;
import com.valnetix.NF525_Audit;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveGenerator {

    private static final String TAG = "ArchiveGenerator";
    /**
     * One shared pattern for every timestamp this class writes (creation date, tracing dates),
     * giving 14 digits with no separators; formatDate guards it because it is reached from both
     * the main thread and background tasks.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static final String ARCHIVE_DOCUMENTATION = "https://docs.example/nf525_documentation/SM03_042017-2.pdf";
    public static final String TRACING_DOCUMENTATION = "https://docs.example/nf525_documentation/SM04_122016-0.pdf";
    /**
     * Id written into the root element of a period archive: 1 by default, replaced by the last
     * archive row's id plus one in GenerateArchiveTask before the XML is built.
     */
    private long currentID;
    public static final String CATEGORY_NF525 = "B";
    /**
     * Creation timestamp taken once per generator; the same value goes into the file name (tracing
     * mode), the signature input and the inserted archive row, so all three agree.
     */
    private String date;
    /**
     * Base name of the file in the app's files directory; _goSaveFiles appends ".zip" for the
     * final archive, while the bundle constructor uses the name as the zip itself.
     */
    private String fileName;
    private EndOfPeriod endOfPeriod;
    /**
     * Signature of the previous archive, embedded as signature-precedente to chain archives; empty
     * when no archive row exists yet.
     */
    private String lastSignature;
    /**
     * Signature of the archive being built; it must be computed before writeXMLFile because
     * buildRootAttributes reads it.
     */
    private String signature;
    private Context ctx;
    /**
     * Name of the detached signature file that _goSaveFiles writes next to the XML and zips with
     * it.
     */
    private String signatureFileName;

    /**
     * Tracing-only mode: names the file after the login and the current timestamp and starts the
     * task at once, so no archive row is inserted and no period is linked.
     */
    public ArchiveGenerator(Context ctx){
        this.ctx = ctx;
        date = formatDate(Calendar.getInstance(Locale.getDefault()).getTime());
        fileName = "nf525_archive_tracing_"+ AppSingleton.getInstance().login+ "_"+date+".xml";
        signatureFileName = fileName+"_signature";
        // Runs asynchronously; the constructor returns before the file exists, and the task shows
        // a progress dialog and a toast on its own.
        new GenerateTracingArchiveTask(ctx).execute();

    }

    /**
     * Bundle mode: zips the stored archive files of the given periods into one file, signs it and
     * links a new archive row to totalPeriod; all of this runs synchronously on the calling
     * thread.
     */
    public ArchiveGenerator(Context ctx, TotalPeriod totalPeriod, ArrayList<TotalPeriod> totalPeriods, boolean auto){
        this.ctx = ctx;
        date = formatDate(Calendar.getInstance(Locale.getDefault()).getTime());
        // Named after the period rather than the timestamp, so a second bundle for the same period
        // and login reuses the same file name.
        fileName = "nf525_archive_tracing_"+ AppSingleton.getInstance().login+"_"+totalPeriod.getPeriod() + ".zip";

        ArrayList<File> totalPeriodsFiles = new ArrayList<>();
        ArchiveHelper.ArchiveCursor archive;
        // Each period's archive file is looked up through its archive row; periods whose row is
        // missing are skipped rather than failing the bundle.
        for(TotalPeriod tp : totalPeriods){
            archive = AppSingleton.getInstance().database.archiveHelper.get(tp.getIdArchive());
            if(archive != null){
                // Reads from the app's files directory, where _goSaveFiles leaves each period zip
                // after copying it outward.
                totalPeriodsFiles.add(new File(ctx.getFilesDir(), archive.file));
            }
        }
        // When zip returns false (an unreadable file, a duplicate entry name or a write error),
        // nothing is signed or recorded and the period keeps its old archive link.
        if(zip(totalPeriodsFiles, new File(ctx.getFilesDir(), fileName))) {
            // Signed as a period archive is, over the bundle's total, name and date.
            EndOfPeriod bundle = new EndOfPeriod(ctx, totalPeriod.getPeriod(), "", new ArrayList<Note>());
            bundle.totalPeriod = totalPeriod;
            // The false flag here matches the one GenerateArchiveTask passes, so both kinds of
            // archive are signed the same way.
            signature = RSASignatureGenerator.archive(ctx, bundle, fileName, date, false);

            // The id returned by the archive insert is what the period row is pointed at, so the
            // period's link always targets the row just created.
            AppSingleton.getInstance().database.totalPeriodHelper.updateWithArchive(totalPeriod.getId(), AppSingleton.getInstance().database.archiveHelper.insert(
                    date, //date création archive
                    fileName, //nom du fichier
                    totalPeriod.getId(), //id du total période
                    totalPeriod.getPeriod(), //period du total période
                    signature, //signature de l'archive
                    auto //true si l'archive est générée automatiquement
            ));
        }
    }

    /**
     * Period mode: resets the chaining state, names the XML after the login and period (login L,
     * period P gives "nf525_archive_L_P.xml"), then starts GenerateArchiveTask.
     */
    public ArchiveGenerator(Context ctx, EndOfPeriod endOfPeriod) {
        // Defaults for the very first archive; doInBackground overwrites them when a previous
        // archive row exists.
        currentID = 1;
        lastSignature = "";
        signature = "";
        fileName = "nf525_archive_"+ AppSingleton.getInstance().login+ "_"+endOfPeriod.totalPeriod.getPeriod()+".xml";
        signatureFileName = fileName+"_signature";
        this.endOfPeriod = endOfPeriod;
        this.ctx = ctx;
        // All fields read by the task are assigned before execute, since doInBackground and
        // writeXMLFile read them from another thread.
        date = formatDate(Calendar.getInstance(Locale.getDefault()).getTime());
        new GenerateArchiveTask().execute();

    }

    /**
     * Yields the app name plus its versionName, or "Undefined" when the package lookup fails; it
     * is called anew for each archive root.
     */
    public String getSoftwareVersion(){
        String version = "Undefined";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = ctx.getString(R.string.app_name)+" "+pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException "+e.getMessage());
        }
        return version;
    }

    /**
     * Formats with the shared dateFormat, one thread at a time.
     */
    private static String formatDate(Object when){
        // SimpleDateFormat keeps mutable parsing state, so concurrent format calls on one instance
        // can corrupt output; locking on the instance serialises them.
        synchronized (dateFormat){
            return dateFormat.format(when);
        }
    }

    /**
     * Returns the text of value with the characters that end or break an attribute (&, < and ") encoded.
     */
    private static String escape(Object value){
        // The ampersand is replaced first so the ampersands introduced by the later entities are
        // not encoded twice: "a<b&c" becomes "a&lt;b&amp;c". A null value yields the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Attributes of the NF525-Archive root; each piece carries its own leading and trailing spaces
     * and the join adds one more, which XML ignores between attributes.
     */
    private String buildRootAttributes(){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id-archive=\""+currentID+"\" ");
        elements.add(" id-total-periode=\""+endOfPeriod.totalPeriod.getId()+"\" ");
        elements.add(" periode=\""+endOfPeriod.totalPeriod.getPeriod()+"\" ");
        elements.add(" date-creation=\""+date+"\" ");
        elements.add(" version-logiciel=\""+getSoftwareVersion()+"\" ");
        elements.add(" grand-total=\""+ endOfPeriod.totalPeriod.getTotal()+"\" ");
        elements.add(" grand-total-perpetuel=\""+ endOfPeriod.totalPeriod.getTotalPerpetual()+"\" ");
        // The register code comes from the "prefix" preference, defaulting to 1 when it was never
        // stored.
        elements.add(" code-caisse=\""+ LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1) +"\" ");
        // Both signature fields are read from instance state at build time, which is why
        // doInBackground sets them before calling writeXMLFile.
        elements.add(" signature=\""+signature+"\" ");
        elements.add(" signature-precedente=\""+lastSignature+"\" ");
        elements.add(" documentation=\""+ARCHIVE_DOCUMENTATION+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of the total-periode element, all read from the period totals carried by
     * endOfPeriod.
     */
    private String buildTotalPeriodRootAttributes(){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+endOfPeriod.totalPeriod.getId()+"\" ");
        elements.add(" periode=\""+endOfPeriod.totalPeriod.getPeriod()+"\" ");
        elements.add(" total=\""+ endOfPeriod.totalPeriod.getTotal()+"\" ");
        elements.add(" total-perpetuel=\""+ endOfPeriod.totalPeriod.getTotalPerpetual()+"\" ");
        elements.add(" date-periode=\""+endOfPeriod.totalPeriod.getDatePeriod()+"\" ");
        elements.add(" date=\""+endOfPeriod.totalPeriod.getDate()+"\" ");
        elements.add(" tickets-factures=\""+endOfPeriod.totalPeriod.getCount()+"\" ");
        elements.add(" report-signature=\""+endOfPeriod.totalPeriod.getFirstSignature()+"\" ");
        elements.add(" signature-precedente=\""+endOfPeriod.totalPeriod.getLastSignature()+"\" ");
        elements.add(" signature=\""+endOfPeriod.totalPeriod.getSignature()+"\" ");
        elements.add(" code-evenement=\""+endOfPeriod.totalPeriod.getCodeEvent()+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * One tax breakdown line of the period total; only the tax name is escaped since it is the
     * only free-text value here.
     */
    private String buildTaxeTotalPeriodAttributes(NoteTaxe tvaRow){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+tvaRow.getId()+"\" ");
        elements.add(" total-tva=\""+tvaRow.getTotalTVA()+"\" ");
        elements.add(" total-remise=\""+tvaRow.getTotalDiscount()+"\" ");
        elements.add(" total-ttc=\""+tvaRow.getTotalTTC()+"\" ");
        elements.add(" total-ht=\""+tvaRow.getTotalHT()+"\" ");
        elements.add(" n-ligne=\""+tvaRow.getLine()+"\" ");
        elements.add(" n-tva=\""+ escape(tvaRow.getTvaRate().getName())+"\" ");
        elements.add(" taux-tva=\""+tvaRow.getTvaRate().getPercent()+"\" ");
        elements.add(" id-tva=\""+tvaRow.getTvaRate().getId()+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of a ticket-facture element; free-text fields such as company, address and seller
     * name go through escape.
     */
    private String buildTicketRootAttributes(Note note){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" identifiant=\""+note.getId()+"\" ");
        elements.add(" n-note=\""+note.getNoteNumber()+"\" ");
        elements.add(" r-note=\""+note.getNoteReference()+"\" ");
        elements.add(" n-ticket=\""+note.getTicketNumber()+"\" ");
        elements.add(" r-ticket=\""+note.getTicketReference()+"\" ");
        // Invoice number and reference are written only when the number is positive, so plain
        // tickets carry no n-facture or r-facture attribute.
        if(note.getInvoiceNumber() > 0) {
            elements.add(" n-facture=\"" + note.getInvoiceNumber() + "\" ");
            elements.add(" r-facture=\"" + note.getInvoiceReference() + "\" ");
        }
        elements.add(" version-logiciel=\""+note.getSoftwareVersion()+"\" ");
        elements.add(" impression-n=\""+note.getNbPrintN()+"\" ");
        elements.add(" impression-t=\""+note.getNbPrintT()+"\" ");
        elements.add(" impression-f=\""+note.getNbPrintF()+"\" ");
        elements.add(" impression-j=\""+note.getNbPrintJ()+"\" ");
        elements.add(" societe=\""+escape(note.getSociety())+"\" ");
        elements.add(" adresse=\""+escape(note.getAddress())+"\" ");
        elements.add(" code-postal=\""+escape(note.getPostalCode())+"\" ");
        elements.add(" ville=\""+escape(note.getCity())+"\" ");
        elements.add(" pays=\""+escape(note.getCountry())+"\" ");
        elements.add(" siret=\""+note.getSiret()+"\" ");
        elements.add(" code-naf=\""+note.getNaf()+"\" ");
        elements.add(" tva-intracomm=\""+note.getTvaNumber()+"\" ");
        // Seller and operator attributes both come from the same log id and name, so the two pairs
        // always hold equal values.
        elements.add(" code-vendeur=\""+note.getIDLog()+"\" ");
        elements.add(" nom-vendeur=\""+escape(note.getNLog())+"\" ");
        elements.add(" code-operateur=\""+note.getIDLog()+"\" ");
        elements.add(" nom-operateur=\""+escape(note.getNLog())+"\" ");
        elements.add(" code-caisse=\""+note.getCodeDevice()+"\" ");
        elements.add(" n-clients=\""+note.nPeople+"\" ");
        elements.add(" date=\""+note.getDate()+"\" ");
        elements.add(" type-operation=\""+note.getTypeOperation()+"\" ");
        elements.add(" type-document=\""+note.getTypeDocument()+"\" ");
        // The line count is taken from the note's in-memory details list, not from the rows
        // buildDetailsRootContent queries.
        elements.add(" n-lignes=\""+note.getDetails().size()+"\" ");
        elements.add(" signature=\""+note.getSignature()+"\" ");
        elements.add(" report-signature=\""+note.getHasPreviousSignature()+"\" ");
        elements.add(" total-ttc=\""+note.totalTTC+"\" ");
        elements.add(" total-ht=\""+note.totalHT+"\" ");
        elements.add(" service-date=\""+note.serviceDate+"\" ");
        elements.add(" service-numero=\""+note.getService().getNumber()+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of one article line; the user and seller codes are both filled from idLog.
     */
    private String buildArticleRootAttributes(NoteDetailHelper.TicketDetailRow ticketDetail){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+ticketDetail.id+"\" ");
        elements.add(" n-document=\""+ticketDetail.nDocument+"\" ");
        elements.add(" n-ligne=\""+ticketDetail.nLine+"\" ");
        elements.add(" id-article=\""+ticketDetail.idProduct+"\" ");
        elements.add(" prix-article=\""+ticketDetail.basePrice+"\" ");
        elements.add(" origine=\""+ticketDetail.origin+"\" ");
        elements.add(" n-article=\""+escape(ticketDetail.name)+"\" ");
        elements.add(" quantite=\""+ticketDetail.quantity+"\" ");
        elements.add(" remise=\""+ticketDetail.discount+"\" ");
        elements.add(" quantite-mesure=\""+ticketDetail.quantityDecimal+"\" ");
        elements.add(" type-operation=\""+ticketDetail.typeOperation+"\" ");
        elements.add(" code-utilisateur=\""+ticketDetail.idLog+"\" ");
        elements.add(" date=\""+ticketDetail.date+"\" ");
        elements.add(" centre-profit=\""+ticketDetail.profitCenter+"\" ");
        elements.add(" code-caisse=\""+ticketDetail.codeDevice+"\" ");
        elements.add(" code-vendeur=\""+ticketDetail.idLog+"\" ");
        elements.add(" code-operation=\""+ticketDetail.codeOperation+"\" ");
        elements.add(" commentaire=\""+escape(ticketDetail.comment)+"\" ");
        elements.add(" offert=\""+ticketDetail.free+"\" ");
        elements.add(" exclu-ca=\""+ticketDetail.excluded+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of one per-tax split of an article line, nested inside its article element.
     */
    private String buildArticleTVARootAttributes(NoteDetailTVAHelper.DetailTVACursor detailTVARow){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id-ligne=\""+detailTVARow.id+"\" ");
        elements.add(" unitaire-ht=\""+detailTVARow.htUnit+"\" ");
        elements.add(" total-ht=\""+detailTVARow.htTotal+"\" ");
        elements.add(" unitaire-ttc=\""+detailTVARow.ttcUnit+"\" ");
        elements.add(" total-ttc=\""+detailTVARow.ttcTotal+"\" ");
        elements.add(" total-remise=\""+detailTVARow.discountTotal+"\" ");
        elements.add(" n-tva=\""+escape(detailTVARow.nTva)+"\" ");
        elements.add(" taux-tva=\""+detailTVARow.rate+"\" ");
        elements.add(" repartition=\""+detailTVARow.repartition+"\" ");
        elements.add(" id-ligne-article=\""+detailTVARow.idLine+"\" ");
        elements.add(" id-ticket=\""+detailTVARow.idNote+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes shared by cash movements and ticket payments; both code-utilisateur and
     * code-vendeur come from getLog.
     */
    private String buildPaymentRootAttributes(Movement payment){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+payment.getId()+"\" ");
        elements.add(" n-document=\""+payment.getDocument()+"\" ");
        elements.add(" id-reglement=\""+payment.getPaymentMean().getId()+"\" ");
        elements.add(" libelle-reglement=\""+escape(payment.getPaymentMean().getName())+"\" ");
        elements.add(" montant-total=\""+payment.getSum()+"\" ");
        elements.add(" qte=\""+payment.getQuantity()+"\" ");
        elements.add(" libelle-devise=\""+payment.getnCurrency()+"\" ");
        elements.add(" code-utilisateur=\""+payment.getLog()+"\" ");
        elements.add(" date=\""+payment.getDate()+"\" ");
        elements.add(" centre-profit=\""+payment.getProfitCenter()+"\" ");
        elements.add(" code-caisse=\""+payment.getCodeDevice()+"\" ");
        elements.add(" code-vendeur=\""+payment.getLog()+"\" ");
        elements.add(" code-operation=\""+payment.getAction()+"\" ");
        elements.add(" type-operation=\""+payment.getCodeOperation()+"\" ");
        elements.add(" commentaire=\""+escape(payment.getComment())+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of one tax row of a ticket as stored in the ticket tax table.
     */
    private String buildTaxeRootAttributes(NoteTVAHelper.TaxeCursor tvaRow){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" identifiant=\""+tvaRow.id+"\" ");
        elements.add(" n-document=\""+tvaRow.nDocument+"\" ");
        elements.add(" n-ligne=\""+tvaRow.nLine+"\" ");
        elements.add(" total-ht=\""+tvaRow.totalHT+"\" ");
        elements.add(" identifiant-tva=\""+tvaRow.idTva+"\" ");
        elements.add(" libelle-tva=\""+escape(tvaRow.nTva)+"\" ");
        elements.add(" taux-tva=\""+tvaRow.rate+"\" ");
        elements.add(" montant-tva=\""+tvaRow.totalTVA+"\" ");
        elements.add(" total-remise=\""+tvaRow.totalDiscount+"\" ");
        elements.add(" total-ttc=\""+tvaRow.totalTTC+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Writes one client account movement; each movement is treated as a single line, so n-ligne is
     * the constant 1.
     */
    private String buildCreditRootAttributes(AccountClientHistoryHelper.ClientAccountCursor clientAccountRow){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" identifiant=\""+clientAccountRow.id+"\" ");
        elements.add(" n-document=\"" + clientAccountRow.nDocument + "\" ");
        elements.add(" date=\""+clientAccountRow.date+"\" ");
        elements.add(" n-ligne=\"1\" ");
        elements.add(" total-ttc=\""+clientAccountRow.amount+"\" ");
        elements.add(" identifiant-client=\""+clientAccountRow.idClient+"\" ");
        elements.add(" identifiant-facture=\""+clientAccountRow.idNote+"\" ");
        elements.add(" ancien-solde=\""+clientAccountRow.oldCredit+"\" ");
        elements.add(" nouveau-solde=\""+clientAccountRow.newCredit+"\" ");
        return TextUtils.join(" ", elements);
    }

    /**
     * Attributes of one tracing entry; the description comes from the JSON title and the timestamp
     * passes through the shared formatDate.
     */
    private String buildTracingRootAttributes(NF525_Audit audit, String title){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+audit.getAuditId()+"\" ");
        elements.add(" nf525-operation=\""+audit.getOperation()+"\" ");
        elements.add(" intern-operation=\""+audit.getCode()+"\" ");
        elements.add(" descriptif=\""+escape(title)+"\" ");
        elements.add(" operateur=\""+audit.getOperateur()+"\" ");
        // The complement children hold the JSON datas object, which this constant declares as the
        // entry's format.
        elements.add(" format=\"JSON\" ");
        elements.add(" date=\""+ formatDate(audit.getHorodatage())+"\" ");
        elements.add(" date-periode=\""+ audit.getPeriodDate()+"\" ");
        elements.add(" report-signature=\""+ audit.hasReportSignature()+"\" ");
        elements.add(" signature=\""+ audit.getSignature()+"\" ");
        elements.add(" signature-precedente=\""+ audit.getPreviousSignature()+"\" ");
        return TextUtils.join(" ", elements);
    }

    private String buildTracingRootContent(ArrayList<NF525_Audit> auditsList){
        StringBuilder s = new StringBuilder();

        ArrayList<String> doc = new ArrayList<>();
        doc.add(" documentation=\""+TRACING_DOCUMENTATION+"\" ");
        // The root of the tracing section carries only the documentation reference; entries follow
        // as tracage elements.
        s.append("<tracages ").append(TextUtils.join(" ", doc)).append(">");
        for(NF525_Audit audit : auditsList){
            //SEULES LES OPERATIONS 20, 30 ET 200 SONT ARCHIVEES
            if(audit.getOperation() != 20 && audit.getOperation()!= 30 && audit.getOperation()!=200) continue;
            try {
                // Each audit description must be JSON with a "title" string and a "datas" object;
                // getString and getJSONObject throw when either is missing.
                JSONObject jsonObject = new JSONObject(audit.getDescription());
                StringBuilder t = new StringBuilder();
                // The entry is built in its own builder and appended only at the end, so an audit
                // that fails halfway adds nothing to the output.
                t.append("<tracage ").append(buildTracingRootAttributes(audit, jsonObject.getString("title"))).append(" >");
                jsonObject = jsonObject.getJSONObject("datas");
                // Each key of datas becomes one complement element; the key itself is written as
                // is and its value is escaped.
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    ArrayList<String> elements = new ArrayList<>();
                    elements.add(" donnee=\"" + key + "\" ");
                    elements.add(" valeur=\"" + escape(jsonObject.getString(key)) + "\" ");
                    t.append("<complement ").append(TextUtils.join(" ", elements)).append(" />");
                }
                t.append("</tracage>");
                s.append(t);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException "+e.getMessage());
            }catch (NullPointerException e){
                Log.e(TAG, "NullPointerException "+e.getMessage());
            }
        }
        s.append("</tracages>");
        return s.toString();
    }

    private String buildCashOverflowRootContent(String date){
        // Cash fund movements for the given period date; the returned object is used without a
        // null check, so the lookup must return one.
        CashFlowEdit cashFlow = AppSingleton.getInstance().database.paymentHelper.get(2, date);
        StringBuilder s = new StringBuilder();
        //ROOT
        ArrayList<String> list = new ArrayList<>();
        list.add(" date-periode=\""+cashFlow.getDate()+"\" ");
        s.append("<fonds-caisse ").append(TextUtils.join(" ", list)).append(">");
        //ENTREE CAISSE
        s.append("<entree-caisse nombre=\"").append(cashFlow.getInputPayments().size()).append("\">");
        for(Movement payment : cashFlow.getInputPayments()){
            s.append("<mouvement ").append(buildPaymentRootAttributes(payment)).append(" />");
        }
        s.append("</entree-caisse>");
        //SORTIE CAISSE
        s.append("<sortie-caisse nombre=\"").append(cashFlow.getOutputPayments().size()).append("\">");
        for(Movement payment : cashFlow.getOutputPayments()){
            s.append("<mouvement ").append(buildPaymentRootAttributes(payment)).append(" />");
        }
        s.append("</sortie-caisse>");
        s.append("</fonds-caisse>");
        return s.toString();
    }

    private String buildDetailsRootContent(long idTicket){
        StringBuilder s = new StringBuilder();
        // Article rows are read from the database per ticket, each row carrying its own list of
        // per-tax splits in tvas.
        ArrayList<NoteDetailHelper.TicketDetailRow> ticketDetails = AppSingleton.getInstance().database.noteDetailHelper.getCursor(idTicket, -99L);
        s.append("<articles nombre=\"").append(ticketDetails.size()).append("\">");
        for(NoteDetailHelper.TicketDetailRow ticketDetail : ticketDetails){
            s.append("<article ").append(buildArticleRootAttributes(ticketDetail)).append(">");
            // Every article is a container element, closed after its tax splits, unlike most
            // elements here which self-close.
            for(NoteDetailTVAHelper.DetailTVACursor detailTVARow : ticketDetail.tvas){
                s.append("<article-total ").append(buildArticleTVARootAttributes(detailTVARow)).append(" />");
            }
            s.append("</article>");
        }
        s.append("</articles>");
        return s.toString();
    }

    /**
     * Payments come from the note object already loaded, not from a fresh query.
     */
    private String buildPaymentsRootContent(PaymentArrayList payments){
        StringBuilder s = new StringBuilder();
        s.append("<encaissements nombre=\"").append(payments.size()).append("\">");
        for(Movement payment : payments){
            s.append("<encaissement ").append(buildPaymentRootAttributes(payment)).append(" />");
        }
        s.append("</encaissements>");
        return s.toString();
    }

    private String buildNotesRootContent(){
        StringBuilder s = new StringBuilder();
        // Notes are selected by the period date of the total period, not by the tickets list, so
        // the two sections can differ in count.
        ArrayList<NoteSignatureHelper.NoteSignatureCursor> notes = AppSingleton.getInstance().database.noteSignatureHelper.getCursor(endOfPeriod.totalPeriod.getDatePeriod());
        s.append("<notes nombre=\"").append(notes.size()).append("\">");
        for(NoteSignatureHelper.NoteSignatureCursor note : notes) {
            ArrayList<String> elements = new ArrayList<>();
            elements.add(" identifiant=\""+note.id+"\" ");
            elements.add(" identifiant-document=\""+note.idNote+"\" ");
            elements.add(" document=\""+note.nDocument+"\" ");
            elements.add(" tvas=\""+note.totalTVA+"\" ");
            elements.add(" total=\""+note.total+"\" ");
            elements.add(" date=\""+note.date+"\" ");
            elements.add(" date-service=\""+note.serviceDate+"\" ");
            elements.add(" signature=\""+note.signature+"\" ");
            elements.add(" report-signature=\""+note.reportSignature+"\" ");
            s.append("<note ").append(TextUtils.join(" ", elements)).append(" />");
        }
        s.append("</notes>");
        return s.toString();
    }

    private String buildDuplicatasRootContent(){
        StringBuilder s = new StringBuilder();
        // Reprints are selected by the same period date as the notes section.
        ArrayList<DuplicataHelper.DuplicataCursor> duplicatas = AppSingleton.getInstance().database.duplicataHelper.getCursor(endOfPeriod.totalPeriod.getDatePeriod());
        s.append("<duplicatas nombre=\"").append(duplicatas.size()).append("\">");
        for(DuplicataHelper.DuplicataCursor duplicata : duplicatas) {
            ArrayList<String> elements = new ArrayList<>();
            elements.add(" identifiant=\""+duplicata.idLine+"\" ");
            elements.add(" identifiant-document=\""+duplicata.idNote+"\" ");
            elements.add(" document=\""+duplicata.nDocument+"\" ");
            elements.add(" numero-impression=\""+duplicata.nbPrint+"\" ");
            elements.add(" nombre-lignes=\""+duplicata.nLine+"\" ");
            elements.add(" type-document=\""+duplicata.typeDocument+"\" ");
            elements.add(" utilisateur=\""+duplicata.nLog+"\" ");
            elements.add(" date=\""+duplicata.date+"\" ");
            elements.add(" date-service=\""+duplicata.serviceDate+"\" ");
            elements.add(" signature=\""+duplicata.signature+"\" ");
            elements.add(" report-signature=\""+duplicata.firstSignature+"\" ");
            elements.add(" signature-precedente=\""+duplicata.previousSignature+"\" ");
            s.append("<duplicata ").append(TextUtils.join(" ", elements)).append(" />");
        }
        s.append("</duplicatas>");
        return s.toString();
    }

    private String buildInvoicesRootContent(long idTicket){
        StringBuilder s = new StringBuilder();
        NoteClientHelper.InvoiceInformationCursor fi = AppSingleton.getInstance().database.noteClientHelper.getCursor(idTicket);
        ArrayList<String> elements = new ArrayList<>();
        // Returns an empty string when the ticket has no invoice information, so only invoiced
        // tickets get a complement-facture element.
        if(fi != null){
            elements.add(" identifiant=\""+fi.id+"\" ");
            elements.add(" societe=\""+fi.society+"\" ");
            elements.add(" nom=\""+fi.name+"\" ");
            elements.add(" adresse=\""+fi.address+"\" ");
            elements.add(" code-postal=\""+fi.postalCode+"\" ");
            elements.add(" ville=\""+fi.city+"\" ");
            elements.add(" pays=\""+fi.country+"\" ");
            elements.add(" siret=\""+fi.siret+"\" ");
            elements.add(" naf=\""+fi.naf+"\" ");
            elements.add(" tva-intracomm=\""+fi.nTva+"\" ");
            elements.add(" facture=\""+fi.nDocument+"\" ");
            elements.add(" signature=\""+fi.signature+"\" ");
            elements.add(" report-signature=\""+fi.firstSignature+"\" ");
            elements.add(" signature-precedente=\""+fi.previousSignature+"\" ");
            elements.add(" identifiant-document=\""+fi.idNote+"\" ");
            s.append("<complement-facture ").append(TextUtils.join(" ", elements)).append(" />");
        }

        return s.toString();
    }

    private String buildTaxesRootContent(long idTicket){
        // Tax rows for one ticket, with their count written in the opening tag.
        ArrayList<NoteTVAHelper.TaxeCursor> taxesTicket = AppSingleton.getInstance().database.noteTvaHelper.getCursor(idTicket);
        StringBuilder s = new StringBuilder();
        s.append("<taxes nombre=\"").append(taxesTicket.size()).append("\">");
        for(NoteTVAHelper.TaxeCursor taxeTicket : taxesTicket){
            s.append("<taxe ").append(buildTaxeRootAttributes(taxeTicket)).append(" />");
        }
        s.append("</taxes>");
        return s.toString();
    }

    /**
     * Attributes of a ticket's grand total, including the running and perpetual cumulative totals
     * and its chained signatures.
     */
    private String buildtotalTicketAttributes(TotalTicket totalTicket){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" identifiant=\""+totalTicket.getId()+"\" ");
        elements.add(" identifiant-document=\""+totalTicket.getIdTicket()+"\" ");
        elements.add(" date=\""+totalTicket.getDate()+"\" ");
        elements.add(" report-signature=\""+totalTicket.getFirstSignature()+"\" ");
        elements.add(" signature-precedente=\""+totalTicket.getLastSignature()+"\" ");
        elements.add(" n-document=\""+totalTicket.getnDocument()+"\" ");
        elements.add(" signature=\""+totalTicket.getSignature()+"\" ");
        elements.add(" ventilations-tva=\""+totalTicket.getTaxesString()+"\" ");
        elements.add(" cumul-total=\""+totalTicket.getCumulTotal()+"\" ");
        elements.add(" cumul-total-perpetuel=\""+totalTicket.getCumulTotalPerpetual()+"\" ");
        elements.add(" total=\""+totalTicket.getTotal()+"\" ");
        return TextUtils.join(" ", elements);
    }

    private String buildTotalTicketRootContent(long idTicket){
        StringBuilder s = new StringBuilder();
        TotalTicket totalTicket = AppSingleton.getInstance().database.totalTicketHelper.get(idTicket);
        // A ticket without a grand-total row yields an empty string and no grand-total-ticket
        // element.
        if(totalTicket != null){
            s.append("<grand-total-ticket ").append(buildtotalTicketAttributes(totalTicket)).append(" >");
            for(NoteTaxe taxeTotalTicket : totalTicket.getTaxes()){
                s.append("<taxe ").append(buildTaxeTotalTicketAttributes(taxeTotalTicket)).append(" />");
            }
            s.append("</grand-total-ticket>");
        }
        return s.toString();
    }

    /**
     * Same tax fields as the period tax line but without line number or tax id, and the tax name
     * here is not passed through escape.
     */
    private String buildTaxeTotalTicketAttributes(NoteTaxe taxe){
        ArrayList<String> elements = new ArrayList<>();
        elements.add(" id=\""+taxe.getId()+"\" ");
        elements.add(" total-tva=\""+taxe.getTotalTVA()+"\" ");
        elements.add(" total-remise=\""+taxe.getTotalDiscount()+"\" ");
        elements.add(" total-ttc=\""+taxe.getTotalTTC()+"\" ");
        elements.add(" total-ht=\""+taxe.getTotalHT()+"\" ");
        elements.add(" n-tva=\""+taxe.getTvaRate().getName()+"\" ");
        elements.add(" taux-tva=\""+taxe.getTvaRate().getPercent()+"\" ");
        return TextUtils.join(" ", elements);
    }

    private String buildTicketsRootContent(){
        StringBuilder s = new StringBuilder();
        // Tickets come from endOfPeriod; for each, four database lookups (details, taxes, grand
        // total, invoice) run, so the cost grows with the ticket count.
        for(Note ticket : endOfPeriod.tickets){
            s.append("<ticket-facture ").append(buildTicketRootAttributes(ticket)).append(">");
            // Child order inside a ticket is fixed: articles, payments, taxes, grand total, then
            // invoice complement.
            s.append(buildDetailsRootContent(ticket.getId()));
            s.append(buildPaymentsRootContent(ticket.getPayments()));
            s.append(buildTaxesRootContent(ticket.getId()));
            s.append(buildTotalTicketRootContent(ticket.getId()));
            s.append(buildInvoicesRootContent(ticket.getId()));
            s.append("</ticket-facture>");
        }
        return s.toString();
    }

    /**
     * Assembles the whole period archive in memory in a fixed section order: tickets, notes,
     * reprints, period total with taxes, cash fund, then tracing log.
     */
    private String writeXMLFile() {
        StringBuilder s = new StringBuilder();
        //ROOT
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        // The root attributes include signature and lastSignature, so this must run after
        // doInBackground has set them.
        s.append("<NF525-Archive ").append(buildRootAttributes()).append(">");
            //TICKETS FACTURES
            s.append("<tickets-factures ");
                // The ticket count comes from the same list that buildTicketsRootContent walks, so
                // it matches the number of ticket elements.
                s.append(" nombre=\"").append(endOfPeriod.tickets.size()).append("\" ");
            s.append(">");
            s.append(buildTicketsRootContent());
            s.append("</tickets-factures>");

            //NOTE
            s.append(buildNotesRootContent());

            //DUPLICATA
            s.append(buildDuplicatasRootContent());

            //TOTAL PERIODE
            s.append("<total-periode ").append(buildTotalPeriodRootAttributes()).append(" >");
            // Each tax line of the period total becomes a self-closing child of total-periode.
            for(NoteTaxe taxeTotalPeriod : endOfPeriod.totalPeriod.getTaxes()){
                s.append("<total-periode-taxe ").append(buildTaxeTotalPeriodAttributes(taxeTotalPeriod)).append(" />");
            }
            s.append("</total-periode>");

            //FONDSCAISSE
            s.append(buildCashOverflowRootContent(endOfPeriod.date));

            //JOURNALDETRACAGES
            s.append(buildTracingRootContent(_MainTracingManager.getInstance(ctx).get(endOfPeriod.date, -99)));

        // Cash fund and tracing sections are filtered by endOfPeriod.date, while notes and
        // reprints use the total period's date period.
        s.append("</NF525-Archive>");
        return s.toString();
    }

    /**
     * Sauvegarde les fichiers dans le fichier specifié en zip
     *
     * @param files : la liste des fichiers à sauvegarder
     * @param zipFile : le fichier zip
     */
    public boolean zip(ArrayList<File> files, File zipFile){
        // Any exception, from opening an input to writing an entry, is caught below and reported
        // as false.
        try {
            BufferedInputStream origin;
            // Opening the destination truncates any existing file of that name.
            FileOutputStream dest = new FileOutputStream(zipFile);

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            try {
            // One 2048-byte buffer is reused for every file to copy in chunks.
            byte[] data = new byte[2048];

            for (File f : files) {
                FileInputStream fi = new FileInputStream(f);
                origin = new BufferedInputStream(fi, 2048);
                try {

                // The entry name is the part after the last "/", so folders are flattened; two
                // inputs with the same base name make putNextEntry throw a duplicate entry error
                // and the result false.
                ZipEntry entry = new ZipEntry(f.getPath().substring(f.getPath().lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of stream, and only the count actually read is written,
                // so the final partial chunk is copied exactly.
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                } finally {
                    origin.close();
                }
            }
            } finally {
                // Closing the zip stream writes the central directory; without it the file would
                // not be a readable zip.
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Period archive task: the background step builds and signs the XML, then the main-thread step
     * saves it, logs an audit line, records the archive row and starts a sync.
     */
    private class GenerateArchiveTask extends AsyncTask<Integer, Void, String>{
        public static final String TAG = "GenerateArchiveTask";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The last archive row supplies currentID (its id at index 0, plus one: the id of this
            // archive's row) and lastSignature from index 1, which links each archive to the one
            // before.
            String[] previous = AppSingleton.getInstance().database.archiveHelper.getLastRow();
            // A null result means no archive exists yet, so the constructor defaults (id 1, empty
            // previous signature) are kept.
            if(previous != null) {
                currentID = Long.valueOf(previous[0]) + 1;
                lastSignature = previous[1];
            }
            // This must run before writeXMLFile, because the root attributes embed signature and
            // lastSignature. The archive is named as its row names it (the zip); the app has no
            // test mode.
            signature = RSASignatureGenerator.archive(ctx, endOfPeriod, fileName + ".zip", date, false);
            // The XML text is returned to onPostExecute; nothing is written to disk on this
            // thread.
            return writeXMLFile();
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
            // Saving runs in onPostExecute, on the main thread; a null name means the write or zip
            // failed.
            String zipName = _goSaveFiles(content);

            //ON AJOUTE UNE LIGNE DANS LE JOURNAL D'AUDIT
            if(zipName != null) {
                // The saved zip's name is the single datum of the audit line recording this save.
                HashMap<String, String> data = new HashMap<>();
                data.put("data_1", zipName);
                _MainTracingManager.getInstance(ctx).addOperation(ctx, NF525_Operation.AUDIT_SAVE, TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_SAVE, data).toString());

                // The row stores the zip name and the signature computed in doInBackground; a
                // failed save skips this, leaving the period without an archive link.
                long idArchive = AppSingleton.getInstance().database.archiveHelper.insert(date, zipName, endOfPeriod.totalPeriod.getId(), endOfPeriod.totalPeriod.getPeriod(), signature, false);
                AppSingleton.getInstance().database.totalPeriodHelper.updateWithArchive(endOfPeriod.totalPeriod.getId(), idArchive);

                // The sync runs on its own thread so it does not block onPostExecute on the main
                // thread; it starts only after the archive row exists.
                new Thread(new Runnable() {
                    public void run() {
                        _ArchiveSync.send(ctx, new MyHttpConnection(ctx));
                    }
                }).start();
            }
        }
    }

    /**
     * Tracing-only task: builds an XML holding just the tracing log, saves and zips it as
     * _goSaveFiles does, and reports the outcome to the user.
     */
    private class GenerateTracingArchiveTask extends AsyncTask<Integer, Void, String>{
        public static final String TAG = "GenerateTracingArchiveTask";

        private ProgressDialog progressDialog;
        public GenerateTracingArchiveTask(Context ctx){
            // The dialog is created when the task is constructed, on the caller's thread, and
            // shown in onPreExecute.
            this.progressDialog = new ProgressDialog(ctx, ctx.getString(R.string.is_handling));
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts and dismissed in onPostExecute after the files
            // are written.
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            StringBuilder s = new StringBuilder();
            //ROOT
            s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // This root has no attributes: no id, signature or chaining, unlike the period archive
            // root.
            s.append("<NF525-Archive >");

            //JOURNALDETRACAGES
            s.append(buildTracingRootContent(_MainTracingManager.getInstance(ctx).get(null, -99)));

            // The tracing log is fetched with no date filter, but buildTracingRootContent still
            // keeps only the archived operation codes.
            s.append("</NF525-Archive>");
            return s.toString();
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
            String zipName = _goSaveFiles(content);
            // The dialog is dismissed whether the save succeeded or not.
            progressDialog.dismiss();

            //ON AJOUTE UNE LIGNE DANS LE JOURNAL D'AUDIT
            if(zipName != null) {
                // Success shows the zip name and adds an audit line; no archive row is inserted
                // for tracing archives.
                Toast.makeText(ctx, ctx.getString(R.string.copy_ok)+" "+zipName, Toast.LENGTH_SHORT).show();
                HashMap<String, String> data = new HashMap<>();
                data.put("data_1", zipName);
                _MainTracingManager.getInstance(ctx).addOperation(ctx, NF525_Operation.AUDIT_SAVE, TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_SAVE, data).toString());

            }else{
                Toast.makeText(ctx, ctx.getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes content and its detached signature into the files directory, zips both as fileName
     * plus ".zip", deletes the two loose files and copies the zip to the external archives folder;
     * returns the zip name or null.
     */
    private String _goSaveFiles(String content){
        File backupDB, backupSignaturePath;
        FileOutputStream fos;
        File backup;

        OutputStreamWriter fileWriter;
        BufferedWriter output;
        //PERMET D'ECRIRE LE FICHIER XML dans un fichier
        try {
            // The external folder is created if needed; the mkdirs result is not checked, so a
            // missing folder only surfaces later as a logged copy failure.
            backup = new File(MyApplication.MAIN_DIRECTORY+"/archives" );
            backup.mkdirs();
            backupDB = new File(ctx.getFilesDir(), fileName);
            // OutputStreamWriter uses the platform charset, which on Android is UTF-8, matching
            // the XML declaration.
            fileWriter = new OutputStreamWriter(new FileOutputStream(backupDB, false));
            output = new BufferedWriter(fileWriter);
            try {
                output.write(content);
                output.flush();
            } finally {
                output.close();
            }

            //WRITE THE SIGNATURE
            String signature = RSASignatureGenerator.archive_file(ctx, content);
            // The local signature computed over content shadows the field, so the archive
            // signature held in the field stays unchanged.
            backupSignaturePath = new File(ctx.getFilesDir(), signatureFileName);
            fileWriter = new OutputStreamWriter(new FileOutputStream(backupSignaturePath, false));
            output = new BufferedWriter(fileWriter);
            try {
                output.write(signature);
                output.flush();
            } finally {
                output.close();
            }

            // The zip name is fileName plus ".zip", the same name GenerateArchiveTask signs and
            // records.
            String zipName = fileName+".zip";
            File zipFile = new File(ctx.getFilesDir(), zipName);

            ArrayList<File> files = new ArrayList<>();
            files.add(backupDB);
            files.add(backupSignaturePath);

            // The loose XML and signature files are removed only after a successful zip; on
            // failure they remain and null is returned.
            if(zip(files, zipFile)){
                backupDB = new File(ctx.getFilesDir(), fileName);
                backupDB.delete();

                backupSignaturePath = new File(ctx.getFilesDir(), signatureFileName);
                backupSignaturePath.delete();

                File oldzip = new File(ctx.getFilesDir(), zipName);
                // The zip stays in the files directory, where the bundle constructor later reads
                // it, and a copy goes to the external archives folder.
                backupDB = new File(backup, zipName);
                try {
                    FileChannel src = new FileInputStream(oldzip).getChannel();
                    FileChannel dst = null;
                    try
                    {
                        dst = new FileOutputStream(backupDB).getChannel();
                        // transferTo copies the whole zip channel to channel without a user
                        // buffer.
                        src.transferTo(0, src.size(), dst);
                    }
                    finally
                    {
                        if (src != null) src.close();
                        if (dst != null) dst.close();
                    }
                }catch (FileNotFoundException e){
                    // A failed copy is only logged; the zip name is still returned because the
                    // internal zip exists.
                    Log.e(TAG, "FileNotFoundException "+e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException "+e.getMessage());
                }
                return zipName;
            }else{
                return null;
            }
        } catch (IOException e) {
            // Write errors are recorded through the database log helper with the file name, and
            // null tells the caller not to record the archive.
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "Erreur d'écriture du fichier "+fileName);
            return null;
        }
    }
}
