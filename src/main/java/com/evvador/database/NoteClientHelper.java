/*
 * Keeps a per-note copy of a client's details in a SQLite table and links each row to the one
 * before it through a signature. The constructor takes the shared database from the owning helper
 * and creates the table. insert copies the client fields from a Note, reads the signature of the
 * row with the highest _id, and stores a new signature computed from the note and that previous
 * value. getCursor and get read the first row found for a note id and return null when none
 * matches; getCursor also fetches the signature of the row whose _id is one lower.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Note;
import com.evvador.datas.NoteClientInformation;
import com.draviren.RSASignatureGenerator;

public class NoteClientHelper {
        public static final String TABLE = "notes_clients_informations";
        /**
         * This order sets the cursor indices used by getCursor and get, not the CREATE TABLE
         * order; for example index 11 is SIGNATURE and 14 is N_DOCUMENT, so reordering entries
         * changes what those reads return.
         */
        private static String[] COLUMNS = {  "_id", // 0
                "ID_CLIENT", // 1
                "SOCIETY", // 2
                "FULLNAME", // 3
                "ADDRESS", // 4
                "POSTAL", // 5
                "CITY", // 6
                "COUNTRY", // 7
                "SIRET", // 8
                "NAF", // 9
                "TVA", // 10
                "SIGNATURE", // 11
                "FIRST_SIGNATURE", // 12
                "ID_NOTE", // 13
                "N_DOCUMENT" }; // 14
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "FULLNAME";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_POSTAL_CODE = "POSTAL";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_SOCIETY = "SOCIETY";
    private static final String COLUMN_SIRET = "SIRET";
    private static final String COLUMN_NAF = "NAF";
    private static final String COLUMN_N_TVA = "TVA";
    private static final String COLUMN_R_INVOICE = "N_DOCUMENT";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

        public static final String TAG = "NoteClientHelper";
        private SQLiteDatabase myDataBase;
        private _MainDatabaseHelper activity;

        /**
         * Reads activity.myDataBase at construction, so the owning helper must have opened its
         * database before creating this object.
         */
        NoteClientHelper(_MainDatabaseHelper activity) {
            myDataBase = activity.myDataBase;
            this.activity = activity;
            initialize();
        }

        private void initialize(){
            // There is no IF NOT EXISTS, so when the table already exists execSQL throws
            // SQLException; it is caught and logged below and construction still completes.
            try {
                activity.myDataBase.execSQL(" CREATE TABLE " +  TABLE + " ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "SOCIETY TEXT, "
                        + "ID_NOTE INTEGER, "
                        + "ID_CLIENT INTEGER, "
                        + "FULLNAME TEXT, "
                        + "ADDRESS TEXT, "
                        + "POSTAL TEXT, "
                        + "CITY TEXT, "
                        + "COUNTRY TEXT, "
                        + "SIRET TEXT, "
                        + "NAF TEXT, "
                        + "TVA TEXT, "
                        + "N_DOCUMENT TEXT, "
                        + "SIGNATURE TEXT, "
                        + "FIRST_SIGNATURE TEXT)");
            } catch (SQLException e) {
                Log.e("_MainDatabaseHelper", "SQLException", e);
            }
        }


    public InvoiceInformationCursor getCursor(long idNote){
        // Only the first row returned for this note id is used, even if several rows share it.
        Cursor cursor = myDataBase.query(TABLE,COLUMNS,COLUMN_ID_NOTE+" = ?",new String[]{String.valueOf(idNote)},null,null,null);
        InvoiceInformationCursor note = null;
        if(cursor.moveToFirst()){
            note = new InvoiceInformationCursor();
            note.id = cursor.getLong(0);
            note.idClient = cursor.getLong(1);
            note.idNote = cursor.getLong(13);
            note.society = cursor.getString(2);
            note.name = cursor.getString(3);
            note.address = cursor.getString(4);
            note.postalCode = cursor.getString(5);
            note.city = cursor.getString(6);
            note.country = cursor.getString(7);
            note.siret = cursor.getString(8);
            note.naf = cursor.getString(9);
            note.nTva = cursor.getString(10);
            note.nDocument = cursor.getString(14);
            note.firstSignature = cursor.getString(12);
            note.signature = cursor.getString(11);
            note.previousSignature = "";
            // The earlier row is taken as _id minus one; for row 7 this reads row 6's SIGNATURE.
            // If no such row exists, previousSignature stays "".
            Cursor cursor2 = myDataBase.query(TABLE,new String[]{COLUMN_SIGNATURE},"_id = ?", new String[]{String.valueOf(cursor.getLong(0)-1)}, null, null, null);
            if(cursor2.moveToFirst()){
                note.previousSignature = cursor2.getString(0);
            }
            cursor2.close();
        }
        cursor.close();
        return note;
    }

    /**
     * Builds the client information from the first matching row; ID_NOTE and N_DOCUMENT are read
     * by the query but not passed on.
     */
    public NoteClientInformation get(long idNote){
        Cursor cursor = myDataBase.query(TABLE,COLUMNS,COLUMN_ID_NOTE+" = ?",new String[]{String.valueOf(idNote)},null,null,null);
        NoteClientInformation clientInformation = null;
        if(cursor.moveToFirst()){
            clientInformation = new NoteClientInformation(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12) != null && cursor.getString(12).equals("O")
            );
        }
        cursor.close();
        return clientInformation;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails;
     * note.getClient() must not be null.
     */
    public long insert(long idNote, Note note){

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE,idNote);
        values.put(COLUMN_ID_CLIENT,note.getClient().getId());
        values.put(COLUMN_SOCIETY,note.getClient().getSociety());
        values.put(COLUMN_NAME,note.getClient().getFullName());
        values.put(COLUMN_ADDRESS,note.getClient().getAddress());
        values.put(COLUMN_POSTAL_CODE,note.getClient().getPostalCode());
        values.put(COLUMN_CITY,note.getClient().getCity());
        values.put(COLUMN_COUNTRY,note.getClient().getCountry());
        values.put(COLUMN_SIRET,note.getClient().getSiret());
        values.put(COLUMN_NAF,note.getClient().getNaf());
        values.put(COLUMN_N_TVA,note.getClient().getTva());
        values.put(COLUMN_R_INVOICE,note.getInvoiceReference());

        String previousSignature = "";
        // Ordering by _id descending with LIMIT 1 yields at most the most recently inserted row,
        // so the loop below runs once at most.
        Cursor cursor = myDataBase.rawQuery("SELECT SIGNATURE FROM "+TABLE+" ORDER BY _id DESC LIMIT 1",null);
        if(cursor.moveToFirst()){
            do{
                // A NULL SIGNATURE is treated the same as an empty one, so the next row is marked
                // as a first signature.
                if(cursor.isNull(0)){
                    previousSignature = "";
                }else{
                    previousSignature = cursor.getString(0);
                }
            }while(cursor.moveToNext());
        }
        cursor.close();

        // "O" when the table was empty or the last signature was null or empty, otherwise "N".
        values.put(COLUMN_FIRST_SIGNATURE,(previousSignature.isEmpty()?"O":"N"));
        // The stored signature is computed from this note together with the previous row's
        // signature, so each row's value depends on the row inserted just before it.
        values.put(COLUMN_SIGNATURE, RSASignatureGenerator.complement(activity.myContext,note,previousSignature));

        return myDataBase.insert(TABLE,null,values);
    }

    /**
     * Inner, non-static holder filled by getCursor; previousSignature holds the SIGNATURE of the
     * row with _id one lower, or "" when that row does not exist.
     */
    public class InvoiceInformationCursor{
        public long id;
        public long idClient;
        public long idNote;
        public String society;
        public String name;
        public String address;
        public String postalCode;
        public String city;
        public String country;
        public String siret;
        public String naf;
        public String nTva;
        public String nDocument;
        public String signature;
        public String previousSignature;
        public String firstSignature;
    }
}
