/*
 * Stores products and their per-sale-method prices in the local SQLite database. It creates and
 * extends the two tables, bulk-loads products from a JSON array, and reads them back either as
 * Orderable items for selling and stock screens or as Product objects for editing; it also deletes
 * them. Each instance takes the open database from the main helper and calls that helper's VAT,
 * barcode and category helpers. When remove() runs before insertFast, every product is first
 * marked ARCHIVE = 2. The load then rewrites each incoming product, and the products left at 2 are
 * purged. Reads join rubrics, VAT codes, gallery and favorites tables that are created elsewhere.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.evvador.activities.SplashActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.Category;
import com.evvador.datas.Orderable;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.VATGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductHelper {

    public static final String PRODUCTS = "products";
    /**
     * Prices are linked to a product through its ID column, not through the local _id key, and
     * there is one row per sale method.
     */
    public static final String PRODUCTS_PRICES = "products_prices";


    /**
     * ********************** PRODUCTS **************************
     */

    public static String COLUMN_ID = "ID";
    /**
     * Read back as the product name, while A_PRODUCT is the short name and is the column matched
     * by the search in getProducts.
     */
    public static String COLUMN_N_PRODUCT = "N_PRODUCT";
    public static String COLUMN_A_PRODUCT = "A_PRODUCT";
    public static String COLUMN_ID_RUBRIC = "ID_RUBRIC";
    public static String COLUMN_DATE = "DATE";
    public static String COLUMN_FREE_PRICE = "FREE_PRICE";
    /**
     * 0 is read as active and 1 as archived. 2 marks rows waiting to be purged at the end of
     * insertFast, and reads drop them (getProducts keeps only values below 2, the Orderable
     * queries only 0).
     */
    public static String COLUMN_ARCHIVE = "ARCHIVE";
    public static String COLUMN_TYPE = "TYPE";
    public static String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static String COLUMN_ORDER_NAME = "ORDER_NAME";
    /**
     * Set to 1 when the product's JSON carried at least one barcode, so getPrices can leave out
     * products that are sold by scanning.
     */
    public static String COLUMN_HAS_BARCODE = "HAS_BARCODE";
    public static String COLUMN_EXTERNAL_ID = "EXTERNAL_ID";
    public static String COLUMN_ACCOUNT_ID = "ACCOUNT_ID";
    public static String COLUMN_STOCK_MINIMUM = "STOCK_MINIMUM";

    // prestation
    public static String COLUMN_PRESTATION_QUANTITY = "PRESTATION_QUANTITY";
    public static String COLUMN_PRESTATION_DISPLAY = "PRESTATION_DISPLAY";
    /**
     * A column in the products table whose value outlives an INSERT OR REPLACE through the
     * COALESCE subquery in insertFast. getBySelection reads this column, while the list queries
     * read favorites from the favorites table.
     */
    public static String COLUMN_FAVORITE = "FAVORITE";


    /**
     * ********************** PRODUCTS PRICES **************************
     */
    private static String COLUMN_PRICE_ID = "_id";
    /**
     * Holds the products.ID value, so remove and removeProductLinks delete prices by that same
     * number.
     */
    private static String COLUMN_PRICE_ID_PRODUCT = "ID_PRODUCT";
    private static String COLUMN_PRICE_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static String COLUMN_PRICE_ID_TVA_CODE = "ID_TVA_CODE";
    private static String COLUMN_PRICE = "PRICE";
    /**
     * *******************************************************
     */
    public static String TAG = "ProductHelper";
    /**
     * The same open database object as the main helper's; this class never opens or closes it.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Gives access to tvaCodeHelper, barCodeHelper and productCategoryHelper, which are used while
     * reading and loading.
     */
    private _MainDatabaseHelper activity;

    /**
     * ********************** CATEGORIES **************************
     */
    public static String COLUMN_CAT_ID = "ID";
    public static String COLUMN_CAT_ID_MENU = "ID_MENU";
    public static String COLUMN_CAT_NAME = "NAME";
    public static String COLUMN_CAT_QUANTITY = "QUANTITY";
    public static String COLUMN_CAT_COMPULSORY = "COMPULSORY";
    public static String COLUMN_CAT_TYPE = "TYPE";

    public static String[] COLUMNS_CAT = {COLUMN_CAT_ID, COLUMN_CAT_ID_MENU, COLUMN_CAT_NAME, COLUMN_CAT_QUANTITY, COLUMN_CAT_COMPULSORY, COLUMN_CAT_TYPE};

    /**
     * The main helper's database must already be open, because initialize() runs straight away and
     * issues SQL against it.
     */
    ProductHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;
        this.activity = activity;

        initialize();
    }


    /**
     * Runs on every construction. The CREATE TABLE statements have no IF NOT EXISTS, so on an
     * existing database they throw; the error is logged and the tables keep their data.
     */
    private void initialize() {
        try {

            // _id is only a local row key. ID is the product's own identifier, and the unique
            // index on it is what makes INSERT OR REPLACE in insertFast replace the earlier row
            // for the same ID.
            String DATABASE_CREATE_PRODUCTS = "CREATE TABLE "
                    + PRODUCTS
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_FREE_PRICE + " INTEGER, " +
                    COLUMN_DATE + " TEXT, " +
                    COLUMN_N_PRODUCT + " TEXT, " +
                    COLUMN_A_PRODUCT + " TEXT, " +
                    COLUMN_FAVORITE + " INTEGER, " +
                    COLUMN_ARCHIVE + " INTEGER, " +
                    COLUMN_ID_RUBRIC + " INTEGER, " +
                    COLUMN_HAS_BARCODE + " INTEGER, " +
                    COLUMN_PRESTATION_QUANTITY + " INTEGER, " +
                    COLUMN_PRESTATION_DISPLAY + " INTEGER, " +
                    COLUMN_TYPE + " INTEGER)";

            // If this CREATE throws, the unique index below is skipped as well, because it sits in
            // the same try block.
            myDataBase.execSQL(DATABASE_CREATE_PRODUCTS);

            // UNICITé
            myDataBase.execSQL(" CREATE UNIQUE INDEX idx_id_product ON " + PRODUCTS + " (" + COLUMN_ID + "); ");

        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }


        // Each ALTER runs on its own, so one that fails, for example because its column already
        // exists, does not stop the others.
        try {
            // columns added after the first version of the table
            addColumn("ALTER TABLE " + PRODUCTS + " ADD COLUMN " + COLUMN_DESCRIPTION + " TEXT");
            addColumn("ALTER TABLE " + PRODUCTS + " ADD COLUMN " + COLUMN_ORDER_NAME + " TEXT");
            addColumn("ALTER TABLE " + PRODUCTS + " ADD COLUMN " + COLUMN_EXTERNAL_ID + " TEXT");
            addColumn("ALTER TABLE " + PRODUCTS + " ADD COLUMN " + COLUMN_STOCK_MINIMUM + " REAL");
            addColumn("ALTER TABLE "+ PRODUCTS +" ADD COLUMN "+ COLUMN_ACCOUNT_ID +" INTEGER");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }


        // This try is separate, so the prices table is still created when the products table
        // already exists.
        try {

            String CREATE_TABLE_PRODUCT_PRICES = "CREATE TABLE "
                    + PRODUCTS_PRICES + " ("
                    + COLUMN_PRICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PRICE_ID_PRODUCT + " INTEGER, "
                    + COLUMN_PRICE_ID_SALE_METHOD + " INTEGER, "
                    + COLUMN_PRICE_ID_TVA_CODE + " INTEGER, "
                    + COLUMN_PRICE + " REAL)";

            myDataBase.execSQL(CREATE_TABLE_PRODUCT_PRICES);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Logs and swallows the error, so the calling loop goes on to the next ALTER.
     */
    private void addColumn(String sql) {
        try {
            myDataBase.execSQL(sql);
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Passing -99 for the product and account ids fails their "> 0" tests, so neither filter is
     * applied. A rubric of -1 means every rubric.
     */
    public List<Orderable> getPrices(long rubric, long saleMethod, boolean withoutBarCode) {
        return getPrices(rubric, saleMethod, -99, -99, withoutBarCode);
    }

    /**
     * Returns the first row in the query's order, or null when none matches. get(0) on an empty
     * list throws IndexOutOfBoundsException, and that exception is turned into null.
     */
    public Orderable getOrderableByAccountID(long accountID, long saleMethod) {
        try {
            return getPrices(-1, saleMethod, -99, accountID, false).get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Same lookup as getOrderableByAccountID, but filtered by product ID. It yields null when the
     * product has no usable price or VAT group for that sale method.
     */
    public Orderable getOrderable(long saleMethod, long current_id) {
        try {
            return getPrices(-1, saleMethod, current_id, -99, false).get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Lists every non-archived product with its rubric's color and decimals, for stock display.
     * Prices are not joined, so products without any price row still appear, with price 0 and no
     * VAT group.
     */
    public ArrayList<Orderable> getStocks() {
        ArrayList<Orderable> myArrayList = new ArrayList<>();
        // Select positions matter: 4 and 6 are literal zeros, 10 is DECIMALS, 12 is STOCK_MINIMUM,
        // 13 is EXTERNAL_ID and 14 is TYPE. GROUP BY p.ID keeps one row per product when the
        // gallery has several images.
        String  myQuery = " SELECT "
                + "p.ID, p.N_PRODUCT, p.A_PRODUCT, p.ID_RUBRIC, 0, r.ID_TVA_CODE, 0, pg.IMAGE_LINK, p.FREE_PRICE, p.TYPE, " +
                " r.DECIMALS, r.HEXA_COLOR, p." + COLUMN_STOCK_MINIMUM + ", p." + COLUMN_EXTERNAL_ID + ", p.TYPE "
                + " FROM "
                + " rubrics r, products p "
                + " LEFT JOIN product_gallery "
                + " pg ON p.ID = pg.ID_PRODUCT "
                + " WHERE r.ID = ID_RUBRIC AND p.ARCHIVE = 0 GROUP BY p.ID "
                + " ORDER BY A_RUBRIC, ORDER_NAME ";

        Cursor c = myDataBase.rawQuery(myQuery, null);
        if (c.moveToFirst()) {
            do {
                // The null VAT group and the two false flags mean these items carry no tax data
                // and are neither free-price nor excluded.
                Orderable o = new Orderable(
                        c.getLong(0), // id

                        c.getLong(3), // rubric
                        c.getString(1), // product
                        c.getString(2), // short_product
                        null, c.getFloat(4), // price
                        c.getString(7), c.getInt(10), false, false,
                        c.getString(11), // color
                        c.getInt(12),
                        c.getString(13), c.getInt(14)
                );
                SplashActivity.LoadImageTask.getImage(o);
                myArrayList.add(o);
            } while (c.moveToNext());
        }
        c.close();
        return myArrayList;
    }

    /**
     * Assembles the selling query through RequestManager. The optional filters are added only for
     * meaningful arguments, and each row is mapped by fixed column positions.
     */
    private List<Orderable> getPrices(long rubric1, long saleMethod1, long currentID1, long accountId1, boolean withoutBarCode1) {
        final long rubric = rubric1;
        final long saleMethod = saleMethod1;
        final long current_id = currentID1;
        final long accountId = accountId1;
        final boolean withoutBarCode = withoutBarCode1;
        final RequestManager requestManager = new RequestManager();
        // The order of addColumn calls fixes the cursor indexes used below: 0 ID, 1 name, 2 short
        // name, 3 rubric, 4 sale method, 5 product VAT, 6 price, 7 rubric VAT, 8 favorite, 9
        // image, 10 free price, 11 type, 12 decimals, 13 color. Inserting or moving a column
        // shifts every index after it.
        requestManager.addColumn("p.ID");
        requestManager.addColumn("N_PRODUCT");
        requestManager.addColumn("A_PRODUCT");
        requestManager.addColumn("ID_RUBRIC");
        requestManager.addColumn("ID_SALE_METHOD");
        requestManager.addColumn("pp.ID_TVA_CODE");
        requestManager.addColumn("PRICE");
        requestManager.addColumn("r.ID_TVA_CODE");
        requestManager.addColumn("pf." + ProductFavoriteHelper.COLUMN_FAVORITE);
        requestManager.addColumn("pg.IMAGE_LINK");
        requestManager.addColumn("p.FREE_PRICE");
        requestManager.addColumn("p.TYPE");
        requestManager.addColumn("r.DECIMALS");
        requestManager.addColumn("r.HEXA_COLOR");
        requestManager.addColumn("p.PRESTATION_QUANTITY"); // 14
        requestManager.addColumn("p.PRESTATION_DISPLAY"); // 15
        requestManager.addColumn("r.EXCLUDED"); // 16
        requestManager.addColumn("p." + COLUMN_STOCK_MINIMUM); // 17
        requestManager.addColumn("p." + COLUMN_EXTERNAL_ID); // 18
        requestManager.addColumn("p.TYPE");
        requestManager.addColumn("p." + COLUMN_DESCRIPTION); // 20
        //  prices products
        requestManager.addTable("products_prices pp");
        // tvac code
        requestManager.addTable("tva_codes tc");
        // rubric
        requestManager.addTable("rubrics r");
        // products
        requestManager.addTable("products p");

        requestManager.setLeftJoin("LEFT JOIN  product_gallery pg ON p.ID = pg.ID_PRODUCT ");
        requestManager.setLeftJoin("LEFT JOIN  "+ProductFavoriteHelper.TABLE +" pf ON pf.ID = p.ID");

        requestManager.addWhere("r.ID = ID_RUBRIC");
        // A row passes when its price carries a positive VAT code found in tva_codes, or when the
        // rubric has a positive VAT code. In the second case tc is unconstrained and multiplies
        // the rows, which GROUP BY p.ID collapses again.
        requestManager.addWhere("((tc.ID = pp.ID_TVA_CODE AND pp.ID_TVA_CODE > 0) OR r.ID_TVA_CODE > 0)"); // TVA CODE OR EXCLUDE CODE
        requestManager.addWhere("p.ID = pp.ID_PRODUCT");
        requestManager.addWhere("p.ARCHIVE = 0");

        // Only positive ids filter, so 0 and the -99 sentinel both mean any product.
        if (current_id > 0)
            requestManager.addWhere("p.ID = " + current_id);

        if (accountId > 0)
            requestManager.addWhere("p.ACCOUNT_ID = " + accountId);

        if (withoutBarCode) {
            requestManager.addWhere("p.HAS_BARCODE = 0");
        }

        // Only -1 disables this filter; any other value, 0 included, is compared with ID_RUBRIC.
        if (rubric != -1) {
            requestManager.addWhere("ID_RUBRIC = " + rubric);
        }

        // With no sale method given, GROUP BY p.ID still returns one row per product, so each
        // product carries just one of its prices.
        if (saleMethod > 0) {
            requestManager.addWhere("ID_SALE_METHOD = " + saleMethod);
        }

        requestManager.setGroupBy("p.ID");
        // Products are grouped by rubric short name, with favorites first inside each rubric, then
        // sorted by ORDER_NAME.
        requestManager.setOrderby("A_RUBRIC, pf." + ProductFavoriteHelper.COLUMN_FAVORITE + " DESC, ORDER_NAME");


        List<Orderable> myProducts = new ArrayList<>();
        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), null);
        if (cursor.moveToFirst()) {
            do {

                // product VAT code, or the rubric's one when the product has none
                VATGroup vatCode = activity.tvaCodeHelper.get((cursor.getLong(5) > 0) ? cursor.getLong(5) : cursor.getLong(7));

                Orderable product = new Orderable(cursor.getLong(0), // id
                        cursor.getLong(3), // rubric
                        cursor.getString(1), // product
                        cursor.getString(2), // short_product
                        vatCode, cursor.getFloat(6), // price
                        cursor.getString(9), cursor.getInt(12), cursor.getInt(10) == 1, cursor.getInt(16) == 1,
                        cursor.getString(13), // color
                        cursor.getInt(17), cursor.getString(18), cursor.getInt(19));

                product.setPrestationQuantity(cursor.getInt(14));
                product.setPrestationDisplay(cursor.getInt(15));
                product.setFavorite(cursor.getInt(8) == 1);
                product.setDescription(cursor.getString(20));

                // Sets a static flag as soon as any loaded product is a favorite; nothing here
                // resets it to false.
                if(cursor.getInt(8) == 1) TakeNoteActivity.HAS_FAVORITES = true;

                // Rows whose VAT group lookup returns null are dropped, so callers only get items
                // that can be taxed.
                if (product.getTvaCode() != null)
                    myProducts.add(product);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myProducts;
    }

    /**
     * archived = -1 returns both active and archived products, and rubric = -1 returns every
     * rubric; rows marked 2 are always excluded. Each result row runs one more query to load that
     * product's prices.
     */
    public List<Product> getProducts(int archived, long rubric, String search1) {

        final String search = search1;
        List<Product> myNotes = new ArrayList<Product>();
        String[] arguments = null;

        String MY_QUERY = "" +
                " SELECT p.ID, p.N_PRODUCT, p.A_PRODUCT, p.ID_RUBRIC, p.ARCHIVE, pf.FAVORITE, pg.IMAGE_LINK, " +
                " 	p.FREE_PRICE, p.TYPE, p.PRESTATION_QUANTITY, p.PRESTATION_DISPLAY, p."+ COLUMN_STOCK_MINIMUM +", p."+ COLUMN_EXTERNAL_ID +", p."+ COLUMN_ORDER_NAME +
                " FROM rubrics r, products p " +
                " LEFT JOIN product_gallery  pg ON p.ID = pg.ID_PRODUCT " +
                " LEFT JOIN  "+ ProductFavoriteHelper.TABLE +" pf ON pf.ID = p.ID"+
                " WHERE r.ID = p.ID_RUBRIC AND p.ARCHIVE < 2 ";

        if (archived > -1) {
            MY_QUERY += " AND p.ARCHIVE = " + archived;
        }
        if (rubric > -1) {
            MY_QUERY += " AND p.ID_RUBRIC = " + rubric;
        }

        if (search != null && !search.trim().isEmpty()) {
            MY_QUERY += " AND p.A_PRODUCT LIKE ? ";
            // The term is trimmed and bound as a parameter. Example: "  cola " becomes the pattern
            // "%cola%".
            arguments = new String[]{"%" + search.trim() + "%"};
        }

        // Here rubrics are ordered by N_RUBRIC, while the Orderable queries order by A_RUBRIC.
        MY_QUERY += " GROUP BY p.ID ORDER BY r.N_RUBRIC, p.ORDER_NAME";

        Cursor cursor = myDataBase.rawQuery(MY_QUERY, arguments);
        if (cursor.moveToFirst()) {
            do {
                // The barcode text is passed as an empty string here; only getBySelection loads
                // it.
                Product oNote = new Product(cursor.getLong(0), // id
                        cursor.getString(1), // product
                        cursor.getString(2), // short_product
                        cursor.getString(13), //order
                        cursor.getLong(3), // rubric
                        this.getPrices(cursor.getLong(0)),
                        cursor.getInt(4) == 1, cursor.getInt(5) == 1,
                        cursor.getInt(7) == 1,
                        "", cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getInt(8));

                oNote.setImage(cursor.getString(6));

                myNotes.add(oNote);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return myNotes;
    }

    /**
     * Lists one product's prices ordered by sale method. The join with products means prices whose
     * product row is gone are not returned. Each VATGroup is built from its id alone.
     */
    public ArrayList<Price> getPrices(long currentID) {
        String[] arguments = new String[]{String.valueOf(currentID)};
        ArrayList<Price> myPrices = new ArrayList<Price>();

        Cursor cursor = myDataBase.rawQuery(
                "SELECT pp.ID_SALE_METHOD, pp.ID_TVA_CODE, pp.PRICE "
                        + " FROM products_prices pp, products p WHERE  pp.ID_PRODUCT = ? AND p.ID = pp.ID_PRODUCT "
                        + "ORDER BY pp.ID_SALE_METHOD", arguments);
        if (cursor.moveToFirst()) {
            do {
                myPrices.add(new Price(cursor.getFloat(2), cursor.getLong(0), new VATGroup(cursor.getLong(1))));
            } while (cursor.moveToNext());

        }
        cursor.close();
        return myPrices;
    }

    /**
     * Counts every product row in the rubric, archived ones and those marked 2 included.
     */
    public int getProductCount(long rubric) {
        String[] columns = new String[]{"ID"};
        String[] arguments = new String[]{String.valueOf(rubric)};

        Cursor cursor = myDataBase.query(PRODUCTS, columns, "ID_RUBRIC = ?", arguments, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes the product, its prices and its barcode rows, all matched on the product ID.
     */
    public void remove(long current_id) {
        Log.d(TAG, "remove is called / id = " + current_id);
        String[] arguments = new String[]{String.valueOf(current_id)};

        // REMOVE PRODUCT
        myDataBase.delete(PRODUCTS, COLUMN_ID + " = ?", arguments);

        // REMOVE PRODUCT PRICES
        myDataBase.delete(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRODUCT + " = ?", arguments);

        // REMOVE BARCODES
        myDataBase.delete("barcodes", "ID_PRODUCT = ?", arguments);
    }

    /**
     * The argument is pasted into the IN list, so it must be a comma-separated list of numeric
     * ids; "3,7" gives "ID IN (3,7)". Barcode rows are not deleted here.
     */
    public void remove(String current_id1) {
        final String current_id = current_id1;
        // REMOVE PRODUCT
        myDataBase.delete(PRODUCTS, COLUMN_ID + " IN (" + current_id + ") ", null);

        // REMOVE PRODUCT PRICES
        myDataBase.delete(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRODUCT + " IN (" + current_id + ") ", null);
    }

    /**
     * Clears only the product's prices and leaves the product row in place, so its prices can be
     * written again.
     */
    public void removeProductLinks(long current_id) {
        String[] arguments = new String[]{String.valueOf(current_id)};
        myDataBase.delete(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRODUCT + " = ?", arguments);
    }


    /**
     * Loads products inside one transaction, reusing three compiled statements. For each object it
     * clears the category links, collects barcodes, appends prices, inserts category links and
     * then inserts or replaces the product. A JSONException skips the rest of that object only;
     * the transaction still commits. Barcodes are written after the commit, and then any product
     * still at ARCHIVE = 2 is deleted.
     */
    public void insertFast(JSONArray objects) {

        // BARCODES HASHTABLE
        Hashtable<Long, ArrayList<String>> hashtableBarcode = new Hashtable<>();


        // The COALESCE subquery reads the existing row's FAVORITE before it is replaced, so a
        // favorite survives a reload; a new product gets 0.
        String INSERT_PRODUCT = " INSERT OR REPLACE INTO " + PRODUCTS + " ( " +
                "TYPE, FREE_PRICE, ID, N_PRODUCT, A_PRODUCT, ID_RUBRIC, ARCHIVE, " +
                "FAVORITE, PRESTATION_QUANTITY, " +
                " PRESTATION_DISPLAY, HAS_BARCODE, ACCOUNT_ID, "+ COLUMN_STOCK_MINIMUM +", "+ COLUMN_EXTERNAL_ID +", "+ COLUMN_ORDER_NAME +", "+ COLUMN_DESCRIPTION +")  VALUES " +
                "(?,?,?,?,?,?,?,COALESCE((SELECT FAVORITE FROM " + PRODUCTS + " WHERE ID = ?),0),?,?,?,?,?,?,?,?)";

        // Prices use a plain INSERT, so rows from an earlier load remain unless they were cleared
        // first, for example by remove().
        String INSERT_PRICE_PRODUCT = " INSERT INTO " + PRODUCTS_PRICES + " (ID_PRODUCT, ID_SALE_METHOD, ID_TVA_CODE, PRICE) VALUES (?,?,?,?)";
        String INSERT_PRODUCT_CATEGORY = " INSERT INTO " + ProductCategoryHelper.PRODUCT_CATEGORY_PRODUCT + " (ID_PRODUCT, ID_CATEGORY) VALUES (?,?)";

        // BEGIN TRANSACTION
        myDataBase.beginTransactionNonExclusive();


        SQLiteStatement insertProduct = myDataBase.compileStatement(INSERT_PRODUCT);
        SQLiteStatement insertPrice = myDataBase.compileStatement(INSERT_PRICE_PRODUCT);
        SQLiteStatement insertProductCategory = myDataBase.compileStatement(INSERT_PRODUCT_CATEGORY);


        for (int i = 0; i < objects.length(); i++) {
            try {
                // Each element is rebuilt from its string form before being parsed into a Product.
                JSONObject obj = new JSONObject(objects.get(i).toString());

                Product product = new Product(obj);

                // PRODUCT CATEGORY
                myDataBase.delete(ProductCategoryHelper.PRODUCT_CATEGORY_PRODUCT, ProductCategoryHelper.COLUMN_PRO_ID_PRODUCT + " = " + product.getId(), null);


                // BARCODE
                if (!product.getBarcodes().isEmpty())
                    hashtableBarcode.put(product.getId(), product.getBarcodes());


                // PRICES
                JSONArray jsonCategoryPrice = obj.getJSONArray("prices");

                // Each price row is bound, run and cleared so the next iteration starts with empty
                // bindings.
                for (int ii = 0; ii < jsonCategoryPrice.length(); ii++) {
                    JSONObject obj1 = new JSONObject(jsonCategoryPrice.get(ii).toString());
                    Price price = new Price(obj1);

                    insertPrice.bindLong(1, product.getId());
                    insertPrice.bindLong(2, price.getSaleMethod());
                    insertPrice.bindLong(3, price.getTvaCode().getId());
                    insertPrice.bindDouble(4, price.getPrice());
                    insertPrice.execute();
                    insertPrice.clearBindings();
                }


                // PRODUCT CATEGORY
                JSONArray productCategoriesArray = obj.getJSONArray("categories");

                // Each category entry must be an object with an "id" field; if the field is
                // missing, a JSONException ends this product's processing before its product row
                // is written.
                for (int ii = 0; ii < productCategoriesArray.length(); ii++) {
                    insertProductCategory.bindLong(1, product.getId());
                    insertProductCategory.bindLong(2, productCategoriesArray.getJSONObject(ii).getLong("id"));
                    insertProductCategory.execute();
                    insertProductCategory.clearBindings();
                }

                // PRODUCT
                insertProduct.bindLong(1, product.getType());
                insertProduct.bindLong(2, (product.isFreePrice()) ? 1 : 0);
                insertProduct.bindLong(3, product.getId());
                insertProduct.bindString(4, product.getName());
                insertProduct.bindString(5, product.getShortName());
                insertProduct.bindLong(6, product.getRubric());
                insertProduct.bindLong(7, product.getArchived());
                // Parameter 8 is the ID used by the favorite subquery, not a column value.
                insertProduct.bindLong(8, product.getId());

                insertProduct.bindLong(9, product.getPrestationQuantity());
                insertProduct.bindLong(10, product.getPrestationDisplay());
                // Derived from the same barcode list that is collected for barCodeHelper.
                insertProduct.bindLong(11, (product.getBarcodes().isEmpty()) ? 0 : 1);
                insertProduct.bindLong(12, product.getAccountId());
                insertProduct.bindLong(13, product.getMinimumStock());
                insertProduct.bindString(14, product.getExternalID());
                insertProduct.bindString(15, product.getOrderName());
                insertProduct.bindString(16, product.getDescription());
                insertProduct.execute();
                insertProduct.clearBindings();
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
        myDataBase.setTransactionSuccessful();
        // END TRANSACTION
        myDataBase.endTransaction();
        // The statements are closed only after the transaction has ended, because they are used
        // all through it.
        insertProduct.close();
        insertPrice.close();
        insertProductCategory.close();


        // BARCODE
        activity.barCodeHelper.insert(hashtableBarcode);

        // CLEAN POTENTIALS REMAINING DELETED PRODUCTS
        myDataBase.delete(PRODUCTS, COLUMN_ARCHIVE + " = 2", null);
    }


    /**
     * Marks every product with ARCHIVE = 2 and empties the prices table. A following insertFast
     * replaces the products it receives with their own ARCHIVE value and deletes those left at 2.
     */
    public void remove() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ARCHIVE, 2);
        myDataBase.update(PRODUCTS, values, null, null);

        myDataBase.delete(PRODUCTS_PRICES, null, null);
    }

    /**
     * With all = true the product also gets its prices, its categories and each category's
     * products.
     */
    public Product get(long productId, boolean all) {
        String selection = ProductHelper.COLUMN_ID + " = ?";
        String[] arguments = new String[]{String.valueOf(productId)};
        Product product = this.getBySelection(selection, arguments, all);
        return product;
    }

    /**
     * Returns null when the barcode maps to no positive product id. The id is a long, so it is
     * written straight into the selection.
     */
    public Product get(String barcode, boolean allRelations) {
        long productId = activity.barCodeHelper.getProduct(barcode);
        if(productId > 0) {
            String selection = " " + ProductHelper.COLUMN_ID + " = "+ productId;
            return this.getBySelection(selection, null, allRelations);
        }
        return null;
    }

    /**
     * Get a product matching a selection
     * @param selection WHERE clause selecting the product
     * @param arguments arguments of the selection
     * @param all true to also load prices and categories
     * @return Product object if product is found, otherwise null
     */
    private Product getBySelection(String selection, String arguments[], boolean all) {
        // Only the first matching row is used. With all = true it costs one price query, one
        // category query and then one query per category.
        Product product = null;

        final RequestManager requestManager = new RequestManager();
        // Cursor indexes follow this order: 0 ID, 1 name, 2 short name, 3 rubric, 4 archive, 5
        // favorite, 6 type, 7 image. The remaining indexes are marked inline.
        requestManager.addColumn("p.ID");
        requestManager.addColumn("p.N_PRODUCT");
        requestManager.addColumn("p.A_PRODUCT");
        requestManager.addColumn("p.ID_RUBRIC");
        requestManager.addColumn("p.ARCHIVE");
        requestManager.addColumn("p.FAVORITE");
        requestManager.addColumn("p.TYPE");
        requestManager.addColumn("pg.IMAGE_LINK");
        requestManager.addColumn("p.PRESTATION_QUANTITY"); // 8
        requestManager.addColumn("p.PRESTATION_DISPLAY"); // 9
        requestManager.addColumn("p.FREE_PRICE"); // 10
        requestManager.addColumn("p."+ COLUMN_ACCOUNT_ID); // 11
        requestManager.addColumn("p."+ COLUMN_STOCK_MINIMUM); // 12
        requestManager.addColumn("p."+ COLUMN_EXTERNAL_ID); // 13
        requestManager.addColumn("p."+ COLUMN_ORDER_NAME); // 14
        // products
        requestManager.addTable("products p");

        requestManager.setLeftJoin("LEFT JOIN  product_gallery pg ON p.ID = pg.ID_PRODUCT ");

        requestManager.addWhere(selection);

        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), arguments);

        if(cursor.moveToFirst()) {
            product = new Product(cursor.getLong(0), // id
                                                    cursor.getString(1), // product
                                                    cursor.getString(2), // short_product
                                                    cursor.getString(14), //order
                                                    cursor.getLong(3), // rubric
                                                    null,
                                                    cursor.getInt(4) == 1,
                                                    cursor.getInt(5) == 1,
                                                    cursor.getInt(10) == 1,
                                                    activity.barCodeHelper.getString(cursor.getLong(0)), cursor.getInt(8), cursor.getInt(9), cursor.getInt(12), cursor.getString(13), cursor.getInt(6)
            );
            product.setImage(cursor.getString(7));
            product.setAccountId(cursor.getLong(11));

            if(all) {
                product.setPrices(getPrices(product.getId()));
                // PRODUCT CATEGORIES
                product.setCategories(activity.productCategoryHelper.getCategories(product.getId()));
                /** *** ** CATEGORY PRODUCTS ******** */
                for (Category category : product.getCategories()) {
                    category.setProducts(activity.productCategoryHelper.getCategoryProducts(category.getId()));
                }
            }
        }
        cursor.close();
        return product;
    }


}
