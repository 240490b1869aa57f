/*
 * Stores client records in a local SQLite "clients" table through the database handle held by
 * _MainDatabaseHelper, and turns rows into Client objects and back. The constructor creates the
 * table and adds the ARCHIVE and SUPPLIER columns, so it must run before any query. Reads select
 * COLUMNS and map each row through generate, whose fixed indexes depend on that array's order;
 * full-record writes go through getContentValues. A bulk sync through insert(JSONArray) first
 * marks every row ARCHIVE = 2, then updates or inserts each incoming client by cloud ID with
 * ARCHIVE = 0, so rows missing from the batch stay archived and drop out of the ARCHIVE = 0
 * searches.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.clients.Client;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientHelper {

    private static String TAG = "ClientHelper";
    /**
     * Local autoincrement key; COLUMN_CLOUD_ID below holds the server-side identifier, matched by
     * insert(Client), getByCloudID, setCreditCloud and remove(long).
     */
    public static String COLUMN_ID = "_id";
    /**
     * Set to 0 by insert(Client) and to 2 by remove(); list and reference searches keep only rows
     * where it is 0.
     */
    public static String COLUMN_ARCHIVE = "ARCHIVE";

    public static String COLUMN_CLOUD_ID = "ID";
    public static String COLUMN_CIVILITY = "CIVILITY";
    public static String COLUMN_FIRSTNAME = "FIRSTNAME";
    public static String COLUMN_LASTNAME = "LASTNAME";
    public static String COLUMN_DATE = "DATE";
    public static String COLUMN_SOCIETY = "SOCIETY";
    public static String COLUMN_MAIL = "MAIL";
    public static String COLUMN_MAIL_2 = "MAIL_2";
    public static String COLUMN_POSTAL = "POSTAL";
    public static String COLUMN_CITY = "CITY";
    public static String COLUMN_SEND_BY = "SEND_BY";
    public static String COLUMN_MOBILE = "MOBILE";
    public static String COLUMN_PHONE = "PHONE";
    public static String COLUMN_ADDRESS = "ADDRESS";
    public static String COLUMN_REFERENCE = "REFERENCE";
    public static String COLUMN_ID_GROUP = "ID_GROUP";
    public static String COLUMN_POINTS_NUMBER = "POINTS_NUMBER";
    public static String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static String COLUMN_BIRTHDAY = "BIRTHDAY";
    public static String COLUMN_CATEGORY = "CATEGORY";
    public static String COLUMN_SIRET = "SIRET";
    public static String COLUMN_TVA = "TVA";
    public static String COLUMN_NAF = "NAF";
    public static String COLUMN_SUPPLIER = "SUPPLIER";
    public static String COLUMN_CREDIT_AMOUNT = "CREDIT_AMOUNT";

    /**
     * The position of each name here is the cursor index read in generate, so reordering or
     * inserting entries means renumbering every index there.
     */
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_CIVILITY, COLUMN_FIRSTNAME, COLUMN_LASTNAME, COLUMN_SOCIETY, COLUMN_MAIL, COLUMN_MAIL_2, COLUMN_MOBILE, COLUMN_PHONE, COLUMN_ADDRESS, COLUMN_POSTAL, COLUMN_CITY, COLUMN_SEND_BY, COLUMN_CLOUD_ID, COLUMN_DATE, COLUMN_REFERENCE, COLUMN_ID_GROUP, COLUMN_POINTS_NUMBER, COLUMN_DESCRIPTION, COLUMN_BIRTHDAY, COLUMN_CATEGORY, COLUMN_CREDIT_AMOUNT, COLUMN_SIRET, COLUMN_TVA, COLUMN_NAF, COLUMN_SUPPLIER};

    private static String CLIENTS = "clients";

    private Context ctx;
    private SQLiteDatabase myDataBase;

    ClientHelper(Context ctx, _MainDatabaseHelper db){
        this.ctx = ctx;
        this.myDataBase = db.myDataBase;
        initialize();
    }

    private void initialize(){

        String creationQuery = "";
        creationQuery += "CREATE TABLE " + CLIENTS + " (";
        creationQuery += COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        creationQuery += COLUMN_CLOUD_ID + " INTEGER, ";
        creationQuery += COLUMN_DATE + " TEXT, ";
        creationQuery += COLUMN_CIVILITY + " INTEGER, ";
        creationQuery += COLUMN_BIRTHDAY + " TEXT, ";
        creationQuery += COLUMN_CITY + " TEXT, ";
        creationQuery += COLUMN_POSTAL + " TEXT, ";
        creationQuery += COLUMN_ADDRESS + " TEXT, ";
        creationQuery += COLUMN_MAIL_2 + " TEXT, ";
        creationQuery += COLUMN_MAIL + " TEXT, ";
        creationQuery += COLUMN_MOBILE + " TEXT, ";
        creationQuery += COLUMN_PHONE + " TEXT, ";
        creationQuery += COLUMN_SOCIETY + " TEXT, ";
        creationQuery += COLUMN_SEND_BY + " INTEGER, ";
        creationQuery += COLUMN_FIRSTNAME + " TEXT, ";
        creationQuery += COLUMN_LASTNAME + " TEXT, ";
        creationQuery += COLUMN_SIRET + " TEXT, ";
        creationQuery += COLUMN_TVA + " TEXT, ";
        creationQuery += COLUMN_NAF + " TEXT, ";
        creationQuery += COLUMN_CATEGORY + " INTEGER, ";
        creationQuery += COLUMN_DESCRIPTION + " TEXT, ";
        creationQuery += COLUMN_CREDIT_AMOUNT + " REAL, ";
        creationQuery += COLUMN_POINTS_NUMBER + " REAL, ";
        creationQuery += COLUMN_ID_GROUP + " INTEGER, ";
        creationQuery += COLUMN_REFERENCE + " TEXT)";

        // CREATE TABLE has no IF NOT EXISTS, so it fails once the table exists; the exception is
        // only logged and construction continues to the ALTER steps.
        try{
            myDataBase.execSQL(creationQuery);
        }
        catch (SQLException sqle){
            Log.e("_MainDatabaseHelper", "SQLException", sqle);
        }

        // Each ALTER has its own try, so an existing column does not stop the next one.
        try{
            creationQuery = "ALTER TABLE " + CLIENTS + " ADD COLUMN " + COLUMN_ARCHIVE + " INTEGER";
            myDataBase.execSQL(creationQuery);
        }
        catch (SQLException ignored){ }
        try{
            creationQuery = "ALTER TABLE " + CLIENTS + " ADD COLUMN " + COLUMN_SUPPLIER + " INTEGER";
            myDataBase.execSQL(creationQuery);
        }
        catch (SQLException ignored){ }

    }

    /**
     * Joins the conditions with AND: category, non-archived, and an optional text match. For
     * example filter " dup " is trimmed and "%dup%" is bound to all seven LIKE placeholders, so a
     * hit in any of the seven columns matches; COALESCE turns NULL columns into empty text so they
     * compare instead of yielding NULL.
     */
    private Cursor initRequest(String filter, int category, int page, int limit){
        Log.e(TAG, "initRequest " + filter + " " + category);
        ArrayList<String> join = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();

        String limitString = "";

        join.add(" CATEGORY = " + category);
        join.add(" ARCHIVE = 0 ");

        if(filter!=null && !filter.trim().isEmpty()){
            filter = filter.trim();
            join.add(" (UPPER(COALESCE(FIRSTNAME, '')) LIKE ? OR " +
                    "UPPER(COALESCE(REFERENCE, '')) LIKE ? OR " +
                    "UPPER(COALESCE(LASTNAME, '')) LIKE ? OR " +
                    "UPPER(COALESCE(SOCIETY, '')) LIKE ? OR " +
                    "UPPER(COALESCE(MAIL, '')) LIKE ? OR " +
                    "UPPER(COALESCE(MOBILE, '')) LIKE ? OR " +
                    "UPPER(COALESCE(PHONE, '')) LIKE ?) ");
            // One bound pattern per LIKE placeholder above
            for(int i = 0; i < 7; i++){
                args.add("%" + filter + "%");
            }
        }

        // Produces SQLite "offset, count", so page is a row offset: page 20 with limit 10 returns
        // rows 21 to 30. A limit of 0 or less returns every match.
        if(limit>0){
            limitString = page + ", " + limit;
        }

        // Persons sort by last name and every other category by society, compared in upper case so
        // ordering ignores letter case.
        String orderBy = " UPPER(" + (((category == Client.CATEGORY_PERSON) ? COLUMN_LASTNAME : COLUMN_SOCIETY)) + ") ";
        return myDataBase.query(CLIENTS, COLUMNS, Tools.implode(" AND ", join), args.isEmpty() ? null : args.toArray(new String[0]), null, null, orderBy, limitString);
    }

    /**
     * Runs the filtered, paged query from initRequest and converts each row with generate; an
     * empty result yields an empty list.
     */
    public List<Client> get(String filter, int category, int page, int limit){
        List<Client> array = new ArrayList<>();
        Cursor cursor = initRequest(filter, category, page, limit);
        if(cursor.moveToFirst()) {
            do {
                array.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }


    /**
     * The selection tests SUPPLIER alone, ordered by society name.
     */
    public List<Client> getProviders(){
        List<Client> array = new ArrayList<>();
        String selection = COLUMN_SUPPLIER + " = 1";
        Cursor cursor = myDataBase.query(CLIENTS, COLUMNS, selection, null, null, null, COLUMN_SOCIETY);
        if(cursor.moveToFirst()) {
            do {
                array.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }

    public ArrayList<Client> getBirthdays(Calendar calendar){
        ArrayList<Client> birthdays = new ArrayList<>();

        // Calendar.MONTH starts at 0, hence the +1; both parts are then zero-padded to match
        // strftime output, so 5 March gives "03" and "05".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String month2 = (month < 10) ? "0" + month : "" + month;
        String day2 = (day < 10) ? "0" + day : "" + day;

        // Matches month and day only, ignoring year; a BIRTHDAY value that strftime cannot parse
        // gives NULL and never matches.
        String where = " strftime('%m', " + COLUMN_BIRTHDAY + ") LIKE '" + month2 + "' AND strftime('%d', " + COLUMN_BIRTHDAY + ") LIKE '" + day2 + "'";

        Cursor cursor = myDataBase.query(CLIENTS, COLUMNS, where, null, null, null, null);
        if(cursor.moveToFirst()) {
            do {
                birthdays.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return birthdays;
    }

    /**
     * Returns true when some other row, with a different _id, holds the same reference; excluding
     * the client's own _id lets an edited client keep its reference. A null or empty reference
     * returns false without querying.
     */
    public boolean issetReference(Client client){
        if(client.getReference()!=null && !client.getReference().isEmpty()) {
            String[] columns = {COLUMN_ID};
            String where = COLUMN_REFERENCE + " LIKE ? AND " + COLUMN_ID + " != " + client.getId();

            String[] args = {client.getReference()};
            Cursor cursor = myDataBase.query(CLIENTS, columns, where, args, null, null, null);
            boolean status = cursor.moveToFirst();
            cursor.close();
            return status;
        }
        return false;
    }

    /**
     * Same check as issetReference, applied to the primary mail column.
     */
    public boolean issetMail(Client client){
        if(client.getMail()!=null && !client.getMail().isEmpty()) {
            String[] columns = {COLUMN_ID};
            String where = COLUMN_MAIL + " LIKE ? AND " + COLUMN_ID + " != " + client.getId();

            String[] args = {client.getMail()};
            Cursor cursor = myDataBase.query(CLIENTS, columns, where, args, null, null, null);
            boolean status = cursor.moveToFirst();
            cursor.close();
            return status;
        }
        return false;
    }


    /**
     * Overwrites every field from getContentValues on the row with this _id and returns the number
     * of rows changed; ARCHIVE and POINTS_NUMBER are not part of those values and keep their
     * stored values.
     */
    public long update(Client client){
        String where = COLUMN_ID + " = ?";
        String[] args = new String[]{String.valueOf(client.getId())};
        ContentValues values = getContentValues(client);
        return myDataBase.update(CLIENTS, values, where, args);
    }

    /**
     * Writes only POINTS_NUMBER; returns true when a row with this _id was changed.
     */
    public boolean setPoints(long idClient, double credit){
        ContentValues values = new ContentValues();
        values.put(COLUMN_POINTS_NUMBER, credit);

        return myDataBase.update(CLIENTS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(idClient)}) > 0;
    }


    /**
     * Adds credit to the stored amount and writes the sum rounded to two decimals, e.g. stored
     * 10.25 plus -3.1 gives 7.15. When no row has this _id, nothing is written and false is
     * returned, yet the log line is still inserted.
     */
    public boolean updateCredit(long idClient, double credit){

        boolean status = false;

        double uCredit = 0;
        Cursor cursor = myDataBase.query(CLIENTS, new String[]{COLUMN_CREDIT_AMOUNT}, COLUMN_ID + " = ?", new String[]{String.valueOf(idClient)}, null, null, null);
        if(cursor.moveToFirst()) {
            uCredit = cursor.getDouble(0);
            status = setCredit(idClient, Tools.round(credit + uCredit, 2));
        }
        cursor.close();

        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "updateCredit is called / status = " + status + " / setCredit = " + Tools.round(credit + uCredit, 2));
        return status;
    }

    public boolean setCredit(long idClient, double credit){
        ContentValues values = new ContentValues();
        values.put(COLUMN_CREDIT_AMOUNT, credit);

        return myDataBase.update(CLIENTS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(idClient)}) > 0;
    }

    /**
     * Like setCredit, but the row is located by cloud ID rather than local _id.
     */
    public boolean setCreditCloud(long cloudID, double credit){
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "setCreditCloud is called / cloudID = " + cloudID + " / credit = " + credit);
        ContentValues values = new ContentValues();
        values.put(COLUMN_CREDIT_AMOUNT, credit);

        return myDataBase.update(CLIENTS, values, COLUMN_CLOUD_ID + " = ?", new String[]{String.valueOf(cloudID)}) > 0;
    }

    /**
     * Builds the values written by update and insert. A missing group is stored as -99, DATE is
     * set to the current time on every write, and ARCHIVE is left out so insert(Client) sets it
     * itself.
     */
    private ContentValues getContentValues(Client client){

        ContentValues values = new ContentValues();
        values.put(COLUMN_CLOUD_ID, client.getCloudId());
        values.put(COLUMN_CIVILITY, client.getCivility());
        values.put(COLUMN_FIRSTNAME, client.getFirstName());
        values.put(COLUMN_LASTNAME, client.getLastName());
        values.put(COLUMN_SOCIETY, client.getSociety());
        values.put(COLUMN_MAIL, client.getMail());
        values.put(COLUMN_MAIL_2, client.getSecondaryMail());
        values.put(COLUMN_MOBILE, client.getMobile());
        values.put(COLUMN_PHONE, client.getPhone());
        values.put(COLUMN_ADDRESS, client.getAddress());
        values.put(COLUMN_POSTAL, client.getPostalCode());
        values.put(COLUMN_CITY, client.getCity());
        values.put(COLUMN_DESCRIPTION, client.getDescription());
        values.put(COLUMN_BIRTHDAY, client.getBirthDate());
        values.put(COLUMN_CATEGORY, client.getCategory());
        values.put(COLUMN_SEND_BY, client.getSendBy());
        values.put(COLUMN_REFERENCE, client.getReference());
        values.put(COLUMN_SIRET, client.getSiret());
        values.put(COLUMN_TVA, client.getTva());
        values.put(COLUMN_NAF, client.getNaf());
        values.put(COLUMN_SUPPLIER, (client.isSupplier()) ? 1 : 0);
        values.put(COLUMN_ID_GROUP, (client.getGroup()!=null) ? client.getGroup().getId() : -99L );
        values.put(COLUMN_CREDIT_AMOUNT, client.getCreditAmount());
        values.put(COLUMN_DATE, Tools.now());

        return values;
    }

    /**
     * Archives all rows first, then upserts each element, re-parsed from its string form into a
     * JSONObject. It returns true once every element is processed; a JSONException stops the loop,
     * leaving earlier elements restored and the rest of the table archived.
     */
    public boolean insert(JSONArray rows) throws JSONException {
        remove();
        for(int i =  0; i < rows.length(); i++){
            JSONObject object = new JSONObject(rows.get(i).toString());
            insert(new Client(object));
        }

        return true;
    }

    /**
     * With a positive cloud ID already present, that row is updated, its ARCHIVE reset to 0, and
     * its _id returned; otherwise a new row is inserted and SQLiteDatabase.insert's result, the
     * new row ID or -1, is returned.
     */
    public long insert(Client client){

        ContentValues values = getContentValues(client);
        values.put(COLUMN_ARCHIVE, 0);

        // If exists, we update
        if(client.getCloudId() > 0){
            long id = -1;
            Cursor cursor = myDataBase.query(CLIENTS, new String[]{COLUMN_ID, COLUMN_CLOUD_ID}, COLUMN_CLOUD_ID + " = ?", new String[]{String.valueOf(client.getCloudId())}, null, null, null);
            boolean found = cursor.moveToFirst();
            if(found) {
                id = cursor.getLong(0);
            }
            cursor.close();
            if(found){
                myDataBase.update(CLIENTS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
                return id;
            }
        }
        return myDataBase.insert(CLIENTS, null, values);
    }

    public Client getReference(String reference){

        // Blank input returns null without querying.
        if(reference.trim().isEmpty())
            return null;

        // A 12-character reference is searched on its first 11 characters
        if(reference.length() == 12)
            reference = reference.substring(0, 11);

        // Prefix match, so "AB1" also finds "AB123"; the first matching non-archived row is
        // returned.
        String[] args = new String[] { reference + "%"};
        String[] columns = new String[] { COLUMN_ID};
        String where = " ( " + COLUMN_REFERENCE + " LIKE ? ";

        try{
            // A numeric reference also matches its integer form, which drops leading zeros:
            // "00123" adds a match on references starting with "123". Non-numeric input is only
            // logged and keeps the single bound pattern.
            int refToInt = Integer.valueOf(reference);
            where += " OR " +  COLUMN_REFERENCE + " LIKE '" + refToInt + "%'";
        }
        catch (NumberFormatException e){
            Log.e(TAG, "NumberFormatException", e);
        }

        where += " ) ";
        where += " AND " + COLUMN_ARCHIVE + " = 0 ";

        Client client = null;

        Cursor cursor = myDataBase.query(CLIENTS, columns, where, args, null, null, null);
        if(cursor.moveToFirst()) {
            // Only the _id is selected here; the full record is loaded through getByID.
            client = getByID(cursor.getLong(0));
        }
        cursor.close();

        return client;
    }

    public Client getByCloudID(long idClient){ return get(idClient, COLUMN_CLOUD_ID + " = ?"); }
        public Client getByID(long idClient){ return get(idClient, COLUMN_ID + " = ?"); }

        /**
         * Shared by the two lookups above; whereArg selects which column the id is compared to. An
         * id of 0 or less returns null without querying.
         */
        private Client get(long idClient, String whereArg){

        if(idClient <= 0)
            return null;

        Client client = null;

        // Ordering by ARCHIVE puts a row with 0 ahead of archived ones when several share the id,
        // so the active row is returned.
        Cursor cursor = myDataBase.query(CLIENTS, COLUMNS, whereArg, new String[]{
                String.valueOf(idClient)}, null, null, COLUMN_ARCHIVE);
        if(cursor.moveToFirst()) {
            client = generate(cursor);
        }
        cursor.close();
        return client;
    }


    /**
     * The Client constructor takes fields in a different order from COLUMNS: civility 1, category
     * 20, supplier 25 (true only when 1, so NULL reads false), reference 15, group id 16 resolved
     * through clientGroupHelper, description 18, SIRET/TVA/NAF 22 to 24, birthday 19. DATE (14)
     * and POINTS_NUMBER (17) are not read.
     */
    private Client generate(Cursor cursor){

        // Indexes follow the order of COLUMNS
        Client client = new Client(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getInt(20),
                cursor.getInt(25)==1,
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
                cursor.getString(15),
                AppSingleton.getInstance().database.clientGroupHelper.get(cursor.getLong(16)),
                cursor.getString(18),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getString(24),
                cursor.getString(19)
        );

        client.setCreditAmount(cursor.getDouble(21));
        client.setCloudId(cursor.getLong(13));
        client.setSendBy(cursor.getInt(12));
        return client;
    }

    /**
     * Deletes rows outright by cloud ID, unlike remove(), which only archives; returns true when
     * at least one row was deleted.
     */
    public boolean remove(long cloudId){
        return myDataBase.delete(CLIENTS, COLUMN_CLOUD_ID + " = " + cloudId, null) > 0;
    }

    /**
     * Returns true when at least one row in the notes table has CLIENT equal to id.
     */
    public boolean isUsed(long id){
        Cursor cursor = myDataBase.query("notes", new String[]{COLUMN_ID}, " CLIENT = ? ", new String[]{String.valueOf(id)}, null, null, null);
        boolean isUsed = cursor.getCount() > 0;
        cursor.close();
        return isUsed;
    }

    /**
     * Marks every row ARCHIVE = 2 without deleting any; a later insert(Client) for the same cloud
     * ID restores the row to 0.
     */
    public void remove(){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ARCHIVE, 2);
        myDataBase.update(CLIENTS, values, null, null);
    }
}
