/*
 * Keeps a cash fund ledger for each payment mean in the cash_fund table of the shared database.
 * Each change appends a row holding the amount added and the resulting balance, and get reads the
 * row with the highest _id as the current balance. The constructor creates or upgrades the table
 * and prunes rows older than ten days, unless their DATE equals the latest DATE of some payment
 * mean. On first creation it also seeds balances from CashFlowManager through update. getAll
 * returns the ledger as a history list or as a JSON summary per mean, and sync posts that summary
 * with movements to the server; get and update fold MONEY into the CASH ledger.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.activities.CashFlowActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.CashFundHistoryDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.CashFlowManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashFundHelper {

    public static final String TABLE = "cash_fund";

    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_PAYMENT_MEAN = "ID_PAYMENT_MEAN";
    private static String COLUMN_VALUE = "VALUE";
    private static String COLUMN_ADD_VALUE = "ADD_VALUE";
    private static String COLUMN_DATE = "DATE";
    private static String COLUMN_COMMENT = "COMMENT";
    private static String COLUMN_NAME = "NAME";

    /**
     * Projection order used by get(long), where index 2 is VALUE; ADD_VALUE comes last.
     */
    private static String[] COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_ID_PAYMENT_MEAN,
            COLUMN_VALUE,
            COLUMN_DATE,
            COLUMN_COMMENT,
            COLUMN_NAME,
            COLUMN_ADD_VALUE
    };

    public static final String TAG = "CashFundHelper";

    /**
     * Kept only for the "prefix" preference lookup in sync.
     */
    private Context ctx;
    private static final String CASH_FLOW_AUTOMATIC_OUTPUT = "cash_flow_automatic_output";

    /**
     * Handle borrowed from _MainDatabaseHelper; this class never opens or closes it.
     */
    private SQLiteDatabase myDataBase;

    /**
     * initialize runs at once, so building this helper can create, alter, prune and seed the
     * table.
     */
    CashFundHelper(Context c, _MainDatabaseHelper mainDatabaseHelper) {
        ctx = c;
        myDataBase = mainDatabaseHelper.myDataBase;
        initialize();
    }

    private void initialize() {
        // Becomes true only when CREATE TABLE succeeds. On later launches the CREATE throws
        // because the table exists, the exception is logged and the import below is skipped.
        boolean isNew = false;
        // create the table
        try {
            String table_req = " CREATE TABLE " + TABLE + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID_PAYMENT_MEAN + " INTEGER, " +
                    COLUMN_DATE + " TEXT, " +
                    COLUMN_VALUE + " REAL, " +
                    COLUMN_COMMENT + " TEXT, " +
                    COLUMN_NAME + " TEXT)";
            this.myDataBase.execSQL(table_req);
            isNew = true;
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }


        // on supprime les vieilles valeurs si assez vieilles
        this.myDataBase.execSQL(" DELETE FROM " + TABLE + " WHERE DATE(" + COLUMN_DATE + ") <= date('now','-10 day') " +
                " AND " + COLUMN_DATE + " NOT IN (SELECT max(" + COLUMN_DATE + ") FROM " + TABLE + " GROUP BY " + COLUMN_ID_PAYMENT_MEAN + ") ");


        // The CREATE above has no ADD_VALUE column, and this ALTER adds it; where the column
        // already exists it throws and is logged. It must run before the import, because update
        // writes ADD_VALUE and its insert would fail on a table lacking that column.
        try {
            String table_req = " ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_ADD_VALUE + " REAL ";
            this.myDataBase.execSQL(table_req);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }

        if (isNew) {
            // import des fonds de caisse existants
            ArrayList<PaymentMean> means = CashFlowActivity.getAllForCashflow(ctx);

            for (PaymentMean mean : means) {
                // Means with a zero balance get no row. Since the new table is empty, get returns
                // 0.0, so a legacy balance of 250.0 is stored as VALUE 250.0 with ADD_VALUE 250.0.
                double cashFlow = CashFlowManager.get(ctx, mean.getId());
                if (cashFlow != 0.0) {
                    update(ctx, mean.getId(),mean.getName(), cashFlow);
                }
            }
        }

    }

    /**
     * Savoir si les gestion de caisse est activée
     *
     * @return true si activé
     */
    public static boolean isEnable(Context ctx) {
        return LocalPreferenceManager.getInstance(ctx).getBoolean("preference_cashflow", false);
    }

    /**
     * Activer/dés la sortie automatique des comptes
     *
     * @return true si tout est bon
     */
    public static boolean setAutomaticOutput(Context ctx, long id_payment_mean, boolean value) {
        // The key is per payment mean: id 3 gives "cash_flow_automatic_output_3".
        return LocalPreferenceManager.getInstance(ctx).putBoolean(CASH_FLOW_AUTOMATIC_OUTPUT + "_" + id_payment_mean, value);
    }

    /**
     * Retourne l'activation ou non de la sortie automatique des comptes
     */
    public boolean getAutomaticOutput(Context ctx, long id_payment_mean) {
        // When never set, the default is true for the credit card, American Express and Diners
        // Club ids and false for all others; a stored value from setAutomaticOutput overrides it.
        return LocalPreferenceManager.getInstance(ctx).getBoolean(CASH_FLOW_AUTOMATIC_OUTPUT + "_" + id_payment_mean,
                id_payment_mean == MovementConstant.CREDIT_CARD.getId() ||
                        id_payment_mean == MovementConstant.AMERICAN_EXPRESS.getId() ||
                        id_payment_mean == MovementConstant.DINERS_CLUB.getId());
    }

    public double diff(Context ctx, long id_payment_mean, double value) {
        // Gap between a counted amount and the stored balance: stored 150.0 and value 200.0 give
        // 50.0. ctx is not used.
        return value - get(id_payment_mean);
    }

    /**
     * Full history of one mean, newest first by _id. Unlike get, MONEY is not folded into CASH
     * here.
     */
    public ArrayList<CashFundHistoryDialog.CashFundHistory> getAll(long id_payment_mean) {
        ArrayList<CashFundHistoryDialog.CashFundHistory> results = new ArrayList<>();

        String query = " SELECT cf." + COLUMN_ID + ", cf." + COLUMN_ID_PAYMENT_MEAN + ", cf." + COLUMN_NAME + ", cf." + COLUMN_DATE + "," +
                " cf." + COLUMN_VALUE + ", cf." + COLUMN_COMMENT + ", cf." + COLUMN_ADD_VALUE +
                " FROM " + TABLE + " cf " +
                " WHERE cf." + COLUMN_ID_PAYMENT_MEAN + " = " + id_payment_mean +
                " ORDER BY cf." + COLUMN_ID + " DESC ";
        Cursor cursor = this.myDataBase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                // Indexes follow the SELECT order: 1 mean id, 4 balance, 6 added amount, 2 name, 3
                // date, 5 comment; _id at 0 is not passed.
                results.add(new CashFundHistoryDialog.CashFundHistory(
                        cursor.getLong(1),
                        cursor.getDouble(4),
                        cursor.getDouble(6),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(5)
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return results;
    }

    public JSONArray getAll() {
        JSONArray array = new JSONArray();

        // One row per mean. With a single max() aggregate, SQLite takes the other columns from the
        // row holding the latest DATE, so the value is the balance at that date. _id and COMMENT
        // are selected but not put in the JSON.
        String query = " SELECT cf." + COLUMN_ID + ", cf." + COLUMN_ID_PAYMENT_MEAN + ", cf." + COLUMN_NAME + ", max(cf." + COLUMN_DATE + ")," +
                " cf." + COLUMN_VALUE + ", cf." + COLUMN_COMMENT +
                " FROM " + TABLE + " cf " +
                " GROUP BY cf." + COLUMN_ID_PAYMENT_MEAN;
        Cursor cursor = myDataBase.rawQuery(query, null);
        JSONObject obj;
        if (cursor.moveToFirst()) {
            do {
                try {
                    obj = new JSONObject();
                    obj.put("id", cursor.getLong(1));
                    obj.put("name", cursor.getString(2));
                    obj.put("date", cursor.getString(3));
                    obj.put("value", cursor.getDouble(4));

                    array.put(obj);
                } catch (JSONException e) {
                    // A failed object is logged and skipped; the remaining rows are still added.
                    Log.e(TAG, "JSONException " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return array;
    }

    public double get() {
        return get(MovementConstant.CASH.getId());
    }

    public double get(long id_payment_mean) {

        // MONEY reads the CASH ledger, so both ids return the same balance.
        if (id_payment_mean == MovementConstant.CASH.getId() || id_payment_mean == MovementConstant.MONEY.getId()) {
            id_payment_mean = MovementConstant.CASH.getId();
        }

        String[] selectionArgs = {String.valueOf(id_payment_mean)};
        String selection = COLUMN_ID_PAYMENT_MEAN + " = ? ";
        // The orderBy string carries LIMIT 1, so only the newest row by _id is read; with no rows
        // the result is 0.0.
        Cursor cursor = this.myDataBase.query(TABLE, COLUMNS, selection, selectionArgs, null, null, COLUMN_ID + " DESC LIMIT 1 ");

        double value = 0.0;
        if (cursor.moveToFirst()) {
            value = cursor.getDouble(2);
        }
        cursor.close();

        return value;
    }


    public long update(Context ctx, long id_means, String name, double value) {
        if (id_means == MovementConstant.CASH.getId() || id_means == MovementConstant.MONEY.getId()) {
            id_means = MovementConstant.CASH.getId();
        }
        // New balance is the latest balance plus the change, rounded to the currency decimals:
        // 100.25 plus -20.5 with 2 decimals stores 79.75. Earlier rows are never edited.
        double cashFlow = Tools.round(this.get(id_means) + value, MyCurrency.getDecimals(ctx));

        ContentValues init_payment = new ContentValues();
        init_payment.put(COLUMN_ID_PAYMENT_MEAN, id_means);
        init_payment.put(COLUMN_VALUE, cashFlow);
        init_payment.put(COLUMN_ADD_VALUE, value);
        init_payment.put(COLUMN_DATE, Tools.now());
        init_payment.put(COLUMN_COMMENT, "");
        init_payment.put(COLUMN_NAME, name);

        // Returns the new row id, or -1 when the insert fails.
        return this.myDataBase.insert(TABLE, null, init_payment);
    }

    public JSONObject sync(MyHttpConnection myHttpConnection) {
        String url = "https://api.example/api.php";

        // Form fields for the request; "device" is the "prefix" preference, 1 when unset.
        ContentValues loginPassword = new ContentValues();
        loginPassword.put("LOGIN", AppSingleton.getInstance().login);
        loginPassword.put("action", Synchronization.UPDATE);
        loginPassword.put("type", Synchronization.CASHFLOW);
        loginPassword.put("device", String.valueOf(LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1)));

        // Current cash balance, read through the helper held by AppSingleton.
        loginPassword.put("cash_overflow", AppSingleton.getInstance().database.cashFundHelper.get(MovementConstant.CASH.getId()));
        loginPassword.put("cashflows", getAll().toString());

        // Movements from paymentHelper are serialized with writeJSON into a JSON array string.
        ArrayList<Movement> movements = AppSingleton.getInstance().database.paymentHelper.get(2);
        JSONArray array = new JSONArray();
        for (Movement movement : movements) {
            array.put(movement.writeJSON());
        }
        loginPassword.put("movements", array.toString());

        JSONObject obj = myHttpConnection.launchURLRequest(url, loginPassword);

        try {
            // Only code 1 passes the returned "array" string to paymentHelper.setSync. A null
            // response raises a NullPointerException, and a missing key raises a JSONException;
            // both are logged, and the response, possibly null, is still returned.
            if (obj.getInt("code") == 1) {
                AppSingleton.getInstance().database.paymentHelper.setSync(obj.getString("array"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException " + e.getMessage());
        }

        return obj;
    }
}
