/*
 * Stores, for each note and detail line, that line's VAT breakdown: rate, REPARTITION value, unit
 * and total prices with and without tax, and discount amount. The constructor creates the table on
 * the shared database taken from _MainDatabaseHelper. insert adds one row per call, getCursor
 * reads back the rows of one note line as DetailTVACursor objects, delete clears one note and
 * reset clears the whole table. Nothing checks for duplicates, so two insert calls for the same
 * note and line leave two rows, and getCursor returns both.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

/**
 *  Cette table permet de calculer la TVA par ligne de detail d'une note en gérant la remise
 */
public class NoteDetailTVAHelper {

    private static String TAG = "NoteDetailTVAHelper";
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static final String TABLE = "nf525_note_detail_tvas";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_NOTE = "ID_NOTE";
    private static String COLUMN_ID_LINE = "ID_LINE";
    private static String COLUMN_RATE = "RATE";
    private static String COLUMN_REPARTITION = "REPARTITION";
    private static String COLUMN_TTC_UNIT_PRICE = "UNIT_TTC";
    private static String COLUMN_HT_UNIT_PRICE = "UNIT_HT";
    private static String COLUMN_DISCOUNT_PRICE = "DISCOUNT_PRICE";
    private static String COLUMN_HT_TOTAL_PRICE = "TOTAL_HT";
    private static String COLUMN_TTC_TOTAL_PRICE = "TOTAL_TTC";
    private static String COLUMN_N_TVA = "N_TVA";
    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_ID_LINE,
            COLUMN_ID_NOTE,
            COLUMN_RATE,
            COLUMN_REPARTITION,
            COLUMN_HT_UNIT_PRICE,
            COLUMN_TTC_UNIT_PRICE,
            COLUMN_HT_TOTAL_PRICE,
            COLUMN_TTC_TOTAL_PRICE,
            COLUMN_DISCOUNT_PRICE,
            COLUMN_N_TVA
    };



    NoteDetailTVAHelper(_MainDatabaseHelper activity) {
        super();
        this.activity = activity;
        this.myDataBase = activity.myDataBase;
        try {
            // This runs on every construction. When the table already exists, CREATE TABLE throws
            // a SQLException that initialize logs and ignores, so existing rows are kept.
            initialize();
        } catch (SQLException e){
            Log.e("nf_payments", "SQLException", e);
        }
    }

    private void initialize() throws SQLException {
        try
        {
            // The column order here differs from COLUMNS, since TOTAL_TTC comes last. Reads never
            // depend on this order, because getCursor passes COLUMNS as the projection and the
            // cursor indexes follow COLUMNS.
            String sqlQuery = " CREATE TABLE " + TABLE + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_ID_LINE + " INTEGER, " +
                        COLUMN_ID_NOTE + " INTEGER, " +
                        COLUMN_RATE + " REAL, " +
                        COLUMN_REPARTITION + " REAL, " +
                        COLUMN_HT_UNIT_PRICE + " REAL, " +
                        COLUMN_TTC_UNIT_PRICE + " REAL, " +
                        COLUMN_HT_TOTAL_PRICE + " REAL, " +
                        COLUMN_DISCOUNT_PRICE + " REAL, " +
                        COLUMN_N_TVA + " TEXT, " +
                        COLUMN_TTC_TOTAL_PRICE + " REAL)";

            myDataBase.execSQL(sqlQuery);

        } catch (SQLException e){
            Log.e(TABLE, "SQLException", e);
        }
    }

    public ArrayList<DetailTVACursor> getCursor(long idNote, long idLine) {
        ArrayList<DetailTVACursor> detailTVACursorArrayList = new ArrayList<>();

        // Both ids are bound as strings. SQLite applies the INTEGER affinity of the columns when
        // comparing, so idNote 12 bound as "12" still matches rows stored with 12.
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                COLUMN_ID_NOTE + " = ? AND " + COLUMN_ID_LINE + " = ? ",
                new String[]{String.valueOf(idNote), String.valueOf(idLine)},
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            do {
                DetailTVACursor detailTVACursor = new DetailTVACursor();
                // The indexes are positions in COLUMNS, not in the CREATE TABLE statement: 1 is
                // ID_LINE, 2 is ID_NOTE, 7 is TOTAL_HT, 8 is TOTAL_TTC and 9 is DISCOUNT_PRICE.
                detailTVACursor.id = cursor.getLong(0);
                detailTVACursor.idNote = cursor.getLong(2);
                detailTVACursor.idLine = cursor.getLong(1);
                // RATE and REPARTITION are REAL columns narrowed to float here, while the price
                // columns are read at double precision.
                detailTVACursor.rate = cursor.getFloat(3);
                detailTVACursor.repartition = cursor.getFloat(4);
                detailTVACursor.htUnit = cursor.getDouble(5);
                detailTVACursor.ttcUnit = cursor.getDouble(6);
                detailTVACursor.htTotal = cursor.getDouble(7);
                detailTVACursor.ttcTotal = cursor.getDouble(8);
                detailTVACursor.discountTotal = cursor.getDouble(9);
                detailTVACursor.nTva = cursor.getString(10);

                detailTVACursorArrayList.add(detailTVACursor);

            } while (cursor.moveToNext());
        }
        // When no row matches the note and line, the cursor is still closed and an empty list is
        // returned.
        cursor.close();
        return detailTVACursorArrayList;
    }

    /**
     * Deletes the rows of every note, unlike delete, which removes only one note's rows. The call
     * is first recorded through the application's log helper.
     */
    public void reset(){
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "reset is called");
        myDataBase.delete(TABLE, null, null);
    }

    /**
     * Adds exactly one row. Its _id comes from AUTOINCREMENT and the row id returned by
     * SQLiteDatabase.insert is not passed back to the caller.
     */
    public void insert(boolean isEat,
                       long idNote,
                       long idLine,
                       String isEatCode,
                       String nTva,
                       float repartition,
                       double rate,
                       double htUnit,
                       double ttcUnit,
                       double htTotal,
                       double ttcTotal,
                       double discountTotal
    ) {

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "insert is called / note = " + idNote + " / line = " + idLine);

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID_LINE, idLine);
        contentValues.put(COLUMN_ID_NOTE, idNote);

        contentValues.put(COLUMN_RATE, rate);
        contentValues.put(COLUMN_REPARTITION, repartition);
        contentValues.put(COLUMN_HT_UNIT_PRICE, htUnit);
        contentValues.put(COLUMN_TTC_UNIT_PRICE, ttcUnit);
        contentValues.put(COLUMN_HT_TOTAL_PRICE, htTotal);
        contentValues.put(COLUMN_TTC_TOTAL_PRICE, ttcTotal);
        contentValues.put(COLUMN_DISCOUNT_PRICE, discountTotal);
        contentValues.put(COLUMN_N_TVA, nTva);

        myDataBase.insert(TABLE, null, contentValues);
    }

    /**
     * Removes every row of the note, whatever its line id, so all of that note's detail lines lose
     * their breakdown together.
     */
    public void delete(long idNote){
        myDataBase.delete(
                NoteDetailTVAHelper.TABLE,
                NoteDetailTVAHelper.COLUMN_ID_NOTE + " = ?",
                new String[]{String.valueOf(idNote)}
        );
    }

    /**
     * Holds one row as read by getCursor. Because this is a non-static inner class, each instance
     * keeps a reference to the helper that created it.
     */
    public class DetailTVACursor {

        public long id;
        public long idNote;
        public long idLine;
        public float rate;
        public float repartition;
        public double htUnit;
        public double ttcUnit;
        public double htTotal;
        public double ttcTotal;
        public double discountTotal;
        public String nTva;
    }
}
