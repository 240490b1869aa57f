/*
 * Keeps one JSON document that describes the point of sale in a single-column table. insert clears
 * the table and stores the new JSON text, so normally only one row exists. get parses the first
 * row back and returns null when the table is empty or the stored text does not parse.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PointOfSaleHelper {

    private static String TAG = "PointOfSaleHelper";

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;
    private static String TABLE = "point_of_sale";

    PointOfSaleHelper(_MainDatabaseHelper activity){
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    private void initialize()
    {
        // Table holding the point of sale informations as JSON
        try{
            String CREATE_TABLE_USAGES = " CREATE TABLE "+TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, INFORMATIONS TEXT)";
            activity.myDataBase.execSQL(CREATE_TABLE_USAGES);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public boolean insert(JSONObject json)
    {
        // Deleting first means get, which reads only the first row, always sees the JSON passed
        // most recently.
        myDataBase.delete(TABLE, null, null);
        ContentValues cv = new ContentValues();
        cv.put("INFORMATIONS", json.toString());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so any positive id
        // counts as success.
        return myDataBase.insert(TABLE, null, cv) > 0;
    }

    public JSONObject get()
    {
        JSONObject point = null;
        Cursor c = myDataBase.query(TABLE, new String[]{"INFORMATIONS"}, null, null, null, null, null);
        if (c.moveToFirst()) {
            try {
                // A parse failure is logged and leaves point null, the same result as an empty
                // table.
                point = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
        c.close();
        return point;
    }

}
