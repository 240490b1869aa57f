/*
 * Builds a preparation slip for a note, showing date and hour, sale method, comment, extra info
 * pairs, and each order line with its attributes scaled by the line quantity. The AlertDialog is
 * created once in the constructor, and show() reuses that instance. The print button sends the
 * stored note to the print service as a PREPARE job.
 */
package com.evvador.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScPrepareDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    protected Context ctx;
    protected AlertDialog dialog;
    protected LinearLayout tvas;
    private TextView date;
    private TextView hour;
    private TextView saleMethod;
    private TextView informations;
    private TextView comment;
    protected LinearLayout details;
    /**
     * Kept for the print callback, which runs long after the constructor has returned.
     */
    private Note myNote;

    public ScPrepareDialog(Context ctx, Note note) {
        super(ctx);

        this.ctx = ctx;
        this.myNote = note;

        ArrayList<String> infoStrings = new ArrayList<>();

        View view = View.inflate(ctx, R.layout.prepare_view, null);

        date = (TextView) view.findViewById(R.id.date);
        hour = (TextView) view.findViewById(R.id.hour);
        saleMethod = (TextView) view.findViewById(R.id.saleMethod);
        informations = (TextView) view.findViewById(R.id.informations);
        comment = (TextView) view.findViewById(R.id.comment);
        details = (LinearLayout) view.findViewById(R.id.details);

        // The date is parsed from "yyyy-MM-dd HH:mm:ss" and split into a weekday-day-month text
        // and an hour text in the default locale. A parse failure leaves both views with their
        // layout text.
        try {
            Date dateOfOrder = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note.getDate());
            date.setText(new SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(dateOfOrder));
            hour.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateOfOrder));
        } catch (ParseException e) {
        }

        saleMethod.setText(note.getSaleMethod().getName());

        if(!note.getComment().isEmpty())
            comment.setText(note.getComment());
        else
            comment.setVisibility(View.GONE);

        // Each info note becomes "name : value". All are joined with " / ", and the view is hidden
        // when there are none.
        for(InfoNote infoNote : note.getInfoNotes()){
            infoStrings.add(infoNote.getName() + " : " + infoNote.getValue());
        }

        if(infoStrings.size() > 0)
            informations.setText(Tools.implode(" / ", infoStrings));
        else
            informations.setVisibility(View.GONE);

        for (OrderDetail d : note.getDetails()) {

            View view1 = View.inflate(ctx, R.layout.adapter_overview_order, null);

            float qty = d.getQuantity();
            TextView tv_quantity = (TextView) view1.findViewById(R.id.adapter_order_quantity);
            // Whole quantities print without decimals and fractional ones print as the float, so
            // 2.0 shows "2" and 1.5 shows "1.5".
            tv_quantity.setText((qty == (int) qty)? String.format("%d", (int)qty) : String.format("%s", qty));
            TextView tv_name = (TextView) view1.findViewById(R.id.adapter_order_name);
            tv_name.setText(d.getOrderable().getName());
            TextView tv_content = (TextView) view1.findViewById(R.id.adapter_order_content);
            tv_content.setVisibility(View.GONE);

            d.getOrderable();

            // 1 Ajout des variations
            if(!d.getAttributes().isEmpty()){
                // Génère la liste
                ArrayList<String> data = new ArrayList<String>();

                // 1 Ajout des suppléments des menus à la liste
                for(OrderDetail od : d.getAttributes()){
                    // Attribute quantities are multiplied by the line quantity, so 2 per unit on a
                    // line of 3 prints "6.0" before the short name, because the float product
                    // keeps its decimal. The attributes are listed one per line.
                    data.add(od.getQuantity()*d.getQuantity() + " " + od.getOrderable().getShortName());
                }
                tv_content.setText(Tools.implode("\n", data));
                tv_content.setVisibility(View.VISIBLE);
            }


            details.addView(view1);
        }


        // OK only closes the dialog, while the print button routes to onClick below.
        setPositiveButton(R.string.ok, null);
        setNegativeButton(R.string.print, this);
        setView(view);

        // Created once here so that every show() call returns this same instance.
        dialog = create();
    }

    /**
     * Overrides the builder's show(), which would build a new dialog on each call, so that the one
     * made in the constructor is shown instead.
     */
    @Override
    public AlertDialog show() {
        dialog.show();
        return dialog;
    }


    /**
     * Registered only on the negative button, so which is not checked. The print job goes through
     * the shared print service.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSingleton.getInstance().printService.execute(PrintService.PREPARE, myNote, false);
    }

}
