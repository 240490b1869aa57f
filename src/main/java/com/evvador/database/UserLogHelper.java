/*
 * Keeps the users in a SQLite table named logs, with name, password, profile id, reference and
 * default flag for each. insert replaces the table as a whole from a JSON array. Lookups by id,
 * reference or password build a UserLog through generate, which also fetches the user's profile
 * from profileHelper. The constructor creates the table and adds the newer columns, ignoring the
 * errors that occur once they exist.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.logs.UserLog;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogHelper {

    public static String TAG = "UserLogHelper";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_FIRSTNAME = "FIRSTNAME";
    private static final String COLUMN_LASTNAME = "LASTNAME";
    public static final String COLUMN_ID_PROFILE = "ID_PROFILE";
    private static final String COLUMN_PASSWORD = "PASSWORD";
    private static final String COLUMN_REFERENCE = "REFERENCE";
    private static final String COLUMN_IS_DEFAULT = "IS_DEFAULT";
    /**
     * generate reads by these indexes: 0 ID, 1 first name, 2 last name, 3 password, 4 profile id,
     * 5 default flag, 6 reference.
     */
    public static String[] COLUMNS = {COLUMN_ID, COLUMN_FIRSTNAME, COLUMN_LASTNAME, COLUMN_PASSWORD, COLUMN_ID_PROFILE, COLUMN_IS_DEFAULT, COLUMN_REFERENCE};
    private SQLiteDatabase myDataBase;

    private _MainDatabaseHelper activity;

    UserLogHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    /**
     * Each statement has its own try, so a failure in one does not skip the others. Once the table
     * and columns exist, all three throw and only log on each construction.
     */
    private void initialize() {

        try {
            String temp_log = "CREATE TABLE logs ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_FIRSTNAME + " TEXT, " + COLUMN_LASTNAME + " TEXT, " + COLUMN_PASSWORD + " TEXT, " + COLUMN_ID_PROFILE + " INTEGER)";
            myDataBase.execSQL(temp_log);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException " + e.getMessage());
        }
        try {
            myDataBase.execSQL("ALTER TABLE logs ADD COLUMN " + COLUMN_REFERENCE + " TEXT");
        } catch (SQLException e) {
            Log.e(TAG, "SQLException " + e.getMessage());
        }
        try {
            myDataBase.execSQL("ALTER TABLE logs ADD COLUMN " + COLUMN_IS_DEFAULT + " INTEGER");
        } catch (SQLException e) {
            Log.e(TAG, "SQLException " + e.getMessage());
        }
    }

    /**
     * A null array leaves the stored users as they are. Otherwise all rows are deleted first, and
     * a JSONException partway through leaves only the users inserted before it.
     */
    public void insert(JSONArray logs) throws JSONException {
        if (logs == null)
            return;
        this.delete();
        for (int v = 0; v < logs.length(); v++) {
            JSONObject js_log = new JSONObject(logs.get(v).toString());
            UserLog newValue = new UserLog(js_log);
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, newValue.getId());
            values.put(COLUMN_FIRSTNAME, newValue.getFirstname());
            values.put(COLUMN_LASTNAME, newValue.getLastName());
            values.put(COLUMN_REFERENCE, newValue.getReference());
            values.put(COLUMN_PASSWORD, newValue.getPassword());
            // generate treats only 1 as true, so a NULL in this column, read by getInt as 0, means
            // not default.
            values.put(COLUMN_IS_DEFAULT, newValue.isDefault() ? 1 : 0);
            // Every UserLog must have a profile here, or this line throws.
            values.put(COLUMN_ID_PROFILE, newValue.getProfile().getId());
            myDataBase.insert("logs", null, values);
        }
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete() {
        int v = myDataBase.delete("logs", null, null);
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "delete() is called / n = " + v);
        return v;
    }

    public boolean hasUserWithReference() {
        // The comparison with '' is never true for NULL in SQL, so only rows with a non-empty
        // reference count.
        Cursor cursor = myDataBase.query("logs", COLUMNS, COLUMN_REFERENCE + " != '' ", null, null, null, COLUMN_ID);
        boolean data = cursor.moveToFirst();
        cursor.close();
        Log.e(TAG, "hasUserWithReference is called / " + data);
        return data;
    }

    public ArrayList<UserLog> get() {
        ArrayList<UserLog> myProfile = new ArrayList<>();
        Cursor cursor = myDataBase.query("logs", COLUMNS, null, null, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                myProfile.add(this.generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myProfile;
    }

    public boolean isEmpty() {
        boolean current = false;
        // Returns true only when the table has no rows at all.
        Cursor cursor = myDataBase.query("logs", COLUMNS, null, null, null, null, COLUMN_ID);
        if (!cursor.moveToFirst()) {
            current = true;
        }
        cursor.close();
        return current;
    }

    public UserLog getByReference(String reference) {
        Log.d(TAG, "getByReference is called / " + reference);
        UserLog temp = null;
        String[] arg = {reference};
        // Returns the match with the lowest ID when several rows share the reference, or null when
        // none match.
        Cursor cursor = myDataBase.query("logs", COLUMNS, "REFERENCE = ?", arg, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            temp = this.generate(cursor);
        }
        cursor.close();
        return temp;
    }

    public UserLog get(long id) {
        UserLog temp = null;
        String[] arg = {String.valueOf(id)};
        Cursor cursor = myDataBase.query("logs", COLUMNS, "ID = ?", arg, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            temp = this.generate(cursor);
        }
        cursor.close();
        return temp;
    }

    private UserLog generate(Cursor cursor) {
        // Makes one extra profile lookup for each row, so get() runs one profile query per user.
        return new UserLog(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(6), cursor.getInt(5) == 1, activity.profileHelper.get(cursor.getLong(4)));
    }

    /**
     * Matches the stored PASSWORD value exactly and returns the match with the lowest ID, or null
     * when none match.
     */
    public UserLog get(String p) {
        UserLog temp = null;
        String[] arg = {p};
        Cursor cursor = myDataBase.query("logs", COLUMNS, "PASSWORD = ?", arg, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            temp = this.generate(cursor);
        }
        cursor.close();
        return temp;
    }

}
