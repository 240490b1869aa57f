/*
 * Stores one row per duplicate print in the duplicatas table and reads them back by service date.
 * Each insert first fetches the SIGNATURE of the newest row and sets it on the print record as its
 * last signature. It then asks RSASignatureGenerator for a signature of that record, so every row
 * holds its predecessor's signature and the rows form a chain. A stored row also produces a
 * PRINT_TICKET tracing line. Table creation is attempted when the helper is built, and both
 * methods use the database handle taken from _MainDatabaseHelper at that moment.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.PrintHistory;
import com.draviren.RSASignatureGenerator;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DuplicataHelper {

    public static final String TABLE = "duplicatas";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_NB_PRINT = "NB_PRINT";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_N_LOG = "N_LOG";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    private static final String COLUMN_LAST_SIGNATURE = "LAST_SIGNATURE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    /**
     * Column order of the getCursor query. getCursor reads values by position, so index 9 is
     * ID_NOTE and index 10 is LAST_SIGNATURE; reordering this array without updating those indexes
     * would swap fields.
     */
    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_N_DOCUMENT,
            COLUMN_NB_PRINT,
            COLUMN_N_LINES,
            COLUMN_TYPE,
            COLUMN_N_LOG,
            COLUMN_DATE,
            COLUMN_SIGNATURE,
            COLUMN_FIRST_SIGNATURE,
            COLUMN_ID_NOTE,
            COLUMN_LAST_SIGNATURE,
            COLUMN_SERVICE_DATE,
    };

    DuplicataHelper(_MainDatabaseHelper mainDatabaseHelper) {
        myDataBase = mainDatabaseHelper.myDataBase;
        activity = mainDatabaseHelper;
        initialize();
    }

    /**
     * Plain CREATE TABLE without IF NOT EXISTS. When the table already exists SQLite raises an
     * SQLException, which is only logged, so building the helper again on an existing database
     * leaves the table and its rows as they are.
     */
    private void initialize() {
        try {
            activity.myDataBase.execSQL(" CREATE TABLE "+TABLE+" ( " +
                    COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TYPE +" TEXT, " +
                    COLUMN_SERVICE_DATE +" TEXT, " +
                    COLUMN_NB_PRINT +" INTEGER, " +
                    COLUMN_N_LINES +" INTEGER, " +
                    COLUMN_N_LOG +" TEXT, " +
                    COLUMN_ID_NOTE +" INTEGER, " +
                    COLUMN_DATE +" TEXT, " +
                    COLUMN_N_DOCUMENT +" TEXT, " +
                    COLUMN_SIGNATURE +" TEXT, " +
                    COLUMN_LAST_SIGNATURE +" TEXT, " +
                    COLUMN_FIRST_SIGNATURE +" TEXT)");

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }


    public ArrayList<DuplicataCursor> getCursor(String servieDate) {
        Log.e("_MainDatabaseHelper", "getCursor date "+servieDate);

        ArrayList<DuplicataCursor> results = new ArrayList<>();

        String orderBy = COLUMN_ID;

        // LIKE with the date as its pattern. Without % or _ it matches the stored service date
        // exactly except for ASCII case; those characters in the argument act as wildcards. Rows
        // come back in insertion order by _id.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_SERVICE_DATE+ " LIKE ?", new String[]{servieDate}, null, null, orderBy);

        if (cursor.moveToFirst()) {
            do {

                DuplicataCursor duplicataCursor = new DuplicataCursor();
                duplicataCursor.idLine = cursor.getLong(0);
                duplicataCursor.nDocument = cursor.getString(1);
                duplicataCursor.nbPrint = cursor.getInt(2);
                duplicataCursor.nLine = cursor.getInt(3);
                duplicataCursor.typeDocument = cursor.getString(4);
                duplicataCursor.nLog = cursor.getString(5);
                duplicataCursor.date = cursor.getString(6);
                duplicataCursor.signature = cursor.getString(7);
                duplicataCursor.firstSignature =  cursor.getString(8);
                duplicataCursor.idNote = cursor.getLong(9);

                // LAST_SIGNATURE holds the signature of the row inserted just before this one, and
                // is empty for the first row of the chain.
                duplicataCursor.previousSignature = cursor.getString(10);
                duplicataCursor.serviceDate = cursor.getString(11);


                results.add(duplicataCursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    public long insert(PrintHistory printHistory){
        ContentValues values = new ContentValues();

        String previousSignature = "";
        // Reads the newest row by _id. LIMIT 1 makes the loop run at most once, and an empty table
        // or a NULL signature leaves previousSignature empty.
        Cursor cursor = myDataBase.rawQuery("SELECT "+COLUMN_SIGNATURE+" FROM "+TABLE+" ORDER BY "+COLUMN_ID+" DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            do {
                if(cursor.isNull(0))
                    previousSignature = "";
                else
                    previousSignature = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        printHistory.setLastSignature(previousSignature);
        // The flag is N when there was no previous signature and O otherwise. Both values are set
        // before the signature call, so the record passed to it already carries them.
        printHistory.setFirstSignature(printHistory.getLastSignature().isEmpty() ? "N" : "O");

        String signature = RSASignatureGenerator.duplicata(activity.myContext, printHistory);

        values.put(COLUMN_TYPE, printHistory.getTypeDocument());
        values.put(COLUMN_ID_NOTE, printHistory.getIdNote());
        values.put(COLUMN_DATE, PrintHistory.dateFormat.format(printHistory.getDate()));
        values.put(COLUMN_SERVICE_DATE, printHistory.getServiceDate());
        values.put(COLUMN_N_DOCUMENT, printHistory.getnDocument());
        values.put(COLUMN_NB_PRINT, printHistory.getNbPrint());
        values.put(COLUMN_N_LINES, printHistory.getnLines());
        values.put(COLUMN_N_LOG, printHistory.getNLog());
        values.put(COLUMN_SIGNATURE, signature);
        values.put(COLUMN_LAST_SIGNATURE, printHistory.getLastSignature());
        values.put(COLUMN_FIRST_SIGNATURE, printHistory.isFirstSignature());

        // SQLiteDatabase.insert returns -1 on failure, so the tracing line below is written only
        // for a stored row.
        long id = myDataBase.insert(TABLE, null, values);
        if (id > 0) {
            HashMap<String, String> data = new HashMap<>();
            // Tracing payload holds the new row id, the document number and the print count. For
            // example, id 12, document A-7 and count 2 give data_1=12, data_2=A-7 and data_3=2.
            data.put("data_1", String.valueOf(id));
            data.put("data_2", printHistory.getnDocument());
            data.put("data_3", String.valueOf(printHistory.getNbPrint()));

            // Tracing code PRINT_TICKET: duplicate print
            _MainTracingManager.getInstance(activity.myContext).addCode(activity.myContext, Intern_Operation.PRINT_TICKET,
                    TracingDatabaseManager.getJsonLine(activity.myContext, Intern_Operation.PRINT_TICKET, data).toString());
        }

        return id;

    }

    /**
     * Plain row holder filled by getCursor. It is a non-static inner class, so instances need an
     * enclosing DuplicataHelper.
     */
    public class DuplicataCursor{
        public long idLine;
        public String nDocument;
        public int nbPrint;
        public int nLine;
        public String typeDocument;
        public String nLog;
        public String date;
        public String signature;
        public String firstSignature;
        public long idNote;

        public String previousSignature;

        public String serviceDate;
    }


}
