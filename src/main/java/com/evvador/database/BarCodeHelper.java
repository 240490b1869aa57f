/*
 * Keeps product barcodes in a SQLite table named "barcodes" on the database owned by a
 * _MainDatabaseHelper, with one row per product id and barcode pair. insert replaces the barcode
 * set of each product it is given and leaves other products untouched. Lookups go in both
 * directions: getString joins a product's barcodes, and getProduct finds the product id for a
 * barcode.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BarCodeHelper {

    public static final String TABLE = "barcodes";

    private static String COLUMN_ID ="_id";
    private static String COLUMN_ID_PRODUCT ="ID_PRODUCT";
    private static String COLUMN_BARCODE = "BARCODE";



    private _MainDatabaseHelper activity;    private SQLiteDatabase myDataBase;

    BarCodeHelper(_MainDatabaseHelper activity){
        this.activity = activity;
        myDataBase = activity.myDataBase;
        try{
            initialize();
        } catch (SQLException e) {
            Log.e("nf_payments", "SQLException", e);
        }
    }

    /**
     * Without IF NOT EXISTS, creating the table again throws; the exception is logged and the
     * existing table stays.
     */
    private void initialize(){
        try{
            String req = " CREATE TABLE "+ TABLE + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    // identifiant du produit
                    + COLUMN_ID_PRODUCT + " INTEGER, "
                    // code-barres du produit
                    + COLUMN_BARCODE + " TEXT"

                    + ")";


            activity.myDataBase.execSQL(req);

        }catch(SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * True when the table holds at least one barcode row for any product.
     */
    public boolean exists()
    {
        Cursor c = myDataBase.query(BarCodeHelper.TABLE,
                new String[]{COLUMN_ID},
                null, null, null, null, null);
        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    private ArrayList<String> getArray(long id_product){

        ArrayList<String> barcodes = new ArrayList<>();

        // The numeric id is written straight into the where clause. Rows come back in cursor
        // order, and the list is empty when the product has no barcodes.
        Cursor c = myDataBase.query(BarCodeHelper.TABLE,
                new String[]{COLUMN_BARCODE},
                COLUMN_ID_PRODUCT+" = "+id_product, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                barcodes.add(c.getString(0));
            } while (c.moveToNext());
        }

        c.close();

        return barcodes;
    }

    /**
     * For example, barcodes "A" and "B" give "A;B", joined through Tools.implode.
     */
    public String getString(long id_product){
        return Tools.implode(";",getArray(id_product));
    }

    public long getProduct(String barcode){
        long result = -99;

        // LIKE makes the match case-insensitive for ASCII letters, and any % or _ inside the
        // barcode acts as a wildcard.
        Cursor c = myDataBase.query(BarCodeHelper.TABLE,
                new String[]{COLUMN_ID_PRODUCT},
                COLUMN_BARCODE+" LIKE ?", new String[]{String.valueOf(barcode)}, null, null, null);
        if (c.moveToFirst()) {
            // The loop keeps overwriting the result, so when several rows match, the product id of
            // the last row wins. When nothing matches, -99 is returned.
            do {
                result = c.getLong(0);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    public void insert(Hashtable<Long,ArrayList<String>> data){
        Enumeration<Long> e = data.keys();
        while(e.hasMoreElements()){
            long id_product = e.nextElement();
            // Clearing the product's old rows first makes the new list replace its previous
            // barcodes instead of adding to them.
            myDataBase.delete(BarCodeHelper.TABLE, COLUMN_ID_PRODUCT+" = "+id_product, null);
            for(int i=0;i<data.get(id_product).size();i++) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID_PRODUCT, id_product);
                values.put(COLUMN_BARCODE,data.get(id_product).get(i));
                myDataBase.insert(BarCodeHelper.TABLE, null, values);
            }
        }
    }

    public int remove(){
        // The "1" where clause deletes every row and makes the call return how many rows were
        // removed.
        return myDataBase.delete(BarCodeHelper.TABLE,"1",null);
    }
}
