/*
 * Keeps the VAT rates in a SQLite table that is replaced as a whole from a JSON array and read
 * back as TvaRate objects, either all of them or one by its ID.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.TvaRate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvaRateHelper {

    private static final String TABLE = "tva_rates";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "N_TVA_RATE";
    private static final String COLUMN_RATE = "P_TVA_RATE";
    /**
     * COLUMNS leaves out _id, so index 0 is the rate's own ID column and not the table key.
     */
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_RATE};
    private SQLiteDatabase myDataBase;

    TvaRateHelper(SQLiteDatabase myDataBase) {
        this.myDataBase = myDataBase;
        initialize();
    }

    /**
     * When the table already exists, the CREATE statement throws and the exception is only logged.
     */
    private void initialize() {
        try {
            String sheets_tva = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_RATE + " REAL)";
            myDataBase.execSQL(sheets_tva);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Clears the table first, so the array replaces all stored rates. A JSONException stops the
     * loop but keeps the rows already inserted: if element 3 of 5 fails, the table holds only the
     * first two.
     */
    public void insert(JSONArray data) {
        myDataBase.delete(TABLE, null, null);
        try {
            for (int v = 0; v < data.length(); v++) {
                // Each element is turned back into a string and parsed again, so every element
                // must be a JSON object.
                JSONObject json = new JSONObject(data.get(v).toString());
                TvaRate newValue = new TvaRate(json);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, newValue.getId());
                values.put(COLUMN_NAME, newValue.getName());
                values.put(COLUMN_RATE, newValue.getPercent());
                myDataBase.insert(TABLE, null, values);
            }
        } catch (JSONException e) {
            Log.e("_MainDatabaseHelper", "JSONException", e);
        }
    }

    private TvaRate generate(Cursor cursor) {
        // The rate column is REAL but is read as a float.
        return new TvaRate(cursor.getLong(0), cursor.getString(1), cursor.getFloat(2));
    }

    public List<TvaRate> get() {
        List<TvaRate> vatList = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                vatList.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vatList;
    }

    /**
     * Looks up by the rate's own ID column, not _id, and returns null when no row matches.
     */
    public TvaRate get(long id) {
        TvaRate tvaRate = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            tvaRate = generate(cursor);
        }
        cursor.close();
        return tvaRate;
    }
}
