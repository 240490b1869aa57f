/*
 * Stores one total row per ticket in SQLite, with each row chained to the one before it by
 * signature and carrying running sums. insert reads the newest row's signature and its two running
 * totals. It signs the ticket with that previous signature, then writes the ticket total together
 * with a signed running total and a running total of absolute values. generate turns a row in
 * COLUMNS order back into a TotalTicket, and get finds a row by its note id.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.NoteTaxe;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.TotalTicket;
import com.evvador.utility.AppSingleton;
import com.draviren.RSASignatureGenerator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TotalTicketHelper {

    public static final String TAG = "TotalTicketHelper";
    private static final String TABLE = "nf525_total_ticket";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_TOTAL = "TOTAL";
    private static final String COLUMN_CUMUL_TOTAL = "CUMUL_TOTAL";
    private static final String COLUMN_CUMUL_TOTAL_PERPETUAL = "CUMUL_TOTAL_PERPETUAL";
    private static final String COLUMN_TOTAL_VAT = "TOTAL_TVA";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_LAST_SIGNATURE = "LAST_SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    /**
     * The order here sets the indexes used by generate: 0 id, 1 note id, 2 document number, 3 VAT
     * string, 4 date, 5 total, 6 running total, 7 perpetual running total, 8 to 10 the signature
     * fields.
     */
    private static String[] COLUMNS = {
            COLUMN_ID, COLUMN_ID_NOTE,
            COLUMN_N_DOCUMENT, COLUMN_TOTAL_VAT,
            COLUMN_DATE, COLUMN_TOTAL,
            COLUMN_CUMUL_TOTAL, COLUMN_CUMUL_TOTAL_PERPETUAL,
            COLUMN_SIGNATURE, COLUMN_FIRST_SIGNATURE,
            COLUMN_LAST_SIGNATURE
    };

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    TotalTicketHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    /**
     * There is no IF NOT EXISTS, so when the table already exists this throws and the exception is
     * only logged.
     */
    private void initialize() {
        String nf525TotalTicket = " CREATE TABLE " + TABLE
                + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ID_NOTE + " INTEGER, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_N_DOCUMENT + " TEXT, "
                + COLUMN_TOTAL + " REAL, "
                + COLUMN_CUMUL_TOTAL + " REAL, "
                + COLUMN_CUMUL_TOTAL_PERPETUAL + " REAL, "
                + COLUMN_TOTAL_VAT + " TEXT, "
                + COLUMN_SIGNATURE + " TEXT, "
                + COLUMN_FIRST_SIGNATURE + " TEXT, "
                + COLUMN_LAST_SIGNATURE + " TEXT)";

        try {
            activity.myDataBase.execSQL(nf525TotalTicket);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }


    /**
     * Unlike the period rows, this restores all three signature fields. A date that fails to parse
     * leaves the current time, and only VAT entries with exactly six comma-separated fields are
     * kept.
     */
    public TotalTicket generate(Cursor cursor) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = TotalPeriod.dateFormat.parse(cursor.getString(4));
            calendar.setTime(date);
        } catch (ParseException e) {
            Log.e(TABLE, "ParseException", e);
        }
        ArrayList<NoteTaxe> vatList = new ArrayList<>();
        String[] vat = cursor.getString(3).split(";");
        for (String v : vat) {
            String[] w = v.split(",");
            if (w.length == 6) {
                vatList.add(new NoteTaxe(w));
            }
        }
        TotalTicket totalTicket = new TotalTicket(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), calendar, cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), vatList);
        totalTicket.setSignature(cursor.getString(8));
        totalTicket.setFirstSignature(cursor.getString(9));
        totalTicket.setLastSignature(cursor.getString(10));
        return totalTicket;
    }

    /**
     * Matches ID_NOTE, not _id, and returns the first matching row or null.
     */
    public TotalTicket get(long id) {
        String selection = COLUMN_ID_NOTE + " = " + id;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, selection, null, null, null, null, null);
        TotalTicket totalTicket = null;
        if (cursor.moveToFirst()) {
            totalTicket = generate(cursor);
        }
        cursor.close();
        return totalTicket;
    }

    /**
     * Returns the new _id, or -1 if the insert fails.
     */
    public long insert(TotalTicket tp) {
        long id;
        ContentValues values = new ContentValues();
        String last_signature = "";
        double last_ttc = 0;
        double last_perpetual = 0;
        // With an empty table, the defaults stay as "", 0 and 0, so the first row starts the chain
        // with flag "N" and running sums equal to its own total.
        Cursor cursor = myDataBase.rawQuery(" SELECT " + COLUMN_SIGNATURE + "," + COLUMN_CUMUL_TOTAL + "," + COLUMN_CUMUL_TOTAL_PERPETUAL + " FROM " + TABLE + " ORDER BY " + COLUMN_ID + " DESC LIMIT 1 ", null);
        if (cursor.moveToFirst()) {
            last_signature = cursor.getString(0);
            last_ttc = cursor.getDouble(1);
            last_perpetual = cursor.getDouble(2);
        }
        cursor.close();
        tp.setLastSignature(last_signature);
        tp.setFirstSignature(tp.getLastSignature().isEmpty() ? "N" : "O");
        // Signing happens before the running sums are computed, and those sums are written only to
        // the row, not set on tp.
        tp.setSignature(RSASignatureGenerator.total_ticket(activity.myContext, tp));
        values.put(COLUMN_ID_NOTE, tp.getIdTicket());
        values.put(COLUMN_N_DOCUMENT, tp.getnDocument());
        values.put(COLUMN_TOTAL_VAT, tp.getTaxesString());
        values.put(COLUMN_DATE, tp.getDate());
        values.put(COLUMN_TOTAL, tp.getTotal());
        // The running total adds the signed ticket total, while the perpetual total adds its
        // absolute value. For example, previous sums of 100 and 150 with a ticket of -20 give 80
        // and 170.
        values.put(COLUMN_CUMUL_TOTAL, last_ttc + tp.getTotal());
        values.put(COLUMN_CUMUL_TOTAL_PERPETUAL, last_perpetual + Math.abs(tp.getTotal()));
        values.put(COLUMN_SIGNATURE, tp.getSignature());
        values.put(COLUMN_LAST_SIGNATURE, tp.getLastSignature());
        values.put(COLUMN_FIRST_SIGNATURE, tp.getFirstSignature());

        id = myDataBase.insert(TABLE, null, values);

        if (id > 0) {
            AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "insert is called / " + id);
        }
        return id;
    }

    /**
     * Deletes every row, which also restarts both running sums and the signature chain at the next
     * insert.
     */
    public void reset() {
        myDataBase.delete(TABLE, null, null);
    }

    /**
     * Holds public fields only and has no behavior. Because the class is not static, each instance
     * needs an enclosing TotalTicketHelper.
     */
    public class TotalTicketCursor {
        public long id;
        public long idNote;
        public String nTva;
        public double htUnit;
        public float repartition;
        public double htTotal;
        public float rate;
        public double discountTotal;
        public double ttcTotal;
        public double ttcUnit;
    }
}
