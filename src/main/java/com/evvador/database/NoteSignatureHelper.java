/*
 * Keeps a chained signature record for each signed note. insert computes the note's tax summary
 * and passes it to RSASignatureGenerator together with the signature of the most recently inserted
 * row. It then stores the note id, current time, service date, document reference, total, tax
 * summary and new signature. Because each signature depends on the row before it, the row with the
 * highest _id holds the signature the next insert chains to, so inserts have to happen one after
 * another. getCursor lists the rows for one service date.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.tools.Tools;
import com.draviren.RSASignatureGenerator;

import java.util.ArrayList;

public class NoteSignatureHelper {

    private static String TAG = "NoteSignatureHelper";
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static final String TABLE = "note_signatures";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_TOTAL = "TOTAL";
    private static final String COLUMN_TOTAL_VAT = "TOTAL_TVA";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_REPORT_SIGNATURE = "REPORT_SIGNATURE";

    private static String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_ID_NOTE,
            COLUMN_DATE,
            COLUMN_SERVICE_DATE,
            COLUMN_N_DOCUMENT,
            COLUMN_TOTAL,
            COLUMN_TOTAL_VAT,
            COLUMN_SIGNATURE,
            COLUMN_REPORT_SIGNATURE
    };

    NoteSignatureHelper(Context context, _MainDatabaseHelper activity) {
        super();
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        // initialize runs on every construction and tolerates a table that already exists.
        initialize();
    }

    private void initialize() {
        try {
            // SERVICE_DATE is missing from this statement and is added by the ALTER TABLE below.
            // That way, a table created here and an existing table without the column both end up
            // with it. Once the column exists, the ALTER fails and the error is only logged.
            String sqlQuery = " CREATE TABLE " + TABLE + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID_NOTE + " INTEGER, " +
                    COLUMN_DATE + " TEXT, " +
                    COLUMN_N_DOCUMENT + " TEXT, " +
                    COLUMN_TOTAL + " REAL, " +
                    COLUMN_TOTAL_VAT + " TEXT, " +
                    COLUMN_SIGNATURE + " TEXT, " +
                    COLUMN_REPORT_SIGNATURE + " TEXT) ";

            this.activity.myDataBase.execSQL(sqlQuery);

        } catch (SQLException e) {
            Log.e(TAG, "SQLException", e);
        }

        try {
            String sqlQuery = "ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_SERVICE_DATE + " TEXT";

            myDataBase.execSQL(sqlQuery);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException", e);
        }
    }

    private String getLastSignature() {
        String signatureReport = "";
        // Takes the newest row by _id, not by DATE. An empty table or a NULL signature becomes an
        // empty string, which insert treats as having no earlier signature.
        Cursor cursor = myDataBase.rawQuery(" SELECT " + COLUMN_SIGNATURE + " FROM " + TABLE + " ORDER BY " + COLUMN_ID + " DESC LIMIT 1 ", null);
        if (cursor.moveToFirst())
            signatureReport = cursor.getString(0) == null ? "" : cursor.getString(0);
        cursor.close();
        return signatureReport;
    }

    public class NoteSignatureCursor {

        public long id;
        public long idNote;
        public String date;
        public String serviceDate;
        public String nDocument;
        public double total;
        public String totalTVA;
        public String signature;
        public String reportSignature;
    }

    /**
     * SERVICE_DATE is matched exactly as text, so serviceDate must use the same format that
     * note.getService().getDate() produced at insert time. Rows with a NULL SERVICE_DATE never
     * match.
     */
    public ArrayList<NoteSignatureCursor> getCursor(String serviceDate) {
        ArrayList<NoteSignatureCursor> noteSignatureCursors = new ArrayList<>();
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                COLUMN_SERVICE_DATE + " = ?",
                new String[]{serviceDate},
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            do {
                // The indexes follow COLUMNS, where SERVICE_DATE sits at position 3, not the
                // CREATE TABLE order.
                NoteSignatureCursor note = new NoteSignatureCursor();
                note.id = cursor.getLong(0);
                note.idNote = cursor.getLong(1);
                note.date = cursor.getString(2);
                note.serviceDate = cursor.getString(3);
                note.nDocument = cursor.getString(4);
                note.total = cursor.getDouble(5);
                note.totalTVA = cursor.getString(6);
                note.signature = cursor.getString(7);
                note.reportSignature = cursor.getString(8);
                noteSignatureCursors.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return noteSignatureCursors;
    }

    public String insert(Context context, Note note) {

        // The formatted tax breakdown is computed once. The same string goes to
        // RSASignatureGenerator.note and is stored as TOTAL_TVA, so the stored text is the text
        // that was passed in.
        String taxeFormatter = RSASignatureGenerator.getTaxeFormatter(context, NoteTaxe.process(context, note));
        // This must be read before the insert below, because afterwards the newest row is the one
        // being written.
        String lastSignature = getLastSignature();
        String signature = RSASignatureGenerator.note(context, note, taxeFormatter, lastSignature);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID_NOTE, note.getId());
        contentValues.put(COLUMN_DATE, Tools.now());
        contentValues.put(COLUMN_SERVICE_DATE, note.getService().getDate());
        contentValues.put(COLUMN_N_DOCUMENT, note.getNoteReference());
        contentValues.put(COLUMN_TOTAL, note.getTotalTTC());
        contentValues.put(COLUMN_TOTAL_VAT, taxeFormatter);
        contentValues.put(COLUMN_SIGNATURE, signature);
        // REPORT_SIGNATURE is "N" when there was no earlier signature, or it was empty, and "O"
        // otherwise.
        contentValues.put(COLUMN_REPORT_SIGNATURE, lastSignature.isEmpty() ? "N" : "O");

        // The insert result, a row id or -1, is only logged, and the computed signature is
        // returned either way.
        long result = myDataBase.insert(TABLE, null, contentValues);
        Log.d(TAG, "insert is called / " + result);
        return signature;
    }


}
