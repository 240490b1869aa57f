/*
 * Stores and checks the signed audit trail in an SQLite table. insert reads the newest row, chains
 * the new audit to that row's signature, signs it and writes it. get and getJson read rows back
 * through getQuery, and verify re-signs every row against its predecessor to detect a broken
 * chain, recording an integrity-fault entry on failure. setSynchronized flags exported rows.
 * connect must succeed before insert, get, getJson or setSynchronized, since they use the shared
 * handle directly.
 */
package com.valnetix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.draviren.RSASignatureGenerator;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracingDatabaseManager {
    public static final String TAG = "TracingDatabaseManager";

    /**
     * getQuery selects these columns in a fixed order, and get and getJson read them back by
     * position (0 id through 11 SERVICE_DATE), so reordering the select list breaks both.
     */
    private static final String TABLE           = "audit";
    private static final String COLUMN_ID       = "id";
    private static final String COLUMN_NF_OPERATION  = "operation";
    private static final String COLUMN_INTERN_OPERATION  = "code";
    private static final String COLUMN_DESCRIPTION  = "description";
    private static final String COLUMN_DATE  = "horodatage";
    private static final String COLUMN_SERVICE_DATE  = "SERVICE_DATE";
    private static final String COLUMN_LOG  = "operateur";
    private static final String COLUMN_CODE_DEVICE  = "terminal";
    private static final String COLUMN_SYNCHRONIZED = "synchronized";
    private static final String COLUMN_SIGNATURE  = "signature";
    private static final String COLUMN_PREVIOUS_SIGNATURE  = "PREVIOUS_SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE  = "FIRST_SIGNATURE";


    private String DBPath;
    private SQLiteDatabase myDataBase = null;
    /**
     * Horodatage is stored as yyyy-MM-dd HH:mm:ss text, which SQLite's date() and strftime() in
     * getQuery can parse; dateFormat gives the day-only fallback for SERVICE_DATE.
     */
    private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


    public TracingDatabaseManager(String DBPath){
        this.DBPath = DBPath;
    }

    /**
     * Failures are only logged; the result says whether a handle is held.
     */
    public boolean connect() {
        try {
            myDataBase = SQLiteDatabase.openDatabase(DBPath, null, SQLiteDatabase.OPEN_READWRITE);
         } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException", e);
         } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return myDataBase != null;
    }

    public void close() {
        if (myDataBase != null)
            myDataBase.close();
    }

    /**
     * Builds the description payload for an audit row: the action, its localized title, datas
     * copied from the map (an empty object when the map is null), and the current user-log id when
     * one exists.
     */
    public static JSONObject getJsonLine(Context context, int action, Map<String, String> datas) {
        JSONObject object = new JSONObject();
        JSONObject descriptionJSONObject = new JSONObject();
        try {
            object.put("action", action);
            object.put("title", NF525_Operation.getStringFromAction(context, action));

            if (datas != null) {
                for (Map.Entry<String, String> entry : datas.entrySet())
                    descriptionJSONObject.put(entry.getKey(),entry.getValue());
            }
            object.put("datas",descriptionJSONObject);

            // Rajout de l'identifiant de l'UserLog.
            if (UserLogManager.getInstance().getLog() != null)
                object.put("log", UserLogManager.getInstance().getLog().getId());
        } catch (JSONException e) {
            Log.e(TAG,"IOException", e);
        }
        return object;
    }

    /**
     * A date with hour >= 0 selects one clock hour of one day by horodatage, newest first, with
     * hour 7 rendered as '07'. A date with a negative hour selects by SERVICE_DATE, oldest first.
     * A null date selects the whole table. onlyNotSynchronized only counts when date is null.
     */
    private String getQuery(String date, int hour, boolean onlyNotSynchronized){
        String query = " SELECT " +
                COLUMN_ID + ", " +
                COLUMN_NF_OPERATION +", "+
                COLUMN_DESCRIPTION + ", " +
                COLUMN_DATE +", "+
                COLUMN_LOG + ", "+
                COLUMN_CODE_DEVICE +", "+
                COLUMN_SIGNATURE + ", " +
                " strftime('%H'," + COLUMN_DATE + ")" + ", " +
                COLUMN_INTERN_OPERATION + ", " +
                COLUMN_PREVIOUS_SIGNATURE + ", " +
                COLUMN_FIRST_SIGNATURE + ", " +
                COLUMN_SERVICE_DATE +
                " FROM " + TABLE + " ";

        if (date != null) {
            if(hour >= 0){

                // strftime('%H') always yields two digits
                query = " SELECT " +
                        COLUMN_ID + ", " +
                        COLUMN_NF_OPERATION +", "+
                        COLUMN_DESCRIPTION + ", " +
                        COLUMN_DATE +", "+
                        COLUMN_LOG + ", "+
                        COLUMN_CODE_DEVICE +", "+
                        COLUMN_SIGNATURE + ", " +
                        " strftime('%H'," + COLUMN_DATE + ")" + ", " +
                        COLUMN_INTERN_OPERATION + ", " +
                        COLUMN_PREVIOUS_SIGNATURE + ", " +
                        COLUMN_FIRST_SIGNATURE + ", " +
                        COLUMN_SERVICE_DATE +
                        " FROM " + TABLE +
                        " WHERE  strftime('%H'," + COLUMN_DATE + ")" + " LIKE '" + String.format(Locale.US, "%02d", hour) +"'"+
                        " AND date(" + COLUMN_DATE + ") = date(" + DatabaseUtils.sqlEscapeString(date) + ")"+
                        " ORDER BY " +COLUMN_ID + " DESC;";
            }else{
                query = " SELECT " +
                        COLUMN_ID + ", " +
                        COLUMN_NF_OPERATION +", "+
                        COLUMN_DESCRIPTION + ", " +
                        COLUMN_DATE +", "+
                        COLUMN_LOG + ", "+
                        COLUMN_CODE_DEVICE +", "+
                        COLUMN_SIGNATURE + ", " +
                        " strftime('%H'," + COLUMN_DATE + ")" + ", " +
                        COLUMN_INTERN_OPERATION + ", " +
                        COLUMN_PREVIOUS_SIGNATURE + ", " +
                        COLUMN_FIRST_SIGNATURE + ", " +
                        COLUMN_SERVICE_DATE +
                        " FROM " + TABLE +
                        " WHERE  date(" + COLUMN_SERVICE_DATE + ") = date(" + DatabaseUtils.sqlEscapeString(date) + ")"+
                        " ORDER BY " + COLUMN_ID + " ASC;";


            }

        }else if (onlyNotSynchronized) {
            query += " WHERE " + COLUMN_SYNCHRONIZED + " = 0" + " ORDER BY " + COLUMN_ID + ";";
        }

        // With a null date and onlyNotSynchronized false the base query is returned with no filter
        // and no ORDER BY, so row order is left to SQLite.
        return query;
    }

    /**
     * Takes Code from column 8 and periodDate from SERVICE_DATE, then replaces the constructor's
     * chaining defaults with the stored columns. An empty result gives an empty list.
     */
    public ArrayList<NF525_Audit> get(String date, int hour){
        ArrayList<NF525_Audit> list = new ArrayList<>();
        Cursor mCursor = myDataBase.rawQuery(getQuery(date,hour, false), null);
        if (mCursor.moveToFirst()){
            do {
                NF525_Audit n = new NF525_Audit(mCursor.getInt(0), mCursor.getInt(1), mCursor.getInt(8), mCursor.getString(2),mCursor.getString(11),_MainTracingManager.getDate(mCursor.getString(3)),mCursor.getString(4),mCursor.getString(5),mCursor.getString(6));
                n.setPreviousSignature(mCursor.getString(9));
                n.setHasReportSignature(mCursor.getString(10));
                list.add(n);
            } while(mCursor.moveToNext());
        }
        mCursor.close();
        return list;
    }

    /**
     * Opens and closes its own connection, so afterwards myDataBase refers to a closed database
     * and connect must be called again before further queries.
     */
    public boolean verify(Context context) {
        connect();
        String previousSignature;
        ArrayList<NF525_Audit> audits = get(null, -99);
        close();

        if(audits.isEmpty()){
            // La piste est vide, on considère qu'elle est correcte
            return true;
        }

        // Vérifier que la première ligne est bien la première signature de la piste
        if(!audits.get(0).hasReportSignature().equals("N")){
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", "Première signature");
            data.put("data_2", "La première ligne piste audit n'est pas la première signature");
            JSONObject json = getJsonLine(context, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, data);
            _MainTracingManager.getInstance(context).addOperation(context, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, json.toString());
            return false;
        }

        previousSignature = "";
        for(NF525_Audit audit : audits){

            // The chain is rebuilt from the stored signatures of earlier rows, not from each row's
            // PREVIOUS_SIGNATURE column, which this line overwrites. For rows 1, 2 and 3 the
            // checks use "", row 1's signature, then row 2's.
            audit.setPreviousSignature(previousSignature);
            String signature = RSASignatureGenerator.auditSignature(context, audit);

            // Test de la signature
            if(!signature.equals(audit.getSignature())){
                // The first mismatch is recorded with its id and stops the walk, so later rows are
                // not checked.
                HashMap<String, String> data = new HashMap<>();
                data.put("data_1", "Chainage signature");
                data.put("data_2", "identifiant "+audit.getAuditId()+" ne chaine pas avec le précédent");
                JSONObject json = getJsonLine(context, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, data);
                _MainTracingManager.getInstance(context).addOperation(context, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, json.toString());
                return false;
            }

            previousSignature = audit.getSignature();
        }

        return true;
    }


    /**
     * With true, only rows still marked unsynchronized are exported, ordered by id; with false,
     * every row is exported. The chaining columns are not copied since writeJSON does not output
     * them.
     */
    public JSONArray getJson(boolean onlyNotSynchronized){
        JSONArray array = new JSONArray();

        Cursor mCursor = myDataBase.rawQuery(getQuery(null,-1, onlyNotSynchronized), null);
        if (mCursor.moveToFirst()){
            do {
                NF525_Audit n = new NF525_Audit(mCursor.getInt(0), mCursor.getInt(1), mCursor.getInt(8), mCursor.getString(2),mCursor.getString(11),_MainTracingManager.getDate(mCursor.getString(3)),mCursor.getString(4),mCursor.getString(5),mCursor.getString(6));
                array.put(n.writeJSON());

            } while(mCursor.moveToNext());
        }
        mCursor.close();
        return array;
    }


    /**
     * LIMIT 1 makes the loop run at most once. On an empty table, or when the newest signature is
     * null, previousSignature stays "" and the flag is "N". Example: newest row id 41 gives the
     * audit id 42, flag "O" and row 41's signature as previous.
     */
    public long insert(Context context, NF525_Audit audit) throws SQLException {
        String previousSignature = "";
        int id = 0;

        Cursor mCursor = myDataBase.rawQuery("SELECT "+COLUMN_ID+", "+COLUMN_SIGNATURE + " FROM " + TABLE + " ORDER BY "+ COLUMN_ID +" DESC LIMIT 1", null);
        if (mCursor.moveToFirst()){
            do {
                id = mCursor.getInt(0);
                if(!mCursor.isNull(1))
                    previousSignature = mCursor.getString(1);

            } while(mCursor.moveToNext());
        }
        mCursor.close();

        // These fields are set before signing. The id column itself is not written, so the stored
        // id is assigned by SQLite.
        audit.setAuditId(id+1);
        audit.setPreviousSignature(previousSignature);
        audit.setHasReportSignature(previousSignature.isEmpty() ? "N" : "O");
        audit.setSignature(RSASignatureGenerator.auditSignature(context, audit));

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NF_OPERATION, audit.getOperation());
        contentValues.put(COLUMN_INTERN_OPERATION, audit.getCode());
        contentValues.put(COLUMN_DESCRIPTION, audit.getDescription());
        contentValues.put(COLUMN_DATE, dateTimeFormat.format(audit.getHorodatage()));
        // The negative-hour query in getQuery filters on this column, so it follows the open
        // service's date when there is one.
        if(ServiceManager.getInstance().getCurrent() != null)
            contentValues.put(COLUMN_SERVICE_DATE, ServiceManager.getInstance().getCurrent().getDate());
        else
            contentValues.put(COLUMN_SERVICE_DATE, dateFormat.format(audit.getHorodatage()));
        contentValues.put(COLUMN_LOG, audit.getOperateur());
        contentValues.put(COLUMN_CODE_DEVICE, audit.getTerminal());
        // New rows stay selectable by getJson(true) until setSynchronized sets this to 1.
        contentValues.put(COLUMN_SYNCHRONIZED, 0);
        contentValues.put(COLUMN_PREVIOUS_SIGNATURE, audit.getPreviousSignature());
        contentValues.put(COLUMN_SIGNATURE, audit.getSignature());
        contentValues.put(COLUMN_FIRST_SIGNATURE, audit.hasReportSignature());

        // Returns the new row id, or -1 when the insert fails.
        return myDataBase.insert(TABLE, null, contentValues);
    }


    /**
     * ids goes verbatim inside IN (...), so it must be a comma-separated id list such as "3,4,7".
     */
    public void setSynchronized(String ids){
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_SYNCHRONIZED, 1);
        myDataBase.update(TABLE, contentValues, COLUMN_ID + " IN (" + ids + ")", null);
    }
}
