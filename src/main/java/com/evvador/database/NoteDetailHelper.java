/*
 * Stores the lines of a note in the note_details table and rebuilds them as OrderDetail trees.
 * Rows form a hierarchy through ID_LINE: top-level lines leave it NULL, and attribute lines hold
 * the _id of their parent row. insert wipes a note's rows and its tax rows, then writes each
 * detail and, recursively, its attributes, adding one or two tax rows per line through the note
 * detail TVA helper. get reads the rows back through getCursor, sums the tax rows into HT/TTC
 * figures and recurses into the children. Every query goes through the database handle taken from
 * the main helper at construction.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.Rubric;
import com.evvador.datas.VATGroup;
import com.evvador.tools.Tools;
import com.evvador.tools.TvaCalculator;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;

import java.util.ArrayList;

public class NoteDetailHelper {


    public static final String TABLE = "note_details";

    /**
     * Public so other classes can name these columns in their own queries; the remaining columns
     * stay private to this helper.
     */
    public static String COLUMN_ID_NOTE = "ID_NOTE";
    private static String COLUMN_ID = "_id";
    private static String COLUMN_ID_LINE = "ID_LINE";
    private static String COLUMN_ID_CATEGORY = "ID_CATEGORY";
    public static String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    private static String COLUMN_ID_LOG = "ID_LOG";
    private static String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static String COLUMN_ID_TVA_CODE = "ID_TVA_CODE";
    public static String COLUMN_QUANTITY = "QUANTITY";
    private static String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static String COLUMN_N_LINE = "N_LINE";
    private static String COLUMN_EXCLUDED = "EXCLUDED";
    private static String COLUMN_FREE = "FREE";
    private static String COLUMN_QUANTITY_DECIMAL = "QUANTITY_DECIMAL";
    private static String COLUMN_BASE_PRICE = "BASE_PRICE";
    private static String COLUMN_NAME = "NAME";
    private static String COLUMN_ORIGIN = "ORIGIN";
    private static String COLUMN_COMMENT = "COMMENT";

    private static String COLUMN_CODE_OPERATION = "CODE_OPERATION";
    private static String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static String COLUMN_PROFIT_CENTER = "PROFIT_CENTER";
    private static String COLUMN_N_DOCUMENT = "N_DOCUMENT";

    private static String COLUMN_DATE = "DATE";

    /**
     * Stored as 0 or 1; insert copies the detail's flag and setSended switches it to 1.
     */
    private static String COLUMN_SENDED = "SENDED";
    private static String COLUMN_DISCOUNT = "DISCOUNT";

    /**
     * Key used by setSended to find rows; attribute rows end up with their parent's value because
     * insertAttributes never overwrites it.
     */
    private static String COLUMN_UUID = "UUID";


    private static String TAG = "NoteDetailHelper";
    /**
     * Main database helper; supplies the shared SQLiteDatabase and the sibling helpers (TVA
     * detail, product, rubric, TVA code) that this class calls into.
     */
    private _MainDatabaseHelper activity;
    private SQLiteDatabase myDataBase;

    /**
     * In-memory copy of one note_details row, filled by getCursor. Flag columns stay as ints (1
     * means set), and get turns them into booleans.
     */
    public class TicketDetailRow {

        public long id;
        public long idNote;
        public long idLine;
        public long idCategory;
        public long idProduct;
        public long idLog;
        public long idVendor;
        public long idTvaCode;
        public int quantity;
        public int codeDevice;
        public int nLine;
        public int excluded;
        public int free;
        public float quantityDecimal;
        public float basePrice;
        public float discount;
        public String name;
        public String origin;
        public String comment;

        public String codeOperation;
        public String typeOperation;
        public String profitCenter;
        public String nDocument;

        public String date;
        public String uuid;

        public int sended;

        /**
         * Tax breakdown rows for this line, loaded by getCursor with the note id and this row's
         * id; get adds them up to build the line's HT and TTC amounts.
         */
        public ArrayList<NoteDetailTVAHelper.DetailTVACursor> tvas;

    }


    /**
     * Passes -99, the value that drops the ID_LINE filter, so every row of the note is returned,
     * attribute rows included.
     */
    public ArrayList<TicketDetailRow> getCursor(long noteID) {
        return getCursor(noteID, -99);
    }


    // lineID > 0: rows attached to that line; -99: all rows of the note; otherwise: top-level rows only
    public ArrayList<TicketDetailRow> getCursor(long noteID, long lineID) {

        // The reads below use these positions, so the order must stay in step with them; for
        // example, index 10 is FREE and 11 is N_LINE, which differs from the column order in the
        // CREATE statement.
        String[] colums = {
                COLUMN_ID,
                COLUMN_ID_NOTE,
                COLUMN_ID_LINE,
                COLUMN_ID_CATEGORY,
                COLUMN_ID_PRODUCT,
                COLUMN_ID_LOG,
                COLUMN_ID_VENDOR,
                COLUMN_ID_TVA_CODE,
                COLUMN_QUANTITY,
                COLUMN_CODE_DEVICE,
                COLUMN_FREE,
                COLUMN_N_LINE,
                COLUMN_EXCLUDED,
                COLUMN_QUANTITY_DECIMAL,
                COLUMN_BASE_PRICE,
                COLUMN_NAME,
                COLUMN_ORIGIN,
                COLUMN_COMMENT,

                COLUMN_CODE_OPERATION,
                COLUMN_TYPE_OPERATION,
                COLUMN_PROFIT_CENTER,
                COLUMN_N_DOCUMENT,

                COLUMN_DATE,
                COLUMN_SENDED,
                COLUMN_DISCOUNT,
                COLUMN_UUID
        };


        ArrayList<TicketDetailRow> return_cursor = new ArrayList<>();
        // Ids are concatenated directly; for example, noteID 12 with lineID 0 gives "ID_NOTE = 12
        // AND ID_LINE IS NULL ", and lineID 7 gives "ID_NOTE = 12 AND ID_LINE = 7".
        String where = COLUMN_ID_NOTE + " = " + noteID;

        if(lineID > 0)
            where += " AND " + COLUMN_ID_LINE + " = " + lineID;
        else if(lineID != -99)
            where += " AND " + COLUMN_ID_LINE + " IS NULL ";

        Cursor c = myDataBase.query(TABLE, colums, where,
                null, null, null, null);

        // moveToFirst returns false on an empty result, so the loop is skipped and an empty list
        // is returned after the cursor is closed.
        if (c.moveToFirst()) {
            do {
                TicketDetailRow note = new TicketDetailRow();

                note.id = c.getLong(0);
                note.idNote = c.getLong(1);
                note.idLine = c.getLong(2);
                note.idCategory = c.getLong(3);
                note.idProduct = c.getLong(4);
                note.idLog = c.getLong(5);
                note.idVendor = c.getLong(6);
                note.idTvaCode = c.getLong(7);
                note.quantity = c.getInt(8);
                note.codeDevice = c.getInt(9);
                note.free = c.getInt(10);
                note.nLine = c.getInt(11);
                note.excluded = c.getInt(12);
                note.quantityDecimal = c.getFloat(13);
                note.basePrice = c.getFloat(14);
                note.name = c.getString(15);
                note.origin = c.getString(16);
                note.comment = c.getString(17);

                note.codeOperation = c.getString(18);
                note.typeOperation = c.getString(19);
                note.profitCenter = c.getString(20);
                note.nDocument = c.getString(21);

                note.date = c.getString(22);
                note.sended = c.getInt(23);
                note.discount = c.getFloat(24);
                note.uuid = c.getString(25);


                // One extra query per row; the tax rows are matched on this row's own _id, so each
                // line gets only its own breakdown.
                note.tvas = activity.noteDetailTVAHelper.getCursor(note.idNote, note.id);

                return_cursor.add(note);

            } while (c.moveToNext());

        }
        c.close();
        return return_cursor;
    }



    /**
     * Copies the database reference from the main helper, so that helper must already have opened
     * myDataBase before this constructor runs.
     */
    NoteDetailHelper(_MainDatabaseHelper main) {
        this.activity = main;
        this.myDataBase = activity.myDataBase;

        try {
            initialize();
        } catch (SQLException mSQLException) {
            Log.e("nf_payments", "SQLException", mSQLException);
        }
    }

    private void initialize() throws SQLException {

        try {

            // Plain CREATE TABLE without IF NOT EXISTS: once the table exists, this statement
            // throws and the catch below logs it, leaving the existing rows untouched.
            String sql = " CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_COMMENT + " TEXT, "
                    + COLUMN_ID_LINE + " INTEGER, "
                    + COLUMN_ID_NOTE + " INTEGER, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_ID_PRODUCT + " INTEGER, "
                    + COLUMN_QUANTITY + " INTEGER, "
                    + COLUMN_FREE + " INTEGER, "
                    + COLUMN_BASE_PRICE + " REAL, "
                    + COLUMN_ID_TVA_CODE + " INTEGER, "
                    + COLUMN_EXCLUDED + " INTEGER, "
                    + COLUMN_DATE + " TEXT, "

                    + COLUMN_ID_CATEGORY + " INTEGER, "
                    + COLUMN_ID_LOG + " INTEGER, "
                    + COLUMN_ID_VENDOR + " INTEGER, "
                    + COLUMN_PROFIT_CENTER + " TEXT, "
                    + COLUMN_N_DOCUMENT + " TEXT, "
                    + COLUMN_N_LINE + " INTEGER, "
                    + COLUMN_CODE_DEVICE + " INTEGER, "
                    + COLUMN_SENDED+ " INTEGER, "
                    + COLUMN_DISCOUNT+ " REAL, "
                    + COLUMN_UUID+ " TEXT, "

                    + COLUMN_TYPE_OPERATION + " TEXT, "
                    + COLUMN_CODE_OPERATION + " TEXT, "
                    + COLUMN_ORIGIN + " TEXT, "

                    + COLUMN_QUANTITY_DECIMAL + " REAL)";


            myDataBase.execSQL(sql);

        } catch (android.database.SQLException ex) {
            Log.e(TAG, "SQLException", ex);
        }

    }


    /**
     * Reports whether any row, top-level or attribute, references the product's id; only the row
     * count is read.
     */
    public boolean isUsed(Product product){
        String[] colums = {COLUMN_ID};
        Cursor c = myDataBase.query(TABLE, colums, COLUMN_ID_PRODUCT + " = " + product.getId(),
                null, null, null, null);

        boolean used = c.getCount() > 0;
        c.close();
        return used;
    }


    /**
     * Marks as sent every row carrying this uuid; since attribute rows inherit their parent's
     * uuid, one call flags a line together with its attributes.
     */
    public void setSended(String uuid) {

        String[] args = {uuid};

        ContentValues updated = new ContentValues();
        updated.put(COLUMN_SENDED, 1);

        myDataBase.update(TABLE, updated, COLUMN_UUID + " = ?", args);

    }


    /**
     * Builds the OrderDetail list for one level of the tree: lineId follows getCursor's rules, and
     * each returned detail gets its children by recursing with its own row id.
     */
    public ArrayList<OrderDetail> get(long noteID, long lineId, float pointValue) {


        ArrayList<NoteDetailHelper.TicketDetailRow> lines = activity.noteDetailHelper.getCursor(noteID,lineId);

        ArrayList<OrderDetail> return_value = new ArrayList<>();

        for (NoteDetailHelper.TicketDetailRow line : lines) {

            // When the product can no longer be loaded, the whole line is skipped, and so are its
            // attributes, because the recursion happens only inside the non-null branch.
            Product product = activity.productHelper.get(line.idProduct, false);

            double unitHT = 0;
            double unitTTC = 0;
            double totalHT = 0;
            double totalTTC = 0;

            // Adds up every tax component; for example, a TVA1 row with htUnit 8.00 and a TVA2 row
            // with htUnit 1.50 give unitHT 9.50.
            for(NoteDetailTVAHelper.DetailTVACursor tva : line.tvas){
                unitHT += tva.htUnit;
                totalHT += tva.htTotal;
                unitTTC += tva.ttcUnit;
                totalTTC += tva.ttcTotal;
            }


            if (product != null) {

                Rubric r = activity.rubricHelper.get(product.getRubric());
                // The name stored on the line replaces the catalog name, so the rebuilt detail
                // shows what was recorded at sale time.
                product.setName(line.name);
                // The base price was stored in euros and is divided back by the note's point
                // value, rounded to 2 places (12.50 with pointValue 2.5 gives 5.00). Decimals come
                // from the product's rubric, or 0 when that rubric is missing.
                Orderable o = new Orderable(
                        product.getId(),
                        product.getRubric(),
                        product.getName(),
                        product.getShortName(),
                        activity.tvaCodeHelper.get(line.idTvaCode),
                        Tools.round(line.basePrice / pointValue, 2),
                        Orderable.NO_IMAGE,
                        (r == null) ? 0 : r.getDecimals(),
                        false,
                        (line.excluded == 1),
                        null,
                        product.getMinimumStock(),
                        product.getExternalID(),
                        product.getType()
                );

                o.setPrestationQuantity(product.getPrestationQuantity());
                o.setPrestationDisplay(product.getPrestationDisplay());

                OrderDetail d = new OrderDetail(line.id, line.codeDevice, line.idLog, line.nLine, line.date, o, line.quantity, line.discount, line.origin, line.uuid);
                // Recurses with this row's id, so lineId is positive and only its attribute rows
                // are read, down to any depth.
                d.setAttributes(get(noteID,line.id, pointValue));
                d.setComment(line.comment);
                d.setQuantityDecimal(line.quantityDecimal);

                d.setTvas(line.tvas);

                d.setSended(line.sended == 1);

                d.setFree(line.free == 1);
                d.setBasePrice(line.basePrice);
                d.setnDocument(line.nDocument);
                d.setIdLine(line.idLine);

                d.setUnitHT(unitHT);
                d.setTotalHT(totalHT);
                d.setUnitTTC(unitTTC);
                d.setTotalTTC(totalTTC);

                return_value.add(d);

            }
        }

        return return_value;
    }


    /**
     * Rewrites all stored lines of a note from its in-memory details. Top-level rows get
     * consecutive N_LINE values starting at 1, and each row is followed by its tax rows and
     * attribute rows.
     */
    public void insert(long noteID, boolean isSectionnel, Note note, boolean isOrder) {

        // Existing rows and tax rows for the note are removed first, so calling insert again
        // replaces the stored lines instead of duplicating them.
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?",
                new String[]{String.valueOf(noteID)});

        activity.noteDetailTVAHelper.delete(noteID);

        // Checked after the deletes, so saving a note with no details still clears its old lines.
        if(note.getDetails().isEmpty()) {
            return;
        }
        int n_line = 1;
        for (OrderDetail detail: note.getDetails()) {

            ContentValues updated = new ContentValues();

           // Stock is adjusted per detail only when stock tracking is enabled and the note is both
           // sectional and an order; insertAttributes applies the same rule to attribute lines.
           if(StockUtility.isEnabled(activity.myContext) && isSectionnel && isOrder)
                AppSingleton.getInstance().database.stockModelHelper.update(detail.getOrderable().getId(), detail.getQuantity());

            updated.put(COLUMN_ID_NOTE, noteID);
            updated.put(COLUMN_N_DOCUMENT, note.getIdentification());

            // The counter is incremented right after use, so the first row gets 1 and the value
            // passed on to insertAttributes is already the next number.
            updated.put(COLUMN_N_LINE, n_line);
            n_line++;

            updated.put(COLUMN_ID_PRODUCT, detail.getOrderable().getId());
            updated.put(COLUMN_ORIGIN, detail.getOrigin());
            updated.put(COLUMN_NAME, detail.getOrderable().getName());
            updated.put(COLUMN_QUANTITY, detail.getQuantity());
            updated.put(COLUMN_ID_TVA_CODE,detail.getOrderable().getTvaCode().getId());
            updated.put(COLUMN_BASE_PRICE, detail.getOrderable().getPriceInEuros(note.getPointValue()));
            updated.put(COLUMN_DISCOUNT, detail.getDiscount());

            updated.put(COLUMN_QUANTITY_DECIMAL, detail.getQuantityDecimal());

            updated.put(COLUMN_TYPE_OPERATION, detail.getCodeOperation());
            updated.put(COLUMN_ID_LOG,detail.getLog());
            updated.put(COLUMN_DATE, detail.getDate());
            updated.put(COLUMN_PROFIT_CENTER, (MyApplication.INFORMATIONS != null) ? MyApplication.INFORMATIONS.getDenomination() : "");
            updated.put(COLUMN_CODE_DEVICE, detail.getCodeDevice());
            updated.put(COLUMN_ID_VENDOR, detail.getLog());
            updated.put(COLUMN_CODE_OPERATION, "Vente");

            updated.put(COLUMN_FREE, detail.isFree() ? 1 : 0);
            updated.put(COLUMN_EXCLUDED, detail.getOrderable().isExcluded() ? 1 : 0);
            updated.put(COLUMN_COMMENT, detail.getComment());
            updated.put(COLUMN_UUID, detail.getUuid());

            updated.put(COLUMN_SENDED, detail.isSended() ? 1 : 0);

            long id = myDataBase.insert(TABLE, null, updated);

            // SQLiteDatabase.insert returns -1 on failure, so a failed row writes no tax rows and
            // no attributes.
            if (id > 0) {

                // Two calculators over the same TVA group and discount: one fed the unit TTC in
                // euros, the other the line total in euros, giving per-unit and per-line splits
                // for each tax rate.
                TvaCalculator unitCalculator = new TvaCalculator(detail.getOrderable().getTvaCode(), detail.getPriceWithoutDiscount(), detail.getDiscount(), detail.getUnitTTCInEuros(note.getPointValue()));
                TvaCalculator totalCalculator = new TvaCalculator(detail.getOrderable().getTvaCode(), detail.getPriceWithoutDiscount(), detail.getDiscount(),
                        detail.getTotalTTCInEuros(note.getPointValue(), false));

                AppSingleton.getInstance().database.noteDetailTVAHelper.insert(isSectionnel,  noteID,  id,  note.getNLog(),
                        detail.getOrderable().getTvaCode().getTva1().getName(),  detail.getOrderable().getTvaCode().getPercentTva1(),  detail.getOrderable().getTvaCode().getTva1().getPercent(),
                        unitCalculator.getPriceHT_1(), unitCalculator.getPriceTTC_1(),

                        totalCalculator.getPriceHT_1(), totalCalculator.getPriceTTC_1(), totalCalculator.getPriceDiscount_1());

                // A second tax row is written only for groups whose second rate is non-zero;
                // otherwise the line has a single tax row.
                if(detail.getOrderable().getTvaCode().getPercentTva2() != 0) {
                    AppSingleton.getInstance().database.noteDetailTVAHelper.insert(isSectionnel, noteID, id, note.getNLog(),
                            detail.getOrderable().getTvaCode().getTva2().getName(), detail.getOrderable().getTvaCode().getPercentTva2(), detail.getOrderable().getTvaCode().getTva2().getPercent(),
                            unitCalculator.getPriceHT_2(), unitCalculator.getPriceTTC_2(),
                            totalCalculator.getPriceHT_2(), totalCalculator.getPriceTTC_2(), totalCalculator.getPriceDiscount_2());
                }

                // Hands over the parent's row id as ID_LINE and its filled ContentValues; the
                // final true lets attributes recurse into their own attributes.
                insertAttributes(noteID, note, id, detail.getDiscount(), n_line, updated, detail.getAttributes(), isSectionnel, isOrder, true);
            }

        }

    }


    /**
     * Writes one level of attribute rows under parent row id, each with its tax rows, then
     * descends into its attributes. Discount is the parent line's percentage and is applied here
     * by hand rather than taken from each attribute.
     */
    private void insertAttributes(long noteID, Note note, long id, double discount, int n_line, ContentValues updated, ArrayList<OrderDetail> details, boolean isSectionnel, boolean isOrder, boolean noDiscount){

        TvaCalculator unitCalculator, totalCalculator;
        double priceWithoutDiscount, priceWithDiscount;
        // Numbering continues from the value passed in; a child level receives the counter after
        // this level's increment.
        int n_line_detail = n_line;
        for (OrderDetail detail: details) {

            VATGroup tvaCode = detail.getOrderable().getTvaCode();

            if(StockUtility.isEnabled(activity.myContext) && isSectionnel && isOrder)
                AppSingleton.getInstance().database.stockModelHelper.update(detail.getOrderable().getId(), detail.getQuantity());

            // updated is the parent's ContentValues, reused as is. Any column not overwritten
            // below keeps the parent's value, including note id, document, discount, uuid and
            // sended. ID_CATEGORY set here also leaks into sibling and deeper
            // rows.
            updated.put(COLUMN_ID_LINE, id);
            updated.put(COLUMN_N_LINE, n_line_detail);
            n_line_detail++;

            updated.put(COLUMN_ID_PRODUCT, detail.getOrderable().getId());
            updated.put(COLUMN_NAME, detail.getOrderable().getName());
            updated.put(COLUMN_QUANTITY, detail.getQuantity());
            updated.put(COLUMN_ID_CATEGORY, detail.getOrderable().getCategory());
            updated.put(COLUMN_BASE_PRICE, detail.getOrderable().getPriceInEuros(note.getPointValue()));
            updated.put(COLUMN_ID_TVA_CODE, detail.getOrderable().getTvaCode().getId());
            updated.put(COLUMN_ORIGIN, detail.getOrigin());
            updated.put(COLUMN_QUANTITY_DECIMAL, detail.getQuantityDecimal());
            updated.put(COLUMN_DATE, detail.getDate());
            updated.put(COLUMN_FREE, detail.isFree() ? 1 : 0);
            updated.put(COLUMN_EXCLUDED, detail.getOrderable().isExcluded() ? 1 : 0);
            updated.put(COLUMN_COMMENT, detail.getComment());

            long detail_id = myDataBase.insert(TABLE, null, updated);


            priceWithoutDiscount = detail.getUnitTTCInEuros(note.getPointValue());
            // Applies the percentage discount and rounds to cents; for example, 10.00 with
            // discount 15 gives 10.00 * 85 / 100 = 8.50.
            priceWithDiscount = Tools.round((priceWithoutDiscount * (100 - discount)) / 100.0, 2);

            if (detail_id > 0) {

                unitCalculator = new TvaCalculator(tvaCode, priceWithoutDiscount, discount, priceWithDiscount);

                // Same variables reused for the line total, so the total calculator sees the total
                // TTC and its own discounted value.
                priceWithoutDiscount = detail.getTotalTTCInEuros(note.getPointValue(), false);
                priceWithDiscount = Tools.round((priceWithoutDiscount * (100 - discount)) / 100.0, 2);

                totalCalculator = new TvaCalculator(tvaCode, priceWithoutDiscount, discount, priceWithDiscount);

                AppSingleton.getInstance().database.noteDetailTVAHelper.insert(isSectionnel,  noteID,  detail_id,  note.getNLog(),
                        tvaCode.getTva1().getName(),  tvaCode.getPercentTva1(),  tvaCode.getTva1().getPercent(),
                        unitCalculator.getPriceHT_1(), unitCalculator.getPriceTTC_1(),

                        totalCalculator.getPriceHT_1(), totalCalculator.getPriceTTC_1(), totalCalculator.getPriceDiscount_1());

                if(tvaCode.getPercentTva2() != 0) {
                    AppSingleton.getInstance().database.noteDetailTVAHelper.insert(isSectionnel, noteID, detail_id, note.getNLog(),
                            tvaCode.getTva2().getName(), tvaCode.getPercentTva2(), tvaCode.getTva2().getPercent(),
                            unitCalculator.getPriceHT_2(), unitCalculator.getPriceTTC_2(),
                            totalCalculator.getPriceHT_2(), totalCalculator.getPriceTTC_2(), totalCalculator.getPriceDiscount_2());
                }

                // Both call sites pass true, so the recursion follows attributes through every
                // level, carrying the same discount and ContentValues down.
                if(noDiscount)
                    insertAttributes(noteID, note, detail_id, discount, n_line_detail, updated, detail.getAttributes(), isSectionnel, isOrder, true);
            }

        }

    }


    /**
     * Deletes every row of the table for all notes; tax rows kept by the TVA detail helper are not
     * touched here.
     */
    public void reset() {
        myDataBase.delete(TABLE, null,
                null);
    }
}
