/*
 * Creates the product_gallery table on the database taken from the given _MainDatabaseHelper, then
 * upserts rows from a JSON array in one transaction. ID_PRODUCT is unique and inserts use INSERT
 * OR REPLACE, so there is at most one row per product and the last one seen wins.
 */
package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGalleryHelper {
    private static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_IMAGE_LINK = "IMAGE_LINK";
    public static final String TABLE = "product_gallery";
    private static String[] COLUMNS = {
            COLUMN_ID_PRODUCT,
            COLUMN_IMAGE_LINK,
    };

    private _MainDatabaseHelper activity;
    private SQLiteDatabase myDataBase;

    private static final String TAG = "ProductGalleryHelper";

    ProductGalleryHelper(_MainDatabaseHelper activity){
        this.activity = activity;
        // The handle is read once here, so initialize and insert both use this same connection.
        this.myDataBase = activity.myDataBase;
        try {
            initialize();
        } catch (SQLException e) {
            Log.e("product_gallery", "SQLException", e);
        }
    }

    private void initialize(){
        Log.d(TAG,"initialize() is called");
        try {
        // Without IF NOT EXISTS, execSQL throws when the table already exists, and the catch below
        // only logs it.
        String DATABASE_CREATE_CUSTOMER_TABLE = "CREATE TABLE "
                + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ID_PRODUCT + " INTEGER, "
                + COLUMN_IMAGE_LINK + " TEXT, "
                + "CONSTRAINT unique_product UNIQUE (" + COLUMN_ID_PRODUCT + ")"
                + ")";

            myDataBase.execSQL(DATABASE_CREATE_CUSTOMER_TABLE);

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper","SQLException",e);
        }
    }

    public void insert(JSONArray array){
        Log.d(TAG,"insert() is called");

        myDataBase.beginTransactionNonExclusive();
        SQLiteStatement stmt = null;
        try {

        // One compiled statement serves every element, and its bindings are cleared after each
        // execute.
        stmt = myDataBase
                .compileStatement(" INSERT OR REPLACE INTO " + TABLE
                        + " ( "
                        + COLUMN_ID_PRODUCT + ", "
                        + COLUMN_IMAGE_LINK + ") VALUES (?,?)");

        JSONObject o;
        for(int i = 0; i < array.length(); i++){
            try {
                // An element missing id_product or image_base64_small is logged and skipped while
                // the others still commit. For example, two items with id 5 leave only the second
                // one's value.
                o = new JSONObject(array.get(i).toString());
                stmt.bindLong(1,o.getLong("id_product"));
                stmt.bindString(2,o.getString("image_base64_small"));
                stmt.execute();
                stmt.clearBindings();

            } catch (JSONException e) {
                Log.e(TAG, "JSONException " +e.getMessage());
            }
        }

        // Reached only if no other exception escapes the loop; otherwise endTransaction rolls back
        // every row inserted so far.
        myDataBase.setTransactionSuccessful();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            myDataBase.endTransaction();
        }
    }
}
