/*
 * Manages product categories, the products offered as options inside each category with their own
 * price and VAT code, and the links from base products to categories. initialize creates three
 * tables and adds the VAT column with ALTER TABLE, each step in its own try, so a table or column
 * that already exists only logs an error. insertCategory and insertOption fill the tables from
 * JSON. The read methods join them with the products and product_gallery tables, and getProducts
 * resolves each option's VAT group through activity.tvaCodeHelper.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.VATGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoryHelper {

    private static String PRODUCT_CATEGORY = "product_category";
    private static String PRODUCT_CATEGORY_OPTIONS = "product_category_options";
    private static String COLUMN_CAT_ID = "ID";
    private static String COLUMN_CAT_NAME = "NAME";
    private static String COLUMN_CAT_QUANTITY = "QUANTITY";
    private static String COLUMN_CAT_TYPE = "TYPE";
    private static String COLUMN_CAT_COMPULSORY = "COMPULSORY";

    private static String COLUMN_OPT_ID_CATEGORY = "ID_CATEGORY";
    private static String COLUMN_OPT_ID_PRODUCT = "ID_PRODUCT";
    private static String COLUMN_OPT_ID_TVA_CODE = "ID_TVA_CODE";
    private static String COLUMN_OPT_PRICE = "PRICE";

    private SQLiteDatabase myDataBase;
    private _MainDatabaseHelper activity;

    public static String TAG = "ProductCategoryHelper";


    ProductCategoryHelper(_MainDatabaseHelper activity)
    {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    private void initialize()
    {
        // Table for category and type (product, options, etc)
        try{

            // ID stores the category's own identifier, and all joins match on it rather than on
            // the local _id.
            String CREATE_TABLE_CATEGORY = " CREATE TABLE "+PRODUCT_CATEGORY+" (_id INTEGER PRIMARY KEY, "+COLUMN_CAT_ID+" NUMERIC, "+COLUMN_CAT_NAME+" TEXT, "+COLUMN_CAT_QUANTITY+" NUMERIC, "+COLUMN_CAT_TYPE+" INTEGER, "+COLUMN_CAT_COMPULSORY+" INTEGER)";
            myDataBase.execSQL(CREATE_TABLE_CATEGORY);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
        // Table for association product with category
        try{
            String CREATE_TABLE_OPTIONS = " CREATE TABLE "+PRODUCT_CATEGORY_OPTIONS+" (_id INTEGER PRIMARY KEY, "+COLUMN_OPT_ID_CATEGORY+" INTEGER, "+COLUMN_OPT_ID_PRODUCT+" INTEGER, "+COLUMN_OPT_PRICE+" REAL)";
            myDataBase.execSQL(CREATE_TABLE_OPTIONS);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
        // Add the VAT code column to the options table
        try{
            // Adds the VAT code column when the options table lacks it; when the column already
            // exists, SQLite throws a duplicate-column error that is caught and logged.
            String CREATE_TABLE_OPTIONS = "ALTER TABLE "+PRODUCT_CATEGORY_OPTIONS+" ADD COLUMN "+COLUMN_OPT_ID_TVA_CODE+" INTEGER";
            myDataBase.execSQL(CREATE_TABLE_OPTIONS);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }

        try{
            // PRODUCT_CATEGORY_PRODUCT and its column names are declared further down, but static
            // fields are set when the class loads, before any constructor runs, so they are filled
            // here.
            String CREATE_TABLE_OPTIONS = " CREATE TABLE "+PRODUCT_CATEGORY_PRODUCT+" (_id INTEGER PRIMARY KEY, "+COLUMN_PRO_ID_CATEGORY+" INTEGER, "+COLUMN_PRO_ID_PRODUCT+" INTEGER)";
            myDataBase.execSQL(CREATE_TABLE_OPTIONS);
        }catch (SQLException e){
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    public long insertCategory(JSONObject json) throws JSONException
    {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CAT_ID, json.getLong("id"));
        cv.put(COLUMN_CAT_NAME, json.getString("name"));
        cv.put(COLUMN_CAT_QUANTITY, json.getInt("max_quantity"));
        cv.put(COLUMN_CAT_TYPE, json.getInt("type"));
        // Only a compulsory value of exactly 1 is stored as 1; any other number becomes 0. A
        // missing key throws JSONException.
        cv.put(COLUMN_CAT_COMPULSORY, json.getInt("compulsory") == 1 ? 1 : 0);
        return myDataBase.insert(PRODUCT_CATEGORY, null, cv);
    }

    /**
     * id_category must be the category's ID column value, since getProducts joins pc.ID with
     * mp.ID_CATEGORY.
     */
    public long insertOption(long id_category, JSONObject json) throws JSONException
    {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_OPT_ID_CATEGORY, id_category);
        cv.put(COLUMN_OPT_ID_PRODUCT, json.getLong("id_product"));
        cv.put(COLUMN_OPT_PRICE, json.getDouble("price"));
        // A VAT code of 0 or below makes getProducts fall back to the base product's VAT group.
        cv.put(COLUMN_OPT_ID_TVA_CODE, json.getLong("id_tva_code"));
        return myDataBase.insert(PRODUCT_CATEGORY_OPTIONS, null, cv);
    }

    //PRODUCT CATEGORY
    static String PRODUCT_CATEGORY_PRODUCT = "product_category_product";
    static String COLUMN_PRO_ID_PRODUCT = "ID_PRODUCT";
    private static String COLUMN_PRO_ID_CATEGORY = "ID_CATEGORY";

    public ArrayList<Orderable> getProducts(OrderDetail od)
    {
        ArrayList<Orderable> products = new ArrayList<>();

        Cursor c;

        Orderable product;

        // The first argument is the base product whose options are wanted; the second matches
        // p.ARCHIVE = 0, so archived products are left out.
        String [] args = {String.valueOf(od.getOrderable().getId()), String.valueOf(0)};

        // Categories linked to the base product through product_category_product supply their
        // option products through product_category_options, limited to TYPE below 2. The LEFT JOIN
        // keeps products without an image, but a product with several gallery rows appears once
        // per row. Column 12 is the category ID and 13 the option's VAT code; rows are sorted by
        // category, then by ORDER_NAME.
        String SQL = " SELECT p.ID, p.N_PRODUCT, p.A_PRODUCT, mp.PRICE, pg.IMAGE_LINK, p.PRESTATION_QUANTITY, p.PRESTATION_DISPLAY, p.ID_RUBRIC, p."+ProductHelper.COLUMN_STOCK_MINIMUM+", p."+ProductHelper.COLUMN_EXTERNAL_ID+", p."+ProductHelper.COLUMN_ORDER_NAME+", p.TYPE, pc."+COLUMN_CAT_ID+" , mp."+COLUMN_OPT_ID_TVA_CODE+"  FROM "+PRODUCT_CATEGORY_OPTIONS+" mp, "+ PRODUCT_CATEGORY + " pc, "+PRODUCT_CATEGORY_PRODUCT+" pcp, products p  LEFT JOIN product_gallery  pg ON p.ID = pg.ID_PRODUCT  WHERE pc."+COLUMN_CAT_ID+" = pcp."+COLUMN_PRO_ID_CATEGORY+" AND pc."+COLUMN_CAT_ID+" = mp."+COLUMN_OPT_ID_CATEGORY+" AND pcp."+COLUMN_PRO_ID_PRODUCT+" = ? AND p.TYPE < 2 AND p.ID = mp."+COLUMN_OPT_ID_PRODUCT+" AND p.ARCHIVE = ?  ORDER BY pc."+COLUMN_CAT_ID+", p.ORDER_NAME ";
        c = myDataBase.rawQuery(SQL, args);
        if (c.moveToFirst()) {
            do {

                VATGroup vat;
                // A positive VAT code on the option row wins; otherwise the option takes the base
                // product's VAT group.
                if(c.getLong(13) > 0){
                    Log.e(TAG, "c.getLong(13)");
                    vat = activity.tvaCodeHelper.get(c.getLong(13));
                }
                else{
                    Log.e(TAG, "baseProduct");
                    vat = od.getOrderable().getTvaCode();
                }

                // Options without a resolvable VAT group are skipped; continue inside do-while
                // jumps to the moveToNext() condition, so the loop goes on with the next row.
                if(vat == null){
                    continue;
                }

                // The price passed is the option price from product_category_options (column 3),
                // not the product's own price; the image comes from column 4, the external ID from
                // 9 and the type from 11.
                product =  new Orderable(
                        c.getLong(0),
                        c.getInt(7),
                        c.getString(1),
                        c.getString(2),
                        vat,
                        c.getDouble(3),
                        c.getString(4),
                        0,
                        false,
                        false,
                        null,
                        0,
                        c.getString(9),
                        c.getInt(11)
                );
                // Tags the option with its category ID so callers can group options by category.
                product.setCategory(c.getInt(12));
                products.add(product);
            } while (c.moveToNext());
        }
        c.close();
        return products;
    }

    public ArrayList<FormulaProduct> getCategoryProducts(long categoryId)
    {
        ArrayList<FormulaProduct> products = new ArrayList<>();

        Cursor c;

        String [] args = {String.valueOf(categoryId), String.valueOf(0)};

        // Unlike getProducts, this reads one category's options directly by mp.ID_CATEGORY,
        // without the category table and without the TYPE filter, keeping only non-archived
        // products.
        String SQL = " SELECT p.ID, p.N_PRODUCT, p.A_PRODUCT, mp.PRICE, pg.IMAGE_LINK, p.PRESTATION_QUANTITY, p.PRESTATION_DISPLAY, p.ID_RUBRIC, p."+ProductHelper.COLUMN_STOCK_MINIMUM+", p."+ProductHelper.COLUMN_EXTERNAL_ID+", p."+ProductHelper.COLUMN_ORDER_NAME+", p.TYPE  FROM "+PRODUCT_CATEGORY_OPTIONS+" mp, products p  LEFT JOIN product_gallery  pg ON p.ID = pg.ID_PRODUCT  WHERE mp.ID_CATEGORY = ? AND p.ID = mp.ID_PRODUCT AND p.ARCHIVE = ?  ORDER BY p.ORDER_NAME ";
        c = myDataBase.rawQuery(SQL, args);
        if (c.moveToFirst()) {
            do {
                Product base = new Product(c.getLong(0), c.getString(1), c.getString(2), c.getString(10), c.getInt(7), null, false, false, false, null, c.getInt(5), c.getInt(6), c.getInt(8), c.getString(9), c.getInt(11));
                base.setImage(c.getString(4));
                base.setCategory(categoryId);
                // The option price from column 3 is passed to the FormulaProduct as a float,
                // together with the category it was read from.
                products.add(new FormulaProduct(-99L, base, c.getFloat(3), 0, categoryId));
            } while (c.moveToNext());
        }
        c.close();
        return products;
    }

    public Category getCategory(long id)
    {
        Category category = null;
        Cursor c;
        // The id is concatenated into the SQL; only the first matching row is used, and null is
        // returned when none matches.
        String SQL = " SELECT pc."+COLUMN_CAT_ID+", pc."+COLUMN_CAT_NAME+", pc."+COLUMN_CAT_QUANTITY+",  pc."+COLUMN_CAT_COMPULSORY+" FROM "+PRODUCT_CATEGORY+" pc  WHERE pc."+COLUMN_CAT_ID+" = "+id;
        c = myDataBase.rawQuery(SQL, null);
        if (c.moveToFirst()) {
            category = new Category(c.getLong(0), c.getString(1), c.getInt(2), (c.getInt(3) == 1));
        }
        c.close();
        return category;
    }


    public ArrayList<Category> getOptions(boolean load_products)
    {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor c;
        // Only categories with TYPE 1 are returned; when load_products is true, each category
        // costs one extra getCategoryProducts query.
        String SQL = " SELECT pc."+COLUMN_CAT_ID+", pc."+COLUMN_CAT_NAME+", pc."+COLUMN_CAT_QUANTITY+",  pc."+COLUMN_CAT_COMPULSORY+" FROM "+PRODUCT_CATEGORY+" pc  WHERE pc."+COLUMN_CAT_TYPE+" = 1 ";
        c = myDataBase.rawQuery(SQL, null);
        if (c.moveToFirst()) {
            do {
                Category cat = new Category(c.getLong(0), c.getString(1), c.getInt(2), (c.getInt(3) == 1));
                if(load_products) {
                    cat.setProducts(activity.productCategoryHelper.getCategoryProducts(cat.getId()));
                }
                categories.add(cat);
            } while (c.moveToNext());
        }
        c.close();
        return categories;
    }

    public ArrayList<Category> getCategories(long id_product)
    {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor c;
        // Returns the categories attached to a base product through the product_category_product
        // link table.
        String SQL = " SELECT pc."+COLUMN_CAT_ID+", pc."+COLUMN_CAT_NAME+", pc."+COLUMN_CAT_QUANTITY+",  pc."+COLUMN_CAT_COMPULSORY+" FROM "+PRODUCT_CATEGORY+" pc, "+PRODUCT_CATEGORY_PRODUCT+" pcp  WHERE pc."+COLUMN_CAT_ID+" = pcp."+COLUMN_PRO_ID_CATEGORY+" AND pcp."+COLUMN_PRO_ID_PRODUCT+" = "+id_product;
        c = myDataBase.rawQuery(SQL, null);
        if (c.moveToFirst()) {
            do {
                Category cat = new Category(c.getLong(0), c.getString(1), c.getInt(2), (c.getInt(3) == 1));
                categories.add(cat);
            } while (c.moveToNext());
        }
        c.close();
        return categories;
    }

    public void remove(long idCategory)
    {
        // Deletes only the category row; its options and product links stay in their tables.
        myDataBase.delete(PRODUCT_CATEGORY, COLUMN_CAT_ID+" = "+idCategory, null);

    }

    public void remove()
    {
        // Clears categories and their options, but leaves the product_category_product links in
        // place.
        myDataBase.delete(PRODUCT_CATEGORY, null, null);
        myDataBase.delete(PRODUCT_CATEGORY_OPTIONS, null, null);
    }





}
