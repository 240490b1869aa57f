/*
 * Stores payment means in a local SQLite table and turns its rows back into PaymentMean objects.
 * The constructor takes the open database from _MainDatabaseHelper and tries to create the table
 * on every start; when the table already exists the error is only logged. insert first sets
 * ARCHIVE to 2 on every row, then updates or inserts each JSON entry by its ID while keeping the
 * local favorite flag. Entries missing from the new list therefore stay at 2 and are filtered out
 * by get(boolean), which returns the rest sorted by name.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMeanHelper {

    public static final String PAYMENT_MEANS = "payment_means";


    //fields
    public static String COLUMN_ID = "ID";
    private static String COLUMN_TRIGGER_CASH_DRAWER = "MONEY";
    public static String COLUMN_NAME = "N_PAYMENT_MEAN";
    private static String COLUMN_VALUES = "VALUES_LIST";
    private static String COLUMN_FAVORITE = "FAVORITE";
    private static String COLUMN_ARCHIVE = "ARCHIVE";

    private SQLiteDatabase myDataBase;
    /**
     * generate reads columns by position 0 to 5 in this order, so reordering this array changes
     * what each PaymentMean field receives.
     */
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_FAVORITE, COLUMN_ARCHIVE, COLUMN_TRIGGER_CASH_DRAWER, COLUMN_VALUES };

    PaymentMeanHelper(_MainDatabaseHelper activity)
    {
        this.myDataBase = activity.myDataBase;
        initialize();
    }

    private void initialize()
    {
        // Create table payment means
        try{
            // _id is the local row key; ID holds the payment mean's own identifier and is not
            // unique in the schema, so insert's update-then-insert is what keeps one row per ID.
            String CREATE_TABLE_PAYMENT_MEANS = " CREATE TABLE "+PAYMENT_MEANS+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_TRIGGER_CASH_DRAWER+" NUMERIC, "+COLUMN_ARCHIVE+" INTEGER, "+COLUMN_FAVORITE+" INTEGER, "+COLUMN_ID+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_VALUES+" TEXT) ";
            myDataBase.execSQL(CREATE_TABLE_PAYMENT_MEANS);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public ArrayList<PaymentMean> get(boolean favorites)
    {
        ArrayList<PaymentMean> payments = new ArrayList<>();
        Cursor c;

        ArrayList<String> conditions = new ArrayList<>();
        // ARCHIVE 2 is the mark insert puts on entries that the latest list did not resend; values
        // below 2 are still listed.
        conditions.add(COLUMN_ARCHIVE+" < 2");

        if(favorites) {
            conditions.add(COLUMN_FAVORITE+" = 1");
        }
        c = myDataBase.query(PAYMENT_MEANS, COLUMNS, Tools.implode(" AND ", conditions), null, null, null, COLUMN_NAME);
        if (c.moveToFirst()) {
            do {
                payments.add(generate(c));
            } while (c.moveToNext());
        }
        c.close();
        return payments;
    }

    /**
     * When several rows share the same ID, the loop keeps the last one read.
     */
    private PaymentMean get(long id)
    {
        PaymentMean pm = null;
        Cursor c = myDataBase.query(PAYMENT_MEANS, COLUMNS, COLUMN_ID+" = "+id, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                pm = generate(c);
            } while (c.moveToNext());
        }
        c.close();
        return pm;
    }

    private PaymentMean generate(Cursor c)
    {
        // Positions follow COLUMNS: 0 ID, 1 name, 2 favorite, 3 archive, 4 cash drawer, 5 value
        // list; only a stored 1 becomes true, so an archive value of 0 gives false.
        PaymentMean pm = new PaymentMean(c.getInt(0), c.getString(1), (c.getInt(2) == 1), (c.getInt(3) == 1), (c.getInt(4) == 1),  Tools.explodeFloat(c.getString(5)));

        return pm;
    }

    public boolean setFavoritePaymentMean(long id, boolean favorite){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FAVORITE, (favorite ? 1 : 0));
        String [] args={String.valueOf(id)};
        // Returns false when no row carries that ID; insert later copies this flag forward, so it
        // survives a resync.
        return myDataBase.update(PAYMENT_MEANS, cv, COLUMN_ID+" = ?",args)  > 0;
    }

    public boolean insert(JSONArray updated) throws JSONException
    {
        ContentValues cv = new ContentValues();
        // Marks every row as dropped before the loop; each entry present in the array is rewritten
        // below with its real archive value.
        cv.put(COLUMN_ARCHIVE, 2);
        myDataBase.update(PAYMENT_MEANS, cv, null, null);
        for(int i = 0; i < updated.length(); i++) {
            JSONObject json = new JSONObject(updated.get(i).toString());

            PaymentMean pm = new PaymentMean(json);
            // The stored row is read before being overwritten so its favorite flag can be carried
            // over; a new ID gets 0.
            PaymentMean pmdb = get(pm.getId());

            cv = new ContentValues();
            cv.put(COLUMN_ID, pm.getId());
            cv.put(COLUMN_NAME, pm.getName());
            cv.put(COLUMN_ARCHIVE, pm.getArchived());
            cv.put(COLUMN_TRIGGER_CASH_DRAWER, pm.canTriggerCashDrawer() ? 1 : 0);
            // The values are joined with ";" and split again by Tools.explodeFloat in generate.
            cv.put(COLUMN_VALUES, Tools.implodeFloat(";", pm.getValues()));
            cv.put(COLUMN_FAVORITE, (pmdb != null && pmdb.isFavorite()) ? 1 : 0);
            // update returns the number of rows changed; 0 means the ID is new, so the row is
            // inserted instead.
            if (myDataBase.update(PAYMENT_MEANS, cv, COLUMN_ID + " = ?", new String[]{String.valueOf(pm.getId())}) == 0) {
                long rowid = myDataBase.insert(PAYMENT_MEANS, null, cv);
                if(rowid == -1) {
                    // Stops at the first failed insert: entries already handled keep their new
                    // data, while entries after it keep ARCHIVE 2 and disappear from get(boolean).
                    return false;
                }

            }
        }
        return true;
    }

}
