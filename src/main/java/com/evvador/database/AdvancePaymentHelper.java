/*
 * Stores clients' advance payments in advance_payments, with a link table,
 * advance_payments_details, that ties each advance to payment row ids. The constructor creates
 * both tables and then adds SERVICE_DATE and CLOUD_ID by ALTER TABLE, so databases created at
 * different times end with the same columns. insert writes the advance, its link rows and a trace
 * entry. get(long, long, boolean) rebuilds AdvancePayment objects with their Movement lists
 * through paymentHelper, and get(String) sums the linked payments per payment mean for a service
 * day. setSync and setCancelled flag existing rows.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.PaymentArrayList;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancePaymentHelper {

    private SQLiteDatabase myDataBase;

    // Table
    private static final String TABLE = "advance_payments";
    // Champs de la table
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_ID_CANCELLED = "ID_CANCELLED";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_OLD_CREDIT = "OLD_CREDIT";
    private static final String COLUMN_VALUE = "VALUE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static final String COLUMN_CANCELLED = "CANCELLED";
    private static final String COLUMN_CLOUD_ID = "CLOUD_ID";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";

    // Table
    private static final String TABLE_P = "advance_payments_details";
    // Champs de la table
    private static final String COLUMN_P_ID = "_id";
    private static final String COLUMN_P_ID_CREDIT_HISTORY = "ID_CREDIT_HISTORY";
    private static final String COLUMN_P_ID_PAYMENT = "ID_PAYMENT";
    private static final String COLUMN_P_ID_CLIENT = "ID_CLIENT";

    public static String TAG = "AdvancePaymentHelper";

    /**
     * This array's order fixes the cursor indexes used in get(long, long, boolean): 0 _id, 1
     * ID_CLIENT, 2 DATE, 3 COMMENT, 4 OLD_CREDIT, 5 VALUE, 6 SYNCHRONIZED, 7 CANCELLED, 8
     * ID_CANCELLED, 9 CLOUD_ID, 10 SERVICE_DATE.
     */
    private static String[] COLUMNS = new String[]{COLUMN_ID, COLUMN_ID_CLIENT, COLUMN_DATE, COLUMN_COMMENT, COLUMN_OLD_CREDIT, COLUMN_VALUE, COLUMN_SYNCHRONIZED, COLUMN_CANCELLED, COLUMN_ID_CANCELLED, COLUMN_CLOUD_ID, COLUMN_SERVICE_DATE};

    AdvancePaymentHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;

        try {
            myDataBase.execSQL("CREATE TABLE "
                    + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID_CLIENT + " INTEGER, "
                    + COLUMN_CANCELLED + " INTEGER, "
                    + COLUMN_ID_CANCELLED + " INTEGER, "
                    + COLUMN_VALUE  + " REAL, "
                    + COLUMN_DATE  + " TEXT, "
                    + COLUMN_OLD_CREDIT  + " REAL, "
                    + COLUMN_COMMENT + " TEXT, "
                    + COLUMN_SYNCHRONIZED + " INTEGER"
                    + ")"
            );
        } catch (SQLException e) {
            Log.e(TAG, "SQLException : " + e.getMessage());
        }

        // This has its own try block, so an already existing advance_payments table does not stop
        // the details table from being created on a database that lacks it.
        try {
            myDataBase.execSQL("CREATE TABLE "
                    + TABLE_P + " ("
                    + COLUMN_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_P_ID_CLIENT + " INTEGER, "
                    + COLUMN_P_ID_CREDIT_HISTORY + " INTEGER, "
                    + COLUMN_P_ID_PAYMENT + " INTEGER"
                    + ")"
            );
        } catch (SQLException e) {
            Log.e(TAG, "SQLException : " + e.getMessage());
        }

        // Adds columns missing from the original CREATE. Each ALTER has its own try, so an
        // existing SERVICE_DATE column does not stop the CLOUD_ID ALTER.
        try {
            myDataBase.execSQL(" ALTER TABLE "
                    + TABLE
                    + " ADD COLUMN "
                    + COLUMN_SERVICE_DATE
                    + " TEXT "
            );
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
        try {
            myDataBase.execSQL(" ALTER TABLE "
                    + TABLE
                    + " ADD COLUMN "
                    + COLUMN_CLOUD_ID
                    + " INTEGER "
            );

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }

    }


    /**
     * Totals the payments linked to advances whose SERVICE_DATE falls on servicePeriod, one total
     * per payment mean. The join runs from payment to link row to advance. DATE() reduces
     * SERVICE_DATE to a YYYY-MM-DD day, so servicePeriod only matches in that form. For example,
     * two linked payments of 10.0 and 5.0 with the same mean yield one Movement of 15.0.
     */
    public ArrayList<Movement> get(String servicePeriod) {

        ArrayList<Movement> movements = new ArrayList<>();

        String tableName = "advance_payments ap, advance_payments_details app, nf_payments p ";
        String id_credit_history = "p._id";
        String columnName = "ID_CREDIT_HISTORY";
        String columnIdNote = COLUMN_ID;

        // Only ID_PAYMENT_MEAN is grouped and AMOUNT is summed. SQLite therefore takes QUANTITY,
        // NAME, DATE and SERVICE_DATE from one row of each group.
        String query = " SELECT p.QUANTITY, p.ID_PAYMENT_MEAN, p.NAME, p.DATE, SUM(p.AMOUNT), p.SERVICE_DATE "
                + " FROM "
                + tableName
                + " WHERE "
                + id_credit_history + " = app." + COLUMN_P_ID_PAYMENT
                + " AND app." + columnName + " = ap." + columnIdNote
                + " AND DATE(ap." + COLUMN_SERVICE_DATE + ") = ? "
                + " GROUP BY p.ID_PAYMENT_MEAN ";

        Cursor c = myDataBase.rawQuery(query, new String[]{String.valueOf(servicePeriod)});

        if (c.moveToFirst()) {

            do {
                // Each group becomes one Movement with ACTION_CASH, 1, an empty string and -99L
                // passed as fixed arguments. Index 4 is the summed amount and index 2 is the name
                // given to the PaymentMean.
                movements.add(new Movement(Movement.ACTION_CASH,
                        1,
                        new PaymentMean(c.getLong(1), c.getString(2), false),
                        c.getDouble(4),
                        c.getString(3),
                        c.getString(5),
                        "",
                        -99L
                ));
            } while (c.moveToNext());

        }
        c.close();
        return movements;
    }

    /**
     * Sets the cloud id on the object before storing it, so the in-memory AdvancePayment and the
     * row agree. The row is located by the id parameter, not by payment.getId(). Returns false
     * when no row has that id.
     */
    public boolean setSync(AdvancePayment payment, long id, long cloudID) {

        payment.setIdCloud(cloudID);

        ContentValues values = new ContentValues();

        values.put(COLUMN_SYNCHRONIZED, 1);
        values.put(COLUMN_CLOUD_ID, payment.getIdCloud());

        String where = COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};

        int count = myDataBase.update(TABLE, values, where, whereArgs);
        return (count > 0);
    }


    /**
     * Marks the row cancelled without deleting it, so get(long, long, boolean) still returns it
     * with the cancelled flag set. On success, a trace line records the client found through
     * getByCloudID and the rounded amount with its currency symbol. On failure, an error is
     * written through logCatHelper instead.
     */
    public boolean setCancelled(Context ctxt, AdvancePayment payment) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CANCELLED, 1);

        String where = COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(payment.getId())};

        int count = myDataBase.update(TABLE, values, where, whereArgs);

        boolean success = (count > 0);

        if (success) {
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1",  AppSingleton.getInstance().database.clientHelper.getByCloudID(payment.getIdCloudClient()).toString());
            data.put("data_2", Tools.roundDecimals(ctxt, payment.getAmount()) + MyCurrency.getSymbol(ctxt));
            _MainTracingManager.getInstance(ctxt).addCode(ctxt, Intern_Operation.CANCEL_ADVANCE_PAYMENT, TracingDatabaseManager.getJsonLine(ctxt, Intern_Operation.CANCEL_ADVANCE_PAYMENT, data).toString());
        }
        else {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "ERROR : setCancelled is called / id = " + payment.getId());
        }

        return success;

    }


    /**
     * The filter is chosen in this order. A positive id selects that single row. Otherwise a
     * positive idClient selects that client's rows, newest first. Otherwise cancelled == false
     * selects only rows with SYNCHRONIZED 0, and cancelled == true selects every row. For example,
     * get(0, 0, false) lists the unsynchronized advances in _id order.
     */
    public ArrayList<AdvancePayment> get(long idClient, long id, boolean cancelled) {

        ArrayList<AdvancePayment> advancePayments = new ArrayList<>();
        String where = null;
        String orderBy = COLUMN_ID;

        if (id > 0)
            where = COLUMN_ID + " = " + id;
        else {
            if (idClient > 0) {
                where = COLUMN_ID_CLIENT + " = " + idClient + " ";
                orderBy = COLUMN_ID + " DESC ";
            } else if (!cancelled) {
                where = COLUMN_SYNCHRONIZED  + " = 0 ";
            }
        }

        Cursor advancePaymentsCursor = myDataBase.query(TABLE, COLUMNS, where, null, null, null, orderBy);

        if (advancePaymentsCursor.moveToFirst()) {

            do {
                PaymentArrayList payments = new PaymentArrayList();
                // One extra query per advance reads its linked payment ids. Ids that
                // paymentHelper.getById cannot resolve are skipped, so the list can be shorter
                // than the number of link rows.
                Cursor advancePaymentsDetailsCursor = myDataBase.query(TABLE_P, new String[]{COLUMN_P_ID_PAYMENT}, COLUMN_P_ID_CREDIT_HISTORY + " = " + advancePaymentsCursor.getLong(0), null, null, null, null);

                if (advancePaymentsDetailsCursor.moveToFirst()) {

                    do {
                        Movement payment = AppSingleton.getInstance().database.paymentHelper.getById(advancePaymentsDetailsCursor.getLong(0));

                        if (payment != null)
                            payments.add(payment);

                    } while (advancePaymentsDetailsCursor.moveToNext());

                }

                advancePaymentsDetailsCursor.close();

                AdvancePayment accb = new AdvancePayment(advancePaymentsCursor.getLong(0),
                        -99L,
                        advancePaymentsCursor.getLong(1),
                        advancePaymentsCursor.getDouble(4),
                        advancePaymentsCursor.getString(10),
                        advancePaymentsCursor.getString(2),
                        advancePaymentsCursor.getInt(6) == 1,
                        payments
                );

                // CANCELLED and SYNCHRONIZED are stored as 0/1 integers, so comparing with 1 turns
                // them back into booleans.
                accb.setCancelled(advancePaymentsCursor.getInt(7) == 1);
                accb.setIdCancelled(advancePaymentsCursor.getInt(8));
                accb.setIdCloud(advancePaymentsCursor.getLong(9));

                advancePayments.add(accb);

            } while (advancePaymentsCursor.moveToNext());

        }

        advancePaymentsCursor.close();

        return advancePayments;

    }


    /**
     * Writes one link row between an advance (idCreditHistory is its advance_payments _id) and a
     * payment row id. A failure is only logged and returns -1; the advance row itself stays in
     * place.
     */
    private long insert(long idCreditHistory, long idClient, long idPayment) {

        ContentValues values = new ContentValues();
        long id;

        values.put(COLUMN_P_ID_CLIENT, idClient);
        values.put(COLUMN_P_ID_CREDIT_HISTORY, idCreditHistory);
        values.put(COLUMN_P_ID_PAYMENT, idPayment);

        id = myDataBase.insert(TABLE_P, null, values);

        if (id <= 0)
            Log.e(TAG, "ERROR : insert is called / id = " + idCreditHistory + " / movement = " + idPayment);

        return id;
    }

    public long insert(Context ctxt, AdvancePayment advancePayment) {

        ContentValues values = new ContentValues();
        long id;

        // ID_CLIENT holds the client's cloud id, so the idClient filter in get(long, long,
        // boolean) compares against cloud ids, and the trace resolves the client with
        // getByCloudID.
        values.put(COLUMN_ID_CLIENT, advancePayment.getIdCloudClient());
        values.put(COLUMN_DATE, advancePayment.getDate());
        values.put(COLUMN_SERVICE_DATE, advancePayment.getServiceDate());
        values.put(COLUMN_OLD_CREDIT, advancePayment.getOldCredit());
        values.put(COLUMN_VALUE, advancePayment.getAmount());
        values.put(COLUMN_ID_CANCELLED, advancePayment.getIdCancelled());
        // New rows start unsynchronized and not cancelled, which puts them in the get(0, 0, false)
        // list until setSync runs for them.
        values.put(COLUMN_SYNCHRONIZED, 0);
        values.put(COLUMN_CANCELLED, 0);

        id = myDataBase.insert(TABLE, null, values);

        // Writes one link row per payment, each keyed by the new advance id. These are the rows
        // that both get methods join on to find the advance's payments.
        for (Movement p : advancePayment.getPayments()) {
            insert(id, advancePayment.getIdCloudClient(), p.getId());
        }


        // The trace entry is added only for a stored advance. A failed insert is just logged with
        // the object's own id.
        if (id > 0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1",  AppSingleton.getInstance().database.clientHelper.getByCloudID(advancePayment.getIdCloudClient()).toString());
            data.put("data_2", Tools.roundDecimals(ctxt, advancePayment.getAmount()) + MyCurrency.getSymbol(ctxt));
            _MainTracingManager.getInstance(ctxt).addCode(ctxt, Intern_Operation.ADD_ADVANCE_PAYMENT, TracingDatabaseManager.getJsonLine(ctxt, Intern_Operation.ADD_ADVANCE_PAYMENT, data).toString());
        }
        else {
            Log.e(TAG, "ERROR : insert is called / id = " + advancePayment.getId());
        }

        return id;
    }

}
