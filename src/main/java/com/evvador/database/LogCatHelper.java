/*
 * Writes filtered, sanitized log lines to the logcat_tracing_v8 table, returns them in batches of
 * 50 as JSON, and lets delete remove rows by id. Whether a line is kept depends on DEBUG_LEVEL,
 * which is read from the debug_level preference when the helper is built. The helper logs its own
 * calls through insert_D, so construction, get and delete each add a debug row when the level
 * allows it.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.LogCat;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;

import org.json.JSONArray;

public class LogCatHelper {

    public static String TAG   = LogCatHelper.class.getSimpleName();

    public static final  String  TABLE_LOGCAT  =  "logcat_tracing_v8";

    private static final  String  COLUMN_ID           =  "_id";
    private static final  String  COLUMN_DESCRIPTION  =  "DESCRIPTION";
    private static final  String  COLUMN_DATE         =  "DATE";
    private static final  String  COLUMN_TAG          =  "TAG";

    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_TAG,
            COLUMN_DESCRIPTION,
            COLUMN_DATE
    };

    private SQLiteDatabase myDataBase;

    /**
     * A level of 0 keeps nothing, 1 keeps errors only, and 2 keeps both errors and debug lines,
     * following the check in insert.
     */
    public int DEBUG_LEVEL = 0;
    private static final int TYPE_NOTHING = 0;
    private static final int TYPE_ERROR = 1;
    private static final int TYPE_DEBUG = 2;

    LogCatHelper(_MainDatabaseHelper mainDatabaseHelper) {
        DEBUG_LEVEL = LocalPreferenceManager.getInstance(mainDatabaseHelper.myContext).getInteger("debug_level", 0);
        myDataBase = mainDatabaseHelper.myDataBase;
        initialize();

    }

    private void initialize() {
        try {
            myDataBase.execSQL("CREATE TABLE "+TABLE_LOGCAT+" ("+
                    COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    COLUMN_DESCRIPTION+" TEXT, "+
                    COLUMN_TAG+" TEXT, "+
                    COLUMN_DATE +" TEXT)");

        } catch (SQLException e) {
            Log.e(TAG, "SQLException : "+ e.getMessage());
        }

        insert_D(TAG, "initialize() is called");
    }

    public void insert_E (String TAG, String message) {
        insert(TYPE_ERROR, TAG, message);
    }

    public void insert_D (String TAG, String message) {
        insert(TYPE_DEBUG, TAG, message);
    }

    private void insert ( int type, String TAG, String message) {
        // For example, with DEBUG_LEVEL 1, insert_E (type 1) is stored and insert_D (type 2) is
        // dropped.
        if (type <= DEBUG_LEVEL) {
            // Each run of characters other than ASCII letters and digits becomes one space, so
            // "SQLException : no table" is stored as "SQLException no table". Accented letters and
            // punctuation are lost.
            String description = message.replaceAll("[^a-zA-Z0-9]+", " ");
            String rtag = TAG.replaceAll("[^a-zA-Z0-9]+", " ");

            ContentValues initialValues = new ContentValues();

            initialValues.put(COLUMN_TAG, rtag);
            initialValues.put(COLUMN_DESCRIPTION, description);
            initialValues.put(COLUMN_DATE, Tools.now());
            myDataBase.insert(TABLE_LOGCAT, null, initialValues);
        }
    }

    public int delete(String n){
        // n is placed between the parentheses exactly as given, so it must be a comma-separated id
        // list such as "3,4,5". The method returns the number of deleted rows.
        int result = myDataBase.delete(TABLE_LOGCAT, COLUMN_ID+" IN ("+n+") ", null);
        insert_D(TAG, "delete() is called / n = "+result);
        return result;
    }

    public JSONArray get() {

        String orderBy = COLUMN_ID;//_id ASC
        // Reads the oldest 50 rows by _id. The positions read below follow COLUMNS: id, tag,
        // description, date.
        Cursor cursor = myDataBase.query(TABLE_LOGCAT, COLUMNS, null, null, null, null, orderBy, " 50 ");

        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                try {
                    LogCat lc = new LogCat(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    jsonArray.put(lc.writeJSON());
                } catch (IllegalStateException e) {
                    insert_E(TAG, "IllegalStateException : "+e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        insert_D(TAG, "get() is called / size = "+jsonArray.length());
        return jsonArray;
    }

}
