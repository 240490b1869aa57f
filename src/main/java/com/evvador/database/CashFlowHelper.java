/*
 * Stores and reads the till's payment movements in the nf_payments SQLite table, using the
 * database handle of the _MainDatabaseHelper passed to the constructor. Writes go through insert,
 * which can also post a cash fund entry and adds an audit trace for cash movements.
 * insert(Context, long, Note) replaces every payment of a bill: it reverses the old cash fund
 * entries, deletes the old rows and inserts the note's current payments. Reads select rows through
 * the COLUMNS projection and turn each row into a Movement with generate, which reads by column
 * position, so the projection order and generate must change together. New rows start
 * unsynchronized, and setSync flags them.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 *     The CASHFLOW is the flow of payments in this application
 *
 * </p>
 *
 */
public class CashFlowHelper {

    public static final String TABLE = "nf_payments";
    public static final String TAG = "CashFlowHelper";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_NOTE = "ID_NOTE";
    private static String COLUMN_ID_ORDER = "ID_ORDER";
    private static String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static String COLUMN_ID_PAYMENT_MEAN = "ID_PAYMENT_MEAN";
    private static String COLUMN_AMOUNT = "AMOUNT";
    private static String COLUMN_QUANTITY = "QUANTITY";
    private static String COLUMN_TYPE = "TYPE";
    private static String COLUMN_ID_BANK = "ID_BANK";
    private static String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static String COLUMN_ID_LOG = "ID_LOG";
    private static String COLUMN_ID_CURRENCY = "ID_CURRENCY";
    private static String COLUMN_COMMENT = "COMMENT";
    private static String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static String COLUMN_DATE = "DATE";
    private static String COLUMN_N_CURRENCY = "N_CURRENCY";
    private static String COLUMN_NAME = "NAME";
    private static String COLUMN_CODE_OPERATION = "CODE_OPERATION";
    private static String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static String COLUMN_AMOUNT_EURO = "AMOUNT_EURO";
    private static String COLUMN_RATE_CURRENCY = "RATE_CURRENCY";
    private static String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static String COLUMN_TYPE_TEXT = "TYPE_TEXT";
    private static String COLUMN_PROFIT_CENTER = "PROFIT_CENTER";
    private static String COLUMN_ID_CASH_FUND ="ID_CASH_FUND";
    /**
     * Handle taken from the manager at construction; every query and write in this class goes
     * through it.
     */
    private SQLiteDatabase database;
    /**
     * Used to reach the client account history and client credit helpers when a closed bill is
     * paid to a client account; cash fund and asset updates go through AppSingleton instead.
     */
    private _MainDatabaseHelper dbManager;

    /**
     * Projection for every full-row read. generate reads the cursor by position in this array, so
     * inserting or reordering an entry shifts the indices it uses. SYNCHRONIZED, ID_VENDOR and
     * ID_CASH_FUND are not part of it.
     */
    private static String[] COLUMNS = {
            COLUMN_QUANTITY,
            COLUMN_ID_PAYMENT_MEAN,
            COLUMN_NAME,
            COLUMN_AMOUNT,
            COLUMN_CODE_OPERATION,
            COLUMN_DATE,
            COLUMN_SERVICE_DATE,
            COLUMN_COMMENT,
            COLUMN_ID_LOG,
            COLUMN_ID,
            COLUMN_TYPE,
            COLUMN_ID_CURRENCY,
            COLUMN_N_CURRENCY,
            COLUMN_ID_BANK,
            COLUMN_AMOUNT_EURO,
            COLUMN_RATE_CURRENCY,
            COLUMN_N_DOCUMENT,
            COLUMN_CODE_DEVICE,
            COLUMN_TYPE_TEXT,
            COLUMN_PROFIT_CENTER,
            COLUMN_ID_NOTE,
            COLUMN_TYPE_OPERATION,
            COLUMN_ID_CLIENT,
            COLUMN_ID_ORDER
    };

    CashFlowHelper(_MainDatabaseHelper manager) {
        dbManager = manager;
        database = manager.myDataBase;
        initialize();
    }

    private void initialize() {
        try {
            // The CREATE has no IF NOT EXISTS, so every construction after the first throws here;
            // the catch below only logs it and the existing table is kept as it is.
            String sql = " CREATE TABLE " + TABLE
                    + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID_NOTE + " INTEGER, "
                    + COLUMN_ID_PAYMENT_MEAN + " INTEGER, "
                    + COLUMN_AMOUNT + " REAL, "
                    + COLUMN_QUANTITY + " INTEGER, "
                    + COLUMN_TYPE + " INTEGER, "
                    + COLUMN_ID_BANK + " INTEGER, "
                    + COLUMN_SYNCHRONIZED + " INTEGER, "
                    + COLUMN_ID_LOG + " INTEGER, "
                    + COLUMN_ID_CURRENCY + " INTEGER, "
                    + COLUMN_COMMENT + " TEXT, "
                    + COLUMN_SERVICE_DATE + " TEXT, "
                    + COLUMN_DATE + " TEXT, "
                    + COLUMN_N_CURRENCY + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_CODE_OPERATION + " TEXT, "
                    + COLUMN_TYPE_OPERATION + " TEXT, "
                    + COLUMN_ID_VENDOR + " INTEGER, "
                    + COLUMN_AMOUNT_EURO + " REAL, "
                    + COLUMN_RATE_CURRENCY + " REAL, "
                    + COLUMN_N_DOCUMENT + " TEXT, "
                    + COLUMN_CODE_DEVICE + " INTEGER, "
                    + COLUMN_TYPE_TEXT + " TEXT, "
                    + COLUMN_PROFIT_CENTER + " TEXT)";
            this.database.execSQL(sql);
        } catch (android.database.SQLException s) {
            Log.e("_MainDatabaseHelper", "SQLException", s);
        }
        // Each later column is added in its own try, so one failing ALTER, typically because the
        // column already exists, does not stop the others. These must run after the CREATE, since
        // they need the table to exist.
        try {
            this.database.execSQL("ALTER TABLE "+ TABLE+" ADD COLUMN " + COLUMN_ID_CASH_FUND + " INTEGER");
        } catch (android.database.SQLException s) {
            Log.e(TAG, "SQLException "+s.getMessage());
        }
        try {
            // ID_ORDER and ID_CLIENT appear in COLUMNS but are created only here, so the full-row
            // queries depend on these statements having succeeded once.
            this.database.execSQL("ALTER TABLE "+ TABLE+" ADD COLUMN " + COLUMN_ID_ORDER + " INTEGER");
        } catch (android.database.SQLException s) {
            Log.e(TAG, "SQLException "+s.getMessage());
        }
        try {
            this.database.execSQL("ALTER TABLE "+ TABLE+" ADD COLUMN " + COLUMN_ID_CLIENT + " INTEGER");
        } catch (android.database.SQLException s) {
            Log.e(TAG, "SQLException "+s.getMessage());
        }
    }

    /**
     * Cursor content
     *
     *   COLUMNS = {
     *   COLUMN_QUANTITY,   0
     *   COLUMN_ID_PAYMENT_MEAN, 1
     *   COLUMN_NAME,   2
     *   COLUMN_AMOUNT, 3
     *   COLUMN_CODE_OPERATION, 4
     *   COLUMN_DATE,   5
     *   COLUMN_SERVICE_DATE,   6
     *   COLUMN_COMMENT,    7
     *   COLUMN_ID_LOG, 8
     *   COLUMN_ID, 9
     *   COLUMN_TYPE,   10
     *   COLUMN_ID_CURRENCY,    11
     *   COLUMN_N_CURRENCY, 12
     *   COLUMN_ID_BANK,    13
     *   COLUMN_AMOUNT_EURO,    14
     *   COLUMN_RATE_CURRENCY,  15
     *   COLUMN_N_DOCUMENT, 16
     *   COLUMN_CODE_DEVICE,    17
     *   COLUMN_TYPE_TEXT,  18
     *   COLUMN_PROFIT_CENTER   19
     *   COLUMN_ID_NOTE,    20
     *   COLUMN_TYPE_OPERATION,    21
     *   COLUMN_ID_CLIENT,  22
     *   COLUMN_ID_ORDER    23
     * }
     *
     * @param cursor result
     * @return a Payment object
     */
    private Movement generate(Cursor cursor){
        // A positive id builds a PaymentMean from the stored id and name; a zero or negative id is
        // looked up with MovementConstant.getStaticPaymentMean. The result is cloned before it
        // goes into the Movement.
        PaymentMean paymentMean = cursor.getLong(1) > 0 ?
                new PaymentMean(cursor.getLong(1), cursor.getString(2)) : MovementConstant.getStaticPaymentMean(cursor.getLong(1));
        // Constructor arguments come from CODE_OPERATION (index 4, read as the action), QUANTITY
        // (0), the mean, AMOUNT (3), DATE (5), SERVICE_DATE (6), COMMENT (7) and ID_LOG (8).
        Movement payment = new Movement(cursor.getInt(4),
                cursor.getInt(0), paymentMean.clone(),
                cursor.getDouble(3), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8));
        // The stored NAME overrides the mean's name, including the name of a mean taken from
        // MovementConstant.
        payment.getPaymentMean().setName(cursor.getString(2));
        payment.setId(cursor.getLong(9));
        payment.setType(cursor.getInt(10));
        payment.setIdCurrency(cursor.getInt(11));
        payment.setnCurrency(cursor.getString(12));
        payment.setBank(cursor.getInt(13));
        payment.setDocument(cursor.getString(16));
        payment.setCodeDevice(cursor.getInt(17));
        payment.setProfitCenter(cursor.getString(19));
        // Index 21 is TYPE_OPERATION, the text label written by insert, not the numeric
        // CODE_OPERATION read at index 4.
        payment.setCodeOperation(cursor.getString(21));
        payment.setClient(cursor.getInt(22));
        // ID_ORDER is written only when positive, so rows without an order hold NULL, which the
        // Android cursor returns here as 0.
        payment.orderId = cursor.getLong(23);


        return payment;
    }

    /**
     * ids goes into the IN list as it is, so it must be a comma-separated list of row ids, for
     * example "3,5,8". Returns true when at least one row was flagged.
     */
    public boolean setSync(String ids) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_SYNCHRONIZED, 1);
        int result = database.update(TABLE, args,
                COLUMN_ID + " IN (" + ids + ")", null);
        return result > 0;
    }
    /**
     * Sets the same flag on a single row, with the id bound as a parameter; returns false when no
     * row has that id.
     */
    public boolean setSync(long id) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_SYNCHRONIZED, 1);
        int result = database.update(TABLE, args,
                COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)});
        return result > 0;
    }
    /**
     * Sums amount times quantity over the movements of one payment mean whose SERVICE_DATE equals
     * date as a whole string, unlike the DATE() comparison in get(int, String).
     */
    public double getAmount(long paymentMean, String date){
        String selection;
        // Asking for CASH also counts the MONEY rows, so both means add up to one total.
        if (paymentMean == MovementConstant.CASH.getId())
            selection = "("+COLUMN_ID_PAYMENT_MEAN+" = "+paymentMean
                +" OR "+COLUMN_ID_PAYMENT_MEAN+" = "+MovementConstant.MONEY.getId()
                +") AND " + COLUMN_SERVICE_DATE+" = ?";
        else
            selection = COLUMN_ID_PAYMENT_MEAN+" = "+paymentMean+" AND " + COLUMN_SERVICE_DATE+" = ?";
        // Only the service regularisation rows are left out; rows with a NULL comment count.
        selection += " AND (" + COLUMN_COMMENT + " IS NULL OR " + COLUMN_COMMENT + " != 'REGUL_SERVICE') ";
        Cursor cursor = database.query(TABLE, new String[]{COLUMN_AMOUNT, COLUMN_QUANTITY}, selection, new String[]{date},null,null,null);
        boolean isFirst = cursor.moveToFirst();
        double result = 0;
        if (isFirst) {
            do {
                // Each row is rounded with Tools.round to 2 before it is added; for example rows
                // (10.0, 2) and (-5.5, 1) give 20.0 + -5.5 = 14.5, and no rows give 0.
                result += Tools.round(cursor.getDouble(0) * cursor.getInt(1), 2);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the rows with this action code that are still unsynchronized, meaning SYNCHRONIZED =
     * 0 as set by insert until setSync flags them; a NULL flag does not match.
     */
    @SuppressWarnings("unused")
    public ArrayList<Movement> get(int code){
        ArrayList <Movement> result = new ArrayList<>();
        Cursor cursor = database.query(TABLE, COLUMNS, COLUMN_CODE_OPERATION + " = ? AND " + COLUMN_SYNCHRONIZED + " = 0",
                new String[]{String.valueOf(code)},null,null,null);
        // If there is a result
        boolean success = cursor.moveToFirst();
        if (success) {
            do {
                result.add(generate(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Builds one day's cash flow for an action code. DATE() cuts SERVICE_DATE to its YYYY-MM-DD
     * part so the time is ignored, and rows come in insertion order by id.
     */
    public CashFlowEdit get(int code, String date) {
        List<Movement> entrees_temp = new ArrayList<>();
        List<Movement> sorties_temp = new ArrayList<>();
        Cursor cursor = database.query(TABLE, COLUMNS,
                COLUMN_CODE_OPERATION + " = ? AND DATE(" + COLUMN_SERVICE_DATE + ") = ?",
                new String[]{String.valueOf(code), date}, null, null, COLUMN_ID);
        // If there is a result
        if (cursor.moveToFirst()) {
            do {
                Movement nfPayment = generate(cursor);
                // A negative sum files the movement as an outflow, and zero or positive counts as
                // an inflow; for example -20 goes to sorties_temp and 0 goes to entrees_temp.
                if (nfPayment.getSum() < 0) {
                    sorties_temp.add(nfPayment);
                } else {
                    entrees_temp.add(nfPayment);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();

        return new CashFlowEdit(date, entrees_temp, sorties_temp);
    }

    /**
     * Returns null when no row has this id; _id is the primary key, so the loop yields at most one
     * Movement.
     */
    public Movement getById(long id) {
        Movement payment = null;
        Cursor cursor = database.query(TABLE, COLUMNS,
                COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                payment = generate(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payment;
    }

    public ArrayList<Movement> getOrderPayments(String date) {
        ArrayList <Movement> result = new ArrayList<>();
        // Totals per payment mean for one day's order payments, meaning rows with a positive
        // ID_ORDER and no bill; the ID_NOTE IS NULL test matches rows where insert left the note
        // out. SUM(AMOUNT) ignores QUANTITY, unlike getAmount. QUANTITY, NAME, DATE and
        // SERVICE_DATE are not aggregated, so SQLite takes them from one row of each group.
        String request = " SELECT p.QUANTITY, p.ID_PAYMENT_MEAN, p.NAME, p.DATE, SUM(p.AMOUNT), p.SERVICE_DATE " +
                " FROM " +TABLE+" p "+
                " WHERE p.ID_NOTE IS NULL AND p.ID_ORDER > 0 AND DATE(p.SERVICE_DATE) = ? " +
                " GROUP BY p.ID_PAYMENT_MEAN ";
        Cursor cursor = database.rawQuery(request, new String[]{String.valueOf(date)});
        boolean success = cursor.moveToFirst();
        if (success) {
            do {
                // Each group becomes one ACTION_CASH Movement with quantity 1, an empty comment
                // and log -99; cursor index 4 is the sum, and index 0 is not read.
                Movement payment = new Movement(Movement.ACTION_CASH, 1,
                        new PaymentMean(cursor.getLong(1), cursor.getString(2), false),
                        cursor.getDouble(4), cursor.getString(3), cursor.getString( 5),
                        "", -99);
                result.add(payment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * This method gives you the movements for bill ID,
     * optionally only those linked to a cash fund movement
     *
     * @param idNote the bill id
     * @param logEcs true to keep only the movements linked to a cash fund movement
     * @return the movements on this bill
     */
    public PaymentArrayList get(long idNote, boolean logEcs) {
        String selection = COLUMN_ID_NOTE + " = ?";
        // ID_CASH_FUND is set only when insert got a positive id back from the cash fund update,
        // so this filter keeps the rows whose amount reached the cash fund.
        if (logEcs) {
            selection += " AND "+COLUMN_ID_CASH_FUND + " IS NOT NULL";
        }
        // Newest rows come first because of the descending _id order.
        Cursor cursor = database.query(TABLE, COLUMNS,selection,
                new String[]{String.valueOf(idNote)},null,null,COLUMN_ID+" DESC");
        PaymentArrayList result = new PaymentArrayList();
        boolean success = cursor.moveToFirst();
        if (success) {
            do {
                result.add(generate(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Writes one movement and returns the new row id, or the negative value from
     * SQLiteDatabase.insert on failure. noteId and orderId are stored only when positive and stay
     * NULL otherwise, which getOrderPayments relies on through ID_NOTE IS NULL.
     */
    public long insert(Context context, long noteId, Movement movement, boolean addCf) {
        ContentValues content = new ContentValues();
        if (movement.orderId > 0) {
            content.put(COLUMN_ID_ORDER, movement.orderId);
        }
        if (noteId > 0) {
            content.put(COLUMN_ID_NOTE, noteId);
        }
        content.put(COLUMN_N_DOCUMENT, movement.getDocument());
        content.put(COLUMN_TYPE, movement.getType());
        content.put(COLUMN_TYPE_TEXT, movement.getTypeText());
        content.put(COLUMN_ID_PAYMENT_MEAN, movement.getPaymentMean().getId());
        content.put(COLUMN_NAME, movement.getPaymentMean().getName());
        // AMOUNT_EURO and AMOUNT both take getAmount, and RATE_CURRENCY is 0; the currency id and
        // symbol come from the app defaults, not from the movement.
        content.put(COLUMN_AMOUNT_EURO, movement.getAmount());
        content.put(COLUMN_QUANTITY, movement.getQuantity());
        content.put(COLUMN_ID_CLIENT, movement.getClient());

        content.put(COLUMN_ID_CURRENCY, MyCurrency.getDefaultCurrency(context));
        content.put(COLUMN_RATE_CURRENCY, 0);
        content.put(COLUMN_N_CURRENCY, MyCurrency.getSymbol(context));
        content.put(COLUMN_AMOUNT, movement.getAmount());
        // ACTION_MOVEMENT is stored as a cash movement and any other action as an encashment. The
        // same label rule prefixes the cash fund entry below.
        content.put(COLUMN_TYPE_OPERATION, movement.getAction() == Movement.ACTION_MOVEMENT ? "Mouvement de caisse" : "Encaissement");

        content.put(COLUMN_ID_LOG, movement.getLog());
        content.put(COLUMN_DATE, movement.getDate());
        content.put(COLUMN_SERVICE_DATE, movement.getServiceDate());
        // The profit center is the denomination from MyApplication.INFORMATIONS, or an empty
        // string when INFORMATIONS is null.
        content.put(COLUMN_PROFIT_CENTER, (MyApplication.INFORMATIONS != null ?
                MyApplication.INFORMATIONS.getDenomination() : ""));
        // The device code is the integer preference "prefix", with 1 passed as the default.
        content.put(COLUMN_CODE_DEVICE, LocalPreferenceManager.getInstance(context).getInteger("prefix", 1));
        // ID_VENDOR receives the same log value as ID_LOG.
        content.put(COLUMN_ID_VENDOR, movement.getLog());

        content.put(COLUMN_CODE_OPERATION, movement.getAction());
        content.put(COLUMN_COMMENT, movement.getComment());

        // New rows start unsynchronized, so get(int) returns them until setSync flags them.
        content.put(COLUMN_SYNCHRONIZED, 0);
        content.put(COLUMN_ID_BANK, movement.getBank());
        //we lookup the actual cash fund value
        //this will give the possibility to erase
        //the movements one by one without affecting the actual amount.
        long idCashFund = -99;
        if (addCf) {
            // The cash fund is updated with getSum before the row is written. Its label is the
            // same action text as TYPE_OPERATION followed by the mean name, e.g. "Encaissement"
            // then the name.
            idCashFund = AppSingleton.getInstance().database.cashFundHelper.update(context, movement.getPaymentMean().getId(),
                    (movement.getAction() == Movement.ACTION_MOVEMENT ? "Mouvement de caisse" : "Encaissement")+" "+ movement.getPaymentMean().getName(), movement.getSum());
        }
        if (idCashFund >0) {
            content.put(COLUMN_ID_CASH_FUND, idCashFund);
        }
        long id = database.insert(TABLE, null, content);

        // we track only the admin movements
        if (id < 0) {
            return id;
        }
        // Only ACTION_MOVEMENT movements are traced, and only after the row has been written.
        if (movement.getAction() == Movement.ACTION_MOVEMENT) {
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", String.valueOf(movement.getSum()));
            data.put("data_2", String.valueOf(movement.getPaymentMean().getName()));
            data.put("data_3", String.valueOf(movement.getComment()));
            // This value is read after the cash fund update above, so when addCf was true the
            // trace holds the mean's cash fund value including this movement; a null comment is
            // traced as "null".
            data.put("data_4", String.valueOf(AppSingleton.getInstance().database.cashFundHelper.get(movement.getPaymentMean().getId())));
            _MainTracingManager.getInstance(context).addOperation(context,
                    NF525_Operation.AUDIT_CASH_OVERFLOW, TracingDatabaseManager.getJsonLine(context,NF525_Operation.AUDIT_CASH_OVERFLOW,  data).toString());
        }
        return id;
    }

    /**
     * Replaces every payment of bill noteId with note.getPayments(). Returns false at the first
     * movement that cannot be written, and the payments already inserted stay in place.
     */
    public boolean insert(Context context, long noteId, Note note) {
        // The linked rows must be read before the delete; otherwise their cash fund entries could
        // no longer be reversed.
        PaymentArrayList payments0 = get(noteId, true);
        database.delete(TABLE, COLUMN_ID_NOTE+" = ?", new String[]{String.valueOf(noteId)});
        for (Movement p : payments0) {
            // reverse the cash fund entries of the payments previously recorded for this bill
            p.setAmount(-p.getAmount());
            AppSingleton.getInstance().database.cashFundHelper.update(context, p.getPaymentMean().getId(),
                    "Supp_Encaissement "+ p.getPaymentMean().getName(), p.getSum());
        }

        for (Movement p : note.getPayments()) {
            // Each payment is stamped with the bill identification, which insert stores in
            // N_DOCUMENT.
            p.setDocument(note.getIdentification());
            // The cash fund is updated only when the bill level is at least Note.CLOSED.
            if (insert(context, noteId, p, note.getLevel() >= Note.CLOSED) < 0) {
               return false;
            }
            // We have a client, so we update the balance of his account
            if (note.getLevel() >= Note.CLOSED && note.getClient() != null
                    && p.getPaymentMean().getId() == MovementConstant.CLIENT_ACCOUNT.getId()) {
                // On a closed bill with a client, a payment to the client account is recorded in
                // the account history and taken off the client's credit; for example a sum of 30
                // changes the credit by -30.
                dbManager.accountClientHistoryHelper.insert(-p.getSum(), note);
                dbManager.clientHelper.updateCredit(note.getClient().getId(), -p.getSum());
            } else if (p.getPaymentMean().getId() == MovementConstant.ASSET.getId() && p.getSum() > 0) {
                AppSingleton.getInstance().database.assetHelper.setUsed(p.getComment(), true);
            }
        }
        return true;
    }

}
