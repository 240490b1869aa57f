/*
 * Reads and writes rows of the SQLite "notes" table and rebuilds them as Note objects. Every query
 * goes through generate, which maps a cursor row by column position and pulls related data
 * (details, taxes, payments, client, log, information lines) from the sibling helpers reachable
 * through _MainDatabaseHelper. Saving goes through the private insert: it sets the document type,
 * may assign ticket and invoice numbers from counters kept in local preferences, inserts or
 * updates the row built by getContentValues, then writes the dependent tax, client, total,
 * information and detail records under the resulting id. remove deletes the dependent rows before
 * the note row itself.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.TotalTicket;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SharedNoteHelper {

    /**
     * Log tag used by count and by getContentValues when writing to the log-cat helper.
     */
    public static final String TAG = "SharedNoteHelper";
    /**
     * Table read and written by every query here; remove also deletes from note_details and
     * nf_payments by ID_NOTE.
     */
    private static final String TABLE_NAME = "notes";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_DETAIL_RESUME = "DETAIL_RESUME";
    private static final String COLUMN_DISCOUNT = "DISCOUNT";
    private static final String COLUMN_N_NOTE = "N_NOTE";
    private static final String COLUMN_R_NOTE = "R_NOTE";
    private static final String COLUMN_POINT_VALUE = "POINT_VALUE";
    private static final String COLUMN_TOTAL = "TOTAL_TTC";
    private static final String COLUMN_NB_PRINT_N = "NB_PRINT_N";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_ID_SERVICE = "SERVICE";
    private static final String COLUMN_ID_CLIENT = "CLIENT";
    private static final String COLUMN_TYPE_DOCUMENT = "TYPE_DOCUMENT";
    private static final String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_N_VENDOR = "N_VENDOR";
    private static final String COLUMN_N_LOG = "N_LOG";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_SOFTWARE_VERSION = "SOFTWARE_VERSION";
    private static final String COLUMN_N_TABLE = "N_TABLE";
    private static final String COLUMN_N_PEOPLE = "N_PEOPLE";
    private static final String COLUMN_SOCIETY = "SOCIETY";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_POSTAL_CODE = "POSTAL_CODE";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_NAF = "NAF";
    private static final String COLUMN_N_TVA = "N_TVA";
    private static final String COLUMN_SIRET = "SIRET";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_N_TICKET = "N_TICKET";
    private static final String COLUMN_R_TICKET = "R_TICKET";
    private static final String COLUMN_N_INVOICE = "N_INVOICE";
    private static final String COLUMN_R_INVOICE = "R_INVOICE";
    /**
     * Projection shared by both get queries: NoteHelper's, since generate reads the cursor by the
     * same positions as NoteHelper.generate.
     */
    private static String[] COLUMNS = NoteHelper.COLUMNS;
    /**
     * Main database helper: gives access to the sibling helpers and to myContext, which this class
     * uses for preferences and for the table and people information lookups.
     */
    private _MainDatabaseHelper activity;
    /**
     * Same SQLiteDatabase instance as the main helper's, copied once in the constructor, so the
     * main helper's database must already be set when this object is built.
     */
    private SQLiteDatabase myDataBase;

    SharedNoteHelper(_MainDatabaseHelper mainDatabaseHelper) {
        this.myDataBase = mainDatabaseHelper.myDataBase;
        activity = mainDatabaseHelper;
    }

    /**
     * Builds a Note from the cursor's current row, reading columns by index in the order of
     * NoteHelper.COLUMNS. When getDetails is false the note gets an empty detail list and no
     * taxes, client information or credit history, but payments, information lines, client, log
     * and totals are still loaded through extra helper queries per row.
     */
    private Note generate(Cursor c, boolean getDetails) {

        final long ID_NOTE = c.getLong(0);
        // Point value defaults to 1 when column 40 is NULL, and the same value is passed to the
        // detail lookup and to setPointValue.
        float pointValue = 1;
        if (!c.isNull(40)) {
            pointValue = c.getFloat(40);
        }

        ArrayList details = new ArrayList<>();
        if (getDetails) {
            details = activity.noteDetailHelper.get(ID_NOTE, 0, pointValue);
        }

        Note note = new Note(
                ID_NOTE,
                c.getInt(25),
                c.getString(37),
                c.getString(26),
                c.getString(24),
                activity.saleMethodHelper.get(c.getLong(1)),
                c.getString(2),
                details,
                c.getString(4),
                activity.serviceHelper.get(c.getLong(5)),
                c.getLong(3),
                c.getInt(21), c.getString(22) != null ? c.getString(22) : "",
                c.getInt(6),
                c.getString(18),
                c.getInt(38), c.getString(39),
                activity.paymentHelper.get(ID_NOTE, false),
                c.getInt(15)==1,
                c.getString(17),
                c.getString(30),
                c.getString(31),
                c.getString(32),
                c.getString(33),
                c.getString(44),
                c.getString(34),
                c.getString(35),
                c.getString(36));

        // Extern invoice is set after construction, so it comes only from column 19.
        note.setExternInvoice(c.getString(19));

        if (getDetails) {
            note.setTaxes(activity.noteTvaHelper.get(note.getId()));
            // Client information is loaded only for notes whose level is above PAYABLE, the same
            // level test the private insert uses before it stores client information.
            if (note.getLevel() > Note.PAYABLE)
                note.setNoteClientInformation(activity.noteClientHelper.get(note.getId()));
            note.setCreditHistory(activity.accountClientHistoryHelper.get(note.getId()));
        }

        note.setCloudId(c.getInt(23));
        note.setNbPrintJ(c.getInt(12));
        note.setNbPrintN(c.getInt(27));
        note.setNbPrintT(c.getInt(28));
        note.setNbPrintF(c.getInt(29));
        note.setDiscount(c.getDouble(13), false);
        note.setInfoNotes(activity.noteInformationHelper.get(note.getId()));
        note.setClient(activity.myContext, activity.clientHelper.getByID(c.getLong(7)), false);
        note.setPointValue(activity.myContext, pointValue);
        note.setLog(AppSingleton.getInstance().database.logHelper.get(c.getLong(8)));
        note.setHasPreviousSignature(c.getString(43));
        note.setSignature(c.getString(42));
        note.setReversalInvoiceId(c.getLong(10));
        note.setReverse(c.getInt(11)==1);
        note.totalTTC = c.getDouble(14);
        note.totalHT = c.getDouble(41);
        note.nPeople = c.getInt(45);
        note.serviceDate = c.getString(46);
        note.detailResume = c.getString(20);
        note.paymentResume = c.getString(47);
        note.orderId = c.getLong(48);

        return note;
    }

    /**
     * Counts rows whose SERVICE_DATE equals the argument exactly (no date() conversion, unlike the
     * list query), so a value with a time part only matches identical strings. The result is
     * logged at error level before returning.
     */
    public int count(String serviceDate) {
        Cursor c = myDataBase.query(TABLE_NAME, new String[]{SharedNoteHelper.COLUMN_ID}, SharedNoteHelper.COLUMN_SERVICE_DATE+" = ?", new String[]{serviceDate}, null, null, null);
        int count = c.getCount();
        c.close();
        Log.e(SharedNoteHelper.TAG, "count "+count);
        return count;
    }

    /**
     * Returns null when no row has this id; otherwise the single row is mapped by generate with or
     * without details.
     */
    public Note get(long idNote, boolean withDetails) {
        Cursor c = myDataBase.query(TABLE_NAME, SharedNoteHelper.COLUMNS, SharedNoteHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(idNote)}, null, null, null);
        Note note = null;
        if (c.moveToFirst()) {
            note = generate(c, withDetails);
        }
        c.close();
        return note;
    }

    /**
     * Always returns a new empty list, without querying the database.
     */
    public List<Note> getCarts() {
        List<Note> carts = new ArrayList<>();
        return carts;
    }

    /**
     * Returns notes matching the optional filters, each built by generate. The where clause starts
     * with " 1 " so every filter can be appended as " AND ..." regardless of which ones are
     * present, and rows with IS_CARD other than 0 are always excluded.
     */
    public ArrayList<Note> get(String date, String serviceDate, int hour, String clause, int order, long idSaleMethod, boolean withDetails, boolean isCart) {

        ArrayList<Note> notes = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        String where = " 1 ";

        where += " AND ((" + " IS_CARD = 0) " + " ) ";

        // date takes precedence: when both date and serviceDate are given only DATE is filtered.
        // Both compare through SQLite date(), so the argument should be in YYYY-MM-DD form.
        if (date != null) {
            where += " AND date(" + SharedNoteHelper.COLUMN_DATE + ") = ? ";
            args.add(date);
        }else if (serviceDate != null) {
            where += " AND date(" + SharedNoteHelper.COLUMN_SERVICE_DATE + ") = ? ";
            args.add(serviceDate);
        }
        // A negative hour disables the filter. Otherwise the hour is padded to two digits to match
        // strftime('%H'), e.g. hour 7 gives '07' and hour 14 gives '14'.
        if (hour >= 0) {
            where += " AND strftime('%H', " + SharedNoteHelper.COLUMN_DATE + ") LIKE '" + (hour < 10 ? "0" + hour : hour) + "'";
        }
        // Only positive sale method ids filter; 0 or negative returns every sale method.
        if (idSaleMethod > 0) {
            where += " AND "+SharedNoteHelper.COLUMN_ID_SALE_METHOD + " = " + idSaleMethod;
        }
        // clause is appended verbatim after "LEVEL", so it must be a complete SQL comparison, for
        // example "= 2" or "> 1".
        if (clause != null) {
            where += " AND LEVEL " + clause;
        }

        String orderBy;
        // Sort codes: 1 date ascending, 2 total ascending, 3 total descending, 4 table number, any
        // other value date descending (newest first).
        switch (order) {
            case 1:
                orderBy = SharedNoteHelper.COLUMN_DATE;
                break;
            case 2:
                orderBy = SharedNoteHelper.COLUMN_TOTAL;
                break;
            case 3:
                orderBy = SharedNoteHelper.COLUMN_TOTAL + " DESC";
                break;
            case 4:
                orderBy = SharedNoteHelper.COLUMN_N_TABLE;
                break;
            default:
                orderBy = SharedNoteHelper.COLUMN_DATE + " DESC";
                break;
        }

        // Selection args are passed as null when no date filter added a placeholder; all other
        // filters are written directly into the where string.
        Cursor c = myDataBase.query(TABLE_NAME, SharedNoteHelper.COLUMNS, where, args.isEmpty() ? null : args.toArray(new String[0]), null, null, orderBy, null);
        if (c.moveToFirst()) {
            do {
                notes.add(generate(c, withDetails));
            } while (c.moveToNext());
        }
        c.close();

        return notes;
    }

    /**
     * Stores only the N print counter taken from the note. A signature record is inserted first
     * and its result is kept on note.noteSignature, so each call adds a signature even if the
     * counter did not change.
     */
    public void updateNbPrintN(Context context, Note note) {
        // Which row to update, based on the ID
        String selection = SharedNoteHelper.COLUMN_ID + " = ?";
        String[] selectionArgs = {String.valueOf(note.getId())};

        ContentValues values = new ContentValues();
        values.put(SharedNoteHelper.COLUMN_NB_PRINT_N, note.getNbPrintN());

        note.noteSignature = activity.noteSignatureHelper.insert(context, note);

        myDataBase.update(
                TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Saves the note with numbering allowed; saveDetails is forwarded to the detail helper.
     */
    public long insert(Context context, Note note, boolean saveDetails) {
        return insert(context, note, true, saveDetails);
    }

    /**
     * Saves the note with numbering allowed and details saved.
     */
    public long insert(Context context, Note note) {
        return insert(context, note, true, true);
    }

    /**
     * Updates only COMMENT and, when the note has them, N_TABLE and N_PEOPLE for the row with the
     * note's id. Missing table or people information leaves those columns unchanged. Returns the
     * number of rows updated, 0 when the id matches no row.
     */
    public int updateNoteInformations(Note note) {

        ContentValues values = new ContentValues();

        values.put(SharedNoteHelper.COLUMN_COMMENT, note.getComment());
        InfoNote infoTable = note.getTableInformation(activity.myContext);
        if (infoTable != null)
            values.put(SharedNoteHelper.COLUMN_N_TABLE, infoTable.getValue());
        InfoNote infoPeople = note.getPeopleInformation(activity.myContext);
        if (infoPeople != null) {
            values.put(SharedNoteHelper.COLUMN_N_PEOPLE, infoPeople.getValue());
        }

        return myDataBase.update(TABLE_NAME, values, SharedNoteHelper.COLUMN_ID + " = " + note.getId(), null);
    }

    /**
     * When update is true, date, service, log, vendor, sale method, note numbering and company
     * fields are not written, so they keep their first stored values.
     */
    private ContentValues getContentValues(Context context, Note note, boolean update, boolean isTicket) {

        // Every call is recorded through the log-cat helper before the values are built.
        AppSingleton.getInstance().database.logCatHelper.insert_D(SharedNoteHelper.TAG, "getContentValues is called");

        ContentValues values = new ContentValues();

        if (!update) {
            values.put(SharedNoteHelper.COLUMN_DATE, note.getDate());
            values.put(SharedNoteHelper.COLUMN_ID_SERVICE, note.getService().getId());
            values.put(SharedNoteHelper.COLUMN_SERVICE_DATE, note.getService().getDate());
            // The current user's log id and full name are stored in both the log and the vendor
            // columns.
            values.put(SharedNoteHelper.COLUMN_ID_LOG, UserLogManager.getInstance().getLog().getId());
            values.put(SharedNoteHelper.COLUMN_ID_VENDOR, UserLogManager.getInstance().getLog().getId());
            values.put(SharedNoteHelper.COLUMN_N_LOG, UserLogManager.getInstance().getLog().getFullName());
            values.put(SharedNoteHelper.COLUMN_N_VENDOR, UserLogManager.getInstance().getLog().getFullName());
            values.put(SharedNoteHelper.COLUMN_ID_SALE_METHOD, note.getSaleMethod().getId());
            values.put(SharedNoteHelper.COLUMN_SOFTWARE_VERSION, note.getSoftwareVersion());
            values.put(SharedNoteHelper.COLUMN_N_NOTE, note.getNoteNumber());
            values.put(SharedNoteHelper.COLUMN_R_NOTE, note.getNoteReference());
            values.put(SharedNoteHelper.COLUMN_CODE_DEVICE, note.getCodeDevice());
            values.put(SharedNoteHelper.COLUMN_SOCIETY, note.getSociety());
            values.put(SharedNoteHelper.COLUMN_ADDRESS, note.getAddress());
            values.put(SharedNoteHelper.COLUMN_POSTAL_CODE, note.getPostalCode());
            values.put(SharedNoteHelper.COLUMN_CITY, note.getCity());
            values.put(SharedNoteHelper.COLUMN_SIRET, note.getSiret());
            values.put(SharedNoteHelper.COLUMN_NAF, note.getNaf());
            values.put(SharedNoteHelper.COLUMN_N_TVA, note.getTvaNumber());
            values.put(SharedNoteHelper.COLUMN_COUNTRY, note.getCountry());
        }

        // The fields below are written on both insert and update.
        values.put(SharedNoteHelper.COLUMN_POINT_VALUE, note.getPointValue());
        // The numbers and references are written when the note has just been numbered.
        if (isTicket) {
            values.put(SharedNoteHelper.COLUMN_N_TICKET, note.getTicketNumber());
            values.put(SharedNoteHelper.COLUMN_R_TICKET, note.getTicketReference());
            values.put(SharedNoteHelper.COLUMN_N_INVOICE, note.getInvoiceNumber());
            values.put(SharedNoteHelper.COLUMN_R_INVOICE, note.getInvoiceReference());
        }
        values.put(SharedNoteHelper.COLUMN_COMMENT, note.getComment());
        values.put(SharedNoteHelper.COLUMN_DISCOUNT, note.getDiscount());
        values.put(SharedNoteHelper.COLUMN_DETAIL_RESUME, note.getDetailResume());

        values.put(SharedNoteHelper.COLUMN_NB_PRINT_N, note.getNbPrintN());
        values.put(SharedNoteHelper.COLUMN_TOTAL, note.getTotalTTC());

        InfoNote infoTable = note.getTableInformation(activity.myContext);
        if (infoTable != null)
            values.put(SharedNoteHelper.COLUMN_N_TABLE, infoTable.getValue());
        InfoNote infoPeople = note.getPeopleInformation(activity.myContext);
        // Absent people information is stored as 0, whereas absent table information leaves
        // N_TABLE out, keeping the stored value on update or the column default on insert.
        if (infoPeople != null)
            values.put(SharedNoteHelper.COLUMN_N_PEOPLE, infoPeople.getValue());
        else
            values.put(SharedNoteHelper.COLUMN_N_PEOPLE, 0);

        // N_LINES is the size of the note's in-memory detail list at save time.
        values.put(SharedNoteHelper.COLUMN_N_LINES, note.getDetails().size());
        values.put(SharedNoteHelper.COLUMN_TYPE_DOCUMENT, note.getTypeDocument());
        values.put(SharedNoteHelper.COLUMN_TYPE_OPERATION, note.getTypeOperation());
        // A note without a client is stored with client id -99.
        if (note.getClient() != null)
            values.put(SharedNoteHelper.COLUMN_ID_CLIENT, note.getClient().getId());
        else
            values.put(SharedNoteHelper.COLUMN_ID_CLIENT, -99);

        return values;
    }

    /**
     * Inserts a new note or updates an existing one and returns its row id, or -99 for a null
     * note. The row id is whatever SQLiteDatabase.insert returns, so a failed insert yields -1 and
     * the dependent records below are then written under -1.
     */
    private long insert(Context context, Note note, boolean generateNoteNumber, boolean saveDetails) {

        if (note == null)
            return -99;

        // Numbers are assigned once: only when numbering is requested, the note has no ticket
        // number yet (0 or less), its level is above PAYABLE, and its reference is not the
        // test-mode marker. getNoteReference must not be null here. The flag also decides whether
        // getContentValues writes the number columns.
        boolean generateTicketNumber = generateNoteNumber && (note.getTicketNumber() <= 0 && note.getLevel() > Note.PAYABLE) && !note.getNoteReference().equals("--TEST_MODE--");

        // Document type: below CLOSED it is a note; at CLOSED or above it is an invoice when a
        // client is attached, otherwise a ticket.
        if (note.getLevel() < Note.CLOSED) {
            note.setTypeDocument(context.getString(R.string.note));
        } else {
            if (note.getClient() != null) {
                note.setTypeDocument(context.getString(R.string.invoice));
            } else {
                note.setTypeDocument(context.getString(R.string.ticket));
            }
        }

        if (generateTicketNumber) {
            // The ticket counter is incremented and stored in preferences before the note row is
            // written. Example: stored value 41 becomes 42, and the reference is the device code
            // followed by "-T00000042".
            int nTicket = LocalPreferenceManager.getInstance(activity.myContext).getInteger("n_ticket", 0);
            LocalPreferenceManager.getInstance(activity.myContext).putInt("n_ticket", ++nTicket);
            note.setTicketNumber(nTicket);
            note.setTicketReference(note.getCodeDevice() + "-T" + StringUtils.leftPad(String.valueOf(nTicket), 8, '0'));

            // Only notes with a client get an invoice number, from a separate counter and with
            // "-F" in the reference.
            if (note.getClient() != null) {
                int nInvoice = LocalPreferenceManager.getInstance(activity.myContext).getInteger("n_invoice", 0);
                LocalPreferenceManager.getInstance(activity.myContext).putInt("n_invoice", ++nInvoice);
                note.setInvoiceNumber(nInvoice);
                note.setInvoiceReference(note.getCodeDevice() + "-F" + StringUtils.leftPad(String.valueOf(nInvoice), 8, '0'));
            }

            // Taxes are recomputed from the note once it is numbered, so the stored tax lines and
            // the total ticket below match the numbered state.
            note.setTaxes(NoteTaxe.process(context, note));
        }

        long noteId;
        // A positive id means the row already exists: it is updated with update = true, so date,
        // service, user, sale method, numbering and company fields keep their first stored values.
        if (note.getId() > 0) {
            noteId = note.getId();
            myDataBase.update(TABLE_NAME,
                    getContentValues(context, note, true, generateTicketNumber),
                    COLUMN_ID + " = ? ",
                    new String[]{String.valueOf(noteId)});
        } else {
            noteId = myDataBase.insert(TABLE_NAME, null, getContentValues(context, note, false, generateTicketNumber));
            // Payment rows already filed under the newly assigned id are cleared so the new note
            // starts without payments.
            myDataBase.delete("nf_payments", "ID_NOTE = ?", new String[]{String.valueOf(noteId)});
        }

        // Tax lines, client information and a total ticket record (id -99 and the current time)
        // are written only when the note was numbered in this call.
        if (generateTicketNumber) {

            activity.noteTvaHelper.insertAll(noteId, note.getTaxes());

            if (note.getClient() != null) {
                activity.noteClientHelper.insert(noteId, note);
            }

            activity.totalTicketHelper.insert(new TotalTicket(-99,
                    noteId,
                    note.getIdentification(),
                    Calendar.getInstance(),
                    note.getTotalTTC(),
                    0, 0,
                    note.getTaxes()));
        }

        // Information lines and details are written on every save, whether or not the note was
        // numbered.
        activity.noteInformationHelper.insert(noteId, note.getInfoNotes());

        activity.noteDetailHelper.insert(noteId, generateTicketNumber, note, saveDetails);

        return noteId;
    }

    /**
     * Deletes the note's details, information lines and payments before the note row itself.
     * Returns true only when the notes row was deleted; the dependent deletes run even when no
     * such note exists.
     */
    public boolean remove(long idNote) {

        myDataBase.delete("note_details", "ID_NOTE = ?", new String[]{String.valueOf(idNote)});
        activity.noteInformationHelper.remove(idNote);
        myDataBase.delete("nf_payments", "ID_NOTE = ?", new String[]{String.valueOf(idNote)});

        return myDataBase.delete("notes", "_id = ?", new String[]{String.valueOf(idNote)}) > 0;
    }

    /**
     * Always returns -1 whatever the service, without querying the database.
     */
    public long getCart(String service) {
        return -1;
    }

    /**
     * Plain holder with one public field per column of a notes row and no logic. Being a
     * non-static inner class, each instance needs an enclosing SharedNoteHelper.
     */
    public class TicketCursor {
        public long id;
        public long idSaleMethod;
        public String reference;
        public String date;
        public String comment;
        public long idClient;
        public long idVendor;
        public int level;
        public int reversal;
        public String typeDocument;
        public String adress;
        public String city;
        public String nVendor;
        public String typeOperation;
        public int nTable;
        public String nTva;
        public float discount;
        public String detailResume;
        public int nInvoice;
        public int nNote;
        public int nTicket;
        public int nLines;
        public String nLog;
        public int codeDevice;
        public String rInvoice;
        public String rNote;
        public String rTicket;
        public String society;
        public String signature;
        public String naf;
        public int nPrintJ;
        public int nPrintN;
        public int nPrintT;
        public int nPrintF;
        public int nPeople;
        public String softwareVersion;
        public double totalTTC;
        public String siret;
        public String idExtern;
        public float pointValue;
        public String controlDate;
        public String firstSignature;
        public int reverse;
        public double totalHT;
        public long idService;
        public long idLog;
        public long idCloud;
        public int isCard;
        public String serviceDate;
        public String postalCode;
        public float currentPoints;
        public String country;
    }

}
