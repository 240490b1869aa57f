/*
 * Shows a read-only ticket for a note by borrowing the content view built by ScInvoiceDialog and
 * placing it in this dialog's scroll view, with only a close button.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvador.R;
import com.evvador.datas.Note;

public class TicketDialog extends MyDialog {

    public static final String TAG = "TicketDialog";
    private Note note;
    private Activity context;
    private ScrollView scrollView;

    public TicketDialog(final Activity context, Note note) {
        super(context, View.inflate(context, R.layout.overview_dialog, null));
        scrollView = (ScrollView) getView().findViewById(R.id.scrollView1);
        this.context = context;
        this.note = note;
        // With a null note the dialog keeps the inflated layout but gets no close listener, no
        // hidden positive button and no ticket content.
        if (note == null)
            return;
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TicketDialog.this.dismiss();
            }
        });
        setUpWindow();
    }

    private void setUpWindow() {
        ScInvoiceDialog dialog = new ScInvoiceDialog(context, note);
        ((LinearLayout) dialog.getView().getParent()).removeView(dialog.getView());
        scrollView.removeAllViews();
        scrollView.addView(dialog.getView());
    }
}
