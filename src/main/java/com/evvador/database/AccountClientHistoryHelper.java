/*
 * Records client credit movements in the account_client_history table, one row per note-driven
 * change, and reads them back by the note that caused them. The constructor creates the table on
 * the shared database taken from _MainDatabaseHelper, so that database must already be open when
 * the helper is built. insert stores the client's credit before the movement and the movement
 * amount, and on success pushes a trace line built from the client, the invoice reference, the
 * amount and the new row id. getCursor and get look a row up by the associated note id and turn it
 * into a ClientAccountCursor or a CreditHistory.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Note;
import com.evvador.datas.payment.CreditHistory;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;

public class AccountClientHistoryHelper {

    public static String TAG = "AccountClHistoryHelper";

    private _MainDatabaseHelper activity;

    private SQLiteDatabase myDataBase;

    // Champs de la table
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_ASSOCIED_ID = "ASSOCIED_ID"; // permet de savoir quelle note a été la source du mouvement
    private static final String COLUMN_OLD_CREDIT = "OLD_CREDIT";
    private static final String COLUMN_VALUE = "VALUE";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";

    /**
     * Le nom de la table
     */
    public static final String TABLE = "account_client_history";

    /**
     * CREATE TABLE runs on every construction. Once the table exists SQLite throws SQLException,
     * which is only logged, so later constructions leave the existing rows untouched.
     */
    AccountClientHistoryHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        this.myDataBase = activity.myDataBase;

        try {
            myDataBase.execSQL("CREATE TABLE "
                    + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID_CLIENT + " INTEGER, "
                    + COLUMN_VALUE  + " REAL, "
                    + COLUMN_DATE  + " TEXT, "
                    + COLUMN_OLD_CREDIT  + " REAL, "
                    + COLUMN_N_DOCUMENT  + " TEXT, "
                    + COLUMN_ASSOCIED_ID + " INTEGER"
                    + ")"
            );
        } catch (SQLException e) {
            Log.e(TAG, "SQLException " + e.getMessage());
        }
    }

    /**
     * Filters on COLUMN_ASSOCIED_ID, not on _id, so idLine is a note id. If several rows share
     * that note, only the first row the query returns is read; null is returned when no row
     * matches.
     */
    public ClientAccountCursor getCursor(long idLine) {
        String[] columns = {COLUMN_ID, COLUMN_ID_CLIENT, COLUMN_DATE, COLUMN_ASSOCIED_ID, COLUMN_OLD_CREDIT, COLUMN_VALUE, COLUMN_N_DOCUMENT};
        String where = COLUMN_ASSOCIED_ID +" = ?";
        String[] whereClause = {String.valueOf(idLine)};
        Cursor c = myDataBase.query(TABLE, columns, where, whereClause, null, null, null);

        ClientAccountCursor accb = null;

        if (c.moveToFirst()) {
            accb = new ClientAccountCursor();

            // Indexes follow the columns array, not the table layout: 2 is DATE, 3 ASSOCIED_ID, 4
            // OLD_CREDIT, 5 VALUE, 6 N_DOCUMENT.
            accb.id = c.getLong(0);
            accb.idClient = c.getLong(1);
            accb.idNote = c.getLong(3);
            accb.date = c.getString(2);
            accb.nDocument = c.getString(6);
            accb.oldCredit = c.getDouble(4);
            // The balance after the movement is not stored but rebuilt as old credit plus amount;
            // for example OLD_CREDIT 50.0 and VALUE -20.0 give 30.0.
            accb.newCredit = c.getDouble(4) + c.getDouble(5);
            accb.amount = c.getDouble(5);
        }
        c.close();

        return accb;
    }


    /**
     * Delegates to getCursor with the same note id. CreditHistory is built only from id, client,
     * date, document number, old credit and amount, so newCredit and idNote are dropped. Returns
     * null when the note has no history row.
     */
    public CreditHistory get(long idNote) {

        ClientAccountCursor cur = getCursor(idNote);

        CreditHistory accb = null;

        if(cur != null)
            accb = new CreditHistory(cur.id, cur.idClient, cur.date, cur.nDocument, cur.oldCredit, cur.amount);

        return accb;
    }

    /**
     * Plain holder filled by getCursor. As a non-static inner class, each instance keeps a
     * reference to the enclosing helper.
     */
    public class ClientAccountCursor {
        public long id;
        public long idClient;
        public long idNote;
        public String nDocument;
        public String date;
        public double oldCredit;
        public double newCredit;
        public double amount;
    }

    /**
     * OLD_CREDIT is whatever the client's credit amount is at call time. Calling this before that
     * credit is changed by amount keeps OLD_CREDIT plus VALUE equal to the new balance that
     * getCursor reports.
     */
    public long insert(double amount, Note note) {

        ContentValues values = new ContentValues();
        long id;

        values.put(COLUMN_ID_CLIENT, note.getClient().getId());
        values.put(COLUMN_DATE, note.getDate());
        values.put(COLUMN_ASSOCIED_ID, note.getId());
        values.put(COLUMN_OLD_CREDIT, note.getClient().getCreditAmount());
        values.put(COLUMN_VALUE, amount);
        values.put(COLUMN_N_DOCUMENT, note.getInvoiceReference());

        id = myDataBase.insert(TABLE, null, values);

        // SQLiteDatabase.insert returns -1 on failure, so the trace entry is written only for a
        // stored row, and data_4 ties the trace to that row id.
        if (id > 0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", note.getClient().toString());
            data.put("data_2", note.getInvoiceReference());
            data.put("data_3", String.valueOf(amount));
            data.put("data_4", String.valueOf(id));
            data.put("data_5", String.valueOf(note.getClient().getId()));
            _MainTracingManager.getInstance(activity.myContext).addCode(activity.myContext, Intern_Operation.ACCOUNT_CLIENT, TracingDatabaseManager.getJsonLine(activity.myContext, Intern_Operation.ACCOUNT_CLIENT, data).toString());
        }

        return id;
    }
}
