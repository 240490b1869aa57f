/*
 * Records kitchen print events (type, address, note id, uuid and date) so that a repeat of the
 * same event can be detected. insert adds a row, and isset looks for a row with the same four key
 * values. Building the helper creates the table when it is missing and then purges old entries.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.KitchenHistory;
import com.evvador.datas.PrintHistory;

public class KitchenTracingHelper {

    private static final String TAG = "KitchenTracingHelper";
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static final String TABLE = "kitchen_history";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_UUID = "UUID";
    private static final String COLUMN_DATE = "DATE";

    /**
     * Type codes stored in TYPE. The purge in clear targets only rows whose type is at most
     * CANCEL.
     */
    public static final int PREPARE = 1;
    public static final int CANCEL = 2;

    KitchenTracingHelper(_MainDatabaseHelper mainDatabaseHelper) {
        myDataBase = mainDatabaseHelper.myDataBase;
        activity = mainDatabaseHelper;
        initialize();
    }

    private void initialize() {
        try {
            activity.myDataBase.execSQL(" CREATE TABLE "+TABLE+" ( " +
                    COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TYPE +" TEXT, " +
                    COLUMN_ADDRESS +" TEXT, " +
                    COLUMN_ID_NOTE +" INTEGER, " +
                    COLUMN_UUID +" TEXT, " +
                    COLUMN_DATE +" TEXT)");

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The purge runs on every construction, after the create attempt, so the table exists when
        // the delete runs.
        clear();
    }

    // Removes entries older than one day
    private int clear () {
        // For example, a row dated two days back with type PREPARE is deleted. A DATE that
        // SQLite's date() cannot parse gives NULL, and that row is kept.
        return myDataBase.delete(TABLE, " date("+COLUMN_DATE+") < date('now','-1 day') AND "+COLUMN_TYPE+" <= "+CANCEL+" ", null);
    }


    public long insert(KitchenHistory kitchenHistory){
        ContentValues values = new ContentValues();

        values.put(COLUMN_TYPE, kitchenHistory.getType());
        values.put(COLUMN_ADDRESS, kitchenHistory.getAddress());
        values.put(COLUMN_ID_NOTE, kitchenHistory.getIdNote());
        values.put(COLUMN_UUID, kitchenHistory.getUuid());
        values.put(COLUMN_DATE, PrintHistory.dateFormat.format(kitchenHistory.getDate()));

        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * True when at least one row matches all four values exactly. The ordering plays no part in
     * the answer.
     */
    public boolean isset(int type, String address, long idNote, String uuid){
        String [] columns = {COLUMN_ID};
        String where = COLUMN_TYPE+" = ? AND "+COLUMN_ADDRESS+" = ? AND "+COLUMN_ID_NOTE+" = ? AND "+COLUMN_UUID+" = ? ";
        String [] whereArgs = {String.valueOf(type), address, String.valueOf(idNote), uuid};

        Cursor cursor = myDataBase.query(TABLE , columns, where, whereArgs, null, null, COLUMN_ID);
        boolean isset = false;
        if (cursor.moveToFirst()) {
            isset = true;
        }
        cursor.close();
        return isset;
    }
}
