/*
 * Holds one sale as a mutable, serializable model: order lines grouped into sections (the first
 * section is the primary one), payments, taxes, info fields, the client and the selling company's
 * identity, numbering, and signatures. newInstance starts a live note and draws the next note
 * number from local preferences; fromJSON rebuilds a note from a JSON object; writeJSON and
 * writeInternalJSON serialize it back out. Totals are recomputed on each call from the lines
 * returned by getDetails, which flattens every section, while most line edits act only on the
 * first section. The level field moves through ONGOING, PAYABLE, CLOSED and SYNCHRONIZED, and that
 * value decides which reference getIdentification returns and which signature
 * getRestitutionSignature reads.
 */
package com.evvador.datas;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvador.R;
import com.evvador.adapter.OrderAdapter;
import com.evvador.adapter.OrderableRecyclerView;
import com.evvador.datas.clients.Addresse;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.CreditHistory;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.LogDialog;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements Serializable with a fixed serialVersionUID, so every object held in a
 * non-transient field, such as Client, Service, NoteSection and PaymentArrayList, must also be
 * serializable for a whole note to be written.
 */
public class Note implements Serializable {

    /**
     * Shared formatter for compact timestamps made of year, month, day, hour, minute and second
     * with no separators, using the device's default locale.
     */
    public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static final String TEST_MODE = "--TEST_MODE--";

    /**
     * Sentinel id for a note that has not been stored yet, set by newInstance. getIDLog also
     * returns it when no operator is attached.
     */
    public static final int ID_UNKNOW = -99;

    /**
     * The lifecycle levels are compared numerically elsewhere: getIdentification checks level >=
     * CLOSED and getRestitutionSignature checks level > PAYABLE. Their order must therefore stay
     * ONGOING < PAYABLE < CLOSED < SYNCHRONIZED.
     */
    public static int ONGOING = 1;
    public static int PAYABLE = 2;
    public static int CLOSED = 3;
    public static int SYNCHRONIZED = 4;
    public AdvancePayment advancePayment;
    /**
     * Set only from fromJSON, as the raw "total_ttc_value" string. Nothing in this class
     * recomputes it when the lines change.
     */
    private String amountValueFixed;

    /**
     * When this is non-null, writeJSON adds date_execution, hour_execution and the URL-encoded
     * detailResume. When it is null, all three keys are left out.
     */
    private Calendar dateExecution;

    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final long serialVersionUID = 46543445L;
    private Client client;
    public TimeSlot timeSlot;
    private long id;
    private String date;
    private int codeDevice;
    private String comment;
    private long level;
    private String typeDocument;
    private int nNote;
    private int nTicket;
    private int nInvoice;
    private String rTicket;
    private String rNote;
    private String rInvoice;
    /**
     * writeJSON sends these public fields as total_ttc and total_ht exactly as they stand. They
     * are separate from getTotalTTC() and getTotalHT(), so they carry totals only if a caller
     * assigned them first.
     */
    public double totalHT = 0, totalTTC = 0;
    /**
     * The payment movements. getChange and getOverPayment compare their total with the lines'
     * total, and reversal negates their quantities in place.
     */
    private PaymentArrayList payments;
    private String reference;
    /**
     * Receives lines that were already sent and are then removed through remove. Within this class
     * the list is only ever appended to.
     */
    private List<OrderDetail> cancellation;
    /**
     * The constructor always creates the first section. addDetail, removeDetail, setDetails,
     * doRemove and get/setSaleMethod touch index 0 only, while totals, clear and serialization
     * cover every section.
     */
    private List<NoteSection> sections;
    private String softwareVersion;
    private long cloudId;
    private int nbPrintJ, nbPrintN;
    /**
     * All four print counters start at -1 in the constructor and are changed only through their
     * setters.
     */
    private int nPrintT, nPrintF;
    /**
     * Starts at 1. It changes only through setPointValue, and only when the points_gestion
     * preference is on. getTotalTTC and getTurnOverTTC pass it to each line's getTotalTTCInEuros.
     */
    private float pointValue;
    public int nPeople = 1;
    public String detailResume = "";
    public String paymentResume = "";
    private String externInvoice;
    private String typeOperation;
    private NoteClientInformation noteClientInformation;
    /**
     * Starts at 0 and is written by writeJSON under the key "reversal".
     */
    private long reversalInvoiceId = 0L;

    public String getCountry() {
        return country;
    }

    public Calendar getDateExecution() {
        return dateExecution;
    }

    public void setDateExecution(Calendar dateExecution) {
        this.dateExecution = dateExecution;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Despite the setter's name, this stores a string into firstSignature, which
     * getHasPreviousSignature reads back. The constructor sets it to "O".
     */
    public void setHasPreviousSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

    /**
     * The value is stored only when the points_gestion preference is true. Otherwise the call is
     * ignored and pointValue keeps its previous value, which is 1 on a new note.
     */
    public void setPointValue(Context ctx, float pointValue) {
        if (LocalPreferenceManager.getInstance(ctx).getBoolean("points_gestion", false)) {
            this.pointValue = pointValue;
        }
    }

    private CreditHistory creditHistory;

    public CreditHistory getCreditHistory() {
        return creditHistory;
    }

    public void setCreditHistory(CreditHistory creditHistory) {
        this.creditHistory = creditHistory;
    }

    public NoteClientInformation getNoteClientInformation() {
        return noteClientInformation;
    }

    public void setNoteClientInformation(NoteClientInformation noteClientInformation) {
        this.noteClientInformation = noteClientInformation;
    }

    public void setTypeDocument(String typeDocument) {
        this.typeDocument = typeDocument;
    }

    public String getTypeDocument() {
        return typeDocument;
    }

    /**
     * The constructor replaces any null company field with "", so the URLEncoder.encode calls in
     * writeJSON always receive a non-null string.
     */
    private String society, address, postalCode, city, country, siret, naf, tvaNumber;
    private String signature;
    private String firstSignature;

    public String getSociety() {
        return society;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getTvaNumber() { return tvaNumber; }

    public String getNaf() { return naf; }

    public String getSiret() { return siret; }

    public int getNbPrintN() {
        return nbPrintN;
    }

    public void setNbPrintN(int nbPrintN) {
        this.nbPrintN = nbPrintN;
    }

    public int getNbPrintT() {
        return nPrintT;
    }

    public void setNbPrintT(int nPrintT) {
        this.nPrintT = nPrintT;
    }

    public int getNbPrintF() {
        return nPrintF;
    }

    public void setNbPrintF(int nPrintF) {
        this.nPrintF = nPrintF;
    }

    public int getNbPrintJ() {
        return nbPrintJ;
    }

    public void setNbPrintJ(int nbPrintJ) {
        this.nbPrintJ = nbPrintJ;
    }

    public void setTypeOperation(String typeOperation) {
        this.typeOperation = typeOperation;
    }

    public String getTypeOperation() { return typeOperation; }

    public int getCodeDevice() { return codeDevice; }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Builds a new ONGOING note with one empty section, the current time as its date and an empty
     * payment list. When onlySimulation is false it also consumes a note number from local
     * preferences.
     */
    public static Note newInstance(Context context, Service service, SaleMethod saleMethod, boolean onlySimulation) {
        String softwareVersion;
        try {
            // The version string is the app name followed by the package versionName. If the
            // package cannot be found, "Undefined" is used instead of failing.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            softwareVersion = context.getString(R.string.app_name) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
            softwareVersion = "Undefined";
        }
        int nNode = 0;
        String reference = "";
        // The device code comes from the "prefix" preference and defaults to 1. It is stored in
        // the note and also begins the note reference.
        int codeDevice = LocalPreferenceManager.getInstance(context).getInteger("prefix", 1);
        // Only a real note bumps the persisted counter. For example, with prefix 3 and n_note
        // stored as 41, nNode becomes 42, 42 is saved back, and the reference becomes
        // "3-N00000042". A simulation keeps number 0 and reference "", and leaves the counter
        // untouched.
        if (onlySimulation == false) {
            nNode = LocalPreferenceManager.getInstance(context).getInteger("n_note", 0) + 1;
            LocalPreferenceManager.getInstance(context).putInt("n_note", nNode);
            reference = codeDevice + "-N" + StringUtils.leftPad(String.valueOf(nNode), 8, '0');
        }
        int nTicket = 0;
        String rTicket = "";
        int nInvoice = 0;
        String rInvoice = "";
        List<OrderDetail> details = new ArrayList<OrderDetail>();
        // The "-N" reference is passed in the rNote position, while the constructor's last
        // reference argument is "". As a result getNoteReference returns the formatted string and
        // getReference returns "". Ticket and invoice numbers start at 0 with empty references.
        return new Note(ID_UNKNOW, codeDevice,
                context.getString(R.string.note), "Vente", softwareVersion, saleMethod,
                Tools.now(), details, "",
                service, Note.ONGOING, nNode, reference,
                nTicket, rTicket, nInvoice, rInvoice, new PaymentArrayList(), false, "",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getDenomination() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getAddress() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getPostalCode() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getCity() : "Undefined",
                LocalPreferenceManager.getInstance(context).getString("country_name", "FRANCE"),
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getSiret() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getNaf() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getTvaNumber() : "Undefined");
    }

    public String noteSignature = "";

    /**
     * Copies its arguments and sets defaults: ticket, invoice and company strings become "" when
     * null, print counters become -1, pointValue 1, cloudId 0, orderId -99, and signature "".
     * rNote and reference are stored as given, including null.
     */
    public Note(long id_note, int codeDevice, String typeDocument, String typeOperation, String softwareVersion,
                SaleMethod saleMethod, String date, List<OrderDetail> details, String comment,
                Service service,
                long level, int nNote, String rNote,
                int nTicket, String rTicket, int nInvoice, String rInvoice, PaymentArrayList pm, boolean addedToLastNote,  String reference,
                String society, String address, String postalCode, String city, String country, String siret, String naf, String tvaNumber) {
        this.id = id_note;
        this.date = date;
        this.comment = comment;
        this.service = service;
        this.level = level;
        this.typeDocument = typeDocument;
        this.nNote = nNote;
        this.rNote = rNote;
        this.nTicket = nTicket;
        this.rTicket = (rTicket != null) ? rTicket : "";
        this.nInvoice = nInvoice;
        this.rInvoice = (rInvoice != null) ? rInvoice : "";
        this.payments = pm;
        this.reference = reference;
        cancellation = new ArrayList<>();
        sections = new ArrayList<>();
        taxes = new ArrayList<>();
        this.softwareVersion = softwareVersion;
        this.cloudId = 0;
        this.nbPrintJ = -1;
        this.nbPrintN = -1;
        this.nPrintT = -1;
        this.nPrintF = -1;
        this.pointValue = 1F;
        this.codeDevice = codeDevice;
        this.externInvoice = "";
        this.typeOperation = typeOperation;
        this.noteClientInformation = null;
        this.signature = "";
        this.firstSignature = "O";
        // serviceDate is taken from the service when there is one and is "" otherwise. writeJSON
        // falls back to it when service is null.
        this.serviceDate = (service != null) ? service.getDate() : "";
        this.orderId = -99L;
        this.society = (society != null) ? society : "";
        this.address = (address != null) ? address : "";
        this.postalCode = (postalCode != null) ? postalCode : "";
        this.city = (city != null) ? city : "";
        this.country = country != null ? country : "";
        this.siret = (siret != null) ? siret : "";
        this.naf = (naf != null) ? naf : "";
        this.tvaNumber = (tvaNumber != null) ? tvaNumber : "";
        // This must run after sections is created above. It adds the primary section, which holds
        // the given sale method, date and details and which every index-0 access relies on.
        addSection(new NoteSection(saleMethod, date, null, details));
    }

    public List<NoteSection> getSections() {
        return sections;
    }

    public String getAmountValueFixed() {
        return amountValueFixed;
    }

    public void setAmountValueFixed(String amountValueFixed) {
        this.amountValueFixed = amountValueFixed;
    }

    /**
     * Rebuilds an invoice-type note from a JSON object. Every key read with getX must be present,
     * otherwise JSONException propagates. The company identity comes from the current application
     * information rather than from the JSON.
     */
    public static Note fromJSON(JSONObject json, Context context) throws JSONException {
        JSONObject saleMethod = json.getJSONObject("sale_method");
        JSONObject sstService = json.getJSONObject("service");
        JSONArray aPayment = json.getJSONArray("payments");
        JSONArray aOrders = json.getJSONArray("details");
        PaymentArrayList pm = new PaymentArrayList();
        ArrayList<OrderDetail> details = new ArrayList<>();
        String softwareVersion;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            softwareVersion = context.getString(R.string.app_name) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
            softwareVersion = "Undefined";
        }
        // A level of 3 (CLOSED) in the JSON is stored as 4 (SYNCHRONIZED); any other level is
        // kept. Country is set to "". The service gets id -99 with the JSON's date and number.
        Note note = new Note(-99, LocalPreferenceManager.getInstance(context).getInteger("prefix", 1), context.getString(R.string.invoice), json.getString("type_operation"),
                softwareVersion, new SaleMethod(saleMethod.getLong("id"), saleMethod.getString("name")),
                json.getString("date"), new ArrayList<>(), json.getString("comment"),
                new Service(-99, sstService.getString("date"), sstService.getInt("number"), Tools.now(), false, 0, 0, false), (json.getInt("level") == 3) ? 4 : json.getInt("level"),
                json.getInt("n_note"), json.getString("r_note"), json.getInt("n_ticket"), json.getString("r_ticket"), json.getInt("n_invoice"), json.getString("r_invoice"),
                new PaymentArrayList(),
                json.getInt("is_card") == 1, json.getString("reference"),
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getDenomination() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getAddress() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getPostalCode() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getCity() : "Undefined",
                "",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getSiret() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getNaf() : "Undefined",
                (MyApplication.INFORMATIONS != null)? MyApplication.INFORMATIONS.getTvaNumber() : "Undefined");
        // The service JSON date is written into serviceDate again. The payment movements built
        // below take their service date from this field.
        note.serviceDate = sstService.getString("date");
        // On ajoute les orders
        for (int i = 0; i < aOrders.length(); i++) {
            // Each rebuilt line gets position i, the current operator's id or -99, and a product
            // built from the JSON name, price and the TVA code looked up in the database. The
            // quantity is read as an int.
            JSONObject jsonOrder = aOrders.getJSONObject(i);
            details.add(new OrderDetail(OrderDetail.DEFAULT_ID, LocalPreferenceManager.getInstance(context).getInteger("prefix", 1), (UserLogManager.getInstance().getLog() != null) ? UserLogManager.getInstance().getLog().getId() : -99, i,
                    Tools.now(), new Orderable(jsonOrder.getLong("product"), -1, jsonOrder.getString("product_name"), jsonOrder.getString("product_name"),
                    AppSingleton.getInstance().database.tvaCodeHelper.get(jsonOrder.getLong("tva_code")), jsonOrder.getDouble("price"),
                    Orderable.NO_IMAGE, 0, false, false, null, 0, "", 0),
                    jsonOrder.getInt("quantity"), 0D, "Ex", ""));
        }
        for (int i = 0; i < aPayment.length(); i++) {
            JSONObject jsonPayment = aPayment.getJSONObject(i);
            // Each payment becomes a cash movement. Its quantity and payment mean come from the
            // JSON, its amount from "totalTTC", and its date is the current time.
            Movement mPayment = new Movement(Movement.ACTION_CASH, jsonPayment.getInt("quantity"), new PaymentMean(jsonPayment.getLong("payment_mean"), jsonPayment.getString("payment_mean_name")),
                    jsonPayment.getDouble("totalTTC"), Tools.now(), note.serviceDate, "", -1);
            pm.add(mPayment);
        }
        // A client is attached only for a positive cloud id. setClient runs here, before
        // setDetails, so any group discount it pushes through setDiscount finds no line yet and
        // only sets the discount field.
        if (json.getLong("id_client") > 0) {
            note.setClient(context, AppSingleton.getInstance().database.clientHelper.getByCloudID(json.getLong("id_client")), true);
        }
        if (json.getString("id_extern") != null) {
            note.setExternInvoice(json.getString("id_extern"));
        }
        // On ajoute les payments
        note.setPayments(pm);

        // This replaces the first section's empty list with the rebuilt lines. Payments were
        // attached just above.
        note.setDetails(details);
        note.setCloudId(json.getLong("id"));
        note.setAmountValueFixed(json.getString("total_ttc_value"));
        return note;
    }

    /**
     * Builds "B", the certificate number padded to four digits, and then the 3rd, 7th, 13th and
     * 19th characters of a signature. The signature used must hold at least 19 characters, or
     * charAt throws.
     */
    public String getRestitutionSignature(Context context) {
        // Chaine B[numéro de certificat][SIG.3][SIG.7][SIG.13][SIG.19]
        String cegid = String.format(Locale.getDefault(), "%04d", context.getResources().getInteger(R.integer.nf_certificate_number));
        // Levels above PAYABLE (CLOSED or SYNCHRONIZED) read signature. Lower levels read
        // noteSignature, and return "" when that is null or empty. For example, certificate number
        // 12 gives the prefix "B0012".
        if (level > Note.PAYABLE) {
            return "B" + cegid + signature.charAt(2) + signature.charAt(6) + signature.charAt(12) + signature.charAt(18);
        } else {
            if (noteSignature != null && !noteSignature.isEmpty())
                return "B" + cegid + noteSignature.charAt(2) + noteSignature.charAt(6) + noteSignature.charAt(12) + noteSignature.charAt(18);
            return "";
        }
    }


    public String getSignature() {
        return signature;
    }

    public String getHasPreviousSignature() {
        return firstSignature;
    }

    private double discount = 0D;
    public String getExternInvoice() {
        return externInvoice;
    }

    public void setExternInvoice(String externInvoice) {
        this.externInvoice = externInvoice;
    }

    public List<OrderDetail> getCancellation() {
        return cancellation;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * The discount field is always stored. It is copied to every line only when it is positive or
     * forced is true, so an unforced 0 leaves the lines' own discounts unchanged.
     */
    public void setDiscount(double discount, boolean forced) {
        this.discount = discount;
        if (discount > 0 || forced) {
            for (OrderDetail order : getDetails()) {
                order.setDiscount(discount);
            }
        }
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public long getReversalInvoiceId() {
        return reversalInvoiceId;
    }

    public void setReversalInvoiceId(long reversalInvoiceId) {
        this.reversalInvoiceId = reversalInvoiceId;
    }

    private boolean reverse = false;

    public ArrayList<NoteTaxe> getTaxes() {
        return taxes;
    }

    public void setTaxes(ArrayList<NoteTaxe> taxes) {
        this.taxes = taxes;
    }

    private ArrayList<NoteTaxe> taxes;

    /**
     * Appends at the end, so the constructor's first section stays at index 0.
     */
    public void addSection(NoteSection section) {
        this.sections.add(section);
    }

    public String getReference() {
        return reference;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public int getNoteNumber() {
        return nNote;
    }

    public int getTicketNumber() {
        return nTicket;
    }

    public void setTicketNumber(int nTicket) {
        this.nTicket = nTicket;
    }

    public void setInvoiceNumber(int nInvoice) {
        this.nInvoice = nInvoice;
    }

    public int getInvoiceNumber() {
        return nInvoice;
    }

    public String getNoteReference() {
        return rNote;
    }

    /**
     * From CLOSED onward, the identification is the invoice reference when a client is set and the
     * ticket reference when none is. Before CLOSED it is always the note reference. For example, a
     * level-4 note with no client returns rTicket.
     */
    public String getIdentification() {
        if (level >= CLOSED) {
            return (client != null) ? rInvoice : rTicket;
        }
        return rNote;
    }

    public String getTicketReference() {
        return rTicket;
    }

    public String getInvoiceReference() {
        return rInvoice;
    }

    public void setTicketReference(String displayTicketNumber) {
        this.rTicket = displayTicketNumber;
    }

    public void setInvoiceReference(String displayInvoiceNumber) {
        this.rInvoice = displayInvoiceNumber;
    }

    /**
     * Truncates to the first 20 characters. References of 20 characters or fewer are returned
     * whole.
     */
    public String getShortReference() {
        if (reference.length() > 20) {
            return reference.substring(0, 20);
        } else {
            return reference;
        }
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void remove(final Activity ctx, final OrderAdapter orderAdapter, final OrderableRecyclerView recyclerViewAdapterForProducts, final int position) {
        // A line already sent is added to cancellation before removal. This is allowed directly
        // when no operator is logged in or the operator has MANAGE_CANCEL_PRODUCTS. Otherwise
        // authorisation is asked through a dialog.
        if (getDetails().get(position).isSended()) {
            if (UserLogManager.getInstance().getLog() == null || UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_CANCEL_PRODUCTS)) {
                cancellation.add(getDetails().get(position));
            } else {
                new LogDialog(ctx, ctx.getString(R.string.error_authorization_log), UserPermission.MANAGE_CANCEL_PRODUCTS) {

                    @Override
                    public void onValid(UserLog log) {
                        dismiss();
                        cancellation.add(getDetails().get(position));
                        doRemove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }
                }.show();
                // Removal is left to onValid. Returning here means a cancelled dialog leaves both
                // the line and the cancellation list unchanged.
                return;
            }
        }
        doRemove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
    }

    private void doRemove(Activity ctx, OrderAdapter orderAdapter, OrderableRecyclerView recyclerViewAdapterForProducts, int position) {
        Map<String, String> tValues = new HashMap<>();
        // The trace values are read before the line is removed, because afterwards get(position)
        // would point at another line. The quantity here is the removed line's own quantity.
        tValues.put("data_1", String.valueOf(getIdentification()));
        tValues.put("data_2", String.valueOf(getDetails().get(position).getQuantity() + " " + getDetails().get(position).getShortName(this)));
        tValues.put("data_3", (UserLogManager.getInstance().getLog() != null) ? UserLogManager.getInstance().getLog().getFullName() : "");
        // After this line, get(position) would point at the next line, which is why the trace
        // values above are read before the removal.
        sections.get(0).getDetails().remove(position);
        // Records an ITEM_REMOVE entry carrying the note identification, the quantity and name of
        // the removed line, and the operator's name.
        _MainTracingManager.getInstance(ctx).addCode(ctx, Intern_Operation.ITEM_REMOVE, TracingDatabaseManager.getJsonLine(ctx, Intern_Operation.ITEM_REMOVE, tValues).toString());
        orderAdapter.notifyDataSetChanged();
        recyclerViewAdapterForProducts.notifyDataSetChanged();
        // The order display is refreshed with the last remaining line of the first section, or
        // with null once that section is empty.
        DisplayScreenManager.order(ctx, this, (sections.get(0).getDetails().isEmpty()) ? null : sections.get(0).getDetails().get(sections.get(0).getDetails().size() - 1));
    }

    public void setDate(String date) {
        this.date = date;
    }

    private UserLog operator;

    public long getIDLog() {
        // Returns ID_UNKNOW (-99) when no operator is attached to the note.
        return (operator != null) ? operator.getId() : ID_UNKNOW;
    }

    public String getNLog() {
        return (operator != null) ? operator.getFullName() : "";
    }

    public UserLog getLog() {
        return operator;
    }

    public void setLog(UserLog log) {
        this.operator = log;
    }

    public PaymentArrayList getPayments() {
        return payments;
    }

    /**
     * over is the signed change from getChange, where zero or negative means the payments cover
     * the total. For a positive over nothing is owed back and the method returns null.
     */
    public static Movement getOverPayment(Context ctx, double over, String serviceDate, PaymentArrayList payments) {
        if (over <= 0) {
            PaymentMean movementType = MovementConstant.OVER_PAYMENT;
            String comment = "";
            // If money payments total at least |over|, the surplus is returned as MONEY. For
            // example, a total of 20 paid with 25 in money gives over -5 and a MONEY movement of
            // -5.
            if (!(payments.getMoneyPaymentsTotal() >= Math.abs(over))) {
                AssetConfig config = AssetConfig.get(ctx);
                for (Movement payment : payments) {
                    // Otherwise the method looks for the first payment whose mean is in the asset
                    // configuration (only when the licence allows asset management) or is ASSET
                    // itself. A generated asset is stored, and its reference becomes the movement
                    // comment.
                    if ((LicenceManager.hasAssetManagement(ctx) && config.getPaymentMeans().contains(payment.getPaymentMean().getId())) ||
                            payment.getPaymentMean().getId() == MovementConstant.ASSET.getId()) {
                        Asset asset = AssetConfig.generate(serviceDate, config.getExpiration(), config.getPrivacy(), over);
                        if (asset != null) {
                            AppSingleton.getInstance().database.assetHelper.insert(asset);
                            movementType = MovementConstant.ASSET;
                            comment = asset.getReference();
                        }
                        // The search stops at the first matching payment even when generate
                        // returned null. In that case the type stays OVER_PAYMENT and the comment
                        // stays "".
                        break;
                    }
                }
            } else {
                movementType = MovementConstant.MONEY;
            }
            // The movement amount is over itself, so it is zero or negative. It carries the
            // current operator's id, or -1 when nobody is logged in.
            return new Movement(Movement.ACTION_CASH, 1, movementType, over,
                    Tools.now(), serviceDate, comment, (UserLogManager.getInstance().getLog() != null) ? UserLogManager.getInstance().getLog().getId() : -1);
        }
        return null;
    }

    /**
     * Subtracts the payments from the total, rounded to 2 decimals, and flips the sign for a
     * negative total. For example, a total of 20 with 25 paid gives -5. A total of -20 with -15
     * paid gives -(-5) = 5.
     */
    public double getChange() {
        double totalTTC = getTotalTTC();
        return (totalTTC >= 0) ? Tools.round(totalTTC - getPayments().getTotal(), 2) : -Tools.round(totalTTC - getPayments().getTotal(), 2);
    }

    public Movement getOverPayment(Context ctx) {
        return getOverPayment(ctx, getChange(), serviceDate, getPayments());
    }

    public Service getService() {
        return service;
    }

    private Service service;

    public SaleMethod getSaleMethod() {
        // The note's sale method is the sale method of the first section.
        return sections.get(0).getSaleMethod();
    }

    public void setSaleMethod(SaleMethod saleMethod) {
        sections.get(0).setSaleMethod(saleMethod);
    }

    public List<InfoNote> getInfoNotes() {
        return infoNotes;
    }

    public long getLevel() {
        return level;
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    /**
     * Turns the stored "yyyy-MM-dd HH:mm:ss" date into day-month-year order with the same time. If
     * the date cannot be parsed, the method logs the error and returns "".
     */
    public String formatDateText() {
        try {
            Date dateParsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
            return "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(dateParsed) + "";
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
            return "";
        }
    }

    public Client getClient() {
        return client;
    }

    public float getPointValue() {
        // Every call writes a debug row to the database log. Totals call this once per line, so a
        // note with ten lines writes ten rows per total.
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "getPointValue is called / pointValue = " + pointValue);
        return pointValue;
    }

    /**
     * A group discount above 0 is forced onto the current lines. Setting a null client, or a
     * client without a group discount, leaves any earlier discount in place. With
     * point_calculation on, the point value becomes the client's value, or 1 when there is no
     * client.
     */
    public void setClient(Context ctx, Client client, boolean point_calculation) {
        this.client = client;
        if (client != null && client.getGroup() != null && client.getGroup().getDiscount() > 0) {
            double tDiscount = client.getGroup().getDiscount();
            setDiscount(tDiscount, true);
        }
        if (point_calculation) {
            if (client != null) {
                setPointValue(ctx, client.getPointValue());
            } else {
                setPointValue(ctx, 1);
            }
        }
    }

    /**
     * Sums each line's TTC amount in euros using the note's point value, then rounds the sum to 2
     * decimals.
     */
    public double getTotalTTC() {
        double total = 0;
        for (OrderDetail order : getDetails()) {
            total += order.getTotalTTCInEuros(getPointValue(), true);
        }
        return Tools.round(total, 2);
    }

    /**
     * This total comes from the taxes list, not from the lines, so it stays 0 until setTaxes
     * supplies NoteTaxe entries.
     */
    public double getTotalHT() {
        double total = 0;
        for (NoteTaxe taxe : taxes) {
            total += taxe.getTotalHT();
        }
        return Tools.round(total, 2);
    }

    /**
     * Différence du total TTC classique, on ne prend que les lignes
     * dont le produit n'est pas exclu du chiffre d'affaires
     */
    private double getTurnOverTTC() {
        double total = 0;
        for (OrderDetail order : getDetails()) {
            if (!order.getOrderable().isExcluded()) {
                total += order.getTotalTTCInEuros(getPointValue(), true);
            }
        }
        return Tools.round(total, 2);
    }

    /**
     * Sums each line's points amount before discount and rounds the result to 2 decimals.
     */
    public double getAmountWithoutDiscount() {
        double total = 0;
        for (OrderDetail order : getDetails()) {
            total += order.getPointsAmountWithoutDiscount();
        }
        return Tools.round(total, 2);
    }

    /**
     * Sums the lines' totals in points. writeInternalJSON uses this value for total_value.
     */
    public double getTotalTTCInPoints() {
        double total = 0;
        for (OrderDetail order : getDetails()) {
            total += order.getTotalTTCInPoints(true);
        }
        return Tools.round(total, 2);
    }

    /**
     * A product sold with decimals counts as one item whatever its quantity; other lines add their
     * quantity truncated to an int. For example, 2 units plus 0.75 kg gives 3.
     */
    public int getQuantity() {
        int quantity = 0;
        for (OrderDetail order : getDetails()) {
            float tQuantity = order.getQuantity();
            if (order.getOrderable().getDecimals() > Orderable.NO_DECIMALS) {
                quantity++;
            } else {
                quantity += tQuantity;
            }
        }
        return quantity;
    }

    /**
     * Empties every section's line list but keeps the sections themselves, so index 0 stays valid.
     */
    public void clear() {
        for (NoteSection section : sections) {
            section.getDetails().clear();
        }
    }

    public void removeDetail(OrderDetail orderDetail) {
        sections.get(0).getDetails().remove(orderDetail);
    }

    /**
     * Returns a new list on each call that concatenates the sections in order. Adding to or
     * removing from it does not change the note; edits must go through the section lists.
     */
    public List<OrderDetail> getDetails() {
        List<OrderDetail> details = new ArrayList<>();
        for (NoteSection section : sections) {
            details.addAll(section.getDetails());
        }
        return details;
    }

    public void addDetail(OrderDetail orderDetail) {
        // A negative points price is turned positive and the quantity is negated instead. For
        // example, price -5 with quantity 2 becomes price 5 with quantity -2.
        if (orderDetail.getOrderable().getPriceInPoints() < 0) {
            orderDetail.getOrderable().setPrice(-orderDetail.getOrderable().getPriceInPoints());
            orderDetail.setRQuantity(-orderDetail.getQuantity());
        }
        // The line is added to the first section only. The size check matters only if the sections
        // were emptied through getSections().
        if (sections.size() > 0) {
            this.sections.get(0).getDetails().add(orderDetail);
        }
    }

    public void setDetails(List<OrderDetail> details) {
        if (this.sections.size() > 0) {
            this.sections.get(0).setDetails(details);
        }
    }

    public void setPayments(PaymentArrayList pms) {
        this.payments = pms;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public void setService(Service service) {
        this.service = service;
    }

    private List<InfoNote> infoNotes = new ArrayList<>();

    public void setInfoNotes(List<InfoNote> infoNotes) {
        this.infoNotes = infoNotes;
    }

    /**
     * Updates only the first info note with the matching id. If no id matches, nothing changes.
     */
    public void setInfoNote(long id, int nValue) {
        for (InfoNote infoNote : infoNotes) {
            if (infoNote.getId() == id) {
                infoNote.setValue(String.valueOf(nValue));
                break;
            }
        }
    }

    public void setInfoNote(long id, String nValue) {
        for (InfoNote infoNote : infoNotes) {
            if (infoNote.getId() == id) {
                infoNote.setValue(String.valueOf(nValue));
                break;
            }
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setId(long id) {
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "setId is called / id = " + id);
        this.id = id;
    }

    public static final int AMOUNT_PRINT = 25;


    /**
     * Negates every line, payment and averaged numeric info value in place. Each payment id is
     * reset to -99.
     */
    public void reversal() {
        for (OrderDetail order : getDetails()) {
            order.reverse();
        }
        for (Movement mvt : payments) {
            mvt.setQuantity(-mvt.getQuantity());
            mvt.setId(-99);
            // For an asset payment, a positive sum marks the asset reference stored in the comment
            // as used. A negative quantity with a positive amount marks it unused again.
            if (mvt.getPaymentMean().getId() == MovementConstant.ASSET.getId()) {
                // Bon
                if (mvt.getSum() > 0) {
                    AppSingleton.getInstance().database.assetHelper.setUsed(mvt.getComment(), true);
                } else if (mvt.getQuantity() < 0 && mvt.getAmount() > 0) {
                    AppSingleton.getInstance().database.assetHelper.setUsed(mvt.getComment(), false);
                }
            }
        }
        for (InfoNote info : infoNotes) {
            if (info.isNumeric() && info.isAverage()) {
                try {
                    // Values that are not integers are left unchanged, because the exception is
                    // swallowed.
                    info.setValue(String.valueOf(-Integer.valueOf(info.getValue())));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A note is invalid when any info value is blank while the first sale method listed for that
     * info is compulsory. Only that first sale method is checked.
     */
    public boolean hasValidInformations() {
        for (int i = 0; i < infoNotes.size(); i++) {
            if (infoNotes.get(i).getValue().trim().isEmpty() && infoNotes.get(i).getSaleMethods().get(0).isCompulsory()) return false;
        }
        return true;
    }

    /**
     * The table info id comes from the "table_info" preference, with a default of 0. The method
     * returns null when no info note matches.
     */
    public InfoNote getTableInformation(Context ctx) {
        long tableInformation = LocalPreferenceManager.getInstance(ctx).getLong("table_info", 0);
        for (InfoNote info : infoNotes) {
            if (info.getId() == tableInformation) {
                return info;
            }
        }
        return null;
    }

    /**
     * Unlike setInfoNote, this sets every info note whose id matches the "people_info" preference,
     * not only the first one.
     */
    public void setPeopleInformation(Context ctx, int nPeople) {
        long tTableInformation = LocalPreferenceManager.getInstance(ctx).getLong("people_info", 0);
        for(InfoNote information : infoNotes) {
            if (information.getId() == tTableInformation) {
                information.setValue(String.valueOf(nPeople));
            }
        }
    }

    public InfoNote getPeopleInformation(Context ctx) {
        long tTableInformation = LocalPreferenceManager.getInstance(ctx).getLong("people_info", 0);
        for(InfoNote information : infoNotes) {
            if (information.getId() == tTableInformation) {
                return information;
            }
        }
        return null;
    }

    /**
     * Builds "quantity shortName" for each line, joined with ", ". writeJSON uses the separate
     * public detailResume field, not this method.
     */
    public String getDetailResume() {
        ArrayList<String> details = new ArrayList<>();
        for (OrderDetail order : getDetails()) {
            details.add(order.getQuantity() + " " + order.getOrderable().getShortName());
        }
        return Tools.implode(", ", details);
    }

    public String getDetailPayments() {
        ArrayList<String> details = new ArrayList<>();
        for (Movement mvt : getPayments()) {
            details.add(mvt.getPaymentMean().getName());
        }
        return Tools.implode(", ", details);
    }

    /**
     * Writes a compact form holding the note reference, the lines, the payments, and the points
     * total formatted with the currency symbol appended.
     */
    public JSONObject writeInternalJSON(Context ctx) throws JSONException {
        JSONObject object = new JSONObject();
        JSONArray aOrders = new JSONArray();
        JSONArray aPayments = new JSONArray();
        for (OrderDetail o : getDetails()) {
            aOrders.put(o.writeInternalJSON(ctx));
        }
        for (Movement p : getPayments()) {
            aPayments.put(p.writeInternalJSON(ctx));
        }
        object.put("r_note", rNote);
        object.put("details", aOrders);
        object.put("payments", aPayments);
        object.put("total_value", Tools.roundDecimals(ctx, getTotalTTCInPoints()) + MyCurrency.getSymbol(ctx));
        return object;
    }

    /**
     * serviceDate is used for payment movements and as the fallback service date in writeJSON.
     * orderId starts at -99.
     */
    public String serviceDate;
    public long orderId;

    /**
     * Builds the full export. Any exception thrown while filling it is caught and logged, and the
     * object is returned as far as it got, so keys after the failing step are missing.
     */
    public JSONObject writeJSON(Context ctx) {
        JSONObject object = new JSONObject();
        JSONArray aOrders = new JSONArray();
        JSONArray aSection = new JSONArray();
        JSONArray aPayments = new JSONArray();
        JSONArray aTaxes = new JSONArray();
        JSONArray aInfo = new JSONArray();
        try {
            // Client fields are sent only for a client that has a positive cloud id.
            if (client != null && client.getCloudId() > 0) {
                object.put("client_id", client.getCloudId());
                object.put("client_society", client.getSociety());
                object.put("client_name", client.getLastName() + " " + client.getFirstName());
                object.put("client_address", client.getAddress());
                object.put("client_postal", client.getPostalCode());
                object.put("client_city", client.getCity());
                object.put("client_country", "");
                object.put("client_siret", "");
                object.put("client_naf", "");
                object.put("client_tva", "");
                object.put("point_value", pointValue);
                // A mail address is added only when the client receives documents by mail. The
                // primary address is used when it is not empty, otherwise the secondary one.
                if (client.getSendBy() == Client.SEND_BY_MAIL || client.getSendBy() == Client.SEND_BY_PHONE_AND_MAIL) {
                    if (!client.getMail().isEmpty()) {
                        object.put("mail", client.getMail());
                    } else if (!client.getSecondaryMail().isEmpty()) {
                        object.put("mail", client.getSecondaryMail());
                    }
                }
            }
            if (clientShipping  != null && clientShipping.getCloudId() > 0) {
                object.put("client_receiver_id", clientShipping.getCloudId());
            }
            // The shipping text fields are URL-encoded in UTF-8, and the professional flag is sent
            // as 1 or 0.
            if (shippingAddress != null) {
                object.put("shipping_address_id", this.shippingAddress.getId());
                object.put("shipping_name", URLEncoder.encode(shippingAddress.getName(), "UTF8"));
                object.put("shipping_address", URLEncoder.encode(shippingAddress.getAddress(), "UTF8"));
                object.put("shipping_postal", URLEncoder.encode(shippingAddress.getPostal(), "UTF8"));
                object.put("shipping_city", URLEncoder.encode(shippingAddress.getCity(), "UTF8"));
                object.put("shipping_country", URLEncoder.encode(shippingAddress.getCountry(), "UTF8"));
                object.put("shipping_professionnal", (shippingAddress.isProfessionnal()) ? 1 : 0);
            }
            if (timeSlot != null) {
                object.put("timeslot_id", timeSlot.getId());
            }
            for (OrderDetail o : getDetails()) {
                aOrders.put(o.writeJSON());
            }
            for (InfoNote i : infoNotes) {
                aInfo.put(i.writeJSON());
            }
            object.put("total_payments", payments.getTotal());
            for (Movement p : payments) {
                aPayments.put(p.writeJSON());
            }
            for (NoteTaxe nt : taxes) {
                aTaxes.put(nt.writeJSON());
            }
            for (NoteSection sction : sections) {
            }

            // Sends the local id, and sends the cloud id as external_id only when it is positive.
            object.put("note_id", id);
            if (cloudId > 0) {
                object.put("external_id", cloudId);
            }
            if (dateExecution != null) {
                String date = DateFormatter.format(DateFormatter.DATE, dateExecution.getTime());
                String hour = DateFormatter.format(DateFormatter.HOUR, dateExecution.getTime());
                object.put("date_execution", date);
                object.put("hour_execution", hour);
                object.put("detail_resume",URLEncoder.encode(detailResume, "UTF8"));
            }
            object.put("society", URLEncoder.encode(society, "UTF8"));
            object.put("address", URLEncoder.encode(address, "UTF8"));
            object.put("postal", URLEncoder.encode(postalCode, "UTF8"));
            object.put("city", URLEncoder.encode(city, "UTF8"));
            object.put("country", URLEncoder.encode(country, "UTF8"));
            object.put("siret", URLEncoder.encode(siret, "UTF8"));
            object.put("naf", URLEncoder.encode(naf, "UTF8"));
            object.put("n_tva", URLEncoder.encode(tvaNumber, "UTF8"));
            // The device code is read from the "prefix" preference at write time, not from the
            // note's codeDevice field.
            object.put("code_device", LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
            if (MyApplication.INFORMATIONS != null) {
                object.put("point_of_sale", MyApplication.INFORMATIONS.getId());
            }
            object.put("nf525", 1);
            object.put("sale_method", sections.get(0).getSaleMethod().getId());
            object.put("n_note", nNote);
            object.put("r_note", rNote);
            object.put("n_ticket", nTicket);
            object.put("r_ticket", rTicket);
            object.put("n_invoice", nInvoice);
            object.put("r_invoice", rInvoice);
            object.put("order_id", orderId);
            object.put("date", date);
            object.put("level", level);
            object.put("software_version", softwareVersion);
            object.put("type_operation", typeOperation);
            object.put("type_document", typeDocument);
            object.put("n_lines", getDetails().size());
            object.put("short_signature", getRestitutionSignature(ctx));
            InfoNote noteInfo = getPeopleInformation(ctx);
            // n_people defaults to 1 and is replaced by the people info value when that parses as
            // an integer.
            object.put("n_people", 1);
            if (noteInfo != null) {
                try {
                    Integer people = Integer.valueOf(noteInfo.getValue());
                    object.put("n_people", people);
                } catch(NumberFormatException e) {
                    object.put("n_people", 1);
                }
            }
            // n_table is sent only when a table info exists, and it becomes 1 when the value is
            // not an integer.
            noteInfo = getTableInformation(ctx);
            if (noteInfo != null) {
                try {
                    Integer table = Integer.valueOf(noteInfo.getValue());
                    object.put("n_table", table);
                } catch(NumberFormatException e) {
                    object.put("n_table", 1);
                }
            }
            if (externInvoice != null && !externInvoice.isEmpty()) {
                object.put("id_extern", externInvoice);
            }
            // With no service, a placeholder is sent instead: id -1, number 1 and serviceDate.
            if (service != null) {
                object.put("service", service.writeJSON());
            } else {
                JSONObject ssObject = new JSONObject();
                ssObject.put("id", -1);
                ssObject.put("number", 1);
                ssObject.put("date", serviceDate);
                object.put("service", ssObject);
            }
            if (operator != null) {
                object.put("log", operator.getId());
            }
            object.put("comment", URLEncoder.encode((comment != null)? comment : "", "UTF8"));
            object.put("signature", "");
            object.put("first_signature", 0);
            object.put("reverse", (reverse) ? 1 : 0);
            object.put("reversal", reversalInvoiceId);
            object.put("details", aOrders);
            object.put("sections", aSection);
            object.put("payments", aPayments);
            object.put("taxes", aTaxes);
            object.put("informations", aInfo);
            // total_ca uses getTurnOverTTC, which leaves out lines whose product is excluded.
            object.put("total_ca", getTurnOverTTC());
            object.put("total_ttc", totalTTC);
            object.put("total_ht", totalHT);
            object.put("discount", discount);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException" + e.getMessage());
        } catch (Exception uee) {
            Log.e(TAG, "Exception " + uee.getMessage());
        }
        return object;
    }

    /**
     * Log tag, also used for the database debug entries.
     */
    public static final String TAG = "Note";

    /**
     * Sent as client_receiver_id only when it is non-null and has a positive cloud id.
     */
    public Client clientShipping;

    public Addresse shippingAddress;
}
