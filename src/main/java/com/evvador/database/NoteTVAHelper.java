/*
 * Archives a note's VAT computation as one row per NoteTaxe. insertAll writes the list for a note,
 * and getCursor reads it back ordered by rate, giving each row a letter code by its position. get
 * then turns those rows into NoteTaxe objects with their TvaRate. The letter code is not stored,
 * so it is recomputed on every read, and reset empties the table for all notes.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.NoteTaxe;
import com.evvador.datas.TvaRate;

import java.util.ArrayList;

/**
 *  Cette table permet d'archiver le calcul de TVA
 */
public class NoteTVAHelper {

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static final String TABLE = "nf_notes_tva";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_NOTE = "ID_NOTE";
    private static String COLUMN_N_LINE = "N_LINE";
    private static String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static String COLUMN_ID_TVA = "ID_TVA";
    private static String COLUMN_N_TVA = "N_TVA";
    private static String COLUMN_RATE = "RATE";
    private static String COLUMN_TOTAL_HT = "TOTAL_HT";
    private static String COLUMN_TOTAL_TVA = "TOTAL_TVA";
    private static String COLUMN_TOTAL_TTC = "TOTAL_TTC";
    private static String COLUMN_TOTAL_DISCOUNT = "TOTAL_DISCOUNT";

    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_ID_NOTE,
            COLUMN_N_LINE,
            COLUMN_N_DOCUMENT,
            COLUMN_ID_TVA,
            COLUMN_N_TVA,
            COLUMN_RATE,
            COLUMN_TOTAL_HT,
            COLUMN_TOTAL_TVA,
            COLUMN_TOTAL_TTC,
            COLUMN_TOTAL_DISCOUNT};



    NoteTVAHelper(_MainDatabaseHelper activity) {
        super();
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        // initialize runs on every construction. If the table already exists, CREATE TABLE throws,
        // and the exception is only logged.
        initialize();
    }

    private void initialize() {
        try
        {
            String sqlQuery = " CREATE TABLE " + TABLE + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_ID_NOTE + " INTEGER, " +
                        COLUMN_N_LINE + " INTEGER, " +
                        COLUMN_N_DOCUMENT + " TEXT, " +
                        COLUMN_ID_TVA + " INTEGER, " +
                        COLUMN_N_TVA + " TEXT, " +
                        COLUMN_RATE + " REAL, " +
                        COLUMN_TOTAL_HT + " REAL, " +
                        COLUMN_TOTAL_TVA + " REAL, " +
                        COLUMN_TOTAL_TTC + " REAL, " +
                        COLUMN_TOTAL_DISCOUNT + " REAL)";

            this.activity.myDataBase.execSQL(sqlQuery);

        } catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Stops at the first row that SQLiteDatabase.insert rejects with -1 and returns false, leaving
     * earlier rows in the table. For example, if the second of three taxes fails, only the first
     * is stored. An empty list writes nothing and returns true.
     */
    boolean insertAll(long idNote, ArrayList<NoteTaxe> noteTaxeArrayList) {
        for(NoteTaxe noteTaxe : noteTaxeArrayList){
            if(insert(idNote, noteTaxe) == -1){
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the TvaRate into id, name and percent columns so that get can rebuild it from this
     * table alone. The row id, or -1, is returned for insertAll to check.
     */
    private long insert(long idNote, NoteTaxe noteTaxe) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID_NOTE, idNote);
        cv.put(COLUMN_N_LINE, noteTaxe.getLine());
        cv.put(COLUMN_N_DOCUMENT, noteTaxe.getDocument());
        cv.put(COLUMN_ID_TVA, noteTaxe.getTvaRate().getId());
        cv.put(COLUMN_N_TVA, noteTaxe.getTvaRate().getName());
        cv.put(COLUMN_RATE, noteTaxe.getTvaRate().getPercent());
        cv.put(COLUMN_TOTAL_HT, noteTaxe.getTotalHT());
        cv.put(COLUMN_TOTAL_TVA, noteTaxe.getTotalTVA());
        cv.put(COLUMN_TOTAL_TTC, noteTaxe.getTotalTTC());
        cv.put(COLUMN_TOTAL_DISCOUNT, noteTaxe.getTotalDiscount());

        return myDataBase.insert(TABLE, null, cv);
    }

    public class TaxeCursor {

        public long id;
        public long idNote;
        public int nLine;
        public String nDocument;
        public String code;
        public long idTva;
        public String nTva;
        public float rate;
        public double totalHT;
        public double totalTVA;
        public double totalTTC;
        public double totalDiscount;
    }

    public ArrayList<TaxeCursor> getCursor(long idNote){

        ArrayList<TaxeCursor> taxeCursorArrayList = new ArrayList<>();

        // The rows are sorted by RATE ascending, and this order is what makes the letters follow
        // the rates. SQL fixes no order among rows with equal rates, so their letters can swap
        // between reads.
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                COLUMN_ID_NOTE + " = ?",
                new String[]{String.valueOf(idNote)},
                null,
                null,
                COLUMN_RATE
        );

        if (cursor.moveToFirst()) {
            // i counts the rows read so far and is the position handed to letterCode.
            int i = 0;
            do {
                TaxeCursor note = new TaxeCursor();
                note.id = cursor.getLong(0);
                note.idNote = cursor.getLong(1);
                note.nLine = cursor.getInt(2);
                // The code is derived, not stored: the i-th row by rate gets the i-th letter. For
                // example, rates 5.5, 10 and 20 give A, B and C. A row's letter shifts if rows
                // with lower rates are added, and from the 27th row on the codes continue with
                // AA, AB and so on.
                note.code = letterCode(i);
                note.nDocument = cursor.getString(3);
                note.idTva = cursor.getLong(4);
                note.nTva = cursor.getString(5);
                note.rate = cursor.getFloat(6);
                note.totalHT = cursor.getDouble(7);
                note.totalTVA = cursor.getDouble(8);
                note.totalTTC = cursor.getDouble(9);
                note.totalDiscount = cursor.getDouble(10);
                taxeCursorArrayList.add(note);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxeCursorArrayList;
    }

    /**
     * Turns a 0-based position into letters with no zero digit. Each pass takes n % 26 as the next
     * letter to the left, and n / 26 - 1 moves to the next place, where the -1 is what lets Z roll
     * over to AA. For i = 27, 27 % 26 = 1 gives B, then 27 / 26 - 1 = 0 gives A, so the result is
     * AB. i = 701 gives ZZ, and 702 gives AAA.
     */
    private static String letterCode(int i) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int n = i; n >= 0; n = n / 26 - 1) {
            code.insert(0, letters.charAt(n % 26));
        }
        return code.toString();
    }

    /**
     * Builds one NoteTaxe per stored row, in rate order. Each gets the derived letter as its code
     * and a TvaRate rebuilt from ID_TVA, N_TVA and RATE, with the rate read back as a float.
     */
    public ArrayList<NoteTaxe> get(long idNote){

        ArrayList<NoteTaxe> noteTaxeArrayList = new ArrayList<>();

        ArrayList<TaxeCursor> cursorArrayList = getCursor(idNote);

        for (TaxeCursor cursor1 : cursorArrayList) {
            NoteTaxe noteTaxe = new NoteTaxe(
                    cursor1.id,
                    cursor1.nLine,
                    cursor1.nDocument,
                    cursor1.code,
                    new TvaRate(cursor1.idTva, cursor1.nTva, cursor1.rate),
                    cursor1.totalHT,
                    cursor1.totalTVA,
                    cursor1.totalTTC,
                    cursor1.totalDiscount
            );

            noteTaxeArrayList.add(noteTaxe);
        }

        return noteTaxeArrayList;
    }

    /**
     * With no where clause, this deletes the archived rows of every note.
     */
    public void reset(){
        myDataBase.delete(NoteTVAHelper.TABLE, null, null);
    }
}
