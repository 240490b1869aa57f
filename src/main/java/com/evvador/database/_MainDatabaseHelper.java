/*
 * Singleton SQLite helper for a shop's database. initDatabase points DB_PATH at a per-shop file
 * and, if no database can be opened there, copies one bundled in the app assets under DB_NAME. It
 * then opens that file read-write into myDataBase and builds one table helper for each public
 * helper field, most of them handed this instance. transferOldDatabase moves selected tables from
 * an older database file into the open one by way of JSON and then deletes the old file. reset
 * purges closed notes once the month of the newest closed note at least a month old is archived
 * and synchronized. initDatabase must run before transferOldDatabase, query, reset or any helper
 * field is used, since all of them rely on myDataBase or DB_PATH.
 */
package com.evvador.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.evvador.R;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.tools.Tools;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _MainDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Version passed to SQLiteOpenHelper. It applies only to the helper's own database named by
     * TAG, and onUpgrade does nothing with it.
     */
    private static final int DATABASE_VERSION = 20;
    public static final String TAG = "_MainDatabaseHelper";

    /**
     * Full path of the per-shop database file, shared by every instance. It stays null until
     * initDatabase sets it, and checkDataBase, copyDataBase and openDataBase all read it.
     */
    public static String DB_PATH;
    /**
     * Name of the asset file copied into DB_PATH when no usable database exists there.
     */
    public static String DB_NAME = "DATABASE_20";

    /**
     * Connection opened directly on DB_PATH by openDataBase. It is separate from the connections
     * SQLiteOpenHelper manages for the database named by TAG.
     */
    protected SQLiteDatabase myDataBase;
    protected final Context myContext;

    /**
     * Table names exposed for callers that query these tables.
     */
    public static final String NOTES = "notes";
    public static final String PERMISSIONS = "permissions";
    public static final String RUBRICS = "rubrics";
    public static final String TVACODES = "tva_codes";
    public static final String SALE_METHODS = "sale_methods";
    public static final String LOGS = "logs";

    /**
     * Single shared instance. It is created by getInstance and keeps the first context passed in.
     */
    protected static _MainDatabaseHelper mInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized _MainDatabaseHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new _MainDatabaseHelper(context);
        }
        return mInstance;
    }

    /** Constructeur pour la classe _MainDatabaseHelper
     */
    private _MainDatabaseHelper(Context context) {

        // The helper's own database file is named after TAG, so getReadableDatabase and
        // getWritableDatabase open that file, not the one at DB_PATH.
        super(context, TAG, null, DATABASE_VERSION);
        this.myContext = context;
    }

    /**
     * Each shop gets its own file, for example "DATABASE_V1_" followed by the shop name, in the
     * activity's database directory.
     */
    public void initDatabase(final Activity activity, String shop_name) {

        DB_PATH = activity.getDatabasePath("DATABASE_V1_" + shop_name).getPath();

        // Ouverture de la base de données
        try {
            // createDataBase must run before openDataBase so that a file exists at DB_PATH to
            // open. An IOException from the asset copy is caught inside createDataBase, so a
            // failed copy only shows up here when openDataBase cannot open the path.
            createDataBase();
            openDataBase();
        }
        catch(SQLException sqle){

            Log.e(TAG, "SQLException " + sqle.getMessage());
            // Both failure branches show the same error dialog and then finish the activity, so
            // the screen never runs with a half-built set of helpers.
            new MyAlertDialog(
                    R.string.error,
                    R.string.error_initializing_database,
                    activity,
                    null).show();
            activity.finish();
        }
        catch (Exception e) {

            Log.e(TAG, "Exception " + e.getMessage());
            new MyAlertDialog(
                    R.string.error,
                    R.string.error_initializing_database,
                    activity,
                    null).show();
            activity.finish();
        }
    }

    /**
     * Table helpers stay null until openDataBase assigns them. Code that reads them before
     * initDatabase succeeds gets null.
     */
    public DetailCommentHelper comProHelper;
    public NoteDetailHelper noteDetailHelper;
    public NoteHelper noteHelper;
    public DuplicataHelper duplicataHelper;

    public KitchenTracingHelper kitchenTracingHelper;

    public NoteClientHelper noteClientHelper;
    public UserLogHelper logHelper;
    public ClientGroupHelper clientGroupHelper;
    public ServiceHelper serviceHelper;
    // TVA
    public NoteDetailTVAHelper noteDetailTVAHelper;
    public NoteTVAHelper noteTvaHelper;
    public VATGroupHelper tvaCodeHelper;

    public TvaRateHelper tvaRateHelper;
    public TotalPeriodHelper totalPeriodHelper; // nf_total_period
    // paiements
    public CashFlowHelper paymentHelper; // Mouvement de portefeuille

    public PaymentMeanHelper paymentMeanHelper; // Moyens de paiement

    public AccountClientHistoryHelper accountClientHistoryHelper;
    public NoteInformationHelper noteInformationHelper; //  notes_clients_informations

    public ClientHelper clientHelper;
    public ClientAddresseHelper clientAddresseHelper;
    public AccountInformationHelper accountInformationHelper;

    public AdvancePaymentHelper advancePaymentHelper;

    public ProductFavoriteHelper productFavoriteHelper;

    public ProductHelper productHelper;
    public ProductCategoryHelper productCategoryHelper;
    public ProductGalleryHelper productGalleryHelper;

    public RubricHelper rubricHelper;

    public SaleMethodHelper saleMethodHelper;

    public PermissionHelper permissionHelper;
    public ProfileHelper profileHelper;

    public InfoNoteHelper infoNoteHelper;

    public BarCodeHelper barCodeHelper;

    public TimeSlotHelper timeSlotHelper;

    public PointOfSaleHelper pointOfSaleHelper;

    public ArchiveHelper archiveHelper;

    public TotalTicketHelper totalTicketHelper;

    public CashFundHelper cashFundHelper;

    public StockModelHelper stockModelHelper;
    public AssetHelper assetHelper;

    public NoteSignatureHelper noteSignatureHelper;

    public OrderLevelHelper orderLevelHelper;

    public LogCatHelper logCatHelper;

    /** Creates a empty database on the system and rewrites it with your own database.
     * */
    private void createDataBase()
            throws IOException {

        // Si la base de données existe
        if(checkDataBase()) {
            // The branch runs when the file at DB_PATH opens. The second checkDataBase call below
            // then decides independently whether a copy is still needed.
            getWritableDatabase();
        }

        if(!checkDataBase()) {

            // Called before the copy when nothing at DB_PATH can be opened. It opens or creates
            // the helper's database named by TAG in the app's database directory.
            getReadableDatabase();
            try {
                // Copy failures, including a missing asset, are logged and swallowed. The caller
                // learns of them only when openDataBase fails.
                copyDataBase();
            }
            catch (IOException e) {

                Log.e(TAG, "IOException", e);
            }

        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            // Opening read-write is used as the existence test. A missing or unreadable file
            // throws, which is logged and leaves checkDB null.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        if(checkDB != null){

            // The probe connection is closed right away; the long-lived connection is opened later
            // by openDataBase.
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException {

        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH;

        // A FileOutputStream without append truncates any existing file at DB_PATH, so the asset
        // fully replaces it.
        OutputStream myOutput = null;
        try {
        //Open the empty db as the output stream
        myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read reports no more data. A 3000-byte asset, for
        // example, takes writes of 1024, 1024 and 952 bytes.
        while ((length = myInput.read(buffer))>0){

            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        } finally {
        //Close the streams, also when the copy fails
        if (myOutput != null) myOutput.close();
        myInput.close();
        }

    }

    public boolean transferOldDatabase() {

        // A progress trace is written to transferOldDatabase.txt at the root of external storage,
        // and each step of the migration appends a marker to it.
        File rootDir = new File(Environment.getExternalStorageDirectory() + File.separator);
        File tempFile = new File(rootDir,"transferOldDatabase.txt");

        BufferedWriter bw = null;

        try {

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile, false));
            bw = new BufferedWriter(out);
        } catch (FileNotFoundException e) {
            // When the trace file cannot be created, the writer goes to a stream that discards
            // every byte. All later trace writes then work without null checks.
            bw = new BufferedWriter(new OutputStreamWriter(new OutputStream() { @Override public void write(int b) {} }));
        }

        try {

            bw.write(" transferOldDatabase is called ");
            bw.flush();
        }
        catch (IOException e) {}

        JSONObject jsonObject = new JSONObject();

        String oldDbPath;
        SQLiteDatabase oldDb;

        // The source is the file named DATABASE_17 in the app's database directory. If it cannot
        // be opened, the method returns false before anything is changed.
        File oldDbFile = myContext.getDatabasePath("DATABASE_17");
        oldDbPath = oldDbFile.getPath();


        try {

            oldDb = SQLiteDatabase.openDatabase(oldDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException sqle) {
            Log.e(TAG, "SQLiteException " + sqle.getMessage());
            return false;
        }

        try {

            bw.write(" DATABASE_17 opened ");
            bw.flush();
        }
        catch (IOException e) {}

        try {
            // Drops services that no note below level 4 refers to. Each cleanup statement has its
            // own try, so a failing statement is traced and the remaining steps still run.
            oldDb.delete("services", " _id NOT IN(SELECT SERVICE FROM notes WHERE LEVEL < 4) ", null);
        }
        catch  (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }
        // supprimer le lien des jointures
        try {
            // Rows attached to level-4 notes are deleted before the notes themselves. Each
            // subquery reads notes WHERE LEVEL = 4, so it would match nothing once those notes are
            // gone.
            oldDb.delete("nf_notes_tva", " ID_NOTE IN(SELECT _id FROM notes WHERE LEVEL = 4) ", null);
        }
        catch  (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }

        try {
            oldDb.delete("payments", " ID_NOTE IN(SELECT _id FROM notes WHERE LEVEL = 4) ", null);
        }
        catch  (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }

        try {
            oldDb.delete("nf_payments", " ID_NOTE IN(SELECT _id FROM notes WHERE LEVEL = 4) ", null);
        }
        catch (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }

        try {
            oldDb.delete("note_details", " ID_NOTE IN(SELECT _id FROM notes WHERE LEVEL = 4) ", null);
        }
        catch (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }

        // supprimer les notes au 4em niveau
        try {
            // Runs last among the cleanup steps, after nf_notes_tva, payments, nf_payments and
            // note_details have lost their rows tied to these notes.
            oldDb.delete("notes", " LEVEL = 4 ", null);
        }
        catch (SQLException sqle) {
            try {
                bw.write(" SQLException " + sqle.getMessage());
                bw.flush();
            }
            catch (IOException ioe) {}
        }

        try {

            bw.write(" delete tables ");
            bw.flush();
        }
        catch (IOException e) {}

        // Lists every table of the old database. Each table not in the exclusion list below is
        // read in full into jsonObject, keyed by table name.
        Cursor c = oldDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {

            bw.write(" SELECT name FROM sqlite_master tables ");
            bw.flush();
        }
        catch (IOException e) {}

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String tableName = c.getString(0);

                // les tables listées ne sont pas transférées
                if (!tableName.equals("products") &&
                        !tableName.equals("menus") &&
                        !tableName.equals("android_metadata") &&
                        !tableName.equals("tva_rates") &&
                        !tableName.equals("products_prices") &&
                        !tableName.equals("tva_codes") &&
                        !tableName.equals("rubrics") &&
                        !tableName.equals("colors") &&
                        !tableName.equals("infos_notes") &&
                        !tableName.equals("infos_notes_sale_methods") &&
                        !tableName.equals("logs") &&
                        !tableName.equals("profiles") &&
                        !tableName.equals("permissions") &&
                        !tableName.equals("point_of_sale") &&
                        !tableName.equals("barcodes") &&
                        !tableName.equals("client_groups") &&
                        !tableName.equals("printer_tracing") &&
                        !tableName.equals("sqlite_sequence") &&
                        !tableName.equals("logcat_tracing_v7") &&
                        !tableName.equals("sale_methods") &&
                        !tableName.equals("payment_means") &&
                        !tableName.equals("tickets") &&
                        !tableName.equals("tickets_prices") &&
                        !tableName.equals("note_details_menus") &&
                        !tableName.equals("account_client_history") &&
                        !tableName.equals("nf_total_period") &&
                        !tableName.equals("note_details_infos") &&
                        !tableName.equals("user") &&
                        !tableName.equals("advance_payments") &&
                        !tableName.equals("advance_payments_details") &&
                        !tableName.equals("comments")) {

                    // Reads every column and row of the table as it is in the old database.
                    Cursor tableCursor = oldDb.rawQuery("SELECT * FROM " + tableName, null);

                    try {

                        bw.write("SELECT * FROM " + tableName);
                        bw.flush();
                    }
                    catch (IOException e) {}

                    // l'ancienne table payments est insérée dans nf_payments
                    if (tableName.equals("payments")) {

                        // Rows of the old payments table are stored under the key nf_payments. If
                        // the old database also has an nf_payments table, whichever of the two is
                        // read later replaces the other in jsonObject.
                        tableName = "nf_payments";
                    }

                    try {

                        JSONArray tableJsonArray = new JSONArray();
                        JSONObject tableJsonObject;

                        boolean first = true;

                        // Each row becomes a JSONObject of column name to string value, because
                        // getString is used for every column type. A column whose value is null is
                        // left out, since put with a null value removes the key, so the target
                        // table's default applies to it.
                        if (tableCursor.moveToFirst()) {
                            while (!tableCursor.isAfterLast()) {

                                tableJsonObject = new JSONObject();
                                for(int i=0 ; i < tableCursor.getColumnCount() ; i++) {

                                    String columnName = tableCursor.getColumnName(i);
                                    // Column names are traced only while the first row is being
                                    // read.
                                    if (first) {

                                        try {

                                            bw.write("columnName " + columnName);
                                            bw.flush();
                                        }
                                        catch (IOException e) {}
                                    }

                                    if (tableName.equals("note_details")) {

                                        // In note_details, PRICE is renamed BASE_PRICE, and the
                                        // listed rate, tax and total columns are not carried over.
                                        if (columnName.equals("PRICE")) {

                                            columnName = "BASE_PRICE";
                                        }

                                        if (columnName.equals("RATE_2") ||
                                                columnName.equals("RATE_1") ||
                                                columnName.equals("PRICE_HT") ||
                                                columnName.equals("T_2") ||
                                                columnName.equals("HT_2") ||
                                                columnName.equals("HT_1") ||
                                                columnName.equals("TOTAL_TTC") ||
                                                columnName.equals("TOTAL_HT") ||
                                                columnName.equals("DISCOUNT_PRICE") ||
                                                columnName.equals("T_1")) {

                                            // pour ne pas ajouter
                                        }
                                        else {
                                            tableJsonObject.put(columnName, tableCursor.getString(i));
                                        }
                                    }
                                    else if (tableName.equals("notes_clients_informations")) {

                                        if (columnName.equals("TOTAL_TTC") ||
                                                columnName.equals("TOTAL_CREDIT") ||
                                                columnName.equals("TOTAL_ACCOUNT") ||
                                                columnName.equals("POINT_VALUE")) {

                                            // pour ne pas ajouter
                                        }
                                        else {
                                            tableJsonObject.put(columnName, tableCursor.getString(i));
                                        }
                                    }
                                    else if (tableName.equals("notes")) {

                                        // In notes, INVOICE is renamed R_TICKET, and FACTURE and
                                        // CANCEL are dropped.
                                        if (columnName.equals("INVOICE")) {

                                            columnName = "R_TICKET";
                                        }

                                        if (columnName.equals("FACTURE") ||
                                                columnName.equals("CANCEL")) {

                                            // pour ne pas ajouter
                                        }
                                        else {
                                            tableJsonObject.put(columnName, tableCursor.getString(i));
                                        }
                                    }
                                    else if (tableName.equals("clients")) {

                                        if (
                                            columnName.equals("ARCHIVE") ) {
                                            // pour ne pas ajouter
                                        }
                                        else {

                                            tableJsonObject.put(columnName, tableCursor.getString(i));
                                        }
                                    }
                                    else if (tableName.equals("nf_payments")) {

                                        // ACTION is dropped both for rows read from the old
                                        // nf_payments and for rows renamed from payments.
                                        if (columnName.equals("ACTION")) {
                                            // pour ne pas ajouter
                                        }
                                        else {

                                            tableJsonObject.put(columnName, tableCursor.getString(i));
                                        }
                                    }
                                    else {
                                        tableJsonObject.put(columnName, tableCursor.getString(i));
                                    }
                                }
                                tableCursor.moveToNext();

                                tableJsonArray.put(tableJsonObject);
                                first = false;
                            }
                        }

                        // One JSON array per target table. A JSONException drops only this table's
                        // data, and the remaining tables are still read.
                        jsonObject.put(tableName, tableJsonArray);

                        try {

                            bw.write("tableJsonObject " + tableJsonArray.toString());
                            bw.flush();
                        }
                        catch (IOException e) {}

                    } catch (JSONException e) {

                        try {

                            bw.write("JSONException " + e.getMessage());
                            bw.flush();
                        }
                        catch (IOException ex) {}
                    }

                    tableCursor.close();
                }
                c.moveToNext();
            }
        }
        c.close();

        try {

            bw.write(" Iterator<?> keys ");
            bw.flush();
        }
        catch (IOException e) {}

        try {
            // Replays the collected rows into myDataBase, the newly opened database, so
            // initDatabase must have run first. A JSONException here stops the rest of the replay.
            Iterator<?> keys = jsonObject.keys();

            while(keys.hasNext()) {
                String key = (String) keys.next();

                JSONArray tableJsonArray = jsonObject.getJSONArray(key);

                for (int j = 0 ; j < tableJsonArray.length() ; j++) {

                    JSONObject tableJsonObject = tableJsonArray.getJSONObject(j);

                    Iterator<?> tableKeys = tableJsonObject.keys();

                    List<String> columns = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    while (tableKeys.hasNext())
                    {
                        String tableKey = (String)tableKeys.next();

                        // Any column whose name contains SIGNATURE is skipped and never inserted.
                        if (tableKey.contains("SIGNATURE")) {

                            // ne fait rien
                        }
                        else {

                            columns.add(tableKey);
                            // Every value is stripped of single and double quotes and wrapped in
                            // single quotes, so it is inserted as a text literal. For example,
                            // O'Neil becomes 'ONeil'.
                            String finalKey = "'" + tableJsonObject.getString(tableKey)
                                    .replace("'","")
                                    .replace( "\"","") + "'";
                            values.add(finalKey);
                        }
                    }
                    String columnsData = Tools.implode(",",columns);
                    String valuesData = Tools.implode(",",values);

                    // Builds one INSERT per row from the surviving columns. For a row with _id 7
                    // and LEVEL 2, it reads INSERT INTO notes (_id,LEVEL) VALUES ('7','2').
                    String insertData = "INSERT INTO " + key + " (" + columnsData + ") VALUES (" + valuesData + ") ";

                    try {

                        bw.write(insertData);
                        bw.flush();
                    }
                    catch (IOException e) {}

                    try {
                        // A failed insert, such as a duplicate key or an unknown column, is traced
                        // and skipped, and the remaining rows continue.
                        myDataBase.execSQL(insertData, new String[0]);
                    }
                    catch (SQLException sqle) {

                        try {
                            bw.write(" SQLException " + sqle.getMessage());
                            bw.flush();
                        }
                        catch (IOException ioe) {}
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            bw.write(" deleteDatabase ");
            bw.flush();
        }
        catch (IOException e) {}

        // nettoyer le dossier databases/
        oldDb.close();
        // The old database is closed before being deleted. deleteDatabase also removes its journal
        // and related files.
        SQLiteDatabase.deleteDatabase(oldDbFile);

        try {
            bw.close();
            bw.flush();
        }
        catch (IOException e) {}

        // Returns true once the old file could be opened, even when individual deletes or inserts
        // failed along the way.
        return true;
    }

    private void openDataBase() throws SQLException {

        // Any failure to open DB_PATH propagates to initDatabase, which shows the error dialog.
        // Helpers are only built once this connection exists.
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

        logCatHelper = new LogCatHelper(this);

        noteHelper = new NoteHelper(this);

        noteDetailTVAHelper = new NoteDetailTVAHelper(this); // nf525_note_detail_tvas

        serviceHelper = new ServiceHelper(this);
        totalPeriodHelper = new TotalPeriodHelper(this); // nf_total_period

        duplicataHelper = new DuplicataHelper(this);

        kitchenTracingHelper = new KitchenTracingHelper(this);

        noteDetailHelper = new NoteDetailHelper(this);
        noteClientHelper = new NoteClientHelper(this);
        noteInformationHelper = new NoteInformationHelper(this); //  notes_clients_informations

        paymentHelper = new CashFlowHelper(this);

        archiveHelper = new ArchiveHelper(this);

        totalTicketHelper = new TotalTicketHelper(this);

        comProHelper = new DetailCommentHelper(this);

        // This helper receives the raw SQLiteDatabase rather than this instance.
        tvaRateHelper = new TvaRateHelper(myDataBase);

        clientHelper = new ClientHelper(myContext, this);
        clientAddresseHelper = new ClientAddresseHelper(this);

        saleMethodHelper = new SaleMethodHelper(this);

        infoNoteHelper = new InfoNoteHelper(myContext, this);

        tvaCodeHelper = new VATGroupHelper(this);

        productFavoriteHelper = new ProductFavoriteHelper(this);

        clientGroupHelper = new ClientGroupHelper(this);

        orderLevelHelper = new OrderLevelHelper(this);

        timeSlotHelper = new TimeSlotHelper(this);

        stockModelHelper = new StockModelHelper(this);

        rubricHelper = new RubricHelper(this);

        productHelper = new ProductHelper(this);
        productGalleryHelper = new ProductGalleryHelper(this);
        productCategoryHelper = new ProductCategoryHelper(this);

        barCodeHelper = new BarCodeHelper(this);

        assetHelper = new AssetHelper(this);

        pointOfSaleHelper = new PointOfSaleHelper(this);

        noteTvaHelper = new NoteTVAHelper(this);

        permissionHelper = new PermissionHelper(this);
        profileHelper = new ProfileHelper(this);

        logHelper = new UserLogHelper(this);

        accountInformationHelper = new AccountInformationHelper(this);

        paymentMeanHelper = new PaymentMeanHelper(this);

        advancePaymentHelper = new AdvancePaymentHelper(this);

        accountClientHistoryHelper = new AccountClientHistoryHelper(this);

        cashFundHelper = new CashFundHelper(myContext, this);

        noteSignatureHelper = new NoteSignatureHelper(myContext, this);
    }

    @Override
    public synchronized void close() {

        // super.close closes only the connections SQLiteOpenHelper manages. myDataBase was opened
        // directly, so it has to be closed here as well.
        super.close();

        if(myDataBase != null)
            myDataBase.close();
    }

    /**
     * Runs the given SQL as is and returns the number of rows it yields, for example 0 when
     * nothing matches. The cursor is closed before returning.
     */
    public int query(String sql) {

        Cursor cursor = myDataBase.rawQuery(sql, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /*
     * Supprime les notes clôturées de plus d'un mois dont le mois
     * est archivé et synchronisé
     */
    public void reset(Context context) {

        // Does nothing unless the enable_reset resource is true.
        if (!context.getResources().getBoolean(R.bool.enable_reset)) {

            Log.e(TAG, "reset is disabled");
            return;
        }
        // Picks the latest service date among closed (LEVEL = 4) notes dated at least a month ago,
        // together with its two-digit month and four-digit year.
        String sql = " SELECT SERVICE_DATE, strftime('%m',SERVICE_DATE), strftime('%Y',SERVICE_DATE) FROM notes WHERE SERVICE_DATE <= date('now','-1 month') AND LEVEL = 4  ORDER BY SERVICE_DATE DESC LIMIT 1 ";
        Cursor c1 = myDataBase.rawQuery(sql, null);

        if (c1.moveToFirst()){

            String serviceDate = c1.getString(0);
            String serviceMonth = c1.getString(1);
            String serviceYear = c1.getString(2);
            // The period is matched as M-year-month, for example M-YYYY-MM. LIKE without wildcards
            // acts as an equality test here. Nothing is deleted unless that exact month has an
            // archive row with SYNCHRONIZED = 1.
            String sql2 = " SELECT PERIOD FROM nf525_fisc_archives WHERE PERIOD LIKE 'M-" + serviceYear + "-" + serviceMonth + "' AND SYNCHRONIZED = 1 ";
            Cursor c2 = myDataBase.rawQuery(sql2, null);

            if (c2.moveToFirst()) {

                // Selects every closed note up to and including the chosen date, not only the
                // notes of that month.
                String sqlNote = " SELECT _id FROM notes WHERE SERVICE_DATE <= '" + serviceDate + "' AND LEVEL = 4 ";
                Cursor cNote = myDataBase.rawQuery(sqlNote, null);
                if (cNote.moveToFirst()) {

                    ArrayList<String> listId = new ArrayList<>();
                    do {
                        listId.add(cNote.getString(0));
                    } while(cNote.moveToNext());
                    // The collected ids are placed inside each IN (...) clause below.
                    String listIds = Tools.implode(",", listId);

                    // On tracing le resetdatabase
                    HashMap<String, String> extraData = new HashMap<>();
                    extraData.put("data_1", serviceDate);
                    // The reset is recorded as an audit operation carrying the service date before
                    // any row is deleted.
                    _MainTracingManager.getInstance(context).addOperation(context, NF525_Operation.AUDIT_RESET, TracingDatabaseManager.getJsonLine(context, NF525_Operation.AUDIT_RESET, extraData).toString());
                    // Rows of dependent tables are removed before the notes themselves. The
                    // deletes do not run in a transaction, so rows deleted before a failing delete
                    // stay deleted.
                    myDataBase.delete("duplicatas", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("kitchen_history", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("nf525_note_detail_tvas", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("nf_notes_tva", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("nf_payments", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("note_details", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("note_details_infos", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("notes_clients_informations", "ID_NOTE IN (" + listIds + ") ", null);
                    myDataBase.delete("notes", "_id IN (" + listIds + ") ", null);
                }
                cNote.close();
            }
            c2.close();
        }
        c1.close();
    }
}
