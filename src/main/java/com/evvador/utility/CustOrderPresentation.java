/*
 * Shows the current order on a secondary display: the last chosen item with its image and price,
 * the item count and total, and a list of order lines fed by an OrderAdapter on the same note.
 * Each refresh with an item hides the list and schedules a STOPSPLASH message that shows it again
 * two seconds later, so the item just added stays in view for a moment. onCreate must run before
 * refresh or scrollTo, because both use the view fields.
 */
package com.evvador.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.adapter.OrderAdapter;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.tools.Tools;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CustOrderPresentation extends Presentation {

	/**
	 * Delay in milliseconds before the hidden order list becomes visible again.
	 */
	private static final int SPLASHTIME = 2000;
	private static final int STOPSPLASH = 1;

	private static final String TAG = "CustDispPres";

    public Context context;
    public Note note;
	public OrderAdapter orderAdapter;

    public ListView listOrder;

    public ImageView mainImageView;
    public TextView qtyTextView, orderTextView;
    public TextView priceTextView;
    public TextView mainTextView;

	public Message msg;
	public Handler splashHandler;

	public CustOrderPresentation(Activity context, Display display, Note note) {
		super(context, display);
        this.context = context;
        this.note = note;
		this.orderAdapter = new OrderAdapter(context, note);
		// Handler(Callback) binds to the constructing thread's Looper, so the constructor must run
		// on a thread that has one, normally the main thread.
		this.splashHandler = new Handler(new IncomingHandlerCallback());
	}

	private class IncomingHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages with any other code are consumed and do nothing.
			if (msg.what == STOPSPLASH) {
				listOrder.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	public void scrollTo (int currentposition) {
		listOrder.smoothScrollToPosition(currentposition);
	}

	public void refresh() {
		orderAdapter.notifyDataSetChanged();

	}
    public void refresh(OrderDetail orderDetail) {

		if(orderDetail != null) {
			orderTextView.setText(orderDetail.getOrderable().getName());
			priceTextView.setText(Tools.roundDecimals(context, orderDetail.getOrderable().getPriceInPoints()) + MyCurrency.getSymbol(context));

			// A blank or missing image name hides the image view. A named image whose bitmap is
			// not yet loaded shows an empty image instead.
			if ((orderDetail.getOrderable().getImage() != null) && !orderDetail.getOrderable().getImage().trim().isEmpty()) {
				mainImageView.setVisibility(View.VISIBLE);

				// use the bitmap kept on the orderable
				if(orderDetail.getOrderable().bitmap != null) {
					mainImageView.setImageBitmap(orderDetail.getOrderable().bitmap);
				} else {
					mainImageView.setImageDrawable(null);
				}

			} else {
				mainImageView.setVisibility(View.GONE);
			}

		}

		// Count and total come from the note even when orderDetail is null, as in the first call
		// from onCreate.
		qtyTextView.setText(note.getQuantity() + " " + context.getString(R.string.items));
		mainTextView.setText(context.getString(R.string.total) + " " +  Tools.roundDecimals(context, note.getTotalTTC()) + MyCurrency.getSymbol(context));

		refresh();
		listOrder.setVisibility(View.GONE);
		// Removing pending messages first restarts the delay: two refreshes 1.5 s apart keep the
		// list hidden until 2 s after the second one.
		splashHandler.removeMessages(STOPSPLASH);
        msg = new Message();
        msg.what = STOPSPLASH;
        splashHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerdisplay_order);

        this.qtyTextView = (TextView) findViewById(R.id.qtyTextView);
        this.listOrder = (ListView) findViewById(R.id.list_order_items);
        this.priceTextView = (TextView) findViewById(R.id.priceTextView);
        this.mainTextView = (TextView) findViewById(R.id.totalTextView);
        this.orderTextView = (TextView) findViewById(R.id.orderTextView);
        this.mainImageView = (ImageView) findViewById(R.id.mainImageView);

		this.listOrder.setAdapter(orderAdapter);

		// The first call fills only the count and total, and it also hides the list for the first
		// two seconds.
		this.refresh(null);

    }
}
