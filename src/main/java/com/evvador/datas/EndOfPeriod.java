/*
 * Builds an end-of-period report from a list of notes. The constructor loads the period total,
 * advance payments and order payments for the date; setUp then walks the notes once and fills all
 * the report's totals. It groups them into Service blocks by service number, per-sale-method
 * totals, per-VAT-rate tax totals, per-payment-mean payment totals and a JSON log keyed by name.
 * The formatting getters only read these collections, so they report empty or zero results until
 * setUp has run.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.payment.Movement;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modèle Fin de Période
 */
public class EndOfPeriod {

    public static final String TAG = "EndOfPeriod";

    /**
     * Each run of consecutive notes with the same service number forms one Service; filled by
     * setUp.
     */
    public ArrayList<Service> services = new ArrayList<>();

    public ArrayList<SaleMethodReparition> saleMethodReparitions = new ArrayList<>();

    /**
     * Count and amount of free order lines across all notes.
     */
    public CumulFree frees = new CumulFree(0, 0);

    /**
     * One entry per distinct VAT percent, stored via clone() from the first note tax of that rate
     * and then summed in place.
     */
    private ArrayList<NoteTaxe> noteTaxes = new ArrayList<>();

    /**
     * payments merges movements not tied to an order, by payment mean. The advancePayments and
     * orderPayments initial lists are replaced in the constructor by lists loaded for the date.
     */
    public ArrayList<Movement> payments = new ArrayList<>(), advancePayments = new ArrayList<>(), orderPayments = new ArrayList<>();

    /**
     * Objects with "name" and "total_ttc", one per distinct log name, built by addToLog.
     */
    public JSONArray logs = new JSONArray();

    public ArrayList<Note> tickets;
    private Context ctx;
    public String date, denomination;
    public TotalPeriod totalPeriod;
    public String MONEY_CHAR;

    public EndOfPeriod(Context ctx, String date, String denomination, ArrayList<Note> n) {
        this.tickets = n;
        this.ctx = ctx;
        this.date = date;
        this.denomination = denomination;
        // All three loads are keyed by the date string passed in and run during construction.
        totalPeriod = AppSingleton.getInstance().database.totalPeriodHelper.get(date);
        advancePayments = AppSingleton.getInstance().database.advancePaymentHelper.get(date);
        orderPayments = AppSingleton.getInstance().database.paymentHelper.getOrderPayments(date);
        MONEY_CHAR = MyCurrency.getSymbol(ctx);
    }

    public ArrayList<NoteTaxe> getNoteTaxes() {
        return noteTaxes;
    }

    public String getTotalDay() {
        // Uses the signed sum of invoice totals, so negative totals reduce it.
        return ctx.getString(R.string.total_ttc) + " : " + Tools.roundDecimals(ctx, getAmount(false)) + MONEY_CHAR;
    }

    public String getDetailDay() {
        // n counts every invoice, reversed or not, while the average divides only by non-reversed
        // ones.
        int n = getNotesCount();
        return n + " " + ctx.getString(n > 1 ? R.string.tickets : R.string.ticket) + "    " + ctx.getString(R.string.average_s) + " : " + getAverage() + MONEY_CHAR;
    }

    public String getReversedDay() {
        int n = getReversedNotesCount();
        return n + " " + ctx.getString(n > 1 ? R.string.reversals : R.string.reversal);
    }

    /**
     * Counts only invoices not marked reversed, across all services.
     */
    public int getTicketsCount() {
        int size = 0;
        for (Service service : services) {
            size += service.sizeTickets();
        }
        return size;
    }

    public int getNotesCount() {
        int size = 0;
        for (Service service : services) {
            size += service.size();
        }
        return size;
    }

    private int getReversedNotesCount() {
        int size = 0;
        for (Service service : services) {
            size += service.sizeReversed();
        }
        return size;
    }
    /**
     * @return montant TTC de toute la période
     */
    public double getAmount(boolean absolute) {
        // With absolute true each invoice counts by magnitude: totals 10 and -4 give 14 instead of
        // 6.
        double t = 0;
        for (Service service : services) {
            t += service.getAmount(absolute);
        }
        return t;
    }

    /**
     * ATTENTION - faire confiance uniquement aux notes non annulées
     *
     * @return le montant moyen par facture
     */
    private String getAverage() {
        // Signed total divided by the non-reversed count; with no such invoice the double division
        // gives NaN or an infinity, passed as is to Tools.roundDecimals.
        return Tools.roundDecimals(ctx, getAmount(false) / (double) getTicketsCount());
    }

    /**
     * Linear search by name. A match has amount added to its total_ttc, otherwise a new entry is
     * appended, so names stay unique: adding 5 then 3 under one name leaves a single entry of 8.
     */
    private void addToLog(String n, double amount) throws JSONException {
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getString("name").equals(n)) {
                logs.getJSONObject(i).put("total_ttc", logs.getJSONObject(i).getDouble("total_ttc") + amount);
                return;
            }
        }

        JSONObject o = new JSONObject();
        o.put("name", n);
        o.put("total_ttc", amount);
        logs.put(o);
    }

    public void setUp() {

        // With no notes every collection stays empty.
        if (tickets.isEmpty()) return; // pas de données

        // Last Service created. On a first call services is empty, so the first note creates one
        // before service is used below.
        Service service = null;

        for (Note note : tickets) {

            Invoice invoice = new Invoice();

            // Finds the sale method entry by id, appending a new one when absent; i then points at
            // it.
            int i = -1;
            for (int j = 0; j < saleMethodReparitions.size(); j++) {
                if (note.getSaleMethod().getId() == saleMethodReparitions.get(j).getSaleMethod.getId()) {
                    i = j;
                    break;
                }
            }

            if (i < 0) { // le mode de vente n'existe pas encore
                SaleMethodReparition saleMethodReparition = new SaleMethodReparition(note.getSaleMethod());
                saleMethodReparitions.add(saleMethodReparition);
                i = saleMethodReparitions.size() - 1;
            }

            // The sale method total adds note totals unrounded, while its tax cumuls are rounded
            // to two decimals at each addition.
            saleMethodReparitions.get(i).total += note.totalTTC;

            // cumul
            for (NoteTaxe noteTaxe : note.getTaxes()) {
                saleMethodReparitions.get(i).addCumul(noteTaxe);
            }

            // A new Service starts whenever the service number differs from the previous note's,
            // so only consecutive notes share a block: numbers 1, 1, 2, 1 give three blocks, not
            // two.
            if (services.isEmpty() || services.get(services.size() - 1).number != note.getService().getNumber()) {

                // Cash flow begin and end are taken from the first note of the block.
                service = new Service(note.getService().getNumber(), note.getService().getCashFlowBegin(), note.getService().getCashFlowEnd());
                services.add(service);
            }

            try {
                // A JSON failure here is logged and does not stop the note from being processed.
                addToLog(note.getNLog(), note.totalTTC);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }

            invoice.name = note.getIdentification();
            // A note counts as reversed when its reversal invoice id is positive.
            invoice.reversed = note.getReversalInvoiceId() > 0;
            invoice.totalTTC = note.totalTTC;

            // Only the HH:mm part of the note date is kept; a date that does not parse leaves the
            // hour empty.
            SimpleDateFormat sdf = new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());

            try {
                invoice.hour = sdf2.format(sdf.parse(note.getDate()));
            } catch (ParseException e) {
                invoice.hour = "";
            }

            // A comment line is added only for a non-null, non-empty comment; info notes follow as
            // "name : value" lines.
            if (note.getComment() != null && !note.getComment().isEmpty()) {
                invoice.informations.add(ctx.getString(R.string.comment) + " : " + note.getComment());
            }

            for (InfoNote infoNote : note.getInfoNotes()) {
                invoice.informations.add(infoNote.getName() + " : " + infoNote.getValue());
            }

            //add detail
            for (OrderDetail orderDetail : note.getDetails()) {
                Orderable orderable = orderDetail.getOrderable();
                // Each free line adds its point price × quantity, rounded to two decimals per
                // line, to the free totals; e.g. three at 1.25 adds 3.75 and 3 items.
                if (orderDetail.isFree()) {
                    frees.amount += Tools.round(orderable.getPriceInPoints() * orderDetail.getQuantity(), 2);
                    frees.quantity += orderDetail.getQuantity();
                }
                // Label is the quantity, two spaces and the short name; the amount comes from
                // getTotalTTCInEuros with the note's point value, and free lines keep that price.
                invoice.details.add(new Detail(orderDetail.getQuantity() + "  " + orderable.getShortName(), orderDetail.getTotalTTCInEuros(note.getPointValue(), true), orderDetail.isFree()));
            }

            //add taxes
            for (NoteTaxe noteTaxe : note.getTaxes()) {
                // Each note tax is merged into the report-wide per-rate totals, separately from
                // the sale method totals above.
                addCumul(noteTaxe);
            }
            //add payments
            for (Movement movement : note.getPayments()) {
                // Movements with an orderId of zero or less count toward the period and service
                // totals; every movement, order ones included, goes to the invoice. Each list gets
                // a separately constructed Movement because addPayment calls setAmount on the
                // object it stores.
                if(movement.orderId <= 0){
                    addPayment(payments, new Movement(movement));
                    addPayment(service.payments , new Movement(movement));
                }

                addPayment(invoice.payments , new Movement(movement));
            }

            // The invoice goes to the Service current for this note.
            service.invoices.add(invoice);
        }
    }

    /**
     * Merges by payment mean id. A new entry has its amount replaced by getSum(); a match adds the
     * quantity and amount × quantity rounded to two decimals. E.g. an entry of quantity 1 plus a
     * payment of amount 5 and quantity 2 gives quantity 3 and adds 10.
     */
    private void addPayment(ArrayList<Movement> movements, Movement payment) {
        for (int i = 0; i < movements.size(); i++) {
            if (movements.get(i).getPaymentMean().getId() == payment.getPaymentMean().getId()) {
                movements.get(i).setQuantity(movements.get(i).getQuantity() + payment.getQuantity());
                movements.get(i).setAmount(movements.get(i).getAmount() + Tools.round(payment.getAmount() * payment.getQuantity(), 2));
                return;
            }
        }
        payment.setAmount(payment.getSum());
        movements.add(payment);
    }


    /**
     * Merges by VAT percent compared with ==, rounding every total to two decimals after each
     * addition. E.g. two taxes at one rate with 10.00 and 4.50 TTC leave a single entry of 14.50.
     */
    private void addCumul(NoteTaxe noteTaxe) {
        for (NoteTaxe t : noteTaxes) {
            if (t.getTvaRate().getPercent() == noteTaxe.getTvaRate().getPercent()) {
                t.setTotalTTC(Tools.round(noteTaxe.getTotalTTC() + t.getTotalTTC(), 2));
                t.setTotalTVA(Tools.round(noteTaxe.getTotalTVA() + t.getTotalTVA(), 2));
                t.setTotalHT(Tools.round(noteTaxe.getTotalHT() + t.getTotalHT(), 2));
                t.setTotalDiscount(Tools.round(noteTaxe.getTotalDiscount() + t.getTotalDiscount(), 2));
                return;
            }
        }

        try {
            // A failed clone is logged and that rate is left out of the cumul.
            noteTaxes.add(noteTaxe.clone());
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "CloneNotSupportedException " + e.getMessage());
        }
    }


    /**
     * modèle facture
     */
    public class Invoice {

        /**
         * hour is the note time as HH:mm, or empty when the note date did not parse.
         */
        public String name, hour;
        public double totalTTC;
        public boolean reversed;

        public ArrayList<String> informations = new ArrayList<>();
        public ArrayList<Detail> details = new ArrayList<>();
        /**
         * All of the note's movements, order ones included, merged by payment mean.
         */
        public ArrayList<Movement> payments = new ArrayList<>();

    }

    /**
     * One block of consecutive notes sharing a service number, with its invoices and non-order
     * payments.
     */
    public class Service {

        /**
         * Copied from the first note of the block.
         */
        public double cashFlowBegin, cashFlowEnd;

        public ArrayList<Invoice> invoices = new ArrayList<>();

        public ArrayList<Movement> payments = new ArrayList<>();

        public int number; // numero du service

        public Service(int number, double cashFlowBegin, double cashFlowEnd) {
            this.number = number;
            this.cashFlowBegin = cashFlowBegin;
            this.cashFlowEnd = cashFlowEnd;
        }

        /**
         * absolute true sums magnitudes instead of signed totals.
         */
        public double getAmount(boolean absolute) {
            double total = 0;
            for (Invoice invoice : invoices) {
                if (absolute) total += Math.abs(invoice.totalTTC);
                else total += invoice.totalTTC;
            }
            return total;
        }

        public double getCancelledAmount() {
            double total = 0;
            for (Invoice invoice : invoices) {
                total += invoice.totalTTC;
            }
            return total;
        }

        private int sizeTickets() {
            int size = 0;
            for (Invoice invoice : invoices) {
                if (!invoice.reversed) size++;
            }
            return size;
        }

        /**
         * Same rule as the report-wide average, limited to this block; a block holding only
         * reversed invoices divides by zero in double arithmetic.
         */
        public String getAverage() {
            return Tools.roundDecimals(ctx, getAmount(false) / (double) sizeTickets());
        }

        public int size() {
            return invoices.size();
        }

        public int sizeReversed() {
            int size = 0;
            for (Invoice invoice : invoices) {
                if (invoice.reversed) size++;
            }
            return size;
        }
    }

    public class Detail {

        public String left, right;
        public boolean free;
        public double price;

        Detail(String left, double price, boolean free) {
            this.left = left;
            this.price = price;
            this.free = free;
            // right is the text shown beside the label: the free string for free lines, else the
            // rounded amount with the currency symbol.
            this.right = free ? ctx.getString(R.string.free) : Tools.roundDecimals(ctx, price) + MONEY_CHAR;
        }
    }

    /**
     * Réparition des modes de ventes
     */
    public class SaleMethodReparition {

        /**
         * The grouped sale method; entries are matched on its getId().
         */
        public SaleMethod getSaleMethod;
        public double total; // total ttc
        /**
         * Per-rate tax totals for this sale method only.
         */
        public ArrayList<NoteTaxe> noteTaxesSM;

        SaleMethodReparition(SaleMethod saleMethod) {
            this.getSaleMethod = saleMethod;
            this.noteTaxesSM = new ArrayList<>();
            total = 0;
        }

        /**
         * modifie les totaux, ajoute la taxe sinon
         */
        void addCumul(NoteTaxe noteTaxe) {
            // Same merge as the report-wide addCumul but into this sale method's own list, so one
            // note tax feeds both, each storing its own clone() on the first of a rate.
            for (NoteTaxe t : noteTaxesSM) {
                if (t.getTvaRate().getPercent() == noteTaxe.getTvaRate().getPercent()) {
                    t.setTotalTTC(Tools.round(noteTaxe.getTotalTTC() + t.getTotalTTC(), 2));
                    t.setTotalTVA(Tools.round(noteTaxe.getTotalTVA() + t.getTotalTVA(), 2));
                    t.setTotalHT(Tools.round(noteTaxe.getTotalHT() + t.getTotalHT(), 2));
                    t.setTotalDiscount(Tools.round(noteTaxe.getTotalDiscount() + t.getTotalDiscount(), 2));
                    return;
                }
            }

            try {
                noteTaxesSM.add(noteTaxe.clone());
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException " + e.getMessage());
            }
        }
    }

}
