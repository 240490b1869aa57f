/*
 * Shows payment progress on a secondary display. onCreate sets the layout and looks up the views,
 * and refresh then fills them from the note's first payment and the given amount. refresh must not
 * run before onCreate, since until then the view fields are null.
 */
package com.evvador.utility;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.tools.Tools;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CustCashPresentation extends Presentation {

	private static final String TAG = "CustDispPres";

    public Context context;
    public Note note;

    public ImageView mainImageView;
    public TextView qtyTextView, orderTextView;
    public TextView priceTextView;
    public TextView mainTextView;

	public CustCashPresentation(Context context, Display display, Note note) {
		super(context, display);
        this.context = context;
        this.note = note;
	}

    public void refresh(double amountPaid) {

        // Only the first payment's name, sum and icon are shown. With no payments these views keep
        // whatever they showed before.
        if(!note.getPayments().isEmpty()) {

            orderTextView.setText(note.getPayments().get(0).getPaymentMean().getName());
            priceTextView.setText(Tools.roundDecimals(context, note.getPayments().get(0).getSum()) + MyCurrency.getSymbol(context));

            mainImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), note.getPayments().get(0).getPaymentMean().getRessource(), null));
        }

        // The label reads total while there are no payments and remaining once there is at least
        // one.
        qtyTextView.setText(note.getPayments().isEmpty() ? context.getString(R.string.total) : context.getString(R.string.remaining));
        // amountPaid is shown as passed in, rounded by Tools.roundDecimals, with the currency
        // symbol appended after it.
        mainTextView.setText(Tools.roundDecimals(context, amountPaid) + MyCurrency.getSymbol(context));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Uses the same layout as CustOrderPresentation but never looks up its list view.
		setContentView(R.layout.customerdisplay_order);

		qtyTextView = (TextView) findViewById(R.id.qtyTextView);
		priceTextView = (TextView) findViewById(R.id.priceTextView);
		mainTextView = (TextView) findViewById(R.id.totalTextView);
        orderTextView = (TextView) findViewById(R.id.orderTextView);
        mainImageView = (ImageView) findViewById(R.id.mainImageView);

	}
}
