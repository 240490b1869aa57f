/*
 * Stores client addresses received as JSON in the client_addresses_v2 table and reads them back as
 * Addresse objects. insert replaces the rows of one client with the array contents, or every row
 * when no client id is given. getForClient and get look rows up by client or by address ID and
 * build each result through generate; delete removes rows by address ID. The table is keyed by a
 * local _id, while ID holds the address id taken from the JSON.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.clients.Addresse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAddresseHelper {

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_POSTAL = "POSTAL";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_PROFESSIONAL = "PROFESSIONAL";
    private static final String COLUMN_POSITION = "POSITION";
    private static final String COLUMN_COMMENT = "COMMENT";

    /**
     * generate reads by these indexes: POSITION is 8 and COMMENT is 9, even though the table
     * declares COMMENT before POSITION.
     */
    private static String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_ID_CLIENT,
            COLUMN_NAME,
            COLUMN_ADDRESS,
            COLUMN_POSTAL,
            COLUMN_CITY,
            COLUMN_COUNTRY,
            COLUMN_PROFESSIONAL,
            COLUMN_POSITION,
            COLUMN_COMMENT
    };

    private static final String ADDRESSES = "client_addresses_v2";
    private static final String TAG = "ClientAddresseHelper";

    private SQLiteDatabase myDataBase;

    /**
     * The database handle is shared with _MainDatabaseHelper; the table is created on
     * construction.
     */
    ClientAddresseHelper(_MainDatabaseHelper mainDatabaseHelper) {
        myDataBase = mainDatabaseHelper.myDataBase;
        initialize();
    }

    private void initialize() {
        // create the table
        try {
            String table_req = "CREATE TABLE " + ADDRESSES + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_ID_CLIENT + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_ADDRESS + " TEXT, " +
                    COLUMN_POSTAL + " TEXT, " +
                    COLUMN_CITY + " TEXT, " +
                    COLUMN_COUNTRY + " TEXT, " +
                    COLUMN_PROFESSIONAL + " INTEGER, " +
                    COLUMN_COMMENT + " TEXT, " +
                    COLUMN_POSITION + " TEXT)";
            // On later runs the table exists, so this throws and the error is only logged.
            this.myDataBase.execSQL(table_req);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public void delete(long id) {
        myDataBase.delete(ADDRESSES, COLUMN_ID + " = " + id, null);
    }

    public void insert(JSONArray array, long id_client) {
        // A client id of 0 or less leaves where null, so the delete empties the whole table;
        // insert(array, 42) clears only client 42 first.
        String where = null;
        if (id_client > 0) {
            where = COLUMN_ID_CLIENT + " = " + id_client;
        }

        myDataBase.delete(ADDRESSES, where, null);

        JSONObject obj;
        try {
            for (int i = 0; i < array.length(); i++) {
                // Each element is parsed again from its string form, so an element can be a
                // JSONObject or a string holding JSON.
                obj = new JSONObject(array.get(i).toString());

                ContentValues cv = new ContentValues();
                // A missing key throws a JSONException that ends the loop: the deleted rows stay
                // gone and only the earlier elements remain inserted. POSITION is never written,
                // so it stays null.
                cv.put(COLUMN_ID, obj.getLong("id"));
                cv.put(COLUMN_ID_CLIENT, obj.getLong("id_client"));
                cv.put(COLUMN_NAME, obj.getString("denomination"));
                cv.put(COLUMN_ADDRESS, obj.getString("address"));
                cv.put(COLUMN_POSTAL, obj.getString("postal"));
                cv.put(COLUMN_CITY, obj.getString("city"));
                cv.put(COLUMN_COUNTRY, obj.getString("country"));
                cv.put(COLUMN_PROFESSIONAL, obj.getInt("professional"));
                cv.put(COLUMN_COMMENT, obj.getString("comment"));

                if (myDataBase.insert(ADDRESSES, null, cv) < 0) {
                    Log.e(TAG, "insert " + obj.getLong("id") + " : an error occurred");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e.getMessage());
        }
    }

    private Addresse generate(Cursor cursor) {

        // The comment at index 9 goes before the flag; professional is true only when the stored
        // value is 1.
        return new Addresse(cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(9),
                cursor.getInt(7) == 1);
    }

    /**
     * Returns an empty list when the client has no rows.
     */
    public ArrayList<Addresse> getForClient(long id_client) {
        ArrayList<Addresse> results = new ArrayList<>();

        String selection = COLUMN_ID_CLIENT + " = " + id_client;

        Cursor cursor = this.myDataBase.query(ADDRESSES, COLUMNS, selection, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                results.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return results;
    }

    /**
     * Returns null when no row matches; with duplicate IDs, the cursor's first row wins.
     */
    public Addresse get(long id) {
        Addresse addresse = null;

        String selection = COLUMN_ID + " = " + id;

        Cursor cursor = this.myDataBase.query(ADDRESSES, COLUMNS, selection, null, null, null, null);
        if (cursor.moveToFirst()) {
            addresse = generate(cursor);
        }
        cursor.close();

        return addresse;
    }
}
