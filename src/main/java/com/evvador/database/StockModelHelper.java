/*
 * Stores stock models (a named, dated list of product quantities) and the current stock sheet, and
 * computes available stock per product. A model is saved with insert(name, details), and
 * insert(id) then copies it into the production table as starting quantities. During the period,
 * update(details) adds to the input or output counters and update(product, quantity) adds to the
 * sold counter. getStockForProduct and getCurrent combine these counters with quantities on notes
 * whose LEVEL is below 3. Every method works on the one SQLiteDatabase taken from
 * _MainDatabaseHelper.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.stock.StockDetail;
import com.evvador.datas.stock.StockModel;
import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class StockModelHelper {
    private static final String TABLE = "stock_model_v1";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_DATE = "DATE";

    /**
     * Detail lines of a stock model, linked to TABLE rows through ID_STOCK_MODEL, which holds the
     * local _id rather than the server ID.
     */
    private static final String TABLE_DETAIL = "stock_model_detail_v1";
    private static final String COLUMN_DET_ID_STOCK_MODEL = "ID_STOCK_MODEL";
    private static final String COLUMN_DET_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_DET_ID_RUBRIC = "ID_RUBRIC";
    private static final String COLUMN_DET_QUANTITY = "QUANTITY";

    /**
     * One row per product for the current stock sheet: INITIAL is the opening quantity, INPUT and
     * OUTPUT are running totals of movements, and QUANTITY is subtracted as sales wherever stock
     * is computed.
     */
    private static final String TABLE_PRODUCTION = "stock_model_production_v2";
    private static final String COLUMN_DET_INITIAL  = "INITIAL";
    private static final String COLUMN_DET_INPUT  = "INPUT";
    private static final String COLUMN_DET_OUTPUT  = "OUTPUT";

    private static final String TAG = "StockModelHelper";
    private SQLiteDatabase myDataBase;

    public StockModelHelper(_MainDatabaseHelper databaseHelper) {
        myDataBase = databaseHelper.myDataBase;
        initialize();
    }

    /**
     * CREATE TABLE has no IF NOT EXISTS, so once the tables exist each later construction throws
     * here; the exception is caught and logged, and the existing data stays. Each table has its
     * own try block so that one failure does not skip the others.
     */
    private void initialize() {
        try {
            myDataBase.execSQL(" CREATE TABLE " +
                    TABLE + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_DATE + " TEXT)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE TABLE " +
                    TABLE_DETAIL + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_DET_ID_STOCK_MODEL + " INTEGER, " +
                    COLUMN_DET_ID_PRODUCT + " INTEGER, " +
                    COLUMN_DET_ID_RUBRIC + " INTEGER, " +
                    COLUMN_DET_QUANTITY + " REAL)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }

        try {
            myDataBase.execSQL(" CREATE TABLE " +
                    TABLE_PRODUCTION + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_DET_ID_PRODUCT + " INTEGER, " +
                    COLUMN_DET_ID_RUBRIC + " INTEGER, " +
                    COLUMN_DET_QUANTITY + " REAL, " +
                    COLUMN_DET_INITIAL + " REAL, " +
                    COLUMN_DET_INPUT + " REAL, " +
                    COLUMN_DET_OUTPUT + " REAL)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Returns null when the product has no production row; otherwise only the first matching row
     * is read.
     */
    public StockDetail getStockForProduct(long id_product, long id_note) {
        StockDetail stockDetail = null;
        String[] columns = new String[]{COLUMN_DET_ID_PRODUCT,"ID_RUBRIC", "QUANTITY", "INPUT", "OUTPUT", "INITIAL"};
        Cursor cursor = myDataBase.query(TABLE_PRODUCTION, columns, COLUMN_DET_ID_PRODUCT + " = " + id_product, null, null, null, null);

        int stock = 0;
        if(cursor.moveToFirst()){
            // Indices follow the columns array: INITIAL + INPUT - OUTPUT - QUANTITY, e.g. 10 + 5 -
            // 2 - 3 = 10.
            stock = (cursor.getInt(5) + cursor.getInt(3) - cursor.getInt(4) - cursor.getInt(2));
            // On retire les ventes en cours des autres notes non clôturées
            String sql = " SELECT SUM("+ NoteDetailHelper.COLUMN_QUANTITY +") FROM note_details nd, notes n " +
                    " WHERE n.LEVEL < 3 AND n._id != "+ id_note +" AND n._id = nd." + NoteDetailHelper.COLUMN_ID_NOTE +
                    " AND nd." + NoteDetailHelper.COLUMN_ID_PRODUCT + " = " + id_product +
                    " GROUP BY " + NoteDetailHelper.COLUMN_ID_PRODUCT;

            // The note being edited (id_note) is excluded so that its own lines are not counted
            // twice against the stock it is checking; e.g. 4 units on other open notes turn 10
            // into 6.
            Cursor cursor_sales = myDataBase.rawQuery(sql, null);

            if(cursor_sales.moveToFirst()) {
                stock = stock - cursor_sales.getInt(0);

            }
            cursor_sales.close();
            stockDetail = new StockDetail(id_product, cursor.getLong(1), stock);

        }
        cursor.close();
        return stockDetail;
    }

    /**
     * True as soon as the production table holds at least one row, whatever the product.
     */
    public boolean hasCurrent(){
        String sql = " SELECT * FROM " + TABLE_PRODUCTION + " tp";
        Cursor cursor = myDataBase.rawQuery(sql,null);
        boolean has = cursor.moveToFirst();
        cursor.close();
        return has;
    }

    /**
     * Unlike getStockForProduct, this counts every open note, with none excluded. Each entry is
     * {name, stock, initial, input, output, sales} as strings; with only_alert, only products at
     * or below their STOCK_MINIMUM are kept.
     */
    public ArrayList<String[]> getCurrent(boolean only_alert){
        ArrayList<String[]> entries = new ArrayList<>();

        String sql = " SELECT p.A_PRODUCT, tpd."+COLUMN_DET_INITIAL+", tpd."+COLUMN_DET_QUANTITY+", " +
                " tpd."+COLUMN_DET_INPUT+", " +
                " tpd."+COLUMN_DET_OUTPUT+", " +
                " p.ID, " +
                " p." + ProductHelper.COLUMN_STOCK_MINIMUM +
                " FROM products p, "+TABLE_PRODUCTION+" tpd " +
                " WHERE tpd." + COLUMN_DET_ID_PRODUCT + " = p.ID ";


        Cursor cursor = myDataBase.rawQuery(sql,null);

        if(cursor.moveToFirst()){
            do {
                String product = cursor.getString(0);
                int initial = cursor.getInt(1);
                // Starts from the recorded sales counter; open-note quantities are added to it
                // below.
                int sales = cursor.getInt(2);
                int out = cursor.getInt(4);
                int alert = cursor.getInt(6);

                long id_product = cursor.getLong(5);
                int in = cursor.getInt(3);

                String sqlSales = " SELECT SUM("+ NoteDetailHelper.COLUMN_QUANTITY +") FROM note_details nd, notes n " +
                        " WHERE n.LEVEL < 3 AND n._id = nd." + NoteDetailHelper.COLUMN_ID_NOTE +
                        " AND nd. "+NoteDetailHelper.COLUMN_ID_PRODUCT+" = " + id_product +
                        " GROUP BY " + NoteDetailHelper.COLUMN_ID_PRODUCT;
                Cursor cursor_sales = myDataBase.rawQuery(sqlSales, null);
                if(cursor_sales.moveToFirst()) {
                    sales += cursor_sales.getInt(0);
                }
                cursor_sales.close();

                // E.g. initial 20, in 0, out 5, recorded sales 3 plus 4 on open notes: 20 + 0 - 5
                // - 7 = 8, which passes the alert filter when the minimum is 10.
                int quantity = initial + in - out - sales;
                if(!only_alert || quantity <= alert) {
                    entries.add(new String[]{product, String.valueOf(quantity), String.valueOf(initial), String.valueOf(in), String.valueOf(out), String.valueOf(sales)});
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return entries;
    }

    /**
     * Starts a new stock sheet from model id: the whole production table is cleared first, then
     * each model line becomes a row whose INITIAL is the model quantity and whose counters are 0.
     * ID_RUBRIC is not copied.
     */
    public void insert(long id){
        deleteCurrent();

        String sql = " INSERT INTO "+ TABLE_PRODUCTION +" ("+
                COLUMN_DET_ID_PRODUCT + ", "+
                COLUMN_DET_QUANTITY + ", "+
                COLUMN_DET_INITIAL + ", "+
                COLUMN_DET_INPUT + ", "+
                COLUMN_DET_OUTPUT+
                ")  SELECT " +
                COLUMN_DET_ID_PRODUCT + ", 0, " +
                COLUMN_DET_QUANTITY + ", 0, 0 FROM  " +
                "" + TABLE_DETAIL + " WHERE " + COLUMN_DET_ID_STOCK_MODEL + " = " + id;
        myDataBase.execSQL(sql);
    }

    /**
     * Stores the server ID on the model with local _id id; returns true only if such a row was
     * updated.
     */
    public boolean setSync(long id, long id_server) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id_server);
        int result = myDataBase.update(TABLE,  values, "_id = ?", new String[]{String.valueOf(id)});
        return result > 0;
    }

    /**
     * Looks up by local _id; returns null when no row matches.
     */
    public StockModel get(long id_stock_model) {
        StockModel rtn = null;
        String sql = " SELECT _id, " + COLUMN_NAME + ", " + COLUMN_DATE + " " +
                " FROM " + TABLE +
                " WHERE _id = " + id_stock_model;

        Cursor cursor = myDataBase.rawQuery(sql,null);
        if (cursor.moveToFirst()) {
            rtn = new StockModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return rtn;
    }

    /**
     * Quantities are read with getInt, so fractional REAL values are truncated.
     */
    public ArrayList<OrderDetail> getDetail(long id_stock_model) {
        ArrayList<OrderDetail> entries = new ArrayList<>();
        String sql = " SELECT sd."+COLUMN_DET_QUANTITY+", sd."+COLUMN_DET_ID_PRODUCT+", p."+ ProductHelper.COLUMN_N_PRODUCT+", p."+ ProductHelper.COLUMN_A_PRODUCT+
                " FROM " + TABLE_DETAIL + " sd, products p " +
                " WHERE p."+ProductHelper.COLUMN_ID+" = sd."+COLUMN_DET_ID_PRODUCT+
                " AND sd."+COLUMN_DET_ID_STOCK_MODEL + " = " + id_stock_model;

        Cursor cursor = myDataBase.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                OrderDetail orderDetail = new OrderDetail(
                        new Orderable(cursor.getLong(1), cursor.getString(2),cursor.getString(3)),
                        cursor.getInt(0));
                entries.add(orderDetail);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return entries;
    }

    /**
     * With only_last, only models whose server ID is still NULL, which setSync has not reached,
     * are returned. Each model is filled with its detail lines by a second query per model, and
     * the rubric is set to -99 because the detail rows are not read for it.
     */
    public ArrayList<StockModel> get(boolean only_last) {
        ArrayList<StockModel> entries = new ArrayList<>();
        String sql;

        if(only_last){
            sql = " SELECT _id, " + COLUMN_NAME + ", " + COLUMN_DATE + " " +
                    " FROM " + TABLE ;
            sql += " WHERE " + COLUMN_ID + " IS NULL ";

        }else{
            sql = " SELECT _id, " + COLUMN_NAME + ", " + COLUMN_DATE + " " +
                    " FROM " + TABLE;
        }

        Cursor cursor = myDataBase.rawQuery(sql,null);

        if (cursor.moveToFirst()) {
            do {
                StockModel stockModel = new StockModel(cursor.getLong(0),cursor.getString(1),cursor.getString(2));

                String sqlDetail = " SELECT "+COLUMN_DET_QUANTITY+", " + COLUMN_DET_ID_PRODUCT + " " +
                    " FROM "+ TABLE_DETAIL + " WHERE "+ COLUMN_DET_ID_STOCK_MODEL +" = " + cursor.getLong(0);
                Cursor cursor_detail = myDataBase.rawQuery(sqlDetail, null);

                if (cursor_detail.moveToFirst()) {
                    do {
                        StockDetail detail = new StockDetail(cursor_detail.getLong(1), -99, cursor_detail.getInt(0));
                        stockModel.getDetails().add(detail);
                    }while (cursor_detail.moveToNext());
                }
                cursor_detail.close();

                entries.add(stockModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return entries;
    }

    /**
     * Each detail is a signed movement: a positive quantity goes to INPUT and zero or a negative
     * one goes to OUTPUT. Both store the absolute value, so -3 adds 3 to OUTPUT. The existence
     * check decides between UPDATE and INSERT.
     */
    public void update(List<OrderDetail> details){
        for(OrderDetail detail : details){

            String sql = " SELECT _id FROM " + TABLE_PRODUCTION + " WHERE " + COLUMN_DET_ID_PRODUCT + " = " + detail.getOrderable().getId();

            Cursor cursor = myDataBase.rawQuery(sql,null);
            boolean exist = cursor.moveToFirst();

            cursor.close();

            if(detail.getQuantity() > 0){
                setInput(detail.getOrderable().getId(), detail.getQuantity(), exist);
            }else{
                setOutput(detail.getOrderable().getId(), detail.getQuantity(), exist);
            }
        }
    }

    /**
     * quantity is added to INPUT when update is true; otherwise a new row is created with INPUT =
     * |quantity| and all other counters at 0.
     */
    private void setInput(long id_product, int quantity, boolean update){


        String sql;
        if(update){
            sql = " UPDATE "+TABLE_PRODUCTION+" SET "+COLUMN_DET_INPUT+" = ( "+COLUMN_DET_INPUT+" + "+Math.abs(quantity)+") WHERE " + COLUMN_DET_ID_PRODUCT + " = " + id_product;
        }else{
            sql = " INSERT INTO "+ TABLE_PRODUCTION +" ("+
                COLUMN_DET_ID_PRODUCT + ", "+
                COLUMN_DET_QUANTITY + ", "+
                COLUMN_DET_INITIAL + ", "+
                COLUMN_DET_INPUT + ", "+
                COLUMN_DET_OUTPUT + ")  " +
                "VALUES(" + id_product + ", " +
                "0, "+
                "0, "+
                +Math.abs(quantity) + ", 0) ";
        }

        myDataBase.execSQL(sql);
    }

    /**
     * Mirror of setInput for OUTPUT; a quantity of 0 with no existing row inserts a row whose
     * counters are all 0.
     */
    private void setOutput(long id_product, int quantity, boolean update){

        String sql;
        if(update){
            sql = " UPDATE "+TABLE_PRODUCTION+" SET "+COLUMN_DET_OUTPUT+" = ( "+COLUMN_DET_OUTPUT+" + "+Math.abs(quantity)+") WHERE " + COLUMN_DET_ID_PRODUCT + " = " + id_product;
        }else{
            sql = " INSERT INTO "+ TABLE_PRODUCTION +" ("+
                    COLUMN_DET_ID_PRODUCT + ", "+
                    COLUMN_DET_QUANTITY + ", "+
                    COLUMN_DET_INITIAL + ", "+
                    COLUMN_DET_INPUT + ", "+
                    COLUMN_DET_OUTPUT + ")  " +
                    "VALUES(" + id_product + ", " +
                    "0, "+
                    "0, "+
                    0 + ", "+
                    +Math.abs(quantity) + ") ";
        }

        myDataBase.execSQL(sql);
    }

    /**
     * Adds quantity to the sales counter, so a negative value cancels sales. It has no effect when
     * the product has no production row.
     */
    public void update(long id_product, int quantity){
        Log.e(TAG, "update " +quantity);
        String sql = " UPDATE "+TABLE_PRODUCTION+" SET "+COLUMN_DET_QUANTITY+" = ( "+COLUMN_DET_QUANTITY+" + "+quantity+") WHERE " + COLUMN_DET_ID_PRODUCT + " = " + id_product;
        myDataBase.execSQL(sql);
    }

    /**
     * The header row is inserted first because its returned rowid is the ID_STOCK_MODEL written on
     * every detail line. DATE comes from Tools.now().
     */
    public void insert(String name, List<OrderDetail> details){
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_DATE, Tools.now());
        long result = myDataBase.insert(TABLE, null, values);

        for(OrderDetail detail : details){
            String sql = " INSERT INTO "+ TABLE_DETAIL +" ("+COLUMN_DET_ID_STOCK_MODEL + ", "+COLUMN_DET_ID_PRODUCT+", "+COLUMN_DET_QUANTITY+")  " +
                    "VALUES(" + result + "," + detail.getOrderable().getId()+", "+detail.getQuantity()+") ";
            myDataBase.execSQL(sql);
        }
    }

    /**
     * Appends production rows with INITIAL set from each detail and the counters at 0. Unlike
     * insert(id), it neither clears the table nor checks for an existing row of the same product.
     */
    public void insert(List<OrderDetail> details){
        for(OrderDetail detail : details){
            String sql = " INSERT INTO "+ TABLE_PRODUCTION +" ("+
                    COLUMN_DET_ID_PRODUCT + ", "+
                    COLUMN_DET_QUANTITY + ", "+
                    COLUMN_DET_INITIAL + ", "+
                    COLUMN_DET_INPUT + ", "+
                    COLUMN_DET_OUTPUT + ")  " +
                    "VALUES(" + detail.getOrderable().getId() + ", " +
                    "0, "+
                    +detail.getQuantity() + ", "+
                    "0, 0) ";
            myDataBase.execSQL(sql);
        }
    }

    /**
     * Matches the local _id, not the server ID column.
     */
    public void delete(long id){
        myDataBase.delete(TABLE, "_id = " + id, null);
    }

    /**
     * Passing a null where clause removes every row, which ends the current stock sheet
     * (hasCurrent then returns false).
     */
    public void deleteCurrent(){
        myDataBase.delete(TABLE_PRODUCTION, null, null);
    }
}
