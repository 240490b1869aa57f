/*
 * Keeps a local SQLite copy of sale methods and maps rows back to SaleMethod objects. The
 * constructor creates the table and then adds three later columns one by one. insert syncs from a
 * JSONArray: all rows are first set to ARCHIVE 2, then each incoming sale method updates its row
 * by ID or is inserted. Methods missing from the feed stay at 2, so getAll with archive -1 and
 * hasSmKeyboard leave them out.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.SaleMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleMethodHelper {

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_SALE_METHOD = "N_SALE_METHOD";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";
    private static final String COLUMN_AUTO_OPEN = "AUTO_OPEN";
    private static final String COLUMN_WAITING_TO_CASH = "WAITING_TO_CASH";
    private static final String COLUMN_ENABLE_ORDER = "ENABLE_ORDER";
    private static final String COLUMN_ENABLE_SHIPPING = "ENABLE_SHIPPING";
    private static final String COLUMN_KEYBOARD_INFO = "KEYBOARD_INFO";
    private SQLiteDatabase myDataBase;

    /**
     * generate reads by position: 0 ID, 1 name, 2 archive, 3 auto open, 4 keyboard info, 5 waiting
     * to cash, 6 enable order, 7 enable shipping.
     */
    public static String[] COLUMNS = { COLUMN_ID, COLUMN_SALE_METHOD, COLUMN_ARCHIVE, COLUMN_AUTO_OPEN, COLUMN_KEYBOARD_INFO, COLUMN_WAITING_TO_CASH,
            COLUMN_ENABLE_ORDER, COLUMN_ENABLE_SHIPPING };

    public SaleMethodHelper(_MainDatabaseHelper database){
        myDataBase = database.myDataBase;
        initialize();
    }



    /**
     * CREATE TABLE throws once the table exists and the exception is only logged. The table it
     * creates lacks the last three columns, which come only from the ALTER TABLE statements below.
     */
    private void initialize() {
        try {
            myDataBase.execSQL(" CREATE TABLE sale_methods " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_ID+" INTEGER, "+COLUMN_SALE_METHOD+" TEXT, " +
                    ""+COLUMN_AUTO_OPEN+" INTEGER, "+COLUMN_ARCHIVE+" INTEGER, "+COLUMN_KEYBOARD_INFO+" INTEGER)");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }

        try {
            // Each statement has its own try, so a column already present does not stop the
            // statements after it. Rows created before these columns exist hold NULL.
            myDataBase.execSQL(" ALTER TABLE sale_methods ADD COLUMN "+COLUMN_ENABLE_SHIPPING+" INTEGER ");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }
        try {
            myDataBase.execSQL(" ALTER TABLE sale_methods ADD COLUMN "+COLUMN_ENABLE_ORDER+" INTEGER ");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }
        try {
            myDataBase.execSQL(" ALTER TABLE sale_methods ADD COLUMN "+COLUMN_WAITING_TO_CASH+" INTEGER ");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }
    }

    /**
     * Returns true when at least one sale method with ARCHIVE 0 has KEYBOARD_INFO greater than 0.
     * Only the row count is used; the values themselves are not read.
     */
    public boolean hasSmKeyboard(){
        boolean hasKeyboard;
        Cursor cursor = myDataBase.query("sale_methods", new String[] { COLUMN_KEYBOARD_INFO }, COLUMN_KEYBOARD_INFO + " > 0 AND "+COLUMN_ARCHIVE+" = 0",
                null, null, null, null);
        hasKeyboard = cursor.getCount() > 0;

        cursor.close();
        return hasKeyboard;
    }



    private SaleMethod generate(Cursor cursor)
    {
        SaleMethod to;
        // Flags count as true only when stored as exactly 1. Keyboard info at position 4 is passed
        // as a long.
        to = new SaleMethod(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1, cursor.getInt(5) == 1, cursor.getLong(4),cursor.getInt(6) == 1, cursor.getInt(7) == 1 );

        return to;
    }

    /**
     * Builds the where clause as text. Archive -1 gives ARCHIVE below 2, any other value gives an
     * exact match, and enableOrder appends a test for 1. For example, archive 0 with enableOrder
     * true gives ARCHIVE = 0 AND ENABLE_ORDER = 1. Results are sorted by name.
     */
    public List<SaleMethod> getAll(int archive, boolean enableOrder) {
        List<SaleMethod> tos = new ArrayList<>();
        String limit = COLUMN_ARCHIVE+" < 2";
        if(archive != -1){
            limit = COLUMN_ARCHIVE+" = "+archive;
        }
        if(enableOrder)
            limit += " AND "+COLUMN_ENABLE_ORDER+" = 1 ";
        Cursor cursor = myDataBase.query("sale_methods", COLUMNS, limit, null, null, null, COLUMN_SALE_METHOD);

        if (cursor.moveToFirst()) {
            do {
                SaleMethod to = generate(cursor);
                tos.add(to);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tos;
    }

    /**
     * Matches the ID column and returns null when the sale method is absent. No ARCHIVE filter is
     * applied.
     */
    public SaleMethod get(long anId) {
        String limit = COLUMN_ID + " = ?";
        String[] motif = new String[]{""+anId};
        Cursor cursor = myDataBase.query("sale_methods", COLUMNS, limit, motif, null, null, null);
        SaleMethod to = null;
        if (cursor.moveToFirst())
            to = generate(cursor);

        cursor.close();
        return to;
    }

    public boolean insert(JSONArray data) throws JSONException {

        ContentValues cv = new ContentValues();
        // Every row gets ARCHIVE 2 before the loop, so any sale method missing from the array
        // keeps 2 afterwards.
        cv.put(COLUMN_ARCHIVE, 2);

        myDataBase.update("sale_methods", cv, null, null);
        for(int i = 0; i < data.length();i++) {
            JSONObject o = new JSONObject(data.get(i).toString());

            SaleMethod l = new SaleMethod(o);

            cv = new ContentValues();
            cv.put(COLUMN_ID, l.getId());
            cv.put(COLUMN_SALE_METHOD, l.getName());
            // Incoming rows get 1 or 0 here, replacing the 2 set above for each method present in
            // the array.
            cv.put(COLUMN_ARCHIVE, l.isArchived() ? 1: 0);
            cv.put(COLUMN_ENABLE_ORDER, l.isEnableOrder() ? 1: 0);
            cv.put(COLUMN_ENABLE_SHIPPING, l.isEnableShipping() ? 1: 0);
            cv.put(COLUMN_WAITING_TO_CASH, l.isWaitingWhenCash() ? 1: 0);
            cv.put(COLUMN_AUTO_OPEN, l.isAutoOpen() ? 1: 0);
            cv.put(COLUMN_KEYBOARD_INFO, l.getKeyboardInfo());

            // When no row matches the ID, update returns 0 and the row is inserted. An insert
            // failure returns false at once, with earlier methods already written and later ones
            // skipped.
            if(myDataBase.update("sale_methods", cv, COLUMN_ID + " = ?", new String[]{""+l.getId()}) == 0) {
                if(myDataBase.insert("sale_methods", null, cv) == -1)
                    return false;
            }
        }
        return true;
    }

}
