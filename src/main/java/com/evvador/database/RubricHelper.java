/*
 * Keeps a local SQLite copy of rubrics and reads it back as Rubric objects, each with its TVA code
 * fetched through the main helper's tvaCodeHelper. The constructor creates the table if it is
 * missing. insert syncs the table from a JSONArray: it first marks every row with ARCHIVE 2, then
 * updates or inserts each incoming rubric, so rubrics missing from the feed keep the value 2. The
 * list readers filter on ARCHIVE to hide those rows, and favorite keeps a single favorite ID.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Rubric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RubricHelper {

    public static String TAG = "RubricHelper";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_DECIMALS = "DECIMALS";
    private static final String COLUMN_NAME = "N_RUBRIC";
    private static final String COLUMN_ABREGE = "A_RUBRIC";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";
    private static final String COLUMN_FAVORITE = "FAVORITE";
    private static final String COLUMN_ID_TVA_CODE = "ID_TVA_CODE";
    private static final String COLUMN_EXCLUDED = "EXCLUDED";
    private static final String COLUMN_HEXADECIMAL = "HEXA_COLOR";

    /**
     * generate relies on this order, and the column list written out in getForSaleMethod must keep
     * the same positions.
     */
    public static String[] COLUMNS = { COLUMN_ID, COLUMN_NAME, COLUMN_ID_TVA_CODE, COLUMN_FAVORITE, COLUMN_ARCHIVE, COLUMN_ABREGE, COLUMN_DECIMALS, COLUMN_HEXADECIMAL, COLUMN_EXCLUDED };

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    RubricHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        this.myDataBase = activity.myDataBase;
        initialize();
    }

    /**
     * Runs each time the helper is built. Once the table exists, CREATE TABLE throws and the
     * exception is only logged.
     */
    private void initialize() {
        try {
            myDataBase.execSQL("CREATE TABLE rubrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_ID+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_ID_TVA_CODE+" INTEGER, " +
                    ""+COLUMN_ABREGE+" TEXT, "+COLUMN_ARCHIVE+" INTEGER, "+COLUMN_FAVORITE+" INTEGER, "+COLUMN_EXCLUDED+" INTEGER, "+COLUMN_DECIMALS+" INTEGER, "+COLUMN_HEXADECIMAL+" TEXT)");
        } catch (SQLException e) {
            Log.e("rubrics", "SQLException", e);
        }
    }

    /**
     * Returns rubrics, ordered by short name, that are not archived and have at least one
     * non-archived product priced for the given sale method. The three-table join yields one row
     * per matching product price, and GROUP BY on the rubric ID collapses these to one row per
     * rubric.
     */
    public List<Rubric> getForSaleMethod(long anId) {
        List<Rubric> rubrics = new ArrayList<>();
        String [] param = {anId+""};
        Cursor cursor = myDataBase.rawQuery(" SELECT r."+COLUMN_ID+", r."+COLUMN_NAME+", r."+COLUMN_ID_TVA_CODE+", r."+COLUMN_FAVORITE+", r."+COLUMN_ARCHIVE+", r."+COLUMN_ABREGE+"," +
                " r."+COLUMN_DECIMALS+", r."+COLUMN_HEXADECIMAL+", r."+COLUMN_EXCLUDED+" FROM rubrics r, products p, products_prices pp " +
                " WHERE r."+COLUMN_ID+" = p.ID_RUBRIC AND pp.ID_SALE_METHOD = ? AND pp.ID_PRODUCT = p.ID AND r."+COLUMN_ARCHIVE+" = 0 AND p.ARCHIVE = 0 " +
                " GROUP BY r."+COLUMN_ID+" ORDER BY r."+COLUMN_ABREGE+" ", param);

        if (cursor.moveToFirst()) {
            do {
                rubrics.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rubrics;
    }

    /**
     * An archive of -1 selects ARCHIVE 0 and 1 and leaves out the rows set to 2 by insert. Any
     * other value selects that exact value, so 2 returns only those stale rows.
     */
    public List<Rubric> getAll(int archive) {
        List<Rubric> rubrics = new ArrayList<>();
        String limit = "";
        String [] param = null;
        if(archive != -1)
        {
            limit = COLUMN_ARCHIVE+" = ?";
            param = new String[] { archive+"" };
        }
        else
        {
            limit = COLUMN_ARCHIVE+" < 2";
        }
        Cursor cursor = myDataBase.query("rubrics", COLUMNS, limit, param, null, null, COLUMN_ABREGE);

        if (cursor.moveToFirst()) {
            do {
                rubrics.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rubrics;
    }

    /**
     * Matches the ID column, not _id, and returns null when the rubric is absent. Unlike the list
     * readers, it does not filter on ARCHIVE.
     */
    public Rubric get(long anId){
        String limit =  COLUMN_ID + " = ?";
        String[] motif = new String[]{""+anId};
        Cursor cursor = myDataBase.query("rubrics", COLUMNS, limit, motif, null, null, COLUMN_ABREGE);
        Rubric rubric = null;
        if (cursor.moveToFirst())
            rubric = generate(cursor);
        cursor.close();
        return rubric;
    }

    private Rubric generate(Cursor cursor)
    {
        Rubric rubric;
        // Positions follow COLUMNS: 0 ID, 1 name, 5 short name, 2 TVA code id, 3 favorite, 4
        // archive kept as an int, 7 colour, 6 decimals, 8 excluded.
        rubric = new Rubric(cursor.getInt(0), cursor.getString(1), cursor.getString(5), activity.tvaCodeHelper.get(cursor.getLong(2)),cursor.getInt(3) == 1, cursor.getInt(4), cursor.getString(7), cursor.getInt(6), cursor.getInt(8) == 1);
        return rubric;
    }

    /**
     * Clears FAVORITE on all rows first. After a call with true, only rows with that ID are
     * marked; after a call with false, no row is left marked. Returns true when some row has that
     * ID.
     */
    public boolean favorite(long anId, boolean favorite)
    {
        // reset la table
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FAVORITE, 0);
        myDataBase.update("rubrics", cv, null, null);
        cv = new ContentValues();
        cv.put(COLUMN_FAVORITE, favorite ? 1 : 0);
        return myDataBase.update("rubrics", cv, COLUMN_ID + " = " + anId, null) > 0;
    }

    public boolean insert(JSONArray data) throws JSONException {

        // Marking every row with 2 before the loop is what flags the rubrics absent from the
        // incoming array.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ARCHIVE, 2);
        myDataBase.update("rubrics", cv, null, null);
        for(int i = 0; i < data.length();i++) {
            JSONObject o = new JSONObject(data.get(i).toString());

            Rubric r = new Rubric(o);
            // The stored row is read before the update so the local favorite flag survives. A
            // rubric stored as favorite stays favorite after a resync, and a new one starts at 0.
            Rubric stored = get(r.getId());
            cv = new ContentValues();
            cv.put(COLUMN_ID, r.getId());
            cv.put(COLUMN_NAME, r.getName());
            cv.put(COLUMN_ABREGE, r.getShortName());
            cv.put(COLUMN_ARCHIVE, r.getArchived());
            cv.put(COLUMN_ID_TVA_CODE, r.getTvaCode().getId());
            cv.put(COLUMN_HEXADECIMAL, r.getHexadecimal());
            cv.put(COLUMN_DECIMALS, r.getDecimals());
            cv.put(COLUMN_EXCLUDED, r.isExcluded() ? 1 : 0);
            cv.put(COLUMN_FAVORITE, stored != null && stored.isFavorite() ? 1 : 0);
            // Update then insert: when no row has this ID, update returns 0 and a row is inserted.
            // A failed insert returns false at once, leaving earlier rubrics written and later
            // ones unprocessed.
            if(myDataBase.update("rubrics", cv, COLUMN_ID + " = ?", new String[]{r.getId() + ""}) == 0) {
                if(myDataBase.insert("rubrics", null, cv) == -1)
                    return false;
            }
        }

        return true;
    }
}
