/*
 * Represents one VAT summary row of a note, holding the excluding-tax, tax, including-tax and
 * discount totals for a single rate. process walks every order detail and, recursively, each
 * detail's attributes. For each one it splits the amount across up to two rates with TvaCalculator
 * and lets add merge the pieces into the list, so rows created there never repeat a rate percent.
 * New rows are numbered 1, 2, 3 in creation order and carry the note's identification, and
 * writeJSON serializes one row.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.tools.Tools;
import com.evvador.tools.TvaCalculator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteTaxe implements Cloneable {
    private static final String TAG = "NoteTaxe";

    /**
     * Marker id given to rows created by add, and to the rate built by the string-array
     * constructor.
     */
    public static final long UNDEFINED = -99;

    private long id; // ID
    private String code; // CODE TVA
    /**
     * 1-based position of the row in the list built by process, taken from the list size at
     * creation.
     */
    private int line;
    private String document;
    private TvaRate tvaRate;
    private double totalHT;
    private double totalTVA;
    private double totalTTC;
    private double totalDiscount; // TOTAL DE LA REMISE

    public NoteTaxe(String[] param) {
        this(0, 0, "", "", new TvaRate(UNDEFINED, String.valueOf(param[0]), Float.valueOf(param[1])), Double.valueOf(param[2]), Double.valueOf(param[3]), Double.valueOf(param[4]), Double.valueOf(param[5]));
    }

    /**
     * The identification argument is stored as document, and code is a separate argument placed
     * after it.
     */
    public NoteTaxe(long id, int line, String identification, String code, TvaRate rate, double ht, double tva, double ttc, double discount) {
        this.id = id;
        this.line = line;
        this.code = code;
        this.document = identification;
        this.tvaRate = rate;
        this.totalHT = ht;
        this.totalTVA = tva;
        this.totalTTC = ttc;
        this.totalDiscount = discount;
    }

    /**
     * Shallow copy: the clone shares the same TvaRate object, while its totals and line number can
     * be changed independently.
     */
    @Override
    public NoteTaxe clone() throws CloneNotSupportedException {
        return (NoteTaxe) super.clone();
    }

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public String getDocument() {
        return document;
    }

    public TvaRate getTvaRate() {
        return tvaRate;
    }

    public double getTotalHT() {
        return totalHT;
    }

    public double getTotalTVA() {
        return totalTVA;
    }

    public double getTotalTTC() {
        return totalTTC;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalHT(double totalHT) {
        this.totalHT = totalHT;
    }

    public void setTotalTVA(double totalTVA) {
        this.totalTVA = totalTVA;
    }

    public void setTotalTTC(double totalTTC) {
        this.totalTTC = totalTTC;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    /**
     * Flattens the rate's id, name and percent into the row object. A JSONException is only
     * logged, so the result may lack the later keys, and a null tvaRate throws out of the method.
     */
    public JSONObject writeJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("local_id", id);
            json.put("n_line", line);
            json.put("n_document", document);
            json.put("id_tva", tvaRate.getId());
            json.put("rate_text", tvaRate.getName());
            json.put("rate", tvaRate.getPercent());
            json.put("total_ht", totalHT);
            json.put("total_tva", totalTVA);
            json.put("total_ttc", totalTTC);
            json.put("total_discount", totalDiscount);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return json;
    }

    @Override
    public String toString() {
        return line + " - " + document + " / " + tvaRate.getName() + " " + tvaRate.getPercent() + " / HT " + totalHT + " TVA " + totalTVA + " TTC " + totalTTC + " DISCOUNT " + totalDiscount;
    }

    /**
     * Merges one rate's share of a line into the list. A zero TTC share is dropped, so a second
     * rate that carries nothing adds no row. For example, if a 20% row holds TTC 12.00, adding a
     * 20% share of 6.00 updates it to 18.00 instead of creating a second row. Each sum is passed
     * through Tools.round with 2 decimals after every addition.
     */
    private static void add(Context ctx, Note note, ArrayList<NoteTaxe> list, TvaRate tva, double priceWithDiscount, double priceTVA, double priceHT, double discount) {
        if (priceWithDiscount == 0)
            return;

        // SI L'ENREGISTREMENT EXISTE, METTRE A JOUR
        for (NoteTaxe nt: list) {
            // Rows are matched by percent compared with ==, not by rate id, so two distinct rates
            // with the same percent share one row.
            if (nt.getTvaRate().getPercent() == tva.getPercent()) {
                nt.setTotalTTC(Tools.round(nt.getTotalTTC() + priceWithDiscount, 2));
                nt.setTotalTVA(Tools.round(nt.getTotalTVA() + priceTVA, 2));
                nt.setTotalHT(Tools.round(nt.getTotalHT() + priceHT, 2));
                nt.setTotalDiscount(Tools.round(nt.getTotalDiscount() + discount, 2));
                return;
            }
        }

        // SINON CREER
        list.add(new NoteTaxe(NoteTaxe.UNDEFINED, list.size()+1, note.getIdentification(), "", tva, priceHT, priceTVA, priceWithDiscount, discount));
    }

    /**
     * Returns a fresh list on each call, and nothing is stored back on the note.
     */
    public static ArrayList<NoteTaxe> process(Context ctx, Note note) {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
        processD(ctx, taxes, note, note.getDetails());
        return taxes;
    }

    /**
     * Works depth-first: a detail's two rate shares are added before its attributes are visited,
     * so a rate first met in an attribute gets a later line number. The detail's TTC is taken
     * without attributes (false) because the recursion below adds each attribute separately, which
     * keeps them from being counted twice.
     */
    private static void processD(Context ctx, ArrayList<NoteTaxe> taxes, Note note, List<OrderDetail> details) {
        for (OrderDetail od: details) {
            TvaCalculator tvac = new TvaCalculator(od.getOrderable().getTvaCode(),
                    od.getPriceWithoutDiscount(),
                    od.getDiscount(),
                    od.getTotalTTCInEuros(note.getPointValue(), false));
            add(ctx, note, taxes, tvac.getTvaCode().getTva1(), tvac.getPriceTTC_1(), tvac.getPriceTVA_1(), tvac.getPriceHT_1(), tvac.getPriceDiscount_1());
            // The second rate's share goes through the same merge, and add skips it when its TTC
            // is zero.
            add(ctx, note, taxes, tvac.getTvaCode().getTva2(), tvac.getPriceTTC_2(), tvac.getPriceTVA_2(), tvac.getPriceHT_2(), tvac.getPriceDiscount_2());

            // ATTRIBUTES
            processD(ctx, taxes, note, od.getAttributes());
        }
    }
}
