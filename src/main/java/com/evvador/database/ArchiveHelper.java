/*
 * Keeps a register of archive files in nf525_fisc_archives, one row per archive, holding its date,
 * period label, file name, signature, synchronized flag and a total-period id. insert adds a row
 * and, on success, writes one of two trace operations depending on the closing flag. getLastRow
 * returns the id and signature of the newest row. get and getCursor read rows back as
 * ArchiveCursor objects through the shared generate mapper, and setSync sets a row's SYNCHRONIZED
 * flag to 1.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchiveHelper {

    // Table
    private static final String TABLE = "nf525_fisc_archives";
    // Champs de la table
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_FILE = "FILE";
    private static final String COLUMN_PERIOD = "PERIOD";
    private static final String COLUMN_ID_TOTAL_PERIOD = "ID_TOTAL_PERIOD";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

    /**
     * Column order fixes the indexes read in generate: 0 _id, 1 DATE, 2 PERIOD, 3 SIGNATURE, 4
     * FILE, 5 SYNCHRONIZED. ID_TOTAL_PERIOD is written by insert but is not in this array, so
     * ArchiveCursor never carries it.
     */
    private String[] COLUMNS = new String[] {COLUMN_ID, COLUMN_DATE, COLUMN_PERIOD, COLUMN_SIGNATURE, COLUMN_FILE, COLUMN_SYNCHRONIZED};

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    ArchiveHelper(_MainDatabaseHelper activity) {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    /**
     * CREATE TABLE is attempted on each construction. The error SQLite raises for an existing
     * table is logged, and the stored rows stay.
     */
    private void initialize() {
        try {
            activity.myDataBase.execSQL(" CREATE TABLE "
                    + TABLE
                    + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_DATE + " TEXT, "
                    + COLUMN_PERIOD + " TEXT, "
                    + COLUMN_SIGNATURE + " TEXT, "
                    + COLUMN_FILE + " TEXT, "
                    + COLUMN_SYNCHRONIZED + " INTEGER, "
                    + COLUMN_ID_TOTAL_PERIOD + " INTEGER"
                    + ")"
            );

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public boolean setSync(long id) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_SYNCHRONIZED, 1);

        String where = COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};

        int count = myDataBase.update(TABLE, values, where, whereArgs);
        return (count > 0);
    }

    /**
     * Matches the primary key, so at most one row comes back. Returns null when no row has id
     * idLine.
     */
    public ArchiveCursor get(long idLine) {

        String where = COLUMN_ID + " = " + idLine;

        Cursor c = myDataBase.query(TABLE, COLUMNS, where, null, null, null, COLUMN_ID);

        ArchiveCursor cur = null;

        if (c.moveToFirst())
            cur = generate(c);

        c.close();

        return cur;
    }
    
    /**
     * Maps only the cursor's current row, so callers must position the cursor first with
     * moveToFirst or moveToNext.
     */
    private ArchiveCursor generate(Cursor c) {
        ArchiveCursor cur = new ArchiveCursor();

        cur.idLine = c.getLong(0);
        cur.date = c.getString(1);
        cur.period = c.getString(2);
        cur.signature = c.getString(3);
        cur.file = c.getString(4);
        cur.isSynchronized = c.getInt(5);

        return cur;

    }

    /**
     * With cancelled == false, only rows with SYNCHRONIZED 0 are returned; with true, every row is
     * returned. Either way the rows come in _id order, and an empty result is an empty list, not
     * null.
     */
    public ArrayList<ArchiveCursor> getCursor(boolean cancelled) {

        String where = null;

        if (!cancelled)
            where = COLUMN_SYNCHRONIZED + " = 0";

        ArrayList<ArchiveCursor> archives = new ArrayList<>();
        Cursor c = myDataBase.query(TABLE, COLUMNS, where, null, null, null, COLUMN_ID);

        if (c.moveToFirst()) {

            do {
                archives.add(generate(c));
            } while (c.moveToNext());

        }

        c.close();

        return archives;
    }

    public class ArchiveCursor {
        public long idLine;
        public String date;
        public String file;
        public String period;
        public String signature;
        public int isSynchronized;
    }

    /**
     * Returns {id, signature} of the row with the highest _id, both as strings, or null when the
     * table is empty.
     */
    public String[] getLastRow() {
        String[] data = null;

        String query = " SELECT " + COLUMN_ID + ", " + COLUMN_SIGNATURE
                + " FROM "
                + TABLE
                + " ORDER BY " + COLUMN_ID + " DESC LIMIT 1 ";

        Cursor c = myDataBase.rawQuery(query, null);

        if(c.moveToFirst())
            data = new String[]{c.getString(0), c.getString(1)};

        c.close();
        return data;
    }

    /**
     * New archives start with SYNCHRONIZED 0, so they appear in getCursor(false) until setSync is
     * called with the id returned here.
     */
    public long insert(String archive_date, String fileName, long idTotalPeriod, String period, String signature, boolean closing) {

        ContentValues values = new ContentValues();
        long id;

        values.put(COLUMN_DATE, archive_date);
        values.put(COLUMN_FILE, fileName);
        values.put(COLUMN_PERIOD, period);
        values.put(COLUMN_ID_TOTAL_PERIOD, idTotalPeriod);
        values.put(COLUMN_SIGNATURE, signature);
        values.put(COLUMN_SYNCHRONIZED, 0);

        id = myDataBase.insert(TABLE, null, values);

        if (id > 0) {

            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", period);
            data.put("data_2", fileName);
            data.put("data_3", signature);

            // closing selects the trace operation: true records AUDIT_ARCHIVE_PERIOD and false
            // records AUDIT_ARCHIVE_EXERCICE. Both carry the same period, file name and signature
            // data, and neither is written when the insert fails.
            if (closing)
                _MainTracingManager.getInstance(activity.myContext).addOperation(activity.myContext, NF525_Operation.AUDIT_ARCHIVE_PERIOD, TracingDatabaseManager.getJsonLine(activity.myContext, NF525_Operation.AUDIT_ARCHIVE_PERIOD, data).toString());
            else
                _MainTracingManager.getInstance(activity.myContext).addOperation(activity.myContext, NF525_Operation.AUDIT_ARCHIVE_EXERCICE, TracingDatabaseManager.getJsonLine(activity.myContext, NF525_Operation.AUDIT_ARCHIVE_EXERCICE, data).toString());

        }

        return id;
    }

}
