/*
 * Caches client groups from JSON in the client_groups table and rebuilds Group objects from it.
 * insert empties the table, refills it from the array and logs failures through the logCatHelper
 * of the database held by AppSingleton. get lists every group or finds one by ID, and both go
 * through generate, which maps the projection indexes onto the Group constructor.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.clients.Group;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientGroupHelper {

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_DISCOUNT = "DISCOUNT";
    private static final String COLUMN_ENABLE_OVERDRAWN = "ENABLE_OVERDRAWN";
    private static final String COLUMN_POINT_VALUE = "POINT_VALUE";
    private static final String COLUMN_POINT_EXCESS = "POINT_EXCESS";
    private static final String COLUMN_CREDIT_EXCESS = "CREDIT_EXCESS";

    /**
     * Indexes used by generate: 0 ID, 1 NAME, 2 DISCOUNT, 3 ENABLE_OVERDRAWN, 4 POINT_VALUE, 5
     * POINT_EXCESS, 6 CREDIT_EXCESS.
     */
    private static String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_DISCOUNT,
            COLUMN_ENABLE_OVERDRAWN,
            COLUMN_POINT_VALUE,
            COLUMN_POINT_EXCESS,
            COLUMN_CREDIT_EXCESS
    };

    public static final String TAG = "ClientGroupHelper";
    public static final String GROUPS = "client_groups";

    private SQLiteDatabase myDataBase;

    /**
     * The database handle is shared with _MainDatabaseHelper; the table is created on
     * construction.
     */
    ClientGroupHelper(_MainDatabaseHelper mainDatabaseHelper) {
        myDataBase = mainDatabaseHelper.myDataBase;
        initialize();
    }

    private void initialize() {
        // create the table
        try {
            String table_req = "CREATE TABLE " + GROUPS + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_DISCOUNT + " REAL, " +
                    COLUMN_ENABLE_OVERDRAWN + " INTEGER, " +
                    COLUMN_POINT_VALUE + " REAL, " +
                    COLUMN_POINT_EXCESS + " REAL, " +
                    COLUMN_CREDIT_EXCESS + " REAL)";
            this.myDataBase.execSQL(table_req);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public void insert(JSONArray array) {

        // Runs before any parsing, so an empty array, or a JSONException on the first element,
        // leaves no groups at all.
        myDataBase.delete(GROUPS, null, null);

        JSONObject obj;
        try {
            for (int i = 0; i < array.length(); i++) {
                obj = new JSONObject(array.get(i).toString());

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_ID, obj.getLong("id"));
                cv.put(COLUMN_NAME, obj.getString("name"));
                // The discount is read with getInt, so a JSON value of 12.5 is stored as 12 in the
                // REAL column.
                cv.put(COLUMN_DISCOUNT, obj.getInt("discount"));
                cv.put(COLUMN_ENABLE_OVERDRAWN, obj.getInt("enable_overdrawn"));
                // The point and credit values arrive as strings and are parsed with Float.valueOf.
                // A non-numeric string throws NumberFormatException, which the JSONException
                // handler below does not catch.
                cv.put(COLUMN_POINT_VALUE, Float.valueOf(obj.getString("point_value")));
                cv.put(COLUMN_POINT_EXCESS, Float.valueOf(obj.getString("point_excess")));
                cv.put(COLUMN_CREDIT_EXCESS, Float.valueOf(obj.getString("credit_excess")));

                if (myDataBase.insert(GROUPS, null, cv) < 0) {
                    AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "insert " + obj.getLong("id") + " : an error occurred");
                }
            }
        } catch (JSONException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "JSONException : " + e.getMessage());
        }
    }

    private Group generate(Cursor cursor) {

        // Constructor order: the three floats from indexes 4, 5 and 6, then the discount from
        // index 2 as an int; overdrawn is true only when the stored value is 1.
        return new Group(cursor.getLong(0),
                cursor.getString(1),
                cursor.getFloat(4),
                cursor.getFloat(5),
                cursor.getFloat(6),
                cursor.getInt(2),
                cursor.getInt(3) == 1);
    }

    public ArrayList<Group> get() {
        ArrayList<Group> groups = new ArrayList<>();

        Cursor cursor = this.myDataBase.query(GROUPS, COLUMNS, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                groups.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return groups;
    }

    public Group get(long id) {
        Group group = null;

        // The id is bound as a parameter; returns null when no group matches.
        Cursor cursor = this.myDataBase.query(GROUPS, COLUMNS, "ID = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            group = generate(cursor);
        }
        cursor.close();

        return group;
    }
}
