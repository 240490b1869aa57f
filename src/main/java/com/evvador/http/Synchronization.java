/*
 * Pulls reference data from the cloud API into the local database and preferences, and sends
 * single operations, with synchronize, synchronizeAll and the operate methods each starting a
 * background thread that reports back through the caller's Handler. synchronizeType builds the GET
 * request shared by every data type. synchronize stores one type. synchronizeAll first runs the
 * instruction, preference, point-of-sale and helper-class passes and fetches every type, then
 * writes the fetched data in a second phase. Progress is sent as message 11 carrying a string
 * resource, and the outcome as a final message whose what value depends on where the run stopped.
 * MyApplication.INFORMATIONS, set by getAssociedPointOfSale, supplies the point-of-sale id that
 * later requests send, and the stored products date becomes their last_check parameter.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvador.R;
import com.evvador.activities.DeviceActivity;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronization {
    public static String TAG = "Synchronization";
    /**
     * Date pattern for the last_synchronization preference written at the end of synchronizeAll:
     * day without padding, full month name and four-digit year, formatted in the default locale.
     */
    public static String SYNCHRONIZE_PATTERN = "d MMMM yyyy";
    /**
     * Each string is used as a request parameter value and, for the data types, as the key of the
     * JSON array read back from the response; PRODUCTS, for example, is sent as the type and then
     * read with getJSONArray(PRODUCTS).
     */
    public static String TOTAL_PERIOD = "total_period";
    public static String ARCHIVE = "archive";
    public static String ESTABLISHMENTS = "establishments";
    public static String PRODUCTS = "products";
    public static String TVARATES = "tvarates";
    public static String RUBRICS = "rubrics";
    public static String SALEMETHODS = "salemethods";
    public static String TVACODES = "tvacodes";
    public static String MAIL = "mail";
    public static String PAYMENTMEANS = "paymentmeans";
    public static String INFOS_NOTES = "infosNote";
    public static String INFOS = "infos";
    public static String POINTS_OF_SALE = "pointsofsale";
    public static String LICENCES = "licences";
    public static String COUNTRIES = "countries";
    public static String ACCOUNTS = "accounts";
    public static String NOTES = "notes";
    public static String CASHFLOW = "cashflow";
    public static String ASSETS = "assets";
    public static String GLPI = "glpi";
    public static String GET = "get";
    public static String UPDATE = "update";
    public static String DELETE = "delete";
    public static String ADD = "add";
    public static String LOGIN = "login";
    public static String TYPE = "type";
    public static String ACTION = "action";
    public static String ID = "id";
    public static String DEVICES = "devices";
    public static String ORDERS = "orders";
    /**
     * Sent as the request type and read back as the key of the preferences object in
     * syncPreferences.
     */
    private static String PREFERENCES = "preferences";

    /**
     * Value of the response "code" field that both operate methods compare against; any other code
     * yields message 49.
     */
    private static int STATUS_OK = 1;


    /**
     * Only records a KONetwork entry through logCatHelper.insert_E.
     */
    public static void KONetwork() {
        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"KONetwork");
    }

    /**
     * Reconciles preferences with the server. When a previous sync date is stored, the server copy
     * is fetched and applied if Tools.dateIsAfter(stored date, server date) returns true.
     * Otherwise the local preferences and the printers file, as stringified by
     * Tools.stringifyCryptedJSONFile, are uploaded instead.
     */
    private static void syncPreferences(Context context, MyHttpConnection urlConnection) throws JSONException, NullPointerException {
        String lastSynchronizePreferences = LocalPreferenceManager.getInstance(context).getString("last_sync_preferences", "");
        // date stays null unless the fetched server copy was applied, and null selects the upload
        // branch below.
        String date = null;
        // An empty stored date means no sync has been recorded yet, so the fetch is skipped and
        // the upload always runs.
        if(!lastSynchronizePreferences.isEmpty()) {
            ContentValues nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put(ACTION, GET);
            nvps.put(TYPE, PREFERENCES);
            nvps.put("prefix", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));
            JSONObject jsonResponse = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);
            try {
                if (Tools.dateIsAfter(lastSynchronizePreferences, jsonResponse.getString("date"))) {
                    LocalPreferenceManager.getInstance(context).insert(jsonResponse.getJSONObject(PREFERENCES));
                    date = jsonResponse.getString("date");
                }
            } catch(JSONException e){
                Log.e(TAG,e.getMessage());
            }
        }
        if(date==null){
            ContentValues nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put("printers", Tools.stringifyCryptedJSONFile(context, DeviceActivity.PRINTERS_FILE_NAME));
            nvps.put(ACTION, ADD);
            nvps.put(TYPE, PREFERENCES);
            nvps.put("prefix", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));
            // nvps is handed to LocalPreferenceManager.get before the request, so whatever it adds
            // travels with the upload.
            LocalPreferenceManager.getInstance(context).get(context, nvps);
            JSONObject jsonResponse = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);
            // Unlike the fetch branch, a missing date here throws JSONException to the caller, and
            // a null response throws NullPointerException; synchronizeAll catches both and stops
            // with message 47.
            date = jsonResponse.getString("date");
        }
        // Whichever date was obtained is stored, so the next run compares against the latest one
        // applied or uploaded.
        LocalPreferenceManager.getInstance(context).putString("last_sync_preferences", date);
    }

    /**
     * Fetches the point of sale bound to this login, sending the Android release and app version
     * with the request. The result is stored both in preferences and through pointOfSaleHelper.
     */
    private static void getAssociedPointOfSale(Context context, MyHttpConnection urlConnection) {
        ContentValues nvps = new ContentValues();
        nvps.put("LOGIN", AppSingleton.getInstance().login);
        nvps.put(ACTION, GET);
        nvps.put(TYPE, POINTS_OF_SALE);
        nvps.put("history", "Android " + Build.VERSION.RELEASE);
        nvps.put("prefix", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));
        try {
            // If the package lookup fails, the version field is simply absent; the error is logged
            // and the request still goes out.
            nvps.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
        }
        JSONObject jsonAPI = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);

        // A null response leaves preferences, the database and MyApplication.INFORMATIONS
        // unchanged.
        if (jsonAPI != null) {
            try {
                LocalPreferenceManager.getInstance(context).putString("apetiz_code", jsonAPI.getString("apetiz_code"));
                LocalPreferenceManager.getInstance(context).putString("device_name", jsonAPI.getString("device_name"));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }

            AppSingleton.getInstance().database.pointOfSaleHelper.insert(jsonAPI);
            // Refreshed after the insert; synchronizeType reads INFORMATIONS for the point_of_sale
            // id it sends.
            MyApplication.INFORMATIONS = PointOfSaleInfos.get();
        }

    }

    /**
     * Builds and sends the GET request shared by every data type and returns the raw response
     * without checking it. For example, with INFORMATIONS null and type RUBRICS, the request
     * carries point_of_sale -99 and no extra flag. PRODUCTS adds all=1, and INFOS adds assets=1,
     * which syncIn later relies on to find the assets object.
     */
    public static JSONObject synchronizeType(Context context, String type, MyHttpConnection urlConnection, String login, String urlRegistered){
        long idPointOfSale = MyApplication.INFORMATIONS!=null?MyApplication.INFORMATIONS.getId():-99;
        ContentValues nvps = new ContentValues();
        nvps.put("LOGIN", login);
        nvps.put(ACTION, GET);
        nvps.put(TYPE, type);
        nvps.put("point_of_sale", String.valueOf(idPointOfSale));
        if(type.equals(PRODUCTS))
            nvps.put("all", String.valueOf("1"));
        else if(type.equals(INFOS))
            nvps.put(ASSETS, String.valueOf("1"));

        // Once syncProd has saved a products date, it is sent as last_check with every type, not
        // only with products.
        String lastSynchronizeProducts = LocalPreferenceManager.getInstance(context).getString("last_synchronization_products", "");
        if(!lastSynchronizeProducts.isEmpty())
            nvps.put("last_check", lastSynchronizeProducts);

        return urlConnection.launchURLRequest(urlRegistered, nvps);
    }

    /**
     * Sends caller-built values on a background thread and reports the response code and id.
     * Message 3 carries the id when code equals STATUS_OK; otherwise message 49 carries the code.
     */
    public static void operate(final Context ctx, final Handler handler, final ContentValues nvps){
        Thread t = new Thread() {
            @Override
            public void run() {
                MyHttpConnection urlConnection = new MyHttpConnection(ctx);
                // LOGIN is written into the caller's own ContentValues, from the worker thread,
                // after this method has returned.
                nvps.put("LOGIN", AppSingleton.getInstance().login);

                JSONObject jsonResponse = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);
                // Defaults reported when fields are missing: code 0 and id -1.
                long code = 0, id = -1;

                Message msg;
                try{
                    code = jsonResponse.getLong("code");
                    // A missing id is logged but does not stop the run. For example, {code:1}
                    // gives message 3 with id -1, and {code:2} gives message 49 with 2.
                    try {
                        id = jsonResponse.getLong(ID);
                    } catch (Exception e) {
                        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,e.getMessage());
                    }

                    if(code==STATUS_OK) {
                        msg = handler.obtainMessage(3, id);
                    }else {
                        msg = handler.obtainMessage(49, code);
                    }
                } catch (Exception e) {
                    msg = handler.obtainMessage(49, code);
                }
                handler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * Same as the five-argument form, with no callable.
     */
    public static void operate(final Context ctx, final String action, final Handler handler, final ContentValues nvps){
        operate(ctx, action, handler, nvps, null);
    }

    /**
     * Sends caller-built values on a background thread and passes the whole response to the
     * Handler. When code equals STATUS_OK, the message is 4 for a DELETE action and 3 for any
     * other action. Another code gives 49, and a failure to read the code gives 47.
     */
    public static void operate(final Context ctx, final String action, final Handler handler, final ContentValues nvps, final Callable callable){
        Thread t = new Thread() {
            @Override
            public void run() {
                MyHttpConnection urlConnection = new MyHttpConnection(ctx);
                nvps.put("LOGIN", AppSingleton.getInstance().login);

                JSONObject jsonResponse = urlConnection.launchURLRequest("https://www.cloudpos.example/api.php", nvps);
                if (jsonResponse != null) {
                    Log.e(TAG, jsonResponse.toString());
                }

                Message msg;
                try{
                    if(jsonResponse.getLong("code")==STATUS_OK) {
                        if(action.equals(DELETE))
                            msg = handler.obtainMessage(4, jsonResponse);
                        else
                            msg = handler.obtainMessage(3, jsonResponse);
                        // The callable runs on this worker thread after the message is chosen but
                        // before it is sent; if it throws, the catch replaces the message with 47
                        // even though the server accepted the request.
                        if(callable!=null) {
                            callable.call();
                        }
                    }else {
                        msg = handler.obtainMessage(49, jsonResponse);
                    }
                } catch (Exception e) {
                    msg = handler.obtainMessage(47, jsonResponse);
                }
                handler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * Refreshes one data type on a background thread: fetches it through synchronizeType, stores
     * it with the matching helper, then sends message 2 with the response, or 50 if anything
     * throws.
     */
    public static void synchronize(final String type, final Context ctx, final Handler handler){
        Thread t = new Thread() {
            @Override
            public void run() {
                MyHttpConnection urlConnection = new MyHttpConnection(ctx);
                String login = AppSingleton.getInstance().login;
                JSONObject jsonResponse = synchronizeType(ctx, type, urlConnection, login, "https://www.cloudpos.example/api.php");


                try {
                    // Read first for every type, so a response lacking an array under the type key
                    // fails with 50 before any table is written. A type that none of the branches
                    // below handles stores nothing but still ends with message 2.
                    JSONArray array = jsonResponse.getJSONArray(type);
                    if (type.equals(PRODUCTS)) {
                        syncProd(ctx, jsonResponse,handler);
                    }

                    if(type.equals(TVARATES))
                        AppSingleton.getInstance().database.tvaRateHelper.insert(array);

                    if (type.equals(RUBRICS))
                        syncRu(array);

                    if(type.equals(PAYMENTMEANS))
                        AppSingleton.getInstance().database.paymentMeanHelper.insert(array);

                    if (type.equals(TVACODES))
                        syncTc(array);

                    if (type.equals(SALEMETHODS))
                        syncSm(array);

                    if (type.equals(INFOS_NOTES))
                        syncInf(jsonResponse.getJSONArray(INFOS_NOTES));

                    // INFOS also refreshes the point of sale first, reusing this connection,
                    // before syncIn writes the account settings.
                    if (type.equals(INFOS)){
                        getAssociedPointOfSale(ctx, urlConnection);
                        syncIn(ctx, array);
                    }
                } catch (Exception e) {
                    Message msg = handler.obtainMessage(50, jsonResponse);
                    handler.sendMessage(msg);
                    return;
                }

                Message msg = handler.obtainMessage(2, jsonResponse);
                handler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * This and the helpers below pass the array unchanged to a single database helper.
     */
    private static void syncTc(JSONArray jsonArray) throws JSONException {
        AppSingleton.getInstance().database.tvaCodeHelper.insert(jsonArray);
    }

    private static void syncSm(JSONArray jsonArray) throws JSONException {
        AppSingleton.getInstance().database.saleMethodHelper.insert(jsonArray);
    }

    /**
     * Replaces the whole product catalogue from a products response and reports two progress steps
     * through the handler.
     */
    private static void syncProd(Context context, JSONObject jsonResponse,Handler handler) throws JSONException {
        // The products date is read before the tables are cleared and written once the products are stored.
        String productsDate = jsonResponse.getString("date");
        // Like the date, the array is read before anything is removed, so a response missing
        // either key leaves the current products in place.
        JSONArray products = jsonResponse.getJSONArray(PRODUCTS);
        handler.sendMessage(handler.obtainMessage(11, R.string.finalize_products));
        // Products and barcodes are both cleared before insertFast; if the insert throws, the
        // tables stay emptied and last_synchronization_products keeps its previous value.
        AppSingleton.getInstance().database.productHelper.remove();
        AppSingleton.getInstance().database.barCodeHelper.remove();

        saveProd(products);
        // This date becomes the last_check parameter of later synchronizeType requests.
        LocalPreferenceManager.getInstance(context).putString("last_synchronization_products", productsDate);
        handler.sendMessage(handler.obtainMessage(11, R.string.is_handling));
        // Runs last, once the rows and the date are stored.
        AppSingleton.getInstance().loadOrderables();
    }

    /**
     * Inserts without clearing the tables or storing a date, unlike syncProd.
     */
    public static void saveProd(JSONArray jsonArray) throws JSONException{
        AppSingleton.getInstance().database.productHelper.insertFast(jsonArray);
    }

    private static void syncRu(JSONArray jsonArray) throws JSONException {
        AppSingleton.getInstance().database.rubricHelper.insert(jsonArray);
    }

    private static void syncInf(JSONArray jsonArray) throws JSONException {
        AppSingleton.getInstance().database.infoNoteHelper.insert(jsonArray);
    }

    /**
     * Copies the account settings from the first element of the infos array into preferences, then
     * stores the assets and the account information. Only index 0 is read, and an empty array
     * throws JSONException. Every key is required, so a missing one throws midway: earlier
     * preferences stay written, while later ones, the assets and the account row are not.
     */
    private static void syncIn(Context context, JSONArray jsonArray) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonArray.get(0).toString());
        JSONObject options = jsonObject.getJSONObject("options");
        // The three option flags depend only on whether the key exists, not on its value: an
        // options object holding ORDER_GESTION with any value sets order_gestion to true.
        LocalPreferenceManager.getInstance(context).putBoolean("sharing_display", options.has("SHARING_DISPLAY"));
        LocalPreferenceManager.getInstance(context).putBoolean("points_gestion", options.has("POINTS_GESTION"));
        LocalPreferenceManager.getInstance(context).putBoolean("order_gestion", options.has("ORDER_GESTION"));
        LocalPreferenceManager.getInstance(context).putInt("test_account", jsonObject.getInt("test_account"));
        LocalPreferenceManager.getInstance(context).putLong("people_info", jsonObject.getLong("people_info"));
        LocalPreferenceManager.getInstance(context).putLong("table_info", jsonObject.getLong("table_info"));
        LocalPreferenceManager.getInstance(context).putInt("debug_level", jsonObject.getInt("debug_level"));
        LocalPreferenceManager.getInstance(context).putInt("availableVersionCode", jsonObject.getInt("version_code"));
        LocalPreferenceManager.getInstance(context).putString("availableVersionPath", jsonObject.getString("versionPath"));
        LocalPreferenceManager.getInstance(context).putString("availableVersionPathNoPS", jsonObject.getString("versionPathNoPS"));
        LocalPreferenceManager.getInstance(context).putString("identification_title", jsonObject.getString("identification_title"));
        LocalPreferenceManager.getInstance(context).putString("activity_title", jsonObject.getString("activity_title"));
        LocalPreferenceManager.getInstance(context).putString("tax_title", jsonObject.getString("tax_title"));
        LocalPreferenceManager.getInstance(context).putString("licence_level", jsonObject.getString("licence_level"));
        LocalPreferenceManager.getInstance(context).putString("licence_name", jsonObject.getString("licence_name"));
        LocalPreferenceManager.getInstance(context).putInt("licence_trial", jsonObject.getInt("licence_trial"));
        LocalPreferenceManager.getInstance(context).putString("licence_stripe", jsonObject.getString("stripe_subscription"));
        LocalPreferenceManager.getInstance(context).putString("country_name", jsonObject.getString("country_name"));
        LocalPreferenceManager.getInstance(context).putInt("country", jsonObject.getInt("country"));
        LocalPreferenceManager.getInstance(context).putInt("user_currency", jsonObject.getInt("currency"));
        LocalPreferenceManager.getInstance(context).putString("directDebit", jsonObject.getString("direct_debit"));
        LocalPreferenceManager.getInstance(context).putString("supportMail", jsonObject.getString("support"));
        LocalPreferenceManager.getInstance(context).putString("ACCOUNT_MAIL", jsonObject.getString("mail"));
        // Stored as true only for the integer 1; 0 or 2 gives false.
        LocalPreferenceManager.getInstance(context).putBoolean("accountant_management", jsonObject.getInt("accountant_management")==1);
        LocalPreferenceManager.getInstance(context).putInt("clear_before", jsonObject.getInt("clear_before"));

        // The assets object is present because synchronizeType sends assets=1 for INFOS. Its
        // configuration is kept as a JSON string, and its list goes to assetHelper.
        LocalPreferenceManager.getInstance(context).putString("asset_configuration", jsonObject.getJSONObject(ASSETS).getJSONObject("configuration").toString());
        AppSingleton.getInstance().database.assetHelper.insertAll(jsonObject.getJSONObject(ASSETS).getJSONArray("list"));

        AppSingleton.getInstance().database.accountInformationHelper.insert(jsonObject);
    }

    /**
     * Runs the full sync in two phases on a background thread. Phase one runs the instruction,
     * preference, point-of-sale, archive, total-period, ticket, gallery, category, user-log,
     * client, optional stock and order passes and fetches each data type. Phase two extracts every
     * array before writing any, then stores them and the products. The final message is 47 when
     * phase one fails, 50 when phase two fails and 2 otherwise.
     */
    public static void synchronizeAll(final Context ctx, final Handler handler){
        // Never filled: every final message carries this empty object, not a server response.
        final JSONObject jsonResponse = new JSONObject();
        // Sent from the calling thread before the worker starts.
        handler.sendMessage(handler.obtainMessage(11, R.string.please_wait));

        Thread t = new Thread() {
            @Override
            public void run() {
                MyHttpConnection urlConnection = new MyHttpConnection(ctx);
                String login = AppSingleton.getInstance().login;
                Message msg = handler.obtainMessage(11, R.string.synchronization_in_progress);
                handler.sendMessage(msg);
                handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_instructions));
                // Nothing else runs unless the instruction sync returns true; otherwise the run
                // ends with 47.
                if(!_InstructionSync.get(ctx, urlConnection)) {
                    msg = handler.obtainMessage(47, jsonResponse);
                    handler.sendMessage(msg);
                    return;
                }

                JSONObject jsonTaxRatesResponse, jsonRubricsResponse,
                        jsonProductsResponse, jsonSaleMethodsResponse, jsonInfosResponse, jsonInfosNoteResponse, jsonTaxCodesResponse, jsonPaymentMeansResponse;

                try {
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_preferences));
                    // From here to the order sync, any JSONException or NullPointerException ends
                    // phase one with 47; other exception types are not caught by this block.
                    syncPreferences(ctx, urlConnection);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_pos));
                    getAssociedPointOfSale(ctx, urlConnection);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_archives));
                    // The archive pass gets its own connection, while the other passes share
                    // urlConnection.
                    _ArchiveSync.send(ctx, new MyHttpConnection(ctx));
                    _TotalPeriodSync.send(ctx, urlConnection, handler);
                    _TicketSync.send(ctx, urlConnection, handler);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_payment_means));
                    // Responses are only fetched here; apart from INFOS, they are written in phase
                    // two.
                    jsonPaymentMeansResponse = synchronizeType(ctx, PAYMENTMEANS, urlConnection, login, "https://www.cloudpos.example/api.php");
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_sale_methods));
                    jsonSaleMethodsResponse = synchronizeType(ctx, SALEMETHODS, urlConnection, login, "https://www.cloudpos.example/api.php");
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_tva_codes));

                    jsonTaxRatesResponse = synchronizeType(ctx, TVARATES, urlConnection, login, "https://www.cloudpos.example/api.php");
                    jsonTaxCodesResponse = synchronizeType(ctx, TVACODES, urlConnection, login, "https://www.cloudpos.example/api.php");
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_rubrics));
                    jsonRubricsResponse = synchronizeType(ctx, RUBRICS, urlConnection, login, "https://www.cloudpos.example/api.php");
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_products));
                    jsonProductsResponse = synchronizeType(ctx, PRODUCTS, urlConnection, login, "https://www.cloudpos.example/api.php");
                    _ProductGallerySync.get(ctx, urlConnection, null);
                    _ProductCategorySync.get(ctx, urlConnection, null);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_informations));
                    jsonInfosResponse = synchronizeType(ctx, INFOS, urlConnection, login, "https://www.cloudpos.example/api.php");
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_note_informations));
                    jsonInfosNoteResponse = synchronizeType(ctx, INFOS_NOTES, urlConnection, login, "https://www.cloudpos.example/api.php");
                    _UserLogSync.get(ctx, urlConnection, handler, false);
                    _ClientSync.execute(ctx, urlConnection, handler, false);
                    if(StockUtility.isEnabled(ctx))
                        _StockModelSync.execute(ctx, urlConnection, handler, false);

                    msg = handler.obtainMessage(11, R.string.finalize_informations);
                    handler.sendMessage(msg);
                    // INFOS is stored before phase two, so order_gestion, read next, reflects the
                    // settings just received.
                    syncIn(ctx, jsonInfosResponse.getJSONArray(INFOS));

                    if(LocalPreferenceManager.getInstance(ctx).getBoolean("order_gestion", false))
                        _OrderSync.execute(ctx, urlConnection, handler);
                } catch (JSONException e) {
                    Log.e(TAG,"JSONException" + e.getMessage());
                    msg = handler.obtainMessage(47, jsonResponse);
                    handler.sendMessage(msg);
                    return;
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointerException" + e.getMessage());
                    msg = handler.obtainMessage(47, jsonResponse);
                    handler.sendMessage(msg);
                    return;
                }

                // Every array is pulled out first, so a response missing any of them ends with 50
                // before any table in this phase is written.
                try {
                    JSONArray paymentMeans = jsonPaymentMeansResponse.getJSONArray(PAYMENTMEANS);
                    JSONArray saleMethods = jsonSaleMethodsResponse.getJSONArray(SALEMETHODS);
                    JSONArray taxRates = jsonTaxRatesResponse.getJSONArray(TVARATES);
                    JSONArray taxCodes = jsonTaxCodesResponse.getJSONArray(TVACODES);
                    JSONArray rubrics = jsonRubricsResponse.getJSONArray(RUBRICS);
                    JSONArray infosNotes = jsonInfosNoteResponse.getJSONArray(INFOS_NOTES);
                    // Results are discarded; these two calls only check that the products array
                    // and date exist before any write starts.
                    jsonProductsResponse.getJSONArray(PRODUCTS);
                    jsonProductsResponse.getString("date");
                    msg = handler.obtainMessage(11, R.string.finalize_payment_means);
                    handler.sendMessage(msg);
                    AppSingleton.getInstance().database.paymentMeanHelper.insert(paymentMeans);
                    msg = handler.obtainMessage(11, R.string.finalize_sale_methods);
                    handler.sendMessage(msg);
                    syncSm(saleMethods);
                    msg = handler.obtainMessage(11, R.string.finalize_tva_codes);
                    handler.sendMessage(msg);
                    AppSingleton.getInstance().database.tvaRateHelper.insert(taxRates);
                    syncTc(taxCodes);
                    msg = handler.obtainMessage(11, R.string.finalize_rubrics);
                    handler.sendMessage(msg);
                    syncRu(rubrics);
                    msg = handler.obtainMessage(11, R.string.finalize_note_informations);
                    handler.sendMessage(msg);
                    syncInf(infosNotes);
                    // Products are written last; since syncProd clears their tables, a failure at
                    // any earlier write leaves the existing catalogue in place.
                    syncProd(ctx, jsonProductsResponse,handler);
                    // Set only when every write has succeeded.
                    LocalPreferenceManager.getInstance(ctx).putString("last_synchronization", new SimpleDateFormat(SYNCHRONIZE_PATTERN, Locale.getDefault()).format(Calendar.getInstance(Locale.getDefault()).getTime()));
                } catch (Exception e) {

                    // Any exception type is caught here, logged through logCatHelper and reported
                    // as 50; writes done before it remain.
                    AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
                    msg = handler.obtainMessage(50, jsonResponse);
                    handler.sendMessage(msg);
                    return;
                }

                msg = handler.obtainMessage(2, jsonResponse);
                handler.sendMessage(msg);
            }
        };
        t.start();
    }
}
