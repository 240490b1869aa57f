/*
 * Shows a finished note as a read-only receipt. The constructor inflates the invoice layout, binds
 * every view field and fills the shop header from the shared point-of-sale info. It then writes
 * the references, a reversal banner, client credit, the date, the line items read from the
 * database by note id, and the totals. Payments and the per-rate tax breakdown appear only once
 * the note's level reaches Note.CLOSED; below that both sections are hidden. All work happens in
 * the constructor, so the dialog shows the note as it was when built, with only the dismiss button
 * active.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.database.NoteDetailHelper;
import com.evvador.database.NoteDetailTVAHelper;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.datas.payment.Movement;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The public and protected layouts stay reachable after construction, so code holding the dialog
 * can still hide or extend those sections.
 */
public class ScInvoiceDialog extends MyDialog {
    public static final String TAG = "ScInvoiceDialog";

    protected Context ctx;
    /**
     * Point-of-sale details read once from MyApplication.INFORMATIONS; when null, informations()
     * leaves the header texts as the layout defines them.
     */
    private PointOfSaleInfos info;

    private ImageView ticketLogo;
    private TextView denomination;
    private TextView address;
    private TextView address2;
    private TextView phone;
    private TextView clientName;
    private TextView clientOldCredit;
    private TextView clientNewCredit;
    protected LinearLayout layoutClient;

    private TextView rTicket;
    private TextView rInvoice;
    private TextView rNote;

    private TextView invoiceReference;
    private TextView reverseAlert;
    private TextView invoiceDate;
    private TextView amount;
    private TextView amountHt;
    protected LinearLayout details;
    protected LinearLayout scrollView;
    protected LinearLayout paymentsList;

    /**
     * Holds the pre-tax total and is hidden unless the note's level is above Note.PAYABLE.
     */
    public LinearLayout sectionHT;

    protected LinearLayout linearLayoutTVAs;
    public LinearLayout ticketHeader;

    /**
     * These wrappers are hidden as a whole when their list is empty or the note is not yet closed,
     * while linearLayoutTVAs and paymentsList receive the actual rows.
     */
    public LinearLayout sectionTVAs;
    public LinearLayout sectionPayments;

    public ScInvoiceDialog(final Context ctx, final Note note) {
        super(ctx, View.inflate(ctx, R.layout.invoice_view, null));

        this.ctx = ctx;

        // Must be assigned before informations() runs below, since that method reads this field.
        info = MyApplication.INFORMATIONS;

        ticketLogo = (ImageView)
                getView().findViewById(R.id.ticketLogo);
        denomination = (TextView) getView().findViewById(R.id.denomination);
        address = (TextView) getView().findViewById(R.id.address);
        address2 = (TextView) getView().findViewById(R.id.address2);
        phone = (TextView) getView().findViewById(R.id.phone);
        clientName = (TextView) getView().findViewById(R.id.client_name);
        clientOldCredit = (TextView) getView().findViewById(R.id.client_old_credit);
        clientNewCredit = (TextView) getView().findViewById(R.id.client_new_credit);
        layoutClient = (LinearLayout) getView().findViewById(R.id.layout_client);

        rTicket = (TextView) getView().findViewById(R.id.r_ticket);
        rInvoice = (TextView) getView().findViewById(R.id.r_invoice);
        rNote = (TextView) getView().findViewById(R.id.r_note);
        invoiceReference = (TextView) getView().findViewById(R.id.invoice_reference);
        reverseAlert = (TextView) getView().findViewById(R.id.reverse_alert);
        invoiceDate = (TextView) getView().findViewById(R.id.invoice_date);
        amount = (TextView) getView().findViewById(R.id.amount);
        amountHt = (TextView) getView().findViewById(R.id.amount_ht);
        details = (LinearLayout) getView().findViewById(R.id.linearLayoutDetails);
        scrollView = (LinearLayout) getView().findViewById(R.id.invoiceLayout);
        paymentsList = (LinearLayout) getView().findViewById(R.id.linearLayoutPayments);
        sectionHT = (LinearLayout) getView().findViewById(R.id.sectionHT);
        linearLayoutTVAs = (LinearLayout) getView().findViewById(R.id.linearLayoutTVAs);
        ticketHeader = (LinearLayout) getView().findViewById(R.id.ticketHeader);
        sectionTVAs = (LinearLayout) getView().findViewById(R.id.sectionTVAs);
        sectionPayments = (LinearLayout) getView().findViewById(R.id.sectionPayments);

        // Runs only after every findViewById above, because it writes into the header view fields.
        informations();

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveVisibility(View.GONE);

        // Invoice and ticket references show only when non-empty, while the note reference is
        // always shown.
        if(!note.getInvoiceReference().isEmpty()) {
            rInvoice.setVisibility(View.VISIBLE);
            rInvoice.setText(ctx.getString(R.string.invoice) + " " + note.getInvoiceReference());
        }
        else
            rInvoice.setVisibility(View.GONE);

        if(!note.getTicketReference().isEmpty()) {
            rTicket.setVisibility(View.VISIBLE);
            rTicket.setText(ctx.getString(R.string.ticket) + " " + note.getTicketReference());
        }
        else
            rTicket.setVisibility(View.GONE);

        rNote.setText(ctx.getString(R.string.note) + " " + note.getNoteReference());

        // A reversing note gets a red banner; otherwise a positive reversal id marks this note as
        // reversed, shown in green with that id. When neither holds, the banner keeps the
        // visibility set in the layout.
        if(note.isReverse()) {
            reverseAlert.setVisibility(View.VISIBLE);
            reverseAlert.setBackgroundColor(ctx.getResources().getColor(R.color.dark_red));
            reverseAlert.setText(R.string.reverse_invoice);

        }
        else if(note.getReversalInvoiceId() > 0) {
            reverseAlert.setVisibility(View.VISIBLE);
            reverseAlert.setBackgroundColor(ctx.getResources().getColor(R.color.green));
            reverseAlert.setText(ctx.getString(R.string.reverse_on) + " " + note.getReversalInvoiceId());
        }

        // The check is made on the full reference, but the shorter form is what gets displayed.
        if (note.getReference() != null && !note.getReference().isEmpty()) {
            invoiceReference.setText(note.getShortReference());
        } else
            invoiceReference.setVisibility(View.GONE);

        if (note.getClient() != null) {
            clientName.setText(note.getClient().toString());
            // Without credit history only the client name is shown and both credit lines are
            // hidden.
            if (note.getCreditHistory() != null) {
                String oldCredit = ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getOldCredit()) + MyCurrency.getSymbol(ctx);
                // A point value other than 1 appends the balance in points, which the credit
                // history computes from that point value.
                if (note.getPointValue() != 1f)
                    oldCredit += " / " + Tools.roundDecimals(ctx, note.getCreditHistory().getOldCreditPoints(note.getPointValue())) + "P";
                String newCredit = ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getNewCredit()) + MyCurrency.getSymbol(ctx);
                if (note.getPointValue() != 1f)
                    newCredit += " / " + Tools.roundDecimals(ctx, note.getCreditHistory().getNewCreditPoints(note.getPointValue())) + "P";
                clientOldCredit.setText(oldCredit);
                clientNewCredit.setText(newCredit);
            } else {
                clientNewCredit.setVisibility(View.GONE);
                clientOldCredit.setVisibility(View.GONE);
            }
        } else
            layoutClient.setVisibility(View.GONE);

        try {
            // The stored date is expected as "yyyy-MM-dd HH:mm:ss" and is redisplayed as
            // "dd-MM-yyyy, HH:mm" in the default locale. On a parse failure the error is logged
            // and the date view keeps its layout text.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note.getDate());

            invoiceDate.setText("" + new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.getDefault()).format(date));

        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }

        // Line items come from the database by note id rather than from the Note object, each
        // carrying its per-rate tax rows.
        List<NoteDetailHelper.TicketDetailRow> ticketDetails = AppSingleton.getInstance().database.noteDetailHelper.getCursor(note.getId());

        TextView new_sub;
        for (NoteDetailHelper.TicketDetailRow ticketDetail : ticketDetails) {
            // A line's inclusive unit and total prices are sums over its tax rows. Rows of 1.20
            // and 0.80 per unit give 2.00, and row totals add up the same way; the price cell
            // reads unit "/" total.
            double prixTTCUnitaire = 0;
            double prixTTCTotal = 0;
            for (NoteDetailTVAHelper.DetailTVACursor ndt : ticketDetail.tvas) {
                prixTTCUnitaire += ndt.ttcUnit;
                prixTTCTotal += ndt.ttcTotal;
            }

            View view = View.inflate(ctx, R.layout.adapter_overview_order, null);

            TextView tv_quantity = (TextView) view.findViewById(R.id.adapter_order_quantity);
            TextView tv_name = (TextView) view.findViewById(R.id.adapter_order_name);
            TextView tv_price = (TextView) view.findViewById(R.id.adapter_order_price);
            View tv_content = view.findViewById(R.id.adapter_order_content);
            // Item rows reuse the order-overview layout, whose sub-content area is not used on the
            // receipt.
            tv_content.setVisibility(View.GONE);

            tv_quantity.setText(String.valueOf(ticketDetail.quantity));
            tv_name.setText(String.valueOf(ticketDetail.name));
            tv_price.setText(Tools.roundDecimals(ctx, prixTTCUnitaire) + "/" + Tools.roundDecimals(ctx, prixTTCTotal));

            details.addView(view);
        }

        String textTotalTTC = Tools.roundDecimals(ctx, note.totalTTC) + MyCurrency.getSymbol(ctx);
        // With a point value other than 1, the total is also shown in points as totalTTC divided
        // by the point value: 12.00 at 0.5 gives 24 P.
        if (note.getPointValue() != 1f)
            textTotalTTC += " / " + Tools.roundDecimals(ctx, note.totalTTC / note.getPointValue()) + "P";

        amount.setText(textTotalTTC);

        // The pre-tax total needs a level strictly above Note.PAYABLE, whereas payments and taxes
        // need Note.CLOSED or higher.
        if (note.getLevel() > Note.PAYABLE) {
            amountHt.setText(Tools.roundDecimals(ctx, note.totalHT) + MyCurrency.getSymbol(ctx));
        } else
            sectionHT.setVisibility(View.GONE);

        if (note.getLevel() >= Note.CLOSED) {

            // An empty list hides the whole section, and the loop that follows then adds nothing.
            if (note.getPayments().isEmpty())
                sectionPayments.setVisibility(View.GONE);

            for (Movement movement : note.getPayments()) {
                TextView new_p = new TextView(ctx);
                // Each payment shows its mean's name, the rounded sum and the movement's own
                // currency rather than the app currency symbol.
                new_p.setText(movement.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, movement.getSum()) + movement.getnCurrency());
                new_p.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                paymentsList.addView(new_p);
            }

            if (note.getTaxes().isEmpty())
                sectionTVAs.setVisibility(View.GONE);

            // Each tax rate adds up to three rows: the name with percent and tax amount, then its
            // pre-tax and inclusive totals, then a discount line only when that rate's discount is
            // non-zero.
            for (NoteTaxe t : note.getTaxes()) {
                TextView new_tva = new TextView(ctx);
                new_tva.setText((t.getTvaRate().getName() + " " + t.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, t.getTotalTVA()) + MyCurrency.getSymbol(ctx)));
                new_tva.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                linearLayoutTVAs.addView(new_tva);

                // HT et TTC
                new_sub = new TextView(ctx);
                new_sub.setText("HT = " + Tools.roundDecimals(ctx, t.getTotalHT()) + MyCurrency.getSymbol(ctx) + " / TTC = " + Tools.roundDecimals(ctx, t.getTotalTTC()) + MyCurrency.getSymbol(ctx));
                new_sub.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                linearLayoutTVAs.addView(new_sub);

                if (t.getTotalDiscount() != 0) {
                    // Remise
                    TextView new_discount = new TextView(ctx);
                    new_discount.setText(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, t.getTotalDiscount()) + MyCurrency.getSymbol(ctx));
                    new_discount.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                    linearLayoutTVAs.addView(new_discount);
                }
            }
        } else {
            sectionPayments.setVisibility(View.GONE);
            sectionTVAs.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the shop header from info and does nothing when info is null. The logo shows only on
     * tablets, and only when a bitmap exists.
     */
    private void informations(){
        if (info != null) {
            // On a les informations de la pos
            denomination.setText(info.getDenomination());
            if(info.getBitmapLogo() != null && AppSingleton.getInstance().isTablet) {
                ticketLogo.setVisibility(View.VISIBLE);
                ticketLogo.setImageBitmap(info.getBitmapLogo());
            } else
                ticketLogo.setVisibility(View.GONE);

            address.setText(info.getAddress());
            address2.setText(info.getPostalCode() + " " + info.getCity());

            // Landline and mobile are joined with " / " when both are non-empty; when both are
            // empty the phone view is hidden.
            ArrayList<String> phones = new ArrayList<>();
            if (!info.getPhone().isEmpty())
                phones.add(info.getPhone());
            if (!info.getMobile().isEmpty())
                phones.add(info.getMobile());

            if(phones.isEmpty()) {
                phone.setVisibility(View.GONE);
            }
            else {
                phone.setVisibility(View.VISIBLE);
                phone.setText(Tools.implode(" / ", phones));
            }
        }
    }
}
