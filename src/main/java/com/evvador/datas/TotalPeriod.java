/*
 * Holds one period's sales figures: a count, a total, a perpetual total and a per-VAT-rate tax
 * breakdown. Signature strings, a period date and an archive id are set after construction.
 * fromArray merges several totals into one by summing the counts and amounts and folding taxes
 * together by percent. getParameters flattens the result into ContentValues for a synchronization
 * add request, with taxes sent as semicolon-separated entries of comma-separated fields.
 */
package com.evvador.datas;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TotalPeriod {

    /**
     * Period-kind prefixes for day, month and year.
     */
    public static final String DAY = "D-";
    public static final String MONTH = "M-";
    public static final String YEAR = "Y-";
    public static final int ID_UNKNOW = -99;

    public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    /**
     * Used by getDate. It is static, so one instance is shared by every TotalPeriod.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private long id;

    private String signature;

    private String lastSignature;
    private String firstSignature;

    private String datePeriod;
    private long idArchive;

    private int codeEvent;

    private String period;
    private Calendar calendar;
    private int count;
    private double total;

    private ArrayList<NoteTaxe> taxes = new ArrayList<NoteTaxe>();

    private double totalPerpetual;

    public TotalPeriod(long id, int codeEvent, Calendar calendar, String period, int count, double total, double totalPerpetual, ArrayList<NoteTaxe> taxes) {
        this.id = id;
        // idArchive starts at -1 until setIdArchive is called.
        this.idArchive = -1;
        this.codeEvent = codeEvent;
        this.period = period;
        this.calendar = calendar;
        this.count = count;
        this.total = total;
        this.totalPerpetual = totalPerpetual;
        // The list is kept by reference and replaces the one from the field initializer.
        this.taxes = taxes;

        datePeriod = null;
    }

    public long getIdArchive() {
        return idArchive;
    }

    public void setIdArchive(long idArchive) {
        this.idArchive = idArchive;
    }

    public String getDatePeriod() {
        return datePeriod;
    }

    public void setDatePeriod(String datePeriod) {
        this.datePeriod = datePeriod;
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

    /**
     * Taxes are matched by exact percent equality and keep the order in which each rate first
     * appears. For example, inputs holding 20% with HT 10, 20% with HT 5, and 5.5% give two
     * entries, the 20% one with HT 15. An empty input gives zero totals and no taxes, and the
     * result always has id -99 and event code 50.
     */
    public static TotalPeriod fromArray(ArrayList<TotalPeriod> totals, Calendar calendar, String period) {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();

        double total = 0;
        double totalPerpetual = 0;
        int count = 0;

        for(TotalPeriod totalPeriod : totals) {
            count += totalPeriod.getCount();
            total += totalPeriod.getTotal();
            totalPerpetual += totalPeriod.getTotalPerpetual();

            for (NoteTaxe taxe : totalPeriod.getTaxes()) {
                boolean found = false;
                for (NoteTaxe taxeTmp : taxes) {
                    if (taxeTmp.getTvaRate().getPercent() == taxe.getTvaRate().getPercent()) { //si on a deja un taxe de ce type
                        // Only the copy held in the result list is changed here.
                        taxeTmp.setTotalHT(taxeTmp.getTotalHT() + taxe.getTotalHT());
                        taxeTmp.setTotalTVA(taxeTmp.getTotalTVA() + taxe.getTotalTVA());
                        taxeTmp.setTotalTTC(taxeTmp.getTotalTTC() + taxe.getTotalTTC());
                        taxeTmp.setTotalDiscount(taxeTmp.getTotalDiscount() + taxe.getTotalDiscount());
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // The first tax of each rate is copied, so later sums never change the NoteTaxe
                    // owned by the input TotalPeriod.
                    try {
                        taxes.add(taxe.clone());
                    } catch (CloneNotSupportedException e) {
                        // If cloning fails, that tax is left out, and the next tax with the same
                        // rate becomes the first copy instead.
                        Log.e("TotalPeriod", "CloneNotSupportedException " + e.getMessage());
                    }
                }
            }
        }

        return new TotalPeriod(ID_UNKNOW, 50, calendar, period, count, total, totalPerpetual, taxes);
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCodeEvent() {
        return codeEvent;
    }

    /**
     * The device is the "prefix" preference sent as a string, defaulting to 1. The date comes from
     * getDate, so calendar must be non-null here.
     */
    public ContentValues getParameters(Context context) {
        ContentValues params = new ContentValues();

        params.put(Synchronization.ACTION, Synchronization.ADD);
        params.put(Synchronization.TYPE, Synchronization.TOTAL_PERIOD);
        params.put("LOGIN", AppSingleton.getInstance().login);
        params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));
        params.put("id", id);
        params.put("period", period);
        params.put("date", getDate());
        params.put("count", count);
        params.put("total", total);
        params.put("code_event", codeEvent);
        params.put("total_perpetual",totalPerpetual);

        params.put("taxes", getTaxesString());

        return params;
    }

    public String getFirstSignature() {
        return firstSignature;
    }

    public void setFirstSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

    public int getCount() {
        return count;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPeriod() {
        return period;
    }

    public String getDate() {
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

    public String getTaxesString() {
        // For example, two taxes give
        // "name,percent,HT,TVA,TTC,discount;name,percent,HT,TVA,TTC,discount".
        return Tools.implode(";", getTaxesArrayString());
    }

    private ArrayList<String> getTaxesArrayString() {
        ArrayList<String> result = new ArrayList<>();

        for (NoteTaxe taxe : this.taxes) {
            // Numbers use Java's default double-to-string conversion, so 10 prints as 10.0.
            result.add(taxe.getTvaRate().getName() + "," + taxe.getTvaRate().getPercent() + "," + taxe.getTotalHT() + "," + taxe.getTotalTVA() + "," + taxe.getTotalTTC() + "," + taxe.getTotalDiscount());
        }

        return result;
    }
}
