/*
 * Records one ticket's figures: the ticket id, document number, time, total with its running
 * cumulative total, perpetual totals, per-rate taxes, and signature strings set after
 * construction. The date and tax-string formats match TotalPeriod's, so both serialize taxes the
 * same way.
 */
package com.evvador.datas;

import com.evvador.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TotalTicket {

    public static final int ID_UNKNOW = -99;

    public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private long id;

    private String signature;
    private long idTicket;
    private String nDocument;
    private String lastSignature;
    private String firstSignature;
    private Calendar calendar;
    private double total, cumulTotal;
    private ArrayList<NoteTaxe> taxes = new ArrayList<NoteTaxe>();
    private double totalPerpetual, cumulTotalPerpetual;

    /**
     * No perpetual total is passed in; it is derived as the absolute value of the total, so -12.5
     * becomes 12.5. cumulTotalPerpetual is stored exactly as given and is not recomputed from it.
     */
    public TotalTicket(long id, long idTicket, String nDocument, Calendar calendar, double total, double cumulTotal, double cumulTotalPerpetual, ArrayList<NoteTaxe> taxes) {
        this.id = id;

        this.idTicket = idTicket;
        this.nDocument = nDocument;
        this.calendar = calendar;
        this.total = total;
        this.cumulTotal = cumulTotal;
        this.totalPerpetual = Math.abs(total);
        this.cumulTotalPerpetual = cumulTotalPerpetual;
        // The list is kept by reference, so later changes to the caller's list show up here.
        this.taxes = taxes;
    }

    public double getCumulTotal() {
        return cumulTotal;
    }

    public double getCumulTotalPerpetual() {
        return cumulTotalPerpetual;
    }

    public String getnDocument() {
        return nDocument;
    }

    public long getIdTicket() {
        return idTicket;
    }

    public long getId() {
        return id;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String getLastSignature() {
        return lastSignature;
    }

    public void setLastSignature(String lastSignature) {
        this.lastSignature = lastSignature;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstSignature() {
        return firstSignature;
    }

    public void setFirstSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDate() {
        // Calendar must be non-null, and the output uses the "yyyy-MM-dd HH:mm:ss" layout.
        return dateFormat.format(calendar.getTime());
    }


    public double getTotal() {
        return total;
    }

    public double getTotalPerpetual() {
        return totalPerpetual;
    }

    public ArrayList<NoteTaxe> getTaxes() {
        return taxes;
    }

    /**
     * Each tax becomes name, percent, HT, TVA, TTC and discount joined by commas, and the entries
     * are joined by semicolons.
     */
    public String getTaxesString() {
        return Tools.implode(";", getTaxesArrayString());
    }

    private ArrayList<String> getTaxesArrayString() {
        ArrayList<String> result = new ArrayList<>();

        for (NoteTaxe taxe : this.taxes) {
            result.add(taxe.getTvaRate().getName() + "," + taxe.getTvaRate().getPercent() + "," + taxe.getTotalHT() + "," + taxe.getTotalTVA() + "," + taxe.getTotalTTC() + "," + taxe.getTotalDiscount());
        }

        return result;
    }
}
