/*
 * Offers two spinners for filtering orders by sale method and by order level. Each list starts
 * with a "view all" entry of id -99L, followed by the entries loaded from the database. The
 * positive button calls the abstract onValid without dismissing, so the subclass decides when to
 * close. While it runs, it reads the choices with getSaleMethod and getOrderLevel.
 */
package com.evvador.dialogs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.OrderLevel;
import com.evvador.datas.SaleMethod;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterOrderDialog extends MyDialog {
	public static final String TAG = "FilterOrderDialog";
	private ArrayAdapter<SaleMethod> smAdapter;
	private ArrayAdapter<OrderLevel> olAdapter;
	private List<SaleMethod> saleMethods;
	private ArrayList<OrderLevel> orderLevels;
	private AppCompatActivity ctx;
	private Spinner saleMethodSpinner, orderLevelSpinner;

	public FilterOrderDialog(AppCompatActivity ctx) {
		super(ctx, View.inflate(ctx, R.layout.dialog_order_filter, null));
		this.ctx = ctx;

		saleMethodSpinner = (Spinner) getView().findViewById(R.id.saleMethodSpinner);
		orderLevelSpinner = (Spinner) getView().findViewById(R.id.orderLevelSpinner);
		// The arguments 0 and true are passed to the helper as they stand; whatever list it
		// returns is shown after the leading entry.
		saleMethods = AppSingleton.getInstance().database.saleMethodHelper.getAll(0, true);
		orderLevels = AppSingleton.getInstance().database.orderLevelHelper.get();

		smAdapter = new ArrayAdapter<SaleMethod>(ctx, android.R.layout.simple_spinner_dropdown_item, new ArrayList<SaleMethod>());
		// Adding the "view all" entry first puts it at position 0, which a spinner selects by
		// default.
		smAdapter.add(new SaleMethod(-99L, ctx.getString(R.string.view_all_sale_methods)));
		smAdapter.addAll(saleMethods);
		saleMethodSpinner.setAdapter(smAdapter);

		olAdapter = new ArrayAdapter<OrderLevel>(ctx, android.R.layout.simple_spinner_dropdown_item, new ArrayList<OrderLevel>());
		olAdapter.add(new OrderLevel(-99L, ctx.getString(R.string.view_all), "#00000"));
		olAdapter.addAll(orderLevels);
		orderLevelSpinner.setAdapter(olAdapter);

		setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onValid();
			}
		});

		setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public abstract void onValid();

	public long getSaleMethod()
	{
		// getSelectedItemPosition is -1 when nothing is selected, so both that case and the "view
		// all" entry give -99L.
		if (saleMethodSpinner.getSelectedItemPosition() >= 0)
			return smAdapter.getItem(saleMethodSpinner.getSelectedItemPosition()).getId();
		// Callers cannot tell "view all" from no selection, since both give -99L.
		return -99L;
	}

	public long getOrderLevel() {
		if (orderLevelSpinner.getSelectedItemPosition() >= 0)
			return olAdapter.getItem(orderLevelSpinner.getSelectedItemPosition()).getId();
		return -99L;
	}

	@Override
	public void dismiss() {
		FragmentManager fragmentManager = ctx.getSupportFragmentManager();
		// Removes whatever fragment sits in the R.id.datePicker_service container before the
		// dialog closes; nothing happens when none is there.
		Fragment fragment = fragmentManager.findFragmentById(R.id.datePicker_service);
		if (fragment != null) {
			fragmentManager
					.beginTransaction()
					.remove(fragment).commit();
		}
		super.dismiss();
	}
}
