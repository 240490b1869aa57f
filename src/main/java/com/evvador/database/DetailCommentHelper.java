/*
 * Keeps free-text comments tied to a product and rubric in a "comments" table and suggests the
 * most frequent ones. add stores each use as a new row, so repeats count; get groups identical
 * texts to rank them by how often they were stored.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Orderable;

import java.util.ArrayList;

public class DetailCommentHelper {

    private static  String COLUMN_ID = "_id";
    private static  String COLUMN_VALUE = "VALUE";
    private static  String COLUMN_ID_PRODUCT = "PRODUCT";
    private static  String COLUMN_ID_RUBRIC = "RUBRIC";
    private static  String DETAIL_COMMENTS = "comments";
    private SQLiteDatabase myDataBase;

    DetailCommentHelper(_MainDatabaseHelper db){
        this.myDataBase = db.myDataBase;
        initialize();
    }

    /**
     * CREATE TABLE fails once the table exists; the error is only logged.
     */
    private void initialize(){

        String creationQuery = "";
        creationQuery += "CREATE TABLE " + DETAIL_COMMENTS + " (";
        creationQuery += COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        creationQuery += COLUMN_VALUE + " TEXT, ";
        creationQuery += COLUMN_ID_PRODUCT + " INTEGER, ";
        creationQuery += COLUMN_ID_RUBRIC + "  INTEGER)";
        try{
            myDataBase.execSQL(creationQuery);
        }
        catch (SQLException sqle){
            Log.e("comments", "SQLException", sqle);
        }
    }

    /**
     * Matches rows for either the product id or the rubric, groups identical texts and returns at
     * most five, most frequent first; the LIMIT rides inside the orderBy argument. For example "no
     * salt" stored three times and "spicy" once gives ["no salt", "spicy"].
     */
    public ArrayList<String> get(Orderable orderable){
        ArrayList<String> comments = new ArrayList<>();
        String[] columns = new String[]{COLUMN_VALUE, "COUNT(_id) count"};
        String[] args = new String[]{ String.valueOf(orderable.getId()), String.valueOf(orderable.getRubric())};
        String where = COLUMN_ID_PRODUCT + " = ? OR " + COLUMN_ID_RUBRIC + " = ?";
        String limit = "count DESC LIMIT 5";


        Cursor cursor = myDataBase.query(DETAIL_COMMENTS, columns, where, args, COLUMN_VALUE, null, limit);

        if(cursor.moveToFirst()) {
            do {
                comments.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return comments;
    }

    /**
     * Returns true when SQLiteDatabase.insert yields a positive row ID; it returns -1 on failure.
     */
    public boolean add(Orderable orderable, String content){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_PRODUCT, orderable.getId());
        values.put(COLUMN_ID_RUBRIC, orderable.getRubric());
        values.put(COLUMN_VALUE, content);
        return myDataBase.insert(DETAIL_COMMENTS, null, values) > 0;
    }
}
