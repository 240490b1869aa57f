/*
 * Shows order, cash or idle content on a secondary presentation display that is chosen once, at
 * construction. The constructor looks up the first presentation-category display, builds the
 * presentation that matches the mode and shows it right away. Later calls to order, cash, refresh
 * or smoothScrollToPosition are passed on to that presentation. When no display is found, the
 * presentation stays null and each of those calls does nothing; onStop dismisses whatever is
 * showing.
 */
package com.evvador.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;

public class CustomerDisplayFragment {

	private boolean mIsDispConnected = false;
	private Presentation mCustDispPresentation;
	private CustomerTouchTestPresentation mDrawTestPresentation;
	private static final String TAG = "CustomerDisplayFragment";

	private Activity ctx;
	private Note note;

	final static public int HOME = 0;
	final static public int ORDER = 1;
	final static public int CASH = 2;

	/**
	 * Delegates with a null note, which the order and cash presentations then receive.
	 */
	public CustomerDisplayFragment(Activity ctx, int mode) {
		this(ctx, mode, null);
	}

	public CustomerDisplayFragment(Activity ctx, int mode, Note note) {
		// Both fields must be set before setupCustomerDisplay, which passes them to the
		// presentation constructors.
		this.ctx = ctx;
		this.note = note;
		// Set initial layout content
		Display disp = getCustomerDisplay();
		if (disp != null) {
			// push the external display layout
			mIsDispConnected = true;
			setupCustomerDisplay(disp, mode);
			enableCustomerDisplay();
		} else {
			Log.e(TAG, "NCR Customer Display not connected");
		}
	}

	/*
	 *
	 * Customer Display presentation
	 */

	@TargetApi(17)
	private void enableCustomerDisplay() {

		// Launch the external display so content can be updated
		if (mCustDispPresentation != null) {
			mCustDispPresentation.show();
		}

	}

	/**
	 * Dismisses only when a display was found and the presentation is currently showing, so
	 * repeated onStop calls do nothing extra.
	 */
	private void disableCustomerDisplay() {
		if (mIsDispConnected) {
			if (mCustDispPresentation != null
					&& mCustDispPresentation.isShowing()) {
				mCustDispPresentation.dismiss();
			}
		}
	}

	@TargetApi(17)
	private Display getCustomerDisplay() {

		Display disp = null;

		DisplayManager dm = (DisplayManager) this.ctx
				.getSystemService(Context.DISPLAY_SERVICE);
		if (dm == null) {
			return disp;
		}

		// Only displays in the presentation category are considered; with several, the first in
		// the array is used.
		Display[] displays = dm
				.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		if (displays.length > 0) {
			disp = displays[0];
		}
		return disp;
	}

	private void setupCustomerDisplay(Display disp, int mode) {

		if (mode == ORDER) {
			mCustDispPresentation = new CustOrderPresentation(this.ctx, disp,
					this.note);
		} else if (mode== CASH) {
			mCustDispPresentation = new CustCashPresentation(this.ctx, disp,
					this.note);
		} else {
			// Any mode other than ORDER or CASH, including HOME, falls back to the plain
			// presentation.
			mCustDispPresentation = new CustDispPresentation(this.ctx, disp);
		}

	}

	/**
	 * Usable only after construction in ORDER mode, because the presentation is cast to
	 * CustOrderPresentation.
	 */
	public void order(OrderDetail od) {
		// Refresh the customer display
		if (mCustDispPresentation != null)
			((CustOrderPresentation) mCustDispPresentation).refresh(od);
	}

	/**
	 * Usable only after construction in CASH mode, because the presentation is cast to
	 * CustCashPresentation.
	 */
	public void cash(double amount) {
		// Refresh the customer display
		if (mCustDispPresentation != null)
			((CustCashPresentation) mCustDispPresentation).refresh(amount);
	}

	public void onStop() {
		disableCustomerDisplay();
	}

	/**
	 * Like order and refresh, this relies on ORDER mode for the cast to succeed.
	 */
	public void smoothScrollToPosition(int position) {
		if (mCustDispPresentation != null)
			((CustOrderPresentation) mCustDispPresentation)
					.scrollTo(position);
	}

	public void refresh() {
		if (mCustDispPresentation != null)
			((CustOrderPresentation) mCustDispPresentation).refresh();
	}

}
