/*
 * Records which products are marked as favorites in the products_favorite table, which has a
 * unique index so each product ID appears at most once. favorite(id, true) inserts a row stamped
 * with Tools.now(), and favorite(id, false) deletes it, so a product is a favorite exactly when
 * its row exists.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.tools.Tools;

public class ProductFavoriteHelper {

    public static String TABLE = "products_favorite";
    public static String COLUMN_ID = "ID";
    public static String COLUMN_DATE = "DATE";
    public static String COLUMN_FAVORITE = "FAVORITE";
    public static String TAG = "ProductFavoriteHelper";
    public static String[] COLUMNS = {COLUMN_ID, COLUMN_FAVORITE, COLUMN_DATE};

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    ProductFavoriteHelper(_MainDatabaseHelper activity)
    {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    private void initialize()
    {
        try{
            String CREATE_TABLE = "CREATE TABLE "+TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_ID+" INTEGER, "+ COLUMN_DATE+" TEXT, "+COLUMN_FAVORITE+" INTEGER)";
            myDataBase.execSQL(CREATE_TABLE);
            // Both statements share one try, so when CREATE TABLE throws, the index statement is
            // not reached either.
            String INDEXT_USERNAME = " CREATE UNIQUE INDEX idx_id_product_favorite ON "+TABLE+" ("+COLUMN_ID+"); ";
            myDataBase.execSQL(INDEXT_USERNAME);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean favorite(long pID, boolean bool) {

        if(bool) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_FAVORITE, 1);
            cv.put(COLUMN_ID, pID);
            cv.put(COLUMN_DATE, Tools.now());
            // With the unique index, marking a product that is already a favorite makes
            // SQLiteDatabase.insert catch the constraint error and return -1, so the existing row
            // and its date are kept.
            myDataBase.insert(TABLE, null, cv);
        }else{
            myDataBase.delete(TABLE, COLUMN_ID+" = ?", new String[]{String.valueOf(pID)});
        }
        // Returns true whatever the insert or delete did; callers cannot tell whether a row
        // changed.
        return true;
    }
}
