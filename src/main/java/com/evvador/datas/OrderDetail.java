/*
 * Models one order line: an orderable item with an integer quantity, a fractional factor, a
 * percent discount, a free flag, a comment and nested attribute lines that are themselves
 * OrderDetail objects. Totals are computed in points from the item's point price, and in euros by
 * multiplying by a point value. Discount, free and reverse are pushed down to the attributes, and
 * totals can add the attribute totals recursively. Once sended is set, setQuantity, increment and
 * decrement leave the quantity alone, while setRQuantity and reverse still change it.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.database.NoteDetailTVAHelper;
import com.evvador.tools.Tools;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail implements Cloneable, Serializable {
    /**
     * Public, static and not final, so any code can change the cap that increment enforces for
     * every line.
     */
    public static int MAX_QTY = 99;
    public static final String TAG = "OrderDetail";
    /**
     * Used for id, log and idLine when a line is created without stored ids.
     */
    public static final long DEFAULT_ID = -99;
    public static final String NO_COMMENT = "";
    public static final String ORIGIN_EX = "Ex";
    public static final String ORIGIN_IN = "In"; // INTERNE

    private  int codeDevice;
    private String origin;
    private long id;
    private long category;
    private Orderable orderable;
    private String uuid;
    private double discount;
    /**
     * Multiplies every price computed here, and setQuantityDecimal refuses 0, so this factor never
     * becomes zero through that setter.
     */
    private float quantityDecimal; // 0.5 = 1/2
    private String comment;
    /**
     * quantity can turn negative through reverse or setRQuantity.
     */
    private int quantity, line;
    private long log;
    private long idLine;
    private double basePrice;
    private String nDocument;
    private double totalTTC;
    private double unitTTC;
    private String codeOperation;
    private boolean free;
    private boolean sended = false; // UNE FOIS ENVOYE, LA QUANTITE NE CHANGE PLUS
    private String date;
    /**
     * Per-rate tax rows written into the taxes array of writeJSON, left empty until setTvas is
     * called.
     */
    private ArrayList<NoteDetailTVAHelper.DetailTVACursor> tvas;
    /**
     * Sub-lines of this line: their totals feed the including-detail totals, and setDiscount,
     * setFree and reverse apply to them as well.
     */
    private ArrayList<OrderDetail> attributes;
    private double totalHT;
    private double unitHT;

    /**
     * Starts with factor 1, no comment, not free, empty tax and attribute lists, idLine DEFAULT_ID
     * and operation code Vente. basePrice, unitTTC and totalTTC stay 0 until their setters are
     * called.
     */
    public OrderDetail(long id, int codeDevice, long log, int line, String date, Orderable orderable, int quantity, double discount, String origin, String uuid) {
        this.id = id;
        this.comment = NO_COMMENT;
        this.discount = discount;
        this.line = line;
        this.codeDevice = codeDevice;
        this.free = false;
        this.log = log;
        this.date = date;
        this.orderable = orderable;
        this.quantity = quantity;
        this.uuid = uuid;
        this.origin = origin;
        this.quantityDecimal = 1; //1 PAR DEFAUT
        unitHT = 0;
        totalHT = 0;
        this.idLine = DEFAULT_ID;
        this.tvas = new ArrayList<>();
        this.attributes = new ArrayList<>();
        this.codeOperation = "Vente";
    }
    public OrderDetail(Orderable orderable, int quantity) {
        this(DEFAULT_ID, -99, DEFAULT_ID, 0, Tools.now(), orderable, quantity, 0, NO_COMMENT, "");
    }

    public long getIdLine() {
        return idLine;
    }

    public void setIdLine(long idLine) {
        this.idLine = idLine;
    }

    public ArrayList<OrderDetail> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<OrderDetail> attributes) {
        this.attributes = attributes;
    }

    public void setTvas(ArrayList<NoteDetailTVAHelper.DetailTVACursor> tvas) {
        this.tvas = tvas;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public void setnDocument(String nDocument) {
        this.nDocument = nDocument;
    }

    public int getCodeDevice() {
        return codeDevice;
    }

    public String getCodeOperation() {
        return codeOperation;
    }

    public long getLog() {
        return log;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDate() {
        return date;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public float getQuantityDecimal() {
        return quantityDecimal;
    }

    /**
     * A value of 0 is ignored and the previous factor kept, while negative values are accepted.
     */
    public void setQuantityDecimal(float quantityDecimal) {
        if (quantityDecimal != 0)
            this.quantityDecimal = quantityDecimal;
    }

    public void setUnitTTC(double unitTTC) {
        this.unitTTC = unitTTC;
    }

    public double getUnitTTC() {
        return this.unitTTC;
    }

    public double getTotalTTC() {
        return totalTTC;
    }

    public void setTotalTTC(double totalTTC) {
        this.totalTTC = totalTTC;
    }

    public void setUnitHT(double HT) {
        this.unitHT = HT;
    }

    public double getTotalHT() {
        return this.totalHT;
    }

    public void setTotalHT(double HT) {
        this.totalHT = HT;
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * Steps down only while the result stays at least 1. For example, 2 becomes 1, but 1 stays 1
     * and false is returned. A sent line never changes.
     */
    public boolean decrement(String barcode) {
        if (this.quantity -1 > 0 && !sended) {
            this.setQuantity(barcode, this.quantity - 1);
            return true;
        }
        return false;
    }

    /**
     * Stops at MAX_QTY, so at 99 it returns false. True means the quantity actually changed.
     */
    public boolean increment(String barcode) {
        if (this.quantity < MAX_QTY && !sended) {
            this.setQuantity(barcode, this.quantity + 1);
            return true;
        }
        return false;
    }

    /**
     * The line's own percent is shown only when the note has no global discount; discount 10 adds
     * " (-10.0%)". A factor other than 1 is appended too, for example " (0.5)".
     */
    public String getShortName(Note note) {
        StringBuilder s = new StringBuilder();
        s.append(orderable.getShortName());
        if (note.getDiscount() == 0 && discount> 0) {
            s.append(" (-");
            s.append(discount);
            s.append("%)");
        }
        if (quantityDecimal != 1) {
            s.append(" (");
            s.append(quantityDecimal);
            s.append(")");
        }
        return s.toString();
    }

    /**
     * Uses the same suffix rules as getShortName, but starts from the item's full name.
     */
    public String getName(Note note) {
        StringBuilder s = new StringBuilder();
        s.append(orderable.getName());
        if (note.getDiscount() == 0 && discount > 0) {
            s.append(" (-");
            s.append(discount);
            s.append("%)");
        }
        if (quantityDecimal != 1) {
            s.append(" (");
            s.append(quantityDecimal);
            s.append(")");
        }
        return s.toString();
    }

    /**
     * Builds a display object. total_value is the localized free text for a free line, otherwise
     * the points total with attributes, formatted by Tools.roundDecimals and followed by the
     * currency symbol. Unlike writeJSON, a JSONException reaches the caller.
     */
    public JSONObject writeInternalJSON(Context ctx) throws JSONException {
        JSONObject js = new JSONObject();
        js.put("name", getOrderable().getName());
        js.put("image", getOrderable().getImage());
        js.put("quantity", this.getQuantity());
        js.put("total_value", this.isFree() ? ctx.getString(R.string.free) : Tools.roundDecimals(ctx, this.getTotalTTCInPoints(true)) + MyCurrency.getSymbol(ctx));
        return js;
    }

    /**
     * Every Exception is caught and logged, so the caller still gets an object back, though it may
     * lack every key after the failing put.
     */
    public JSONObject writeJSON() {
        JSONObject js = new JSONObject();
        try {
            JSONArray jt = new JSONArray();
            // One entry per stored tax row, copying its fields as they are.
            for (NoteDetailTVAHelper.DetailTVACursor tva: tvas) {
                JSONObject jtt = new JSONObject();
                jtt.put("id", tva.id);
                jtt.put("id_line", tva.idLine);
                jtt.put("id_note", tva.idNote);
                jtt.put("rate", tva.rate);
                jtt.put("repartition", tva.repartition);
                jtt.put("unit_ht", tva.htUnit);
                jtt.put("unit_ttc", tva.ttcUnit);
                jtt.put("total_ht", tva.htTotal);
                jtt.put("total_ttc", tva.ttcTotal);
                jtt.put("total_discount", tva.discountTotal);
                jtt.put("n_tva", tva.nTva);
                jt.put(jtt);
            }

            js.put("taxes", jt);
            // product and id_product carry the same id, and tva_code and id_tva_code below do the
            // same.
            js.put("product", orderable.getId());
            js.put("id_product", orderable.getId());
            // A null name is sent as Undefined. Name and comment are URL-encoded in UTF-8, so a
            // space becomes a plus sign. A null comment throws here, and the general catch then
            // leaves out every later key.
            String name = orderable.getName() != null ? orderable.getName() : "Undefined";
            js.put("name", URLEncoder.encode(name, "UTF8"));
            js.put("comment", URLEncoder.encode(comment, "UTF8"));
            js.put("points", orderable.getPriceInPoints());
            // totalTTC is the discounted points total with attributes, computed on the spot,
            // whereas total_ttc below is whatever setTotalTTC stored, so the two can differ.
            js.put("totalTTC", getTotalTTCInPoints(true));
            js.put("quantity", quantity);
            js.put("quantity_decimal", quantityDecimal);
            js.put("free", free ? 1 : 0);
            JSONArray ja = new JSONArray();

            // Each attribute writes its own nested object through this same method.
            for (OrderDetail od: this.getAttributes())
                ja.put(od.writeJSON());

            js.put("details", ja);

            // DISCOUNT
            js.put("discount", discount);
            js.put("id_log", log);

            // TVA AVANCE
            js.put("rate_1", orderable.getTvaCode().getTva1().getPercent());
            js.put("rate_2", orderable.getTvaCode().getTva2().getPercent());
            js.put("percent_1", orderable.getTvaCode().getPercentTva1());
            js.put("percent_2", orderable.getTvaCode().getPercentTva2());
            js.put("excluded", orderable.isExcluded() ? 1 : 0);
            js.put("tva_code", orderable.getTvaCode().getId());
            js.put("id_tva_code", orderable.getTvaCode().getId());
            // basePrice as given to setBasePrice, or 0 if it was never set.
            js.put("price", this.basePrice);

            // STORED TOTALS
            js.put("unit_ht", unitHT);
            js.put("unit_ttc", unitTTC);
            js.put("total_ht", totalHT);
            js.put("total_ttc", totalTTC);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        } catch(Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return js;
    }

    public long getId() {
        return id;
    }

    public double getDiscount() {
        return discount;
    }

    public String getComment() {
        return comment;
    }

    public Boolean isFree() {
        return free;
    }

    public int getQuantity() {
        return quantity;
    }

    public Orderable getOrderable() {
        return orderable;
    }

    /**
     * Point price × quantity × factor, rounded with Tools.round to 2 decimals, ignoring discount
     * and attributes. For example, 3.5 points × 2 × 0.5 = 3.5. A free line gives 0.
     */
    public double getPriceWithoutDetail() {
        if (this.isFree())
            return 0;
        return Tools.round((orderable.getPriceInPoints() * quantity) * this.quantityDecimal, 2);
    }

    public double getPriceWithoutDiscount() {
        if (this.isFree())
            return 0;
        return Tools.round((orderable.getPriceInPoints() * quantity) * this.quantityDecimal, 2);
    }

    /**
     * Multiplies the points total by pointValue and rounds it again to 2 decimals; for example, 12
     * points at 0.5 gives 6.0.
     */
    public double getTotalTTCInEuros(float pointValue, boolean includeDetail) {
        return Tools.round(getTotalTTCInPoints(includeDetail) * pointValue, 2);
    }

    /***
     * GET TOTAL AVEC REMISE: QTE * PRIX POINTS * CALCUL REMISE
     * @return total in points, plus the attributes' totals when includeDetail is set
     */
    public double getTotalTTCInPoints(boolean includeDetail) {
        if (isFree())
            return 0;

        // Worked example: price 10, discount 20, quantity 3 and factor 1 give round(10 × 0.8 × 3)
        // = 24. Attribute totals are added after that rounding, already discounted and scaled by
        // their own quantities, not by this line's quantity.
        double total = orderable.getPriceInPoints();

        double tvaDetail = 0;

        // The recursion reaches nested attributes at any depth, and null entries are skipped.
        if (includeDetail) {
            for (OrderDetail od: this.getAttributes())
                if (od != null)
                    tvaDetail += od.getTotalTTCInPoints(true);
        }

        // Logging only, with no effect on the returned total.
        Log.d(TAG, "discount d " + discount);
        Log.d(TAG, "discount p " + total);
        Log.d(TAG, "discount t " + ((100 - discount)/100)*total);
        return Tools.round(total*((100-discount)/100)*this.quantity*this.quantityDecimal, 2) + tvaDetail;
    }

    /**
     * Unit price in euros after discount and factor, not multiplied by quantity and without
     * attributes. For example, 4.00 euros at 25% off with factor 0.5 gives 1.5.
     */
    public double getUnitTTCInEuros(float pv) {
        return this.isFree() ? 0
                : Tools.round((this.getOrderable().getPriceInEuros(pv) * ((100 - discount)/100)) * this.quantityDecimal, 2);
    }

    /**
     * Unlike getTotalTTCInPoints, it adds each attribute's point price × its quantity to the base
     * first and then scales by this line's quantity and factor. For example, base 10 plus one
     * attribute of 2 × 1, at quantity 3, gives 36. Only one level of attributes is read.
     */
    public double getPointsAmountWithoutDiscount() {
        if (isFree())
            return 0;
        double total = orderable.getPriceInPoints();
        for (OrderDetail a: getAttributes()) {
            if (a != null)
                total += a.getOrderable().getPriceInPoints() * a.getQuantity();
        }

        return Tools.round(total * this.quantity * this.quantityDecimal, 2);
    }

    /**
     * The same percent goes to every attribute, and through their own setDiscount calls to nested
     * ones.
     */
    public void setDiscount(double discount) {
        this.discount = discount;
        for (OrderDetail a: attributes)
            a.setDiscount(discount);
    }

    public void setComment(String comment) {
        this.comment = comment;

    }

    /**
     * Marks the whole attribute tree, so every price method here then returns 0 for it.
     */
    public void setFree(Boolean free) {
        this.free = free;
        for (OrderDetail a: attributes)
            a.setFree(free);
    }

    /**
     * Ignored once the line is sent. There is no range check, so values of 0 or above MAX_QTY are
     * accepted.
     */
    public void setQuantity(String barcode, int quantity) {
        if (!sended)
            this.quantity = quantity;
    }

    /**
     * Negates the quantity here and in every nested attribute whatever sended says, which flips
     * the sign of the totals; calling it twice restores the original.
     */
    public void reverse() {
        this.quantity = -quantity;
        if (attributes != null)
            for (OrderDetail a: attributes)
                a.reverse();
    }
    /**
     * Sets the quantity even on a sent line, unlike setQuantity.
     */
    public void setRQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isSended() {
        return sended;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }

    /**
     * Shallow copy: the clone shares the orderable and the tvas and attributes lists, so changing
     * an attribute through the clone also changes the original.
     */
    @Override
    public OrderDetail clone() throws CloneNotSupportedException {
        return (OrderDetail) super.clone();
    }
}
