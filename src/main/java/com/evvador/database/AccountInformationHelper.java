/*
 * Keeps the account's settings as one JSON document in the account_information table and exposes
 * single fields of it. insert replaces the stored document by first deleting every row. Each
 * getter reads the newest row through the private get() and pulls one key from it. A missing key
 * or an unreadable document does not reach the caller as an exception: get() falls back to an
 * empty JSONObject, and each getter logs the JSONException and returns its default, an empty
 * string or 0.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationHelper {

    /**
     * These are the values expected under the "offer" key read by getTypeOffer. OFFER_TRIAL equals
     * that getter's fallback of 0, so a document without the key reads as OFFER_TRIAL.
     */
    public static final int OFFER_TRIAL = 0;
    public static final int OFFER_STANDARD = 1;

    public static final String TABLE = "account_information";

    public static String TAG = "AccountInformationHelper";

    // Champs de la table
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_JSON_DATA = "JSON_DATA";

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    AccountInformationHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        this.myDataBase = activity.myDataBase;

        initialize();
    }

    /**
     * CREATE TABLE fails once the table exists, and the SQLException is only logged, which lets
     * this run on every construction without touching stored data.
     */
    private void initialize () {
        try {
            activity.myDataBase.execSQL(" CREATE TABLE "
                    + TABLE
                    + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_JSON_DATA + " TEXT"
                    + ")"

            );

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }

    }


    /**
     * Remplace les informations du compte par l'objet JSON donné
     *
     * @return true si l'insertion a réussi
     */
    public boolean insert(JSONObject data ) {

        // Clearing the table first keeps at most one document stored. If the insert below then
        // fails, the table stays empty and every getter returns its default.
        myDataBase.delete(TABLE, null, null);

        ContentValues values = new ContentValues();
        long id;

        values.put(COLUMN_JSON_DATA, data.toString());
        id = myDataBase.insert(TABLE, null, values);

        // insert returns -1 on failure and AUTOINCREMENT ids start at 1, so id > 0 means the row
        // was written.
        return id > 0;
    }

    public String getMail() {
        Log.d(TAG, "getMail is called");
        JSONObject json = get();

        String mail = "";
        try {
            // A missing key makes getString throw JSONException, so the empty-string default is
            // returned.
            mail = json.getString("mail");
            Log.d(TAG, mail + mail);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return mail;
    }


    public int getCountryID() {
        Log.d(TAG, "getCountryID is called");
        JSONObject json = get();

        int countryID = 0;
        try {
            // getInt accepts numbers and numeric strings, so "33" gives 33; a missing or
            // non-numeric value keeps the default 0.
            countryID = json.getInt("country");
            Log.d(TAG, "country = " + countryID);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return countryID;
    }

    public String getTvaField() {
        Log.d(TAG, "getTvaField is called");
        JSONObject json = get();

        String tvaField = "";
        try {
            tvaField = json.getString("tva_number");
            Log.d(TAG, "tva_number = " + tvaField);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return tvaField;
    }


    public String getStripeSubscription() {
        Log.d(TAG, "getStripeSubscription is called");
        JSONObject json = get();

        String stripeSubscription = "";
        try {
            stripeSubscription = json.getString("stripe_subscription");
            Log.d(TAG, "stripe_subscription = " + stripeSubscription);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return stripeSubscription;
    }

    public String getExpirationDate() {
        Log.d(TAG, "getExpirationDate is called");
        JSONObject json = get();

        String expirationDate = "";
        try {
            expirationDate = json.getString("expiration");
            Log.d(TAG, "expirationDate = " + expirationDate);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return expirationDate;
    }

    public String getSubscriptionLink() {
        Log.d(TAG, "getSubscriptionLink is called");
        JSONObject json = get();

        String subscriptionLink = "";
        try {
            // Looks up the key "subcription_link" exactly as written. A document that stores the
            // link under any other key yields the empty default.
            subscriptionLink = json.getString("subcription_link");
            Log.d(TAG, "subscriptionLink = " + subscriptionLink);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return subscriptionLink;
    }

    public String getDirectDebit() {
        Log.d(TAG, "getDirectDebit is called");
        JSONObject json = get();

        String directDebit = "";
        try {
            directDebit = json.getString("direct_debit");
            Log.d(TAG, "directDebit = " + directDebit);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return directDebit;
    }

    public String getLicenceName() {
        Log.d(TAG, "getLicenceName is called");
        JSONObject json = get();

        String licenceName = "";
        try {
            licenceName = json.getString("licence_name");
            Log.d(TAG, "licenceName = " + licenceName);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        return licenceName;
    }

    public int getTypeOffer() {

        Log.d(TAG, "getTypeOffer is called");
        JSONObject json = get();

        int offer = 0;
        try {
            offer = json.getInt("offer");
            Log.d(TAG, "offer = " + offer);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }


        return offer;
    }

    /**
     * Sorts by _id descending and keeps one row, so the newest document wins even if more than one
     * row exists. The LIMIT rides inside the orderBy argument, which SQLiteDatabase.query places
     * after ORDER BY in the SQL it builds.
     */
    private JSONObject get () {
        String[] COLUMNS = new String[]{COLUMN_JSON_DATA};
        Cursor c = myDataBase.query(TABLE, COLUMNS, null, null, null, null, COLUMN_ID + " DESC LIMIT 1 ");

        // Starts as an empty object, so an empty table or unparsable stored text gives callers an
        // object with no keys rather than null.
        JSONObject json = new JSONObject();

        if (c.moveToFirst()) {
            try {
                json = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }

        c.close();

        return json;

    }
}
