/*
 * Stores assets in a SQLite table named "assets" on the database owned by a _MainDatabaseHelper,
 * creating the table when the helper is built. Assets are looked up and marked used by their
 * reference text. insertAll replaces the whole table with the unused assets parsed from a JSON
 * array, going through insert for each row and delete to empty the table first.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Asset;

import org.json.JSONArray;
import org.json.JSONException;

public class AssetHelper{

    public static final String TAG = "AssetDBHelper";

    public static final String TABLE = "assets";

    private static String COLUMN_ID ="_id";
    private static String COLUMN_REFERENCE ="REFERENCE";
    private static String COLUMN_EXPIRATION ="EXPIRATION";
    private static String COLUMN_POINT_OF_SALE="POINT_OF_SALE";
    private static String COLUMN_AMOUNT ="AMOUNT";
    private static String COLUMN_PRIVACY = "PRIVACY";
    private static String COLUMN_USED = "USED";

    /**
     * The order here fixes the cursor indices read in getAsset: 0 id, 1 reference, 2 expiration, 3
     * point of sale, 4 amount, 5 privacy, 6 used.
     */
    private static String [] COLUMNS = {COLUMN_ID, COLUMN_REFERENCE, COLUMN_EXPIRATION, COLUMN_POINT_OF_SALE, COLUMN_AMOUNT, COLUMN_PRIVACY, COLUMN_USED};


    private _MainDatabaseHelper activity;
    private SQLiteDatabase myDataBase;

    AssetHelper(_MainDatabaseHelper activity){
        this.activity = activity;
        // The connection is copied once here, so every later query uses the database the parent
        // held at construction time.
        myDataBase = activity.myDataBase;
        try{
            initialize();
        } catch (SQLException e) {
            Log.e("assets", "SQLException", e);
        }
    }

    private void initialize(){
        try{
            String req = " CREATE TABLE "+ TABLE + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    // référence de l'asset
                    + COLUMN_REFERENCE + " TEXT, "
                    + COLUMN_EXPIRATION + " TEXT, "
                    + COLUMN_POINT_OF_SALE + " INTEGER, "
                    // montant de l'asset
                    + COLUMN_AMOUNT + " REAL, "
                    + COLUMN_PRIVACY + " INTEGER, "
                    // définit si l'asset a déjà été utilisé (1) ou non (0)
                    + COLUMN_USED + " INTEGER"
                    + ")";


            // There is no IF NOT EXISTS, so when the table already exists the SQLException is
            // logged below and the existing table and its rows are kept.
            activity.myDataBase.execSQL(req);

        }catch(SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Updates every row with that reference. It returns true only when at least one row matched,
     * so an unknown reference gives false.
     */
    public boolean setUsed(String asset, boolean value){
        ContentValues values = new ContentValues();
        int intValue = 0;
        if(value) intValue = 1;
        values.put(COLUMN_USED, intValue);
        // The reference is bound as an argument rather than concatenated into the where clause.
        int test = myDataBase.update(TABLE, values, COLUMN_REFERENCE+" = ?", new String[]{asset});
        if(test>0) return true;
        else return false;
    }

    /**
     * Returns null when no row has this reference. If several rows match, only the first one the
     * cursor returns is used.
     */
    public Asset getAsset(String ref){
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_REFERENCE + " = ?", new String[]{ref}, null, null, null);
        Asset asset = null;
        if (cursor.moveToFirst()) {
            asset = new Asset(cursor.getString(1),
                    cursor.getString(2),
                    cursor.getDouble(4),
                    cursor.getLong(3),
                    cursor.getInt(5),
                    (cursor.getInt(6)==1));
        }
        cursor.close();
        return asset;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long insert(Asset asset) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AMOUNT, asset.getAmount());
        values.put(COLUMN_EXPIRATION, asset.getExpiration());
        values.put(COLUMN_POINT_OF_SALE, asset.getPointOfSale());
        values.put(COLUMN_PRIVACY, asset.getPrivacy());
        values.put(COLUMN_REFERENCE, asset.getReference());
        values.put(COLUMN_USED, asset.isUsed() ? 1 : 0);

        long test = myDataBase.insert(TABLE, null, values);

        return test;
    }


    /**
     * Rows are replaced, not merged. For example, two incoming assets, one used and one not, leave
     * a single row. The method returns true even when entries fail to parse.
     */
    public boolean insertAll(JSONArray assets){
        delete();
        // on remplace tous les assets par ceux reçus
        for(int i=0;i<assets.length();i++){
            try {
                Asset asset = new Asset(assets.getJSONObject(i));
                // si il est déjà utilisé, je ne l'insère même pas !
                if(!asset.isUsed()){
                    insert(asset);
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, and the loop goes on with the next one.
                Log.e(TAG, "JSONException "+e.getMessage());
            }
        }
        return true;
    }

    private void delete(){
        // A null where clause removes every row.
        myDataBase.delete(AssetHelper.TABLE, null, null);
    }

}
