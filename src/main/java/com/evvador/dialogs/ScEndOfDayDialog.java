/*
 * Builds a read-only end-of-day or period-closing report from an EndOfPeriod. The constructor
 * fills the inflated layout with payment, invoice, log, tax, sale-method, free-item and note
 * sections, and hides a section when it has nothing to show. The positive button prints the report
 * through the print service and the neutral button closes the dialog. The negative button, hidden
 * on Aevi devices, closes the dialog and starts SendMailBmpTask. That task renders the scroll
 * view's content into a bitmap, saves it as a JPEG through saveBmp and, on success, opens a share
 * chooser with the image attached.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;

public class ScEndOfDayDialog extends MyDialog {

    private static final String TAG = "ScEndOfDayDialog";
    /**
     * Subfolder of MyApplication.MAIN_DIRECTORY where report images are written; saveBmp creates
     * it when it is absent.
     */
    private static final String END_OF_DAY_FOLDER = "EOD";

    /**
     * Kept for SendMailBmpTask, which needs a Context after the constructor returns to read
     * preferences, build the FileProvider URI and start the chooser.
     */
    private Context ctx;
    private EndOfPeriod endOfDay;
    private TextView denomination;
    private TextView dayDate;
    private TextView totalDay;
    private TextView reversedDay;
    private TextView detailDay;
    private TextView discountDay;
    private TextView listFree;
    private TextView listInfosNote;
    private TextView typeDocument;
    private TextView listTvasHeader;
    private LinearLayout layoutFree;
    private LinearLayout listAdvancePaymentLayout;
    private LinearLayout listOrderPaymentsLayout;
    private LinearLayout listTvas;
    private LinearLayout ListTvasLayout;
    private LinearLayout listDayPayments;
    private LinearLayout listDayLogs;
    private LinearLayout LayoutNoteInfos;

    private LinearLayout listDayCashPayments;
    private LinearLayout listAdvancePayments;
    private LinearLayout listOrderPayments;
    private LinearLayout listSaleMethods;
    private LinearLayout listInvoices;
    private ScrollView scrollView;

    private String fileName;
    private String filePath;
    /**
     * Set by SendMailBmpTask in its background step and holds only the most recently rendered
     * image.
     */
    private Bitmap bitmap;
    private String date;

    /**
     * dateEod only names the saved image; the dates shown in the report come from eod itself.
     */
    public ScEndOfDayDialog(Context context, String dateEod, EndOfPeriod eod){
        super(context, View.inflate(context, R.layout.end_of_day_view, null), R.string.print, R.string.send_mail, R.string.back);
        ctx = context;
        endOfDay = eod;

        // With dateEod "D", fileName is the end_of_day string, then " - ", then D, and filePath
        // places it under MAIN_DIRECTORY/EOD/ with a .jpg extension. A second report for the same
        // dateEod overwrites the earlier image. The same name also serves as the mail subject and
        // the chooser title.
        fileName = context.getString(R.string.end_of_day)+ " - " + dateEod;
        filePath = MyApplication.MAIN_DIRECTORY+"/"+END_OF_DAY_FOLDER+"/"+fileName+".jpg";


        denomination = (TextView) getView().findViewById(R.id.denomination);
        dayDate = (TextView) getView().findViewById(R.id.day_date);
        typeDocument = (TextView) getView().findViewById(R.id.typeDocument);
        totalDay = (TextView) getView().findViewById(R.id.TotalDay);
        scrollView = (ScrollView)  getView().findViewById(R.id.scrollView);
        reversedDay = (TextView) getView().findViewById(R.id.ReversedDay);
        discountDay = (TextView) getView().findViewById(R.id.DiscountDay);
        detailDay = (TextView) getView().findViewById(R.id.DetailDay);
        listFree = (TextView)  getView().findViewById(R.id.ListFree);
        layoutFree = (LinearLayout)  getView().findViewById(R.id.LayoutFree);
        listAdvancePaymentLayout = (LinearLayout)  getView().findViewById(R.id.ListAdvancePaymentLayout);
        listOrderPaymentsLayout = (LinearLayout)  getView().findViewById(R.id.ListOrderPaymentsLayout);
        listInfosNote = (TextView) getView().findViewById(R.id.ListInfosNote);
        listTvasHeader = (TextView) getView().findViewById(R.id.ListTvasHeader);

        listTvas = (LinearLayout)  getView().findViewById(R.id.ListTvas);
        listSaleMethods = (LinearLayout)  getView().findViewById(R.id.ListSaleMethods);
        listAdvancePayments = (LinearLayout)  getView().findViewById(R.id.ListAdvancePayments);
        listOrderPayments = (LinearLayout)  getView().findViewById(R.id.ListOrderPayments);
        ListTvasLayout = (LinearLayout)  getView().findViewById(R.id.ListTvasLayout);
        listDayPayments = (LinearLayout)  getView().findViewById(R.id.ListDayPayments);
        listDayLogs = (LinearLayout) getView().findViewById(R.id.ListDayLogs);
        LayoutNoteInfos = (LinearLayout) getView().findViewById(R.id.LayoutNoteInfos);
        listDayCashPayments = (LinearLayout) getView().findViewById(R.id.ListDayCashPayments);
        listInvoices = (LinearLayout)  getView().findViewById(R.id.ListInvoices);

        // The header is formatted with the stored tax_title preference, or with an empty string
        // when that preference is unset.
        listTvasHeader.setText(context.getString(R.string.tva_rates, LocalPreferenceManager.getInstance(context).getString("tax_title", "")));

        // Hides the send-mail button, so on Aevi devices the report can only be printed or closed.
        if(POSDevices.isAevi()){
            setNegativeVisibility(View.GONE);
        }

        // A non-null totalPeriod marks a period close: the title and date come from the period,
        // and the tax and sale-method sections further down are filled. Otherwise the report is a
        // plain end of day that shows eod.date.
        if(endOfDay.totalPeriod != null){
            typeDocument.setText(R.string.audit_close_period);
            dayDate.setText(endOfDay.totalPeriod.getPeriod());
        }else{
            typeDocument.setText(R.string.end_of_day);
            dayDate.setText(endOfDay.date);
        }

        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setPositiveListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prints from the EndOfPeriod data, not from the rendered view.
                AppSingleton.getInstance().printService.launchFlashInfo(endOfDay);
            }
        });
        setNegativeListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The dialog is dismissed before the task starts, but the task still draws this
               // dialog's scroll view into the image.
               dismiss();
                SendMailBmpTask sendMailBmpTask = new SendMailBmpTask();
                sendMailBmpTask.execute();
            }
        });

        denomination.setText(endOfDay.denomination);

        // An empty list hides the whole section, header included. Otherwise each movement becomes
        // one line, "name : amount" followed by MONEY_CHAR.
        if (endOfDay.advancePayments.isEmpty()) {
            listAdvancePaymentLayout.setVisibility(View.GONE);
        } else {
            listAdvancePaymentLayout.setVisibility(View.VISIBLE);
            for (Movement m : endOfDay.advancePayments) {
                TextView textView = new TextView(context);
                textView.setText(m.getPaymentMean().getName() + " : " + Tools.roundDecimals(context, m.getAmount()) + endOfDay.MONEY_CHAR);
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listAdvancePayments.addView(textView);
            }
        }

        // Follows the same pattern as the advance payments, applied to order payments.
        if (endOfDay.orderPayments.isEmpty()) {
            listOrderPaymentsLayout.setVisibility(View.GONE);
        } else {
            listOrderPaymentsLayout.setVisibility(View.VISIBLE);
            for (Movement m : endOfDay.orderPayments) {
                TextView textView = new TextView(context);
                textView.setText(m.getPaymentMean().getName() + " : " + Tools.roundDecimals(context, m.getAmount()) + endOfDay.MONEY_CHAR);
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listOrderPayments.addView(textView);
            }
        }

        // Holds the CASH amount of the current list. A following MONEY line adds its own amount to
        // it for the "NET" line, e.g. cash 120.00 and money 30.00 show NET 150.00. It starts at 0
        // for each service and again for the day payments.
        double cashPayementAmount;
        // services
        for (EndOfPeriod.Service s : endOfDay.services) {
            // Reset for each service, so a service's NET line never uses cash from an earlier
            // service.
            cashPayementAmount = 0;
            LinearLayout serviceLayout = (LinearLayout) View.inflate(context, R.layout.layout_service, null);

            TextView serviceTitle = (TextView) serviceLayout.findViewById(R.id.ServiceTitle);
            serviceTitle.setText(context.getString(R.string.service) + " " + s.number);


            // Per-invoice detail is built only when the eOdPrintInvoices preference is on;
            // otherwise each service shows only its totals and payments.
            if(LocalPreferenceManager.getInstance(context).getBoolean("eOdPrintInvoices", false)) {

                LinearLayout ServiceInvoices = (LinearLayout) serviceLayout.findViewById(R.id.ServiceInvoices);

                // invoices
                for (EndOfPeriod.Invoice i : s.invoices) {
                    LinearLayout invoiceLayout = (LinearLayout) View.inflate(context, R.layout.layout_invoice, null);
                    TextView invoiceName = (TextView) invoiceLayout.findViewById(R.id.InvoiceName);
                    invoiceName.setText(i.name + " (" + i.hour + ")");
                    TextView invoiceTotal = (TextView) invoiceLayout.findViewById(R.id.InvoiceTotal);
                    invoiceTotal.setText(Tools.roundDecimals(context, i.totalTTC) + endOfDay.MONEY_CHAR);

                    LinearLayout InvoiceInfo = (LinearLayout) invoiceLayout.findViewById(R.id.InvoiceInfo);
                    // Order information lines need both the eOdInfoOrder preference and a
                    // non-empty list; in every other case the info block is hidden.
                    if (LocalPreferenceManager.getInstance(context).getBoolean("eOdInfoOrder", false) && !i.informations.isEmpty()) {
                        for (String string : i.informations) {
                            TextView textView = new TextView(context);
                            textView.setText(string);
                            InvoiceInfo.addView(textView);
                        }
                    } else {
                        InvoiceInfo.setVisibility(View.GONE);
                    }

                    LinearLayout invoiceDetail = (LinearLayout) invoiceLayout.findViewById(R.id.InvoiceDetail);
                    // Each detail is a preformatted left/right pair shown side by side, with no
                    // formatting applied here.
                    for (EndOfPeriod.Detail d : i.details) {
                        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.layout_left_right, null);
                        TextView left = (TextView) layout.findViewById(R.id.TextViewLeft);
                        TextView right = (TextView) layout.findViewById(R.id.TextViewRight);
                        left.setText(d.left);
                        right.setText(d.right);
                        invoiceDetail.addView(layout);
                    }


                    // invoice payments
                    LinearLayout invoicePaymentView = (LinearLayout) invoiceLayout.findViewById(R.id.InvoicePayment);
                    for (Movement m : i.payments) {
                        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.layout_left_right, null);
                        TextView left = (TextView) layout.findViewById(R.id.TextViewLeft);
                        TextView right = (TextView) layout.findViewById(R.id.TextViewRight);
                        left.setText(m.getPaymentMean().getName());
                        right.setText(Tools.roundDecimals(context, m.getAmount()) + endOfDay.MONEY_CHAR);
                        invoicePaymentView.addView(layout);
                    }
                    ServiceInvoices.addView(invoiceLayout);
                }
            }

            TextView serviceTotal = (TextView) serviceLayout.findViewById(R.id.ServiceTotal);
            serviceTotal.setText(context.getString(R.string.total_service_ttc) +" "+ Tools.roundDecimals(context, s.getAmount(false)) + endOfDay.MONEY_CHAR);

            TextView serviceDetail= (TextView) serviceLayout.findViewById(R.id.ServiceDetail);
            // Shows the ticket count from size() and getAverage() as returned, without passing the
            // average through Tools.roundDecimals as the other amounts are.
            serviceDetail.setText(s.size() +" "+ context.getString(R.string.tickets) +"   "+ context.getString(R.string.average_s) +" : "+ s.getAverage() + endOfDay.MONEY_CHAR);

            LinearLayout ServicePayments = (LinearLayout) serviceLayout.findViewById(R.id.ServicePayments);
            LinearLayout ServiceCashPayments = (LinearLayout) serviceLayout.findViewById(R.id.ServiceCashPayments);

            // Payments go into two blocks: CASH and MONEY lines go to ServiceCashPayments, and
            // every other payment means goes to ServicePayments.
            for (Movement m : s.payments) {

                TextView textView = new TextView(context);
                textView.setText(m.getPaymentMean().getName() + " : " + Tools.roundDecimals(context, m.getAmount()) + endOfDay.MONEY_CHAR);
                if(m.getPaymentMean().getId() == MovementConstant.CASH.getId()) {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    ServiceCashPayments.addView(textView);
                    // This is an assignment, not an addition: if a service has several CASH
                    // movements, the NET line uses the last one seen before the MONEY line.
                    cashPayementAmount = m.getAmount();
                }else if(m.getPaymentMean().getId() == MovementConstant.MONEY.getId()) {
                    textView.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                    ServiceCashPayments.addView(textView);

                    // A MONEY line with no CASH line before it still gets a NET line that shows
                    // only its own amount, e.g. money 30.00 gives NET 30.00.
                    double holderAmount = m.getAmount();
                    TextView textViewHolder = new TextView(context);
                    textViewHolder.setText(MovementConstant.CASH.getName()+" NET : " + Tools.roundDecimals(context, cashPayementAmount+holderAmount) + endOfDay.MONEY_CHAR);
                    textViewHolder.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                    ServiceCashPayments.addView(textViewHolder);

                }else {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    ServicePayments.addView(textView);
                }
            }

            // Every service layout is appended to listInvoices, even when invoice detail is turned
            // off.
            listInvoices.addView(serviceLayout);
        }


        // These three texts are produced ready to display by EndOfPeriod.
        totalDay.setText(endOfDay.getTotalDay());
        detailDay.setText(endOfDay.getDetailDay());
        reversedDay.setText(endOfDay.getReversedDay());



        // logs
        try {
            // logs is a JSON array whose entries need "name" and "total_ttc". A missing key or a
            // non-object entry throws JSONException, which ends the loop and keeps the rows
            // already added.
            for (int i = 0; i < endOfDay.logs.length(); i++) {
                TextView textView = new TextView(context);
                textView.setText(endOfDay.logs.getJSONObject(i).getString("name") + " : " + Tools.roundDecimals(context, endOfDay.logs.getJSONObject(i).getDouble("total_ttc")) + endOfDay.MONEY_CHAR);
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listDayLogs.addView(textView);
            }
        }catch (JSONException e){
            Log.e(TAG, "JSONException "+e.getMessage());
        }


        // day payements
        cashPayementAmount = 0;
        for (Movement m : endOfDay.payments) {
            TextView textView = new TextView(context);
            textView.setText(m.getPaymentMean().getName() + " : " + Tools.roundDecimals(context, m.getAmount()) + endOfDay.MONEY_CHAR);

            // Same split as per service.
            if(m.getPaymentMean().getId() == MovementConstant.CASH.getId()) {
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listDayCashPayments.addView(textView);
                cashPayementAmount = m.getAmount();
            }else if(m.getPaymentMean().getId() == MovementConstant.MONEY.getId()) {
                textView.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                listDayCashPayments.addView(textView);

                double holderAmount = m.getAmount();
                TextView textViewHolder = new TextView(context);
                textViewHolder.setText(MovementConstant.CASH.getName()+" NET : " + Tools.roundDecimals(context, cashPayementAmount+holderAmount) + endOfDay.MONEY_CHAR);
                textViewHolder.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                listDayCashPayments.addView(textViewHolder);

            }else {
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listDayPayments.addView(textView);
            }
        }

        if (endOfDay.totalPeriod != null) {
            // tvas
            for (NoteTaxe t : endOfDay.totalPeriod.getTaxes()) {
                TextView textView = new TextView(context);
                // Tax lines use MyCurrency.getSymbol rather than the endOfDay.MONEY_CHAR used
                // elsewhere. Each rate gets a bullet line with its VAT total, followed by a line
                // with its HT and TTC totals.
                textView.setText("\u2022 " + t.getTvaRate().getName() + " " + t.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(context, t.getTotalTVA()) + MyCurrency.getSymbol(context));
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                listTvas.addView(textView);

                TextView textViewDetails = new TextView(context);
                textViewDetails.setText("HT = " + Tools.roundDecimals(context, t.getTotalHT()) + MyCurrency.getSymbol(context) + " / TTC = " + Tools.roundDecimals(context, t.getTotalTTC()) + MyCurrency.getSymbol(context));
                textViewDetails.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                listTvas.addView(textViewDetails);

                // The discount line appears only for a rate whose discount total is non-zero.
                if (t.getTotalDiscount() != 0) {
                    TextView discount = new TextView(context);
                    discount.setText(context.getString(R.string.discount) + " = " + Tools.roundDecimals(context, t.getTotalDiscount()) + MyCurrency.getSymbol(context));
                    discount.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                    listTvas.addView(discount);
                }
            }

            // Each sale method gets a bold bullet line with its total, followed by a VAT line and
            // an HT/TTC line for every tax rate inside it.
            for (EndOfPeriod.SaleMethodReparition s : endOfDay.saleMethodReparitions) {

                TextView textView = new TextView(context);
                textView.setText("\u2022 " + s.getSaleMethod.getName() + " : " + Tools.roundDecimals(context, s.total) + MyCurrency.getSymbol(context));
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                textView.setTypeface(null, Typeface.BOLD);
                listSaleMethods.addView(textView);

                for (NoteTaxe t : s.noteTaxesSM) {
                    TextView textViewSM = new TextView(context);
                    textViewSM.setText(t.getTvaRate().getName() + " " + t.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(context, t.getTotalTVA()) + MyCurrency.getSymbol(context));
                    textViewSM.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    listSaleMethods.addView(textViewSM);


                    TextView textViewDetailsSM = new TextView(context);
                    textViewDetailsSM.setText("HT = " + Tools.roundDecimals(context, t.getTotalHT()) + MyCurrency.getSymbol(context) + " / TTC = " + Tools.roundDecimals(context, t.getTotalTTC()) + MyCurrency.getSymbol(context));
                    textViewDetailsSM.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
                    listSaleMethods.addView(textViewDetailsSM);
                }
            }
        }else{
            // Without a period, the tax layout is hidden and no sale-method lines are added.
            ListTvasLayout.setVisibility(View.GONE);
        }

        discountDay.setVisibility(View.GONE);

        // Free items appear only for a positive quantity, as two lines: the quantity, then the
        // total amount.
        if (endOfDay.frees.quantity > 0) {
            layoutFree.setVisibility(View.VISIBLE);
            listFree.setText(
                    context.getString(R.string.quantity) + " : " + endOfDay.frees.quantity + "\n" +
                            context.getString(R.string.total_amount) + " : " + Tools.roundDecimals(context, endOfDay.frees.amount) + endOfDay.MONEY_CHAR);
            listFree.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
        } else {
            layoutFree.setVisibility(View.GONE);
        }

        // Note statistics are looked up by eod.date, not by dateEod; an empty result hides the
        // whole note section.
        String noteInfos = AppSingleton.getInstance().database.noteHelper.getNoteInformationStatistic(context, endOfDay.date, true);
        if(!noteInfos.isEmpty()){
            listInfosNote.setText(noteInfos);
            listInfosNote.setTextAppearance(context, R.style.RobotoLightTextViewStyleMedium);
        }else{
            LayoutNoteInfos.setVisibility(View.GONE);
        }

    }


    /**
     * Sizes the bitmap from the scroll view's single child, so the whole report is captured and
     * not just its visible part. RGB_565 has no alpha channel, so the canvas is filled white first
     * and the view is drawn on top.
     */
    public Bitmap getBitmapFromView() {
        ScrollView v = scrollView;
        Bitmap b = Bitmap.createBitmap(v.getChildAt(0).getWidth(), v.getChildAt(0).getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }

    /**
     * Creates MAIN_DIRECTORY and its EOD subfolder, then writes the bitmap as a JPEG at quality 90
     * to filePath, replacing any earlier file with the same name. Any exception, including a
     * failed open, compress or close, returns false, so the caller receives only a success flag.
     */
    public boolean saveBmp(Bitmap bitmap){

        // create directories
        File directory = new File(MyApplication.MAIN_DIRECTORY);
        // mkdirs also returns false when the folder already exists, so its result is ignored; a
        // real failure surfaces when the output stream is opened.
        directory.mkdirs();
        new File(directory.getAbsolutePath() + File.separator + END_OF_DAY_FOLDER).mkdirs();


        try{
            File f = new File(filePath);
            FileOutputStream out = new FileOutputStream( f, false );
            bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );

            out.close();
            return true;

        } catch( Exception e )
        {
            return false;
        }
    }


    /**
     * An Integer result of 1 means the image was saved and -1 means saving failed.
     */
    private class SendMailBmpTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... q) {
            // Rendering and saving happen in doInBackground; only onPostExecute builds the Intent
            // and touches the UI.
            bitmap = getBitmapFromView();
            boolean isOk = saveBmp(bitmap);
            if(isOk){
                return 1;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(result == 1) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("application/image");

                // The recipient comes from the userMail preference; when it is unset, a single
                // empty address is passed to the mail app.
                String email[] = {LocalPreferenceManager.getInstance(ctx).getString("userMail", "")};

                i.putExtra(Intent.EXTRA_EMAIL,email);
                i.putExtra(Intent.EXTRA_SUBJECT, fileName);

                // A file:// address would throw FileUriExposedException from API 24 on: the image
                // goes through the app's FileProvider, with read access for the chosen app.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "com.tactilpad", new File(filePath)));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The chooser lets the user pick the sending app each time, with the report's file
                // name as its title.
                ctx.startActivity(Intent.createChooser(i, fileName));
            }else{
                // On failure an error is shown and dismiss is called, although the dialog was
                // already dismissed when the task started.
                AlertView.showError(R.string.error_retry, ctx);
                dismiss();
            }
        }
    }
}
