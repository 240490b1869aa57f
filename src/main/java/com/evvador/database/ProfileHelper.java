/*
 * Stores user profiles in a local SQLite table named profiles and turns its rows back into
 * UserProfile objects. The constructor takes the open database from _MainDatabaseHelper and
 * creates or extends the table before any query runs. Remote data arrives as a JSONArray that
 * replaces the whole table with one row per profile. The getters read rows back through generate,
 * which resolves each stored permissions string with the main helper's permissionHelper.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.logs.UserProfile;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHelper {
    private static final String PROFILES = "profiles";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_IS_DEFAULT = "IS_DEFAULT";
    private static final String COLUMN_ASK_PASSWORD = "ASK_PASSWORD";
    private static final String COLUMN_PERMISSIONS = "PERMISSIONS";

    /**
     * generate reads columns by position, so this order must hold: ID is 0, NAME 1, PERMISSIONS 2,
     * IS_DEFAULT 3 and ASK_PASSWORD 4.
     */
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PERMISSIONS, COLUMN_IS_DEFAULT, COLUMN_ASK_PASSWORD};
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    ProfileHelper(_MainDatabaseHelper activity) {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }


    /**
     * Both statements run on every construction. CREATE TABLE fails once the table exists and
     * ALTER TABLE fails once the column exists, and each failure is only logged, so a fresh
     * database and an upgraded one end with the same columns.
     */
    private void initialize() {
        try {
            myDataBase.execSQL("CREATE TABLE "+PROFILES+" ( _id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT, "+COLUMN_ID+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_PERMISSIONS+" TEXT, "+COLUMN_IS_DEFAULT+" INTEGER)");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }

        try {
            myDataBase.execSQL("ALTER TABLE "+PROFILES+" ADD COLUMN "+COLUMN_ASK_PASSWORD+" INTEGER");
        } catch (SQLException e) {
            Log.e(_MainDatabaseHelper.class.getSimpleName(), "SQLException", e);
        }
    }

    /**
     * Joins the logs table to profiles on the profile ID and returns true when at least one log
     * row belongs to a profile whose ASK_PASSWORD is 0. In SQL a NULL ASK_PASSWORD is not equal to
     * 0, so such profiles are not counted.
     */
    public boolean hasProfilesWithoutPassword()
    {
        boolean hasProfilesAskForPassword;
        String query = " SELECT l._id FROM logs l, "+PROFILES+" p WHERE p."+COLUMN_ID+" = l.ID_PROFILE AND "+COLUMN_ASK_PASSWORD+" = 0 ";
        Cursor cursor = myDataBase.rawQuery(query, null);
        hasProfilesAskForPassword = cursor.getCount() > 0;

        cursor.close();
        return hasProfilesAskForPassword;
    }
    /**
     * Replaces all profiles: the table is emptied first, then each array element is re-parsed as a
     * JSONObject and inserted. A failed row insert is not reported, and an empty array leaves the
     * table empty.
     */
    public void insert(JSONArray data) throws JSONException {
        AppSingleton.getInstance().database.profileHelper.remove();
        for(int i = 0; i < data.length();i++) {
            JSONObject o = new JSONObject(data.get(i).toString());
            insert(new UserProfile(o));
        }
    }

    /**
     * Booleans are stored as 1 or 0. Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long insert(UserProfile ps) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, ps.getId());
        contentValues.put(COLUMN_NAME, ps.getName());
        contentValues.put(COLUMN_IS_DEFAULT, ps.isDefault() ? 1 : 0);
        contentValues.put(COLUMN_ASK_PASSWORD, ps.isAskPassword() ? 1 : 0);
        contentValues.put(COLUMN_PERMISSIONS, ps.getPermissionsString());
        return myDataBase.insert(PROFILES, null, contentValues);
    }


    /**
     * Looks up by the profile ID column, not the _id key, and returns the first match, or null
     * when there is none.
     */
    public UserProfile get(long anId) {
        String limit =  COLUMN_ID + " = ?";
        String[] motif = new String[]{"" + anId};
        Cursor cursor = myDataBase.query(PROFILES, COLUMNS, limit, motif, null, null, COLUMN_ID);
        UserProfile ps = null;
        if (cursor.moveToFirst())
            ps = generate(cursor);

        cursor.close();
        return ps;
    }

    private UserProfile generate(Cursor cursor) {
        UserProfile ps;
        // IS_DEFAULT and ASK_PASSWORD count as true only when stored as exactly 1.
        ps = new UserProfile(cursor.getInt(0), cursor.getString(1), cursor.getInt(3) == 1, cursor.getInt(4) == 1,    activity.permissionHelper.get(cursor.getString(2)));

        return ps;
    }

    /**
     * Returns every profile sorted by ID, or an empty list when the table has no rows.
     */
    public ArrayList<UserProfile> get() {
        ArrayList<UserProfile> ps = new ArrayList<>();
        Cursor cursor = myDataBase.query(PROFILES, COLUMNS, null, null, null, null, COLUMN_ID);

        if (cursor.moveToFirst())
            do {
                ps.add(generate(cursor));
            } while (cursor.moveToNext());

        cursor.close();
        return ps;
    }

    public void remove()
    {
        // A null where clause matches every row, so this empties the table.
        myDataBase.delete(PROFILES, null, null);
    }
}
