/*
 * Stores the closing totals of periods in SQLite and links each new row to the row before it by
 * signature. insert reads the newest row's signature and stores it as the last signature. It sets
 * the first-signature flag to "N" when there is no earlier row and to "O" otherwise, then gets the
 * row's own signature from RSASignatureGenerator. After a successful write it adds a tracing
 * operation for closing a period or an exercise. generate turns a cursor in COLUMNS order into a
 * TotalPeriod, which the get methods return, and setSync and updateWithArchive update rows later.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.MyCurrency;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.TotalPeriod;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.draviren.RSASignatureGenerator;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TotalPeriodHelper {

    public static final String TAG = "TotalPeriodHelper";
    private static final String TABLE = "nf525_total_period";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_PERIOD = "N_PERIOD";
    private static final String COLUMN_COUNT = "COUNT";
    private static final String COLUMN_TOTAL = "TOTAL";
    private static final String COLUMN_TOTAL_PERPETUAL = "TOTAL_PERPETUAL";
    private static final String COLUMN_TOTAL_VAT = "TOTAL_TVA";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_DATE_PERIOD = "DATE_PERIOD";
    private static final String COLUMN_ID_ARCHIVE = "ID_ARCHIVE";
    private static final String COLUMN_EVENT_CODE = "EVENT_CODE";
    private static final String COLUMN_JSON_DATA = "JSON_DATA";
    private static final String COLUMN_LAST_SIGNATURE = "LAST_SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    /**
     * The order here sets the cursor indexes that generate reads: 0 id, 1 date, 2 period, 3 count,
     * 4 total, 5 perpetual total, 6 VAT string, 7 signature, 8 event code and 13 archive id.
     * getLastRecords prints columns in this same order. DATE_PERIOD is missing from the list, so
     * it can filter rows but is never read back.
     */
    private static String[] COLUMNS = {
            COLUMN_ID, COLUMN_DATE,
            COLUMN_PERIOD, COLUMN_COUNT,
            COLUMN_TOTAL, COLUMN_TOTAL_PERPETUAL,
            COLUMN_TOTAL_VAT, COLUMN_SIGNATURE,
            COLUMN_EVENT_CODE, COLUMN_FIRST_SIGNATURE,
            COLUMN_JSON_DATA, COLUMN_SYNCHRONIZED,
            COLUMN_LAST_SIGNATURE, COLUMN_ID_ARCHIVE};

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    /**
     * initialize uses the activity field, so it must run after both fields are set.
     */
    TotalPeriodHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    /**
     * The statement has no IF NOT EXISTS, so once the table exists, every later construction
     * throws here and the exception is only logged.
     */
    private void initialize() {

        String nf525TotalPeriod = " CREATE TABLE " + TABLE
                + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_PERIOD + " TEXT, "
                + COLUMN_COUNT + " INTEGER, "
                + COLUMN_TOTAL + " REAL, "
                + COLUMN_TOTAL_PERPETUAL + " REAL, "
                + COLUMN_TOTAL_VAT + " TEXT, "
                + COLUMN_DATE_PERIOD + " TEXT, "
                + COLUMN_SIGNATURE + " TEXT, "
                + COLUMN_JSON_DATA + " TEXT, "
                + COLUMN_ID_ARCHIVE + " INTEGER, "
                + COLUMN_LAST_SIGNATURE + " TEXT, "
                + COLUMN_EVENT_CODE + " INTEGER, "
                + COLUMN_SYNCHRONIZED + " INTEGER, "
                + COLUMN_FIRST_SIGNATURE + " TEXT)";

        try {
            activity.myDataBase.execSQL(nf525TotalPeriod);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public boolean setSync(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCHRONIZED, 1);
        // Returns true only if a row with this _id existed and was updated.
        return myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Builds a TotalPeriod from the current cursor row, which must be in COLUMNS order. The first
     * and last signature columns are not restored.
     */
    public TotalPeriod generate(Cursor cursor) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = TotalPeriod.dateFormat.parse(cursor.getString(1));
            calendar.setTime(date);
        } catch (ParseException e) {
            Log.e(TABLE, "ParseException", e);
        }
        ArrayList<NoteTaxe> vatList = new ArrayList<>();
        // VAT entries are separated by ";" and their fields by ","; only entries with exactly six
        // fields become NoteTaxe, and the rest are dropped. For example "a,b,c,d,e,f;x,y" gives
        // one entry.
        String[] vat = cursor.getString(6).split(";");
        for (String v : vat) {
            String[] w = v.split(",");
            if (w.length == 6) {
                vatList.add(new NoteTaxe(w));
            }
        }
        TotalPeriod totalPeriod = new TotalPeriod(cursor.getLong(0), cursor.getInt(8), calendar, cursor.getString(2), cursor.getInt(3), cursor.getDouble(4), cursor.getDouble(5), vatList);
        totalPeriod.setSignature(cursor.getString(7));
        totalPeriod.setIdArchive(cursor.getInt(13));
        return totalPeriod;
    }

    /**
     * Without a wildcard, LIKE here matches the whole value "D-" plus letter, ignoring ASCII case
     * as SQLite does by default. Returns the first matching row, or null if none matches.
     */
    public TotalPeriod get(String letter) {
        TotalPeriod totalPeriod = null;
        String selection = COLUMN_PERIOD + " LIKE 'D-" + letter + "' ";
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, selection, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            totalPeriod = generate(cursor);
        }
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "get is called / totalPeriod = " + (totalPeriod != null));
        cursor.close();
        return totalPeriod;
    }

    /**
     * Filters are checked in order: a period gives a prefix match on N_PERIOD, otherwise a
     * two-element periods array gives a range on DATE_PERIOD, otherwise unsynchronized rows unless
     * getAll is set. With getAll true and both other arguments null, every row is returned.
     */
    public ArrayList<TotalPeriod> get(boolean getAll, String period, String[] periods) {
        ArrayList<TotalPeriod> list = new ArrayList<>();
        String selection = null;
        if (period != null) {
            selection = COLUMN_PERIOD + " LIKE 'D-" + period + "%' ";
        } else if (periods != null) {
            // BETWEEN on TEXT compares strings and includes both ends, so periods[0] and
            // periods[1] must be in a form that sorts in date order.
            selection = COLUMN_DATE_PERIOD + " BETWEEN '" + periods[0] + "' AND '" + periods[1] + "' ";
        } else if (!getAll) {
            // A NULL SYNCHRONIZED counts as not synchronized, and insert writes 0, so new rows
            // appear here until setSync marks them.
            selection = COLUMN_SYNCHRONIZED + " = 0 OR " + COLUMN_SYNCHRONIZED + " IS NULL ";
        }
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, selection, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "get is called / size = " + list.size());
        cursor.close();
        return list;
    }

    /**
     * Returns up to the 50 newest rows by _id, newest first, each as all COLUMNS values joined
     * with " ; ".
     */
    public ArrayList<String> getLastRecords() {
        ArrayList<String> records = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, null, null, null, null, COLUMN_ID + " DESC", " 50 ");
        if (cursor.moveToFirst()) {
            do {
                ArrayList<String> strings = new ArrayList<>();
                for (int w = 0; w < COLUMNS.length; w++) {
                    strings.add(cursor.getString(w));
                }
                records.add(Tools.implode(" ; ", strings));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /**
     * Reads the signature of the row with the highest _id. An empty table returns "", which insert
     * uses to start a new chain.
     */
    private String getLastSignature() {
        String signature = "";
        Cursor cursor = myDataBase.rawQuery(" SELECT " + COLUMN_SIGNATURE + " FROM " + TABLE + " ORDER BY " + COLUMN_ID + " DESC LIMIT 1 ", null);
        if (cursor.moveToFirst()) {
            signature = cursor.getString(0);
        }
        cursor.close();
        return signature;
    }

    public void updateWithArchive(long _id, long id_archive) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID_ARCHIVE, id_archive);
        // Replaces the -99 that insert writes into ID_ARCHIVE.
        myDataBase.update(TABLE, contentValues, COLUMN_ID + " = " + _id, null);
    }

    /**
     * Returns the new _id, or -1 if the insert fails, in which case no tracing operation is added.
     */
    public long insert(TotalPeriod tp, boolean isSecurisation) {

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "insert is called / " + tp.getPeriod());

        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, tp.getDate());
        values.put(COLUMN_PERIOD, tp.getPeriod());
        values.put(COLUMN_TOTAL, tp.getTotal());
        values.put(COLUMN_COUNT, tp.getCount());
        values.put(COLUMN_TOTAL_PERPETUAL, tp.getTotalPerpetual());
        values.put(COLUMN_TOTAL_VAT, tp.getTaxesString());
        values.put(COLUMN_EVENT_CODE, tp.getCodeEvent());
        // JSON_DATA always holds an empty JSON object when a row is created.
        values.put(COLUMN_JSON_DATA, new JSONObject().toString());
        values.put(COLUMN_ID_ARCHIVE, -99);
        values.put(COLUMN_SYNCHRONIZED, 0);

        if (tp.getDatePeriod() != null) {
            values.put(COLUMN_DATE_PERIOD, tp.getDatePeriod());
        }

        // These fields must be set on tp before signing, because the signer gets tp itself and the
        // signature is computed after them.
        tp.setLastSignature(getLastSignature());
        tp.setFirstSignature(tp.getLastSignature().isEmpty() ? "N" : "O");
        tp.setSignature(RSASignatureGenerator.total_period(activity.myContext, tp));

        values.put(COLUMN_SIGNATURE, tp.getSignature());
        values.put(COLUMN_LAST_SIGNATURE, tp.getLastSignature());
        values.put(COLUMN_FIRST_SIGNATURE, tp.getFirstSignature());
        long id = myDataBase.insert(TABLE, null, values);

        // The tracing payload holds the period, the new _id, the perpetual total, the taxes, the
        // three signature values and the event code.
        if (id > 0) {

            Map<String, String> data = new HashMap<>();
            /* get all values and line it with ; */
            data.put("data_1", tp.getPeriod());
            data.put("data_2", String.valueOf(id));
            data.put("data_3", String.valueOf(tp.getTotalPerpetual()));

            List<String> taxes = new ArrayList<>();
            for (NoteTaxe rt : tp.getTaxes()) {
                // Each tax becomes "percent-amount", with the TTC amount turned into whole minor
                // units: for example 19.99 with 2 currency decimals gives 19.99 × 100 rounded to
                // 1999.
                String temp = rt.getTvaRate().getPercent() + "-" + (int) Math.round(rt.getTotalTTC() * Math.pow(10, MyCurrency.getDecimals(activity.myContext)));
                taxes.add(temp);
            }
            String window = Tools.implode(";", taxes);
            data.put("data_4", window);
            data.put("data_5", tp.getLastSignature());
            data.put("data_6", tp.getSignature());
            data.put("data_7", tp.getFirstSignature());
            data.put("data_8", String.valueOf(tp.getCodeEvent()));

            // isSecurisation picks AUDIT_CLOSE_EXERCICE; otherwise the row is traced as
            // AUDIT_CLOSE_PERIOD.
            if (isSecurisation) {
                _MainTracingManager.getInstance(activity.myContext).addOperation(activity.myContext, NF525_Operation.AUDIT_CLOSE_EXERCICE, TracingDatabaseManager.getJsonLine(activity.myContext, NF525_Operation.AUDIT_CLOSE_EXERCICE, data).toString());
            } else {
                _MainTracingManager.getInstance(activity.myContext).addOperation(activity.myContext, NF525_Operation.AUDIT_CLOSE_PERIOD, TracingDatabaseManager.getJsonLine(activity.myContext, NF525_Operation.AUDIT_CLOSE_PERIOD, data).toString());
            }
        }
        return id;
    }

    /**
     * Deletes every row, so the next insert finds no previous signature and writes "N" as the
     * first-signature flag.
     */
    public void reset() {
        myDataBase.delete(TABLE, null, null);
    }
}
