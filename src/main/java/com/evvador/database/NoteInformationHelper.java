/*
 * Keeps the values entered in a note's information fields, one row per field, keyed by note id and
 * field id. insert replaces a note's whole set by calling remove first. get joins the stored rows
 * with InfoNoteHelper's field definitions table to rebuild InfoNote objects that carry each
 * field's name, flags and value.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.InfoNote;

import java.util.ArrayList;
import java.util.List;

public class NoteInformationHelper{

    private static String TAG = "NoteInformationHelper";
    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static final String TABLE = "note_details_infos";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_NOTE = "ID_NOTE";
    private static String COLUMN_ID_INFO_NOTE = "ID_INFO_NOTE";
    private static String COLUMN_VALUE = "VALUE";



    NoteInformationHelper(_MainDatabaseHelper activity) {
        super();
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        // This runs on every construction. If the table already exists, CREATE TABLE throws, and
        // the exception is only logged.
        initialize();
    }

    private void initialize() {
        try {
            String sqlQuery =
                    " CREATE TABLE " + TABLE + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID_NOTE + " INTEGER, " +
                    COLUMN_ID_INFO_NOTE + " INTEGER, " +
                    COLUMN_VALUE + " TEXT) ";

            this.activity.myDataBase.execSQL(sqlQuery);

        } catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public void insert(long idNote, List<InfoNote> infoNoteList){
        // Clearing first makes insert a full replacement, so any field missing from infoNoteList,
        // or now blank, loses its stored value.
        remove(idNote);
        for(InfoNote infoNote : infoNoteList) {
            // Null, empty and whitespace-only values are skipped, so a blank field has no row.
            // Other values are stored without trimming; for example, " 12 " keeps its spaces.
            if(infoNote.getValue() != null && !infoNote.getValue().trim().isEmpty()){
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_ID_NOTE, idNote);
                cv.put(COLUMN_ID_INFO_NOTE, infoNote.getId());
                cv.put(COLUMN_VALUE, infoNote.getValue());
                myDataBase.insert(TABLE, null, cv);
            }
        }
    }

    public void remove(long idNote){
        // idNote is a long, so putting it straight into the where clause produces a plain number,
        // such as ID_NOTE = 42.
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = " + idNote, null);
    }


    public ArrayList<InfoNote> get(long idNote){

        ArrayList<InfoNote> infoNoteList = new ArrayList<>();

        // This is an inner join, so a stored row whose ID_INFO_NOTE has no matching ID in the
        // definitions table is left out of the result.
        String query =
                " SELECT " +
                        "nd" + "." + COLUMN_ID_INFO_NOTE + " , " +
                        "if" + ".NAME, " +
                        "if" + ".IS_NUMERIC, " +
                        "if" + ".IS_AVERAGE, " +
                        "if" + ".ARCHIVE, " +
                        "nd" + "." + COLUMN_VALUE +
                        " FROM " + TABLE + " nd, " + InfoNoteHelper.INFOS_NOTES + " if " +
                        " WHERE " +
                        "if" + ".ID" + " = " + "nd" + "." + COLUMN_ID_INFO_NOTE + " AND " +
                        "nd" + "." + COLUMN_ID_NOTE + " = " + idNote;



        Cursor cursor = myDataBase.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {
                // NAME and the three flags come from the definitions table, and each flag is true
                // only when its stored integer is exactly 1. The value argument starts as null and
                // is filled from VALUE on the next line.
                InfoNote infoNote = new InfoNote(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2) == 1,
                        cursor.getInt(3) == 1,
                        cursor.getInt(4) == 1,
                        null
                        );
                infoNote.setValue(cursor.getString(5));
                infoNoteList.add(infoNote);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return infoNoteList;
    }


}
