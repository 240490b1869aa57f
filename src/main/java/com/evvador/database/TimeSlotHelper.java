/*
 * Keeps a local copy of time slots received as JSON, identified by their server ID. insert
 * replaces the whole table with the array's content, and the get methods turn rows back into
 * TimeSlot objects through a single cursor-to-object mapper. The table is created when the helper
 * is built, and a failure is logged if it already exists.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.TimeSlot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlotHelper {
    public static final String TAG = "TimeSlotHelper";
    private static final String TABLE = "time_slots";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_HOUR_BEGIN = "HOUR_BEGIN";
    private static final String COLUMN_HOUR_END = "HOUR_END";
    /**
     * The order matters: generate reads columns by position (0 ID, 1 NAME, 2 HOUR_BEGIN, 3
     * HOUR_END).
     */
    private static String[] COLUMNS = {"ID", "NAME", "HOUR_BEGIN", "HOUR_END"};



    private SQLiteDatabase myDataBase;

    TimeSlotHelper(_MainDatabaseHelper databaseHelper) {
        myDataBase = databaseHelper.myDataBase;
        initialize();
    }

    private void initialize() {
        try {
            myDataBase.execSQL("CREATE TABLE " +
                    TABLE + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_HOUR_BEGIN + " TEXT, " +
                    COLUMN_HOUR_END + " TEXT)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Deletes by server ID, not by the local _id.
     */
    public void delete(long id){
        myDataBase.delete(TABLE, COLUMN_ID+" = " + id, null);
    }



    /**
     * Every row is deleted before parsing, so the array fully replaces the table. Any element
     * missing id, name, hour_begin or hour_end throws JSONException, which stops the loop and
     * keeps only the slots inserted so far. A failed insert is logged and the loop goes on.
     */
    public void insert(JSONArray array){
        myDataBase.delete(TABLE, null, null);

        JSONObject ts;
        try {
            for (int i = 0; i < array.length(); i++) {
                ts = new JSONObject(array.get(i).toString());

                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, ts.getLong("id"));
                values.put(COLUMN_NAME, ts.getString("name"));
                values.put(COLUMN_HOUR_BEGIN, ts.getString("hour_begin"));
                values.put(COLUMN_HOUR_END, ts.getString("hour_end"));


                long id = myDataBase.insert(TABLE, null, values);
                if (id < 0) {
                    Log.e(TAG,"insert "+ts.getLong("id")+" : an error occurred");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,"JSONException : " + e.getMessage());
        }
    }

    /**
     * Expects a cursor positioned on a row with the column order of COLUMNS.
     */
    private TimeSlot generate(Cursor cursor) {
        return new TimeSlot(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3));
    }

    /**
     * Ordered by name as text, so an empty table yields an empty list.
     */
    public ArrayList<TimeSlot> get() {
        ArrayList<TimeSlot> entries = new ArrayList<>();

        Cursor cursor = myDataBase.query(TABLE, COLUMNS, null, null, null, null, COLUMN_NAME);
        if (cursor.moveToFirst()) {
            do {
                entries.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return entries;
    }

    /**
     * Matches the server ID; returns null when nothing matches, and if several rows share the ID
     * the last one read is returned.
     */
    public TimeSlot get(long id) {
        TimeSlot timeSlot = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + "=" + id, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                timeSlot = generate(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return timeSlot;
    }



}
