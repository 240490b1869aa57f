/*
 * Keeps a local copy of permission definitions (ID, name, description) in a "permissions" table.
 * insert replaces the whole table with the contents of a JSON array, and get reads the rows back
 * as UserPermission objects ordered by ID, either all of them or only those in a given list of
 * IDs.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.logs.UserPermission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionHelper {



    private SQLiteDatabase myDataBase;
    private static String COLUMN_ID = "ID";
    private static String COLUMN_NAME = "NAME";
    private static String COLUMN_DESCRIPTION = "DESCRIPTION";
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_DESCRIPTION };

    PermissionHelper(_MainDatabaseHelper activity)
    {
        this.myDataBase = activity.myDataBase;
        initialize();
    }

    private void initialize()
    {
        try{
            String CREATE_TABLE = "CREATE TABLE permissions ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_ID+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_DESCRIPTION+" TEXT)";
            myDataBase.execSQL(CREATE_TABLE);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public ArrayList<UserPermission> get(String user_permissions)
    {
        ArrayList<UserPermission> perms = new ArrayList<>();
        Cursor c;
        String where = null;
        // The string is pasted into the IN clause as it is, so it must already be a
        // comma-separated list such as "1,4,7"; null skips the filter and returns every
        // permission.
        if(user_permissions != null) {
            where = COLUMN_ID + " IN ("+user_permissions+") ";
        }
        c = myDataBase.query("permissions", COLUMNS, where, null, null, null, COLUMN_ID);
        if (c.moveToFirst()) {
            do {
                // Column positions follow COLUMNS: 0 ID, 1 name, 2 description.
                UserPermission perm = new UserPermission(c.getInt(0), c.getString(1),c.getString(2));
                perms.add(perm);
            } while (c.moveToNext());
        }
        c.close();
        return perms;
    }

    public void insert(JSONArray perms) throws JSONException
    {
        // The table is emptied first, so afterwards it holds only this array's entries; if an
        // object lacks "id", "name" or "description", getLong/getString throw and only the entries
        // before it remain.
        myDataBase.delete("permissions", null, null);

        for(int i = 0; i < perms.length(); i++) {
            ContentValues cv = new ContentValues();
            JSONObject json = new JSONObject(perms.get(i).toString());
            cv.put(COLUMN_ID, json.getLong("id"));
            cv.put(COLUMN_NAME, json.getString("name"));
            cv.put(COLUMN_DESCRIPTION, json.getString("description"));
            myDataBase.insert("permissions", null, cv);
        }
    }

}
