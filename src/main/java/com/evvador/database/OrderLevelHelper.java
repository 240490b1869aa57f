/*
 * Mirrors a list of order levels received as a JSON array, each level with an ID, a name and a
 * color. insert empties the table and refills it from the array, get returns all levels sorted by
 * ID, and delete removes the rows with a given level ID.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.OrderLevel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLevelHelper{

    public static final String TAG = "ClientAddresseHelper";

    private SQLiteDatabase myDataBase;
    private static final String TABLE = "order_levels";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_COLOR = "COLOR";

    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_COLOR
    };

    OrderLevelHelper(_MainDatabaseHelper databaseHelper) {
        this.myDataBase = databaseHelper.myDataBase;
        initialize();
    }

    private void initialize() {
        try {
            // ID holds the level id from the JSON, separate from the local _id key, and has no
            // unique constraint, so a level repeated in the array is stored twice.
            String sqlQuery =
                    "CREATE TABLE " + TABLE + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_COLOR + " TEXT)";

            this.myDataBase.execSQL(sqlQuery);

        } catch(SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }


    public void delete(long idOrderLevel){
        // Removes every row carrying that level ID, including repeated ones.
        myDataBase.delete(TABLE, COLUMN_ID + " = " + idOrderLevel, null);
    }

    public void insert(JSONArray jsonArray){

        // Supprime toutes les valeurs
        myDataBase.delete(TABLE, null, null);

        try {
            // A JSONException on any element ends the loop. The table has already been emptied and
            // earlier elements stay inserted, so a malformed third element leaves only the first
            // two levels.
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is parsed again from its string form, so an element that is not a
                // JSON object makes this throw.
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_ID, jsonObject.getLong("id"));
                cv.put(COLUMN_NAME, jsonObject.getString("name"));
                cv.put(COLUMN_COLOR, jsonObject.getString("hexadecimal"));
                // SQLiteDatabase.insert returns -1 on failure. The failure is logged and the loop
                // moves on to the next element.
                boolean insert = myDataBase.insert(TABLE, null, cv) >= 0;

                if(!insert){
                    Log.e(TAG, "insert " + jsonObject.getLong("id") + " : an error occurred");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e.getMessage());
        }
    }


    // Lire un curseur
    private OrderLevel generate(Cursor cursor){
        // Indexes 0 to 2 follow COLUMNS (ID, NAME, COLOR), so the cursor must come from a query
        // that projects COLUMNS, as get does.
        return new OrderLevel(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2)
        );
    }


    /**
     * Levels come back sorted by the JSON level ID, not by insertion order. An empty table gives
     * an empty list.
     */
    public ArrayList<OrderLevel> get(){

        ArrayList<OrderLevel> orderLevelArrayList = new ArrayList<>();
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                null,
                null,
                null,
                null,
                COLUMN_ID
        );

        if (cursor.moveToFirst()) {
            do {
                OrderLevel orderLevel = generate(cursor);
                orderLevelArrayList.add(orderLevel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return orderLevelArrayList;
    }
}
