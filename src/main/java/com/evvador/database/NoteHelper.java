/*
 * Stores sales notes in the SQLite table "notes" and rebuilds Note objects from its rows, with the
 * rest of each note pulled from sibling helpers held by the owning _MainDatabaseHelper. The
 * constructor creates or extends the table first. Reads select the COLUMNS array and hand each row
 * to generate, which reads cursor fields by position. Writes go through the private insert, which
 * may number, tax and sign a note, then builds ContentValues and stores the dependent rows. The
 * remaining methods patch single columns such as print counters, level, cloud id or reversal
 * links.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.TotalTicket;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.draviren.RSASignatureGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NoteHelper
{
    public final static String TAG = "NoteHelper";
    private final static  String COLUMN_ID = "_id";
    private final static  String COLUMN_ID_SALE_METHOD = "ID_SALE_METHOD";
    private final static  String COLUMN_DATE = "DATE";
    private final static  String COLUMN_LEVEL = "LEVEL";
    private final static  String COLUMN_COMMENT = "COMMENT";
    private final static  String COLUMN_ID_SERVICE = "SERVICE";
    private final static  String COLUMN_N_TICKET = "N_TICKET";
    private final static  String COLUMN_ID_CLIENT = "CLIENT";
    private final static  String COLUMN_ID_LOG = "ID_LOG";
    private final static  String COLUMN_CURRENT_POINTS = "CURRENT_POINTS";
    private final static  String COLUMN_REVERSAL = "REVERSAL";
    private final static  String COLUMN_REVERSE = "REVERSE";
    private final static  String COLUMN_NB_PRINT_J = "NB_PRINT_J";
    private final static  String COLUMN_DISCOUNT = "DISCOUNT";
    private final static  String COLUMN_TOTAL = "AMOUNT";
    private final static  String COLUMN_IS_CARD = "IS_CARD";
    private final static  String COLUMN_REFERENCE = "REFERENCE";
    private final static  String COLUMN_N_NOTE = "N_NOTE";
    private final static  String COLUMN_R_NOTE = "R_NOTE";
    private final static  String COLUMN_R_TICKET = "R_TICKET";
    private final static  String COLUMN_ID_EXTERN = "ID_EXTERN";
    private final static  String COLUMN_DETAIL_RESUME = "DETAIL_RESUME";
    private final static String COLUMN_ID_VENDOR = "ID_VENDOR";
    private final static String COLUMN_N_VENDOR = "N_VENDOR";
    private final static String COLUMN_N_LOG = "N_LOG";
    private final static String COLUMN_CLOUD_ID = "ID";
    private final static String COLUMN_SOFTWARE_VERSION = "SOFTWARE_VERSION";
    private final static String COLUMN_NB_PRINT_N = "NB_PRINT_N";
    private final static String COLUMN_NB_PRINT_T = "NB_PRINT_T";
    private final static String COLUMN_NB_PRINT_F = "NB_PRINT_F";
    private final static String COLUMN_POINT_VALUE = "POINT_VALUE";
    private static final String COLUMN_SOCIETY = "SOCIETY";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_POSTAL_CODE = "POSTAL_CODE";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_SIRET = "SIRET";
    private static final String COLUMN_NAF = "NAF";
    private static final String COLUMN_N_TVA = "N_TVA";
    private static final String COLUMN_TYPE_DOCUMENT = "TYPE_DOCUMENT";
    private static final String COLUMN_N_INVOICE = "N_INVOICE";
    private static final String COLUMN_R_INVOICE = "R_INVOICE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_TOTAL_HT = "TOTAL_HT";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    private static final String COLUMN_N_TABLE = "N_TABLE";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_N_PEOPLE = "N_PEOPLE";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_ID_ORDER = "ID_ORDER";
    private static final String COLUMN_PAYMENT_RESUME = "PAYMENT_RESUME";

    /**
     * Values for the sortBy argument of the list get. -1 keeps the default service-then-ticket
     * order. That method also accepts 2 and 3 for amount ascending or descending, and 4 for table
     * number.
     */
    public static final int SORT_BY_DATE_DESC = 0;
    public static final int SORT_BY_DATE = 1;
    public static final int SORT_BY_SERVICE_INVOICE = -1;


    /**
     * generate reads the cursor by position in this array, for example 14 is AMOUNT, 40 is
     * POINT_VALUE, 42 is SIGNATURE and 48 is ID_ORDER. Inserting, removing or reordering an entry
     * shifts every index after it. ID_ORDER and PAYMENT_RESUME exist only because initialize adds
     * them with ALTER TABLE.
     */
    static String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_ID_SALE_METHOD,
            COLUMN_DATE,
            COLUMN_LEVEL,
            COLUMN_COMMENT,
            COLUMN_ID_SERVICE,
            COLUMN_N_TICKET,
            COLUMN_ID_CLIENT,
            COLUMN_ID_LOG,
            COLUMN_CURRENT_POINTS,
            COLUMN_REVERSAL,
            COLUMN_REVERSE,
            COLUMN_NB_PRINT_J,
            COLUMN_DISCOUNT,
            COLUMN_TOTAL,
            COLUMN_IS_CARD,
            COLUMN_REFERENCE,
            COLUMN_REFERENCE,
            COLUMN_R_TICKET,
            COLUMN_ID_EXTERN,
            COLUMN_DETAIL_RESUME,
            COLUMN_N_NOTE,
            COLUMN_R_NOTE,
            COLUMN_CLOUD_ID,
            COLUMN_SOFTWARE_VERSION,
            COLUMN_CODE_DEVICE,
            COLUMN_TYPE_OPERATION,
            COLUMN_NB_PRINT_N,
            COLUMN_NB_PRINT_T,
            COLUMN_NB_PRINT_F,
            COLUMN_SOCIETY,
            COLUMN_ADDRESS,
            COLUMN_POSTAL_CODE,
            COLUMN_CITY,
            COLUMN_SIRET,
            COLUMN_NAF,
            COLUMN_N_TVA,
            COLUMN_TYPE_DOCUMENT,
            COLUMN_N_INVOICE,
            COLUMN_R_INVOICE,
            COLUMN_POINT_VALUE,
            COLUMN_TOTAL_HT,
            COLUMN_SIGNATURE,
            COLUMN_FIRST_SIGNATURE,
            COLUMN_COUNTRY,
            COLUMN_N_PEOPLE,
            COLUMN_SERVICE_DATE,
            COLUMN_PAYMENT_RESUME,
            COLUMN_ID_ORDER,
    };

    /**
     * Database handle taken from the owning helper, shared with the other helpers rather than
     * opened here.
     */
    private SQLiteDatabase  myDataBase;
    /**
     * The owning database helper, used to reach sibling helpers (sale methods, services, payments,
     * details, taxes, clients) and its myContext.
     */
    private _MainDatabaseHelper activity;

    /**
     * Holds only public fields that mirror the notes columns, plus a controlDate with no matching
     * column. As a non-static inner class, each instance needs an enclosing NoteHelper.
     */
    public class TicketCursor {
        public long id;
        public long idSaleMethod;
        public String date;
        public int level;
        public String comment;
        public long idService;
        public int nTicket;
        public long idClient;
        public long idLog;
        public float currentPoints;
        public int reversal;
        public int reverse;
        public int nPrintJ;
        public float discount;
        public double totalTTC;
        public double totalHT;
        public int isCard;
        public String reference;
        public String rTicket;
        public String idExtern;
        public String detailResume;
        public long idCloud;
        public int nNote;
        public String rNote;
        public String softwareVersion;
        public String nLog;
        public int nPrintN;
        public int nPrintT;
        public int nPrintF;
        public String society;
        public String adress;
        public String postalCode;
        public String city;
        public String siret;
        public String naf;
        public String nTva;
        public String typeDocument;
        public int nInvoice;
        public String rInvoice;
        public float pointValue;
        public int codeDevice;
        public String typeOperation;
        public String serviceDate;
        public long idVendor;
        public String nVendor;
        public int nTable;
        public int nLines;
        public int nPeople;
        public String signature;
        public String controlDate;
        public String firstSignature;
        public String country;
    }

    /**
     * The handle must be set before initialize runs, since initialize executes SQL on it. A
     * failing initialize is logged and the helper is still built.
     */
    NoteHelper(_MainDatabaseHelper activity)
    {
        myDataBase = activity.myDataBase;
        this.activity = activity;
        try {
            initialize();
        }  catch (SQLException e) {
            Log.e("notes", "SQLException", e);
        }
    }


    /**
     * The CREATE statement has no IF NOT EXISTS, so it throws once the table exists. It lacks
     * ID_ORDER and PAYMENT_RESUME, so the ALTERs below add those two columns even on a first
     * install.
     */
    private void initialize() throws SQLException {
        String CREATE_TABLE_NOTES = " CREATE TABLE notes ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CLIENT INTEGER, " +
                "LEVEL INTEGER, " +
                "COMMENT TEXT, " +
                "DATE TEXT, " +
                "SERVICE INTEGER, " +
                "ID_SALE_METHOD INTEGER, " +
                "POINT_VALUE REAL, " +
                "NB_PRINT_N INTEGER, " +
                "NB_PRINT_T INTEGER, " +
                "NB_PRINT_F INTEGER, " +
                "NB_PRINT_J INTEGER, " +
                "SIGNATURE TEXT, " +
                "FIRST_SIGNATURE TEXT, " +
                "TYPE_OPERATION TEXT, " +
                "TYPE_DOCUMENT TEXT, " +
                "N_LINES INTEGER, " +
                "N_PEOPLE INTEGER, " +
                "CODE_DEVICE INTEGER, " +
                "NAF TEXT, " +
                "SOCIETY TEXT, " +
                "ADDRESS TEXT, " +
                "POSTAL_CODE TEXT, " +
                "CITY TEXT, " +
                "COUNTRY TEXT, " +
                "SIRET TEXT, " +
                "N_TVA TEXT, " +
                "SERVICE_DATE TEXT, " +
                "TOTAL_HT REAL, " +
                "ID_VENDOR INTEGER, " +
                "N_LOG TEXT, " +
                "N_VENDOR TEXT, " +
                "SOFTWARE_VERSION TEXT, " +
                "ID INTEGER, " +
                "N_NOTE INTEGER, " +
                "R_NOTE TEXT, " +
                "N_TICKET INTEGER, " +
                "R_TICKET TEXT, " +
                "N_INVOICE INTEGER, " +
                "R_INVOICE TEXT, " +
                "DETAIL_RESUME TEXT, " +
                "N_TABLE INTEGER, " +
                "ID_EXTERN TEXT, " +
                "REFERENCE TEXT, " +
                "IS_CARD INTEGER, " +
                "AMOUNT REAL, " +
                "DISCOUNT REAL, " +
                "REVERSE INTEGER, " +
                "REVERSAL INTEGER, " +
                "CURRENT_POINTS REAL, " +
                "ID_LOG INTEGER)";
        // On every run after the first this logs an exception for the existing table; execution
        // continues to the ALTERs.
        try {
            myDataBase.execSQL(CREATE_TABLE_NOTES);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
        // ADD COLUMN throws when the column already exists, which happens on every run after the
        // first. Each statement has its own try, so an existing ID_ORDER does not stop PAYMENT_RESUME.
        try {
            String ALTER_TABLE_NOTES = "ALTER TABLE notes ADD COLUMN ID_ORDER INTEGER";
            myDataBase.execSQL(ALTER_TABLE_NOTES);
        } catch (SQLException f) {
            Log.e("_MainDatabaseHelper", "SQLException", f);
        }
        try {
            String ALTER_TABLE_NOTES = "ALTER TABLE notes ADD COLUMN PAYMENT_RESUME TEXT";
            myDataBase.execSQL(ALTER_TABLE_NOTES);
        } catch (SQLException f) {
            Log.e("_MainDatabaseHelper", "SQLException", f);
        }
    }

    /**
     * True when at least one note sits below Note.CLOSED, i.e. is still open; only _id is fetched
     * because only the row count matters.
     */
    public boolean hasOpened() {
        String whereClause = COLUMN_LEVEL + " < " + Note.CLOSED;
        Cursor c = myDataBase.query("notes", new String[] { NoteHelper.COLUMN_ID }, whereClause, null, null, null, null);
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    /**
     * Returns one SaleMethod per distinct ID_SALE_METHOD among notes still below CLOSED, resolved
     * through saleMethodHelper.
     */
    public List<SaleMethod> getPendingSaleMethods() {

        List<SaleMethod> saleMethodList = new ArrayList<>();
        String whereClause = COLUMN_LEVEL + " < " + Note.CLOSED;

        // Grouping by ID_SALE_METHOD collapses notes that share a sale method, so ten open notes
        // on two methods yield two entries.
        Cursor c = myDataBase.query("notes", new String[] { COLUMN_ID_SALE_METHOD }, whereClause, null, COLUMN_ID_SALE_METHOD, null, null);

        if (c.moveToFirst()) {
            do {
                SaleMethod note = activity.saleMethodHelper.get(c.getLong(0));
                saleMethodList.add(note);
            } while (c.moveToNext());
        }
        c.close();
        return saleMethodList;
    }

    /*
    Generate a note
     */
    private Note generate(Cursor c, boolean withDetails) {

        // Expects the cursor positioned on a row selected with COLUMNS. The Note constructor takes
        // fields by index, e.g. 25 CODE_DEVICE, 37 TYPE_DOCUMENT, 21 N_NOTE, 22 R_NOTE with null
        // turned into "", 38 and 39 for invoice number and reference. Payments are always loaded
        // by note id, whatever withDetails says.
        long id = c.getLong(0);

        // Get point value
        float pointValue = 1;
        // A NULL POINT_VALUE falls back to 1. The same value feeds both the detail lookup and
        // setPointValue, so the two stay consistent.
        if (!c.isNull(40)) {
            pointValue = c.getFloat(40);
        }

        // Without details the Note gets an empty list, which keeps list queries from loading every
        // line of every note.
        ArrayList noteDetails = new ArrayList<>();
        if (withDetails) {
            noteDetails = activity.noteDetailHelper.get(id, 0, pointValue);
        }

        // Generate note
        Note note = new Note(
                id,
                c.getInt(25),
                c.getString(37),
                c.getString(26),
                c.getString(24),
                activity.saleMethodHelper.get(c.getLong(1)),
                c.getString(2),
                noteDetails,
                c.getString(4),
                activity.serviceHelper.get(c.getLong(5)),
                c.getLong(3),
                c.getInt(21),
                c.getString(22) != null ? c.getString(22) : "",
                c.getInt(6),
                c.getString(18),
                c.getInt(38),
                c.getString(39),
                activity.paymentHelper.get(id, false),
                c.getInt(15) == 1,
                c.getString(17),
                c.getString(30),
                c.getString(31),
                c.getString(32),
                c.getString(33),
                c.getString(44),
                c.getString(34),
                c.getString(35),
                c.getString(36));

        // Set extern invoice
        note.setExternInvoice(c.getString(19));

        // Taxes and credit history are loaded only with details. Client information is also
        // limited to levels above PAYABLE, the same condition insert uses before it stores a note
        // client.
        if (withDetails) {
            note.setTaxes(activity.noteTvaHelper.get(note.getId()));
            if (note.getLevel() > Note.PAYABLE) {

                // Set client information
                note.setNoteClientInformation(activity.noteClientHelper.get(note.getId()));
            }
            // Set client credit history
            note.setCreditHistory(activity.accountClientHistoryHelper.get(note.getId()));
        }

        // Set cloud id
        note.setCloudId(c.getInt(23));

        // Set print counters
        note.setNbPrintJ(c.getInt(12));

        // NB_PRINT_N, NB_PRINT_T and NB_PRINT_F sit at positions 27, 28 and 29; NB_PRINT_J is at
        // 12.
        note.setNbPrintN(c.getInt(27));

        note.setNbPrintT(c.getInt(28));

        note.setNbPrintF(c.getInt(29));

        // Set discount
        note.setDiscount(c.getDouble(13), false);

        // Add note information
        note.setInfoNotes(activity.noteInformationHelper.get(note.getId()));

        // Set client
        note.setClient(activity.myContext, activity.clientHelper.getByID(c.getLong(7)), false);

        // Set point value
        note.setPointValue(activity.myContext, pointValue);
        // The log is resolved through the AppSingleton database, not through the owning helper,
        // using ID_LOG at position 8.
        note.setLog(AppSingleton.getInstance().database.logHelper.get(c.getLong(8)));

        // Signatures
        note.setHasPreviousSignature(c.getString(43));
        // FIRST_SIGNATURE (43) holds the "O"/"N" flag written by insert, and SIGNATURE (42) the
        // chained signature itself.
        note.setSignature(c.getString(42));

        // REVERSAL (10) links to the paired note and REVERSE (11) marks the reversing one, as
        // written by setReversal.
        note.setReversalInvoiceId(c.getLong(10));
        note.setReverse(c.getInt(11) == 1);

        // set total
        note.totalTTC = c.getDouble(14);
        // Totals are copied from the stored AMOUNT and TOTAL_HT, not recomputed from the details.
        note.totalHT = c.getDouble(41);

        note.nPeople = c.getInt(45);
        note.serviceDate = c.getString(46);

        note.detailResume = c.getString(20);

        note.paymentResume = c.getString(47);

        // ID_ORDER is the last entry of COLUMNS, at position 48.
        note.orderId = c.getLong(48);

        return note;
    }


    /**
     * Counts notes whose SERVICE_DATE equals the argument exactly, without the date()
     * normalisation the list query uses. The result is logged at error level.
     */
    public int count(String serviceDate) {
        Cursor c = myDataBase.query("notes", new String[] { COLUMN_ID }, "SERVICE_DATE = ?", new String[] { serviceDate }, null, null, null);
        int count = c.getCount();
        c.close();
        Log.e(TAG, "count " + count);
        return count;
    }

    /**
     * Returns null when no row has this _id; callers must check before use.
     */
    public Note get(long id, boolean withDetails) {
        Cursor c = myDataBase.query("notes", COLUMNS, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);

        Note note = null;
        if (c.moveToFirst()) {
            note = generate(c, withDetails);
        }
        c.close();

        return note;

    }


    /**
     * Returns a new empty list on every call, without querying the table.
     */
    public List<Note> getCarts() {
        return new ArrayList<>();
    }

    /**
     * Returns -1 for any reference, without querying the table.
     */
    public long getCart(String reference) {
        return -1;
    }


    /**
     * Builds a WHERE clause step by step and maps each matching row through generate. A date
     * filter takes precedence over serviceDate, and the filter only sees rows with IS_CARD = 0.
     */
    public ArrayList<Note> get(String date, String serviceDate, int hour, String level, int sortBy, long saleMethodID, boolean withDetails, boolean isCard) {
        ArrayList<Note> noteList = new ArrayList<>();

        // The leading " 1 " is always true, so every filter that follows can start with AND.
        String whereClause = " 1 ";
        List<String> whereArgs = new ArrayList<>();

        // getContentValues always writes IS_CARD = 0, so every note stored through insert passes
        // this filter.
        whereClause += " AND ((" + COLUMN_IS_CARD  + " = 0) ";

        whereClause += " ) ";

        // date() reduces the stored text to YYYY-MM-DD, so a DATE of "2020-01-05 14:03:00" matches
        // an argument of "2020-01-05". When date is non-null, serviceDate is ignored.
        if (date != null) {
            whereClause +=  " AND date(" + COLUMN_DATE + ") = ? ";
            whereArgs.add(date);
        } else if (serviceDate != null) {
            whereClause +=  " AND date(" + COLUMN_SERVICE_DATE + ") = ? ";
            whereArgs.add(serviceDate);
        }
        if (hour >= 0) {
            // strftime('%H') yields a two-digit hour, so 7 is padded to '07'. Without wildcards,
            // LIKE acts here as an equality test; a negative hour skips the filter.
            whereClause += " AND strftime('%H', " + COLUMN_DATE + ") LIKE '" + (hour < 10 ? "0" : "") + hour + "'";
        }

        // Zero or a negative id means any sale method.
        if (saleMethodID > 0) {
            whereClause += " AND " + COLUMN_ID_SALE_METHOD + " = " + saleMethodID;
        }
        // level is a comparison fragment, e.g. "< 2"
        if (level != null) {
            whereClause += " AND " + COLUMN_LEVEL + " " + level;
        }

        // Sort
        String sortBySql = COLUMN_ID_SERVICE + ", " + COLUMN_N_TICKET;
        // -1 keeps the ordering by service then ticket number. Any other value goes through the
        // switch, where unknown codes fall into default and share case 0. For example, 7 sorts by
        // DATE DESC.
        if(sortBy != SORT_BY_SERVICE_INVOICE) {
            switch (sortBy) {
                default:
                case SORT_BY_DATE_DESC:
                    sortBySql = COLUMN_DATE + " DESC";
                    break;
                case SORT_BY_DATE:
                    sortBySql = COLUMN_DATE;
                    break;
                case 2:
                    sortBySql = COLUMN_TOTAL;
                    break;
                case 3:
                    sortBySql = COLUMN_TOTAL + " DESC";
                    break;
                case 4:
                    sortBySql = COLUMN_N_TABLE;
                    break;
            }
        }
       // Only the date or serviceDate values travel as bound arguments. The hour, sale method and
       // level pieces are already inside whereClause.
       Cursor c = myDataBase.query("notes", COLUMNS, whereClause, whereArgs.toArray(new String[0]), null, null, sortBySql, null);

        if (c.moveToFirst()) {
            do {
                noteList.add(generate(c, withDetails));
            } while (c.moveToNext());
        }

        c.close();

        return noteList;
    }


    /**
     * Writes the counter the Note already holds, so the caller increments it before calling. The
     * same holds for the T and F variants below.
     */
    public void updateNbPrintJ(Note note) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                String.valueOf(note.getId())
        };
        ContentValues values = new ContentValues();
        values.put(NoteHelper.COLUMN_NB_PRINT_J, note.getNbPrintJ());
        myDataBase.update("notes", values, whereClause, whereArgs);
    }

    /**
     * Besides the counter, a signature row is created through noteSignatureHelper and kept on
     * note.noteSignature. That happens before the notes update, so the signature exists even if
     * the counter write changes nothing.
     */
    public void updateNbPrintN(Context context, Note note) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                String.valueOf(note.getId())
        };
        ContentValues values = new ContentValues();
        values.put(NoteHelper.COLUMN_NB_PRINT_N, note.getNbPrintN());
        note.noteSignature = activity.noteSignatureHelper.insert(context, note);
        myDataBase.update("notes", values, whereClause, whereArgs);
    }


    /**
     * Returns false for any id and leaves the table untouched.
     */
    public boolean updateControlDate(long id) {
        return false;
    }


    public void updateNbPrintT(Note note) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                String.valueOf(note.getId())
        };
        ContentValues values = new ContentValues();
        values.put(NoteHelper.COLUMN_NB_PRINT_T, note.getNbPrintT());
        myDataBase.update("notes", values, whereClause, whereArgs);
    }
    public void updateNbPrintF(Note note) {
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                String.valueOf(note.getId())
        };
        ContentValues values = new ContentValues();
        values.put(NoteHelper.COLUMN_NB_PRINT_F, note.getNbPrintF());
        myDataBase.update("notes", values, whereClause, whereArgs);
    }



    /**
     * Links two notes both ways. The note idNote gets REVERSAL = idReversal, the comment and the
     * "reverse" document type string. The note idReverse gets REVERSAL = idNote, REVERSE = 1 and
     * the same comment. For example, (10, 11, 11) makes row 10 point to 11 and row 11 point back
     * to 10 with its reverse flag set.
     */
    public void setReversal(Context context, long idNote, long idReversal, long idReverse, String comment){
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{
                String.valueOf(idNote)
        };
        ContentValues values = new ContentValues();
        values.put(NoteHelper.COLUMN_REVERSAL, idReversal);
        values.put(NoteHelper.COLUMN_COMMENT, comment);
        values.put(NoteHelper.COLUMN_TYPE_DOCUMENT, context.getString(R.string.reverse));
        myDataBase.update("notes", values, whereClause, whereArgs);

        // Only the arguments change; whereClause still matches on _id, now for the second row.
        whereArgs = new String[]{
                String.valueOf(idReverse)
        };
        values = new ContentValues();
        values.put(NoteHelper.COLUMN_REVERSAL, idNote);
        values.put(NoteHelper.COLUMN_REVERSE, 1);
        values.put(NoteHelper.COLUMN_COMMENT, comment);
        myDataBase.update("notes", values, whereClause, whereArgs);

    }

    /**
     * Finds a stored note by its external invoice id and returns its _id. With several matches
     * only the first row is used. A null or empty external id, or no match, returns -1 without or
     * after querying.
     */
    public long issetCart(Note note) {
        long id = -1;
        if (note.getExternInvoice() != null && !note.getExternInvoice().isEmpty()) {
            Cursor c = myDataBase.query("notes", new String[]{COLUMN_ID}, COLUMN_ID_EXTERN + " = ?", new String[]{note.getExternInvoice()}, null, null, null);
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Both public overloads pass isNumbered = true, so any note past PAYABLE without a ticket
     * number is numbered and signed on save.
     */
    public long insert(Context context, Note note, boolean isTransmission) {
        return insert(context, note, true, isTransmission);
    }

    /**
     * Same as the overload above with isTransmission forced to true.
     */
    public long insert(Context context, Note note) {
        return insert(context, note, true, true);
    }

    /**
     * Updates only the comment, table and people columns, plus the level. A SYNCHRONIZED note is
     * moved to CLOSED; other levels stay as stored. Returns the number of rows updated, 0 when the
     * id is unknown.
     */
    public int updateNoteInformations(Note note) {
        ContentValues values = new ContentValues();
        if(note.getLevel() == Note.SYNCHRONIZED) {
            values.put(COLUMN_LEVEL, Note.CLOSED);
        }
        values.put(COLUMN_COMMENT, note.getComment());

        InfoNote infoNoteTable = note.getTableInformation(activity.myContext);
        if(infoNoteTable != null) {
            values.put(COLUMN_N_TABLE, infoNoteTable.getValue());
        }
        InfoNote infoNotePeople = note.getPeopleInformation(activity.myContext);
        if(infoNotePeople != null) {
            values.put(COLUMN_N_PEOPLE, infoNotePeople.getValue());
        }
        // The id is concatenated rather than bound; it is a long, so the clause stays numeric.
        String where = COLUMN_ID + " = " + note.getId();
        return myDataBase.update("notes", values, where, null);
    }

    /**
     * Sets LEVEL directly, without the numbering or signing that insert performs when a level
     * passes PAYABLE.
     */
    public void updateLevel(long id, long level) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LEVEL, level);
        myDataBase.update("notes", values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }

    public void updateCloudId(long id, long cloudId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLOUD_ID, cloudId);
        myDataBase.update("notes", values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Builds a text such as "4 <info name> : 120.0 (average : 30.0)" for one service date. It uses
     * the note count, the amount rounded to 2 decimals and the people total, counting only notes
     * whose N_PEOPLE is non-zero. It returns "" when the configured people info note is not found
     * or the summed amount is 0.
     */
    public String getNoteInformationStatistic(Context context, String date, boolean withAverage) {

        String noteStatistic = "";

        // An aggregate without GROUP BY always returns one row. When nothing matches, SUM gives
        // NULL, so the amount check below is what keeps the result empty.
        String sql = " SELECT "
                + " COUNT(" + COLUMN_ID + "), "
                + " ROUND(SUM(" + COLUMN_TOTAL + "), 2), "
                + " SUM(" + COLUMN_N_PEOPLE + ") "
                + " FROM notes"
                + " WHERE (CAST(" + COLUMN_N_PEOPLE + " AS INTEGER) != 0)"
                + " AND " + COLUMN_SERVICE_DATE + " = ? ";

        String[] selectionArgs = new String[]{
                String.valueOf(date)
        };
        Cursor cursor = myDataBase.rawQuery(sql, selectionArgs);
        // The people label comes from the InfoNote whose id is stored under the "people_info"
        // preference, default 0.
        if (cursor.moveToFirst()) {

            // Informations
            InfoNote infoNote = activity.infoNoteHelper.getInByID(LocalPreferenceManager.getInstance(activity.myContext).getLong("people_info", 0));
            if (infoNote != null && cursor.getFloat(1) != 0) {
                noteStatistic = cursor.getInt(2) + " " + infoNote.getName();
                if (withAverage) {
                    // The average is amount divided by people: 120.0 over 4 people gives 30.0. The
                    // WHERE clause excludes zero-people rows, which keeps a positive people total
                    // in normal data.
                    noteStatistic += " : " + cursor.getFloat(1) + " (" + context.getString(R.string.average_s ) + " : " + Tools.round(cursor.getFloat(1) / cursor.getInt(2), 2) + ")";
                }
            }
        }
        cursor.close();

        return noteStatistic;
    }


    /**
     * Maps a Note to columns. update = false adds the fields fixed at creation; isNumbered adds
     * the ticket and invoice numbering and signatures. Everything else is written on both insert
     * and update.
     */
    private ContentValues getContentValues(Context context, Note note, boolean update, boolean isNumbered) {
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "getContentValues is called");
        ContentValues values = new ContentValues();
        // Creation-only fields: an update skips them, so date, service, seller and company header
        // keep their first values.
        if(!update) {
            values.put(COLUMN_DATE, note.getDate());
            values.put(COLUMN_ID_ORDER, note.orderId);
            values.put(COLUMN_ID_SERVICE, note.getService().getId());
            values.put(COLUMN_SERVICE_DATE, note.getService().getDate());
            values.put(COLUMN_ID_LOG, UserLogManager.getInstance().getLog().getId());
            // The vendor columns receive the same id and name as the log columns, both taken from
            // the current UserLogManager log.
            values.put(COLUMN_ID_VENDOR, UserLogManager.getInstance().getLog().getId());
            values.put(COLUMN_N_LOG, UserLogManager.getInstance().getLog().getFullName());
            values.put(COLUMN_N_VENDOR, UserLogManager.getInstance().getLog().getFullName());
            values.put(COLUMN_ID_SALE_METHOD, note.getSaleMethod().getId());

            values.put(COLUMN_SOFTWARE_VERSION, note.getSoftwareVersion());
            values.put(COLUMN_N_NOTE, note.getNoteNumber());
            values.put(COLUMN_R_NOTE, note.getNoteReference());
            values.put(COLUMN_CODE_DEVICE, note.getCodeDevice());
            values.put(COLUMN_SOCIETY, note.getSociety());
            values.put(COLUMN_ADDRESS, note.getAddress());
            values.put(COLUMN_POSTAL_CODE, note.getPostalCode());
            values.put(COLUMN_CITY, note.getCity());
            values.put(COLUMN_SIRET, note.getSiret());
            values.put(COLUMN_NAF, note.getNaf());
            values.put(COLUMN_N_TVA, note.getTvaNumber());
            values.put(COLUMN_COUNTRY, note.getCountry());
        }
        values.put(COLUMN_POINT_VALUE, note.getPointValue());
        // Numbering columns are written only when insert has just numbered the note. Later saves
        // without numbering therefore never overwrite an existing ticket number or signature.
        if(isNumbered) {
            values.put(COLUMN_N_TICKET, note.getTicketNumber());
            values.put(COLUMN_R_TICKET, note.getTicketReference());
            values.put(COLUMN_N_INVOICE, note.getInvoiceNumber());
            values.put(COLUMN_R_INVOICE, note.getInvoiceReference());
            values.put(COLUMN_SIGNATURE, note.getSignature());
            values.put(COLUMN_FIRST_SIGNATURE, note.getHasPreviousSignature());
        }
        values.put(COLUMN_LEVEL, note.getLevel());
        values.put(COLUMN_COMMENT, note.getComment());
        values.put(COLUMN_DISCOUNT, note.getDiscount());
        values.put(COLUMN_DETAIL_RESUME, note.getDetailResume());
        values.put(COLUMN_PAYMENT_RESUME, note.getDetailPayments());
        values.put(COLUMN_NB_PRINT_J, note.getNbPrintJ());
        values.put(COLUMN_NB_PRINT_N, note.getNbPrintN());
        values.put(COLUMN_NB_PRINT_T, note.getNbPrintT());
        values.put(COLUMN_NB_PRINT_F, note.getNbPrintF());
        values.put(COLUMN_TOTAL, note.getTotalTTC());
        values.put(COLUMN_TOTAL_HT, note.getTotalHT());
        values.put(COLUMN_ID_EXTERN, note.getExternInvoice());
        values.put(COLUMN_REFERENCE, note.getReference());
        // Always 0, which is the condition the list get filters on.
        values.put(COLUMN_IS_CARD, 0);

        InfoNote infoNoteTable = note.getTableInformation(activity.myContext);
        if(infoNoteTable != null) {
            values.put(COLUMN_N_TABLE, infoNoteTable.getValue());
        }
        InfoNote infoNotePeople = note.getPeopleInformation(activity.myContext);
        if(infoNotePeople != null) {
            values.put(COLUMN_N_PEOPLE, infoNotePeople.getValue());
        } else {
            // Missing people information is stored as 0, which getNoteInformationStatistic then
            // excludes.
            values.put(COLUMN_N_PEOPLE, 0);
        }
        values.put(COLUMN_N_LINES, note.getDetails().size());
        values.put(COLUMN_TYPE_DOCUMENT, note.getTypeDocument());
        values.put(COLUMN_TYPE_OPERATION, note.getTypeOperation());

        if(note.getClient() != null) {
            values.put(COLUMN_ID_CLIENT, note.getClient().getId());
        } else {
            // -99 marks a note without a client in CLIENT.
            values.put(COLUMN_ID_CLIENT, -99);
        }
        return values;
    }


    /**
     * Returns the row id, -99 for a null note, or whatever SQLiteDatabase.insert returns on a
     * failed insert. The numbering, tax and signature must all be set on the note before
     * getContentValues reads it. The dependent rows are written only after the id is known.
     */
    private long insert(Context context, Note note, boolean isNumbered, boolean isTransmission) {
        if(note == null) {
            return -99;
        }

        // Number the ticket once it is past the payable level, unless in test mode
        boolean ticketMustBeNumbered = isNumbered && note.getTicketNumber() <= 0 && note.getLevel() > Note.PAYABLE && !note.getNoteReference().equals("--TEST_MODE--");

        // Levels below CLOSED are typed as a note. From CLOSED upward, the document type is an
        // invoice when a client is attached and a ticket otherwise.
        if (note.getLevel() < Note.CLOSED) {
            // is note
            note.setTypeDocument(context.getString(R.string.note));
        } else {
            if (note.getClient() != null) {
                // is invoice
                note.setTypeDocument(context.getString(R.string.invoice));
            } else {
                // is ticket
                note.setTypeDocument(context.getString(R.string.ticket));
            }
        }

        // The counters live in LocalPreferenceManager and are saved before the database write.
        // Each numbered note therefore consumes the next value even if the row write does not
        // succeed.
        if(ticketMustBeNumbered) {

            // Set ticket number
            int n_ticket = LocalPreferenceManager.getInstance(activity.myContext).getInteger("n_ticket", 0) + 1;
            LocalPreferenceManager.getInstance(activity.myContext).putInt("n_ticket", n_ticket);
            note.setTicketNumber(n_ticket);
            // The reference is the device code, "-T" and the number left-padded to 8 digits:
            // device 3 and ticket 42 give "3-T00000042".
            note.setTicketReference(note.getCodeDevice() + "-T" + StringUtils.leftPad(String.valueOf(n_ticket), 8, '0'));

            if (note.getClient() != null) {

                // Generate invoice number
                int n_invoice = LocalPreferenceManager.getInstance(activity.myContext).getInteger("n_invoice", 0) + 1;
                // Invoice numbers use a separate "n_invoice" counter and advance only for notes
                // with a client; a ticket without a client leaves it unchanged.
                LocalPreferenceManager.getInstance(activity.myContext).putInt("n_invoice", n_invoice);
                note.setInvoiceNumber(n_invoice);
                // Same layout as the ticket reference with "-F", e.g. "3-F00000007".
                note.setInvoiceReference(note.getCodeDevice() + "-F" + StringUtils.leftPad(String.valueOf(n_invoice), 8, '0'));
            }

            // generate note taxes
            note.setTaxes(NoteTaxe.process(context, note));

            // Generate signature
            String previousSignature = getLastSignature();
            // The previous signature is read before this note is stored, so it belongs to the last
            // signed row. "O" is stored when one exists, "N" for the first signature.
            note.setHasPreviousSignature(previousSignature.isEmpty() ? "N" : "O");
            // Signing comes after numbering and tax computation, since the whole note, with its
            // numbers and taxes, is passed to the generator along with the previous signature.
            note.setSignature(RSASignatureGenerator.ticket(context, note, previousSignature));


        }
        long id;
        // An existing id means update, with update = true, so creation-only columns are left as
        // first stored.
        if (note.getId() > 0) {
            id = note.getId();
            myDataBase.update("notes", getContentValues(context, note, true, ticketMustBeNumbered), "_id = ? ", new String[]{String.valueOf(id)});
        } else {
            // Payment rows already keyed to the new id are deleted right after the insert, so the
            // fresh note starts with none.
            id = myDataBase.insert("notes", null, getContentValues(context, note, false, ticketMustBeNumbered));

            // Remove not paid payment
            myDataBase.delete("nf_payments", "ID_NOTE = ?", new String[]{
                    String.valueOf(id)
            });

        }

        // Numbered tickets get their taxes, client and totals stored
        if (ticketMustBeNumbered) {
            // insert note tax
            activity.noteTvaHelper.insertAll(id, note.getTaxes());

            // Insert note client if needed
            if (note.getClient() != null) {
                // The client snapshot is stored only for numbered notes that have a client,
                // matching the invoice numbering above.
                activity.noteClientHelper.insert(id, note);
            }

            // Save total ticket
            activity.totalTicketHelper.insert(new TotalTicket(-99, id, note.getIdentification(), Calendar.getInstance(), note.getTotalTTC(), 0, 0, note.getTaxes()));
        }

        // Store information note
        activity.noteInformationHelper.insert(id, note.getInfoNotes());

        // Store details
        activity.noteDetailHelper.insert(id, ticketMustBeNumbered, note, isTransmission);

        // Info notes and details are stored on every save, numbered or not, and the details get
        // told whether this save numbered the note.
        return id;
    }

    /**
     * Reads the newest row past PAYABLE with a SIGNATURE by _id. It returns an empty string when
     * there is none, and that empty string becomes the "N" flag.
     */
    private String getLastSignature() {
        Cursor c = myDataBase.rawQuery(" SELECT " + COLUMN_SIGNATURE + " FROM notes WHERE " + COLUMN_LEVEL + " > " + Note.PAYABLE + " AND " + COLUMN_SIGNATURE + " IS NOT NULL AND " + COLUMN_SIGNATURE + " != '' ORDER BY " + COLUMN_ID + " DESC LIMIT 1 ", null);
        String signature = "";
        if(c.moveToFirst()) {
            signature = c.getString(0) == null ? "" : c.getString(0);
        }
        c.close();
        return signature;
    }

    /**
     * Deletes the note's details, information rows and payments, then the note itself. Returns
     * true only when the notes row was actually deleted, so an unknown id gives false after the
     * dependent deletes have run.
     */
    public boolean remove(long id) {
        String[] whereArgs = new String[]{
                String.valueOf(id)
        };
        myDataBase.delete("note_details", "ID_NOTE = ?", whereArgs);
        // Delete note information linked
        activity.noteInformationHelper.remove(id);
        myDataBase.delete("nf_payments", "ID_NOTE = ?", whereArgs);

        return myDataBase.delete("notes", "_id = ?", whereArgs) > 0;
    }
}
