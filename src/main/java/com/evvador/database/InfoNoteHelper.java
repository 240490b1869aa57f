/*
 * Keeps a local copy of info-note definitions and of the links that say which sale methods use
 * each note and whether the note is compulsory there. insert replaces the whole content of both
 * tables from a JSON array, and the getters rebuild InfoNote objects from the rows. get attaches
 * each note's full link list with one extra query per note, getInBySm returns only notes linked to
 * one sale method, and getInByID returns a single note without links. issetTable searches the
 * notes and note_details_infos tables for another note that already uses a given info value.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNoteHelper {

    /**
     * Link table between info notes and sale methods. Its ID_INFO_NOTE holds the note's ID column,
     * not the _id of infos_notes.
     */
    public static String INFOS_NOTES_SALE_METHODS = "infos_notes_sale_methods";
    private static String COLUMN_SM_ID = "_id";
    private static String COLUMN_SM_ID_INFO_NOTE = "ID_INFO_NOTE";
    private static String COLUMN_SM_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static String COLUMN_SM_IS_COMPULSORY = "IS_COMPULSORY";

    public static String INFOS_NOTES = "infos_notes";
    /**
     * ID keeps the identifier from the JSON data. The table's own _id is a separate autoincrement
     * key that no query here uses.
     */
    private static String COLUMN_ID = "ID";
    private static String COLUMN_NAME = "NAME";
    private static String COLUMN_IS_NUMERIC = "IS_NUMERIC";
    private static String COLUMN_IS_AVERAGE = "IS_AVERAGE";
    private static String COLUMN_ARCHIVE= "ARCHIVE";

    private _MainDatabaseHelper activity;
    private SQLiteDatabase myDataBase;
    public static String TAG = InfoNoteHelper.class.getSimpleName();


    public InfoNoteHelper(Context context, _MainDatabaseHelper mainDatabaseHelper) {
        this.myDataBase = mainDatabaseHelper.myDataBase;
        activity = mainDatabaseHelper;
        initialize();
    }

    /**
     * Each CREATE TABLE sits in its own try, so an already existing first table, which makes
     * SQLite throw, does not stop creation of the second.
     */
    private void initialize() {
        try {

            String sql = "CREATE TABLE " + INFOS_NOTES + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_IS_NUMERIC + " INTEGER, "+
                    COLUMN_IS_AVERAGE + " INTEGER, "+
                    COLUMN_ARCHIVE+ " INTEGER)";
            myDataBase.execSQL(sql);

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }


        try {

            String sql = "CREATE TABLE " + INFOS_NOTES_SALE_METHODS + " " +
                    "(" + COLUMN_SM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_SM_ID_INFO_NOTE + " INTEGER, " +
                    COLUMN_SM_ID_SALE_METHOD + " INTEGER, "+
                    COLUMN_SM_IS_COMPULSORY + " INTEGER)";
            myDataBase.execSQL(sql);

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }



    /**
     * Loads the links of one note, matched on its ID. Each SaleMethod is built from the link's
     * sale method id with null as second argument, every entry is marked active, and compulsory is
     * true only when the stored value is exactly 1.
     */
    private ArrayList<SaleMethodInfoNote> getSmIn(long id) {
        ArrayList<SaleMethodInfoNote> infoNotesSaleMethods = new ArrayList<>();

        String where = COLUMN_SM_ID_INFO_NOTE + " = ?";
        String[] whereArgs = {String.valueOf(id)};
        Cursor cursor = myDataBase.query(INFOS_NOTES_SALE_METHODS, new String[]{COLUMN_SM_ID_SALE_METHOD, COLUMN_SM_IS_COMPULSORY}, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                boolean isActive = true;

                SaleMethodInfoNote sminc = new SaleMethodInfoNote(isActive, new SaleMethod(cursor.getLong(0), null), cursor.getInt(1) == 1 ? true : false);
                infoNotesSaleMethods.add(sminc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return infoNotesSaleMethods;
    }

    public List<InfoNote> get(int archive_not_too) {
        List<InfoNote> infosNotes = new ArrayList<>();

        // insert writes archive as 0 or 1, so ARCHIVE < 2 keeps both archived and active notes.
        String where = COLUMN_ARCHIVE + " < " + 2;

        Cursor cursor =  myDataBase.query(INFOS_NOTES, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_IS_NUMERIC, COLUMN_IS_AVERAGE,COLUMN_ARCHIVE}, where, null, null, null, COLUMN_NAME);

        if (cursor.moveToFirst()) {
            do {

                // The note's ID is read once for the note and again to load its links, which costs
                // one extra query per row; results are sorted by NAME.
                InfoNote inc = new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1 ? true : false, cursor.getInt(3) == 1 ? true : false, cursor.getInt(4) == 1 ? true : false, getSmIn(cursor.getLong(0)));
                infosNotes.add(inc);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return infosNotes;
    }

    public ArrayList<InfoNote> getInBySm(long idSM) {
        ArrayList<InfoNote> infosNotes = new ArrayList<>();

        // Joins each note to its links and keeps those for the given sale method with ARCHIVE 0,
        // ordered by name. A note linked twice to the same sale method appears twice.
        String query = " SELECT " +
                "i." + InfoNoteHelper.COLUMN_ID + " , i." + InfoNoteHelper.COLUMN_NAME + ", i." + InfoNoteHelper.COLUMN_IS_NUMERIC + ", i." + InfoNoteHelper.COLUMN_IS_AVERAGE + ", i." + InfoNoteHelper.COLUMN_ARCHIVE + ", ism." + InfoNoteHelper.COLUMN_SM_IS_COMPULSORY +
                "   FROM " + InfoNoteHelper.INFOS_NOTES + " i, " + InfoNoteHelper.INFOS_NOTES_SALE_METHODS + " ism  " +
                " WHERE i." + InfoNoteHelper.COLUMN_ID + " = ism." + InfoNoteHelper.COLUMN_SM_ID_INFO_NOTE + " AND ism." + InfoNoteHelper.COLUMN_SM_ID_SALE_METHOD + " = ? AND i." + InfoNoteHelper.COLUMN_ARCHIVE + " = ? " +
                "ORDER BY i." + InfoNoteHelper.COLUMN_NAME + " ";

        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(idSM), String.valueOf(0)});
        if (cursor.moveToFirst()) {
            do {

                ArrayList<SaleMethodInfoNote> saleMethodsInfoNotes = new ArrayList<>();
                // The single link carries only the compulsory flag for this sale method. Its
                // SaleMethod is null, so callers must take the sale method from idSM.
                saleMethodsInfoNotes.add(new SaleMethodInfoNote(true, null, (cursor.getInt(5) == 1 ? true : false) ));



                InfoNote inc = new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1 ? true : false, cursor.getInt(3) == 1 ? true : false, cursor.getInt(4) == 1 ? true : false, saleMethodsInfoNotes);
                infosNotes.add(inc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return infosNotes;
    }


    public InfoNote getInByID(long idIn) {
        InfoNote in = null;

        String query = " SELECT " +
                "i." + InfoNoteHelper.COLUMN_ID + " , i." + InfoNoteHelper.COLUMN_NAME + ", i." + InfoNoteHelper.COLUMN_IS_NUMERIC + ", i." + InfoNoteHelper.COLUMN_IS_AVERAGE + ", i." + InfoNoteHelper.COLUMN_ARCHIVE +
                "   FROM " + InfoNoteHelper.INFOS_NOTES + " i  " +
                " WHERE i." + InfoNoteHelper.COLUMN_ID + " = ? ";

        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(idIn)});
        // Only the first matching row is used. The result is null when no note has this ID, and
        // its link list is null rather than empty.
        if (cursor.moveToFirst()) {
            in = new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1 ? true : false, cursor.getInt(3) == 1 ? true : false, cursor.getInt(4) == 1 ? true : false, null);
        }
        cursor.close();
        return in;
    }

    public void insert(JSONArray infosWithSaleMethodJSONArray) throws JSONException {
        // Both tables are emptied through the helper held by AppSingleton before any row is added,
        // so afterwards they hold only this array's notes. A JSONException midway leaves only the
        // notes processed before it.
        AppSingleton.getInstance().database.infoNoteHelper.remove();

        for (int i = 0; i < infosWithSaleMethodJSONArray.length(); i++) {

            JSONObject infoWithSaleMethodObject = new JSONObject(infosWithSaleMethodJSONArray.get(i).toString());

            InfoNote noteInfo = new InfoNote(infoWithSaleMethodObject);

            ContentValues initialValues = new ContentValues();
            initialValues.put(InfoNoteHelper.COLUMN_ID, noteInfo.getId());
            initialValues.put(InfoNoteHelper.COLUMN_NAME, noteInfo.getName());
            initialValues.put(InfoNoteHelper.COLUMN_IS_NUMERIC, noteInfo.isNumeric() ? 1 : 0);
            initialValues.put(InfoNoteHelper.COLUMN_IS_AVERAGE, noteInfo.isAverage() ? 1 : 0);
            initialValues.put(InfoNoteHelper.COLUMN_ARCHIVE, noteInfo.isArchived() ? 1 : 0);
            myDataBase.insert(INFOS_NOTES, null, initialValues);


            JSONArray smJsonArray = infoWithSaleMethodObject.getJSONArray("sale_methods");
            for (int l = 0; l < smJsonArray.length(); l++) {
                ContentValues contentValues = new ContentValues();

                JSONObject saleMethodJson = new JSONObject(smJsonArray.get(l).toString());
                SaleMethodInfoNote smIc = new SaleMethodInfoNote(saleMethodJson);

                // The link's note id is read from the JSON "id" field, while the note row took its
                // ID from InfoNote.getId(). The two must match for getSmIn and the joins to find
                // the links.
                contentValues.put(InfoNoteHelper.COLUMN_SM_ID_INFO_NOTE, infoWithSaleMethodObject.getLong("id"));
                contentValues.put(InfoNoteHelper.COLUMN_SM_ID_SALE_METHOD, smIc.getSaleMethod().getId());
                contentValues.put(InfoNoteHelper.COLUMN_SM_IS_COMPULSORY, smIc.isCompulsory() ? 1 : 0);

                myDataBase.insert(INFOS_NOTES_SALE_METHODS, null, contentValues);
            }
        }
    }

    public void remove() {

        // Deletes all rows of both tables. The AUTOINCREMENT _id counters keep counting from where
        // they were.
        myDataBase.delete(INFOS_NOTES, null, null);
        myDataBase.delete(INFOS_NOTES_SALE_METHODS, null, null);
    }

    /**
     * Returns the _id of a note that has LEVEL below 3, belongs to this sale method, is not
     * lastNoteId, and has a detail row for this info with exactly this value; it returns -99 when
     * there is none. The numbers are written straight into the SQL. For example, smId 4, infoId 9
     * and value 12 find a note of sale method 4 whose info 9 equals 12. Only the first matching
     * row is read.
     */
    public long issetTable (Context ctx, long smId,long infoId, int value , long lastNoteId ) {
        String query = " SELECT n._id " +
                " FROM note_details_infos nd, notes n " +
                " WHERE n.LEVEL < 3 AND nd.ID_NOTE = n._id AND n.ID_SALE_METHOD = " + smId + " AND nd.VALUE = "+value+" AND n._id != "+lastNoteId+
                " AND nd.ID_INFO_NOTE = "+infoId;

        long idNd = -99;
        Cursor cursor = myDataBase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            idNd = cursor.getLong(0);
        }
        cursor.close();
        return idNd;
    }


}
