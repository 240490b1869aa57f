/*
 * Shows, for the open service, one row per payment mean with the amount taken that day and, when
 * the cash fund is enabled, its balance. onCreate stops early with a licence dialog or an error
 * dialog when cash flow management isn't licensed or no service is open, so the layout and
 * initialize only run when both checks pass. The static displayMovements and displayMovement build
 * the rows from static output means followed by stored payment means, and can be called with
 * another parent and a checkbox flag. The menu opens a drawer at the end edge, a cash fund history
 * dialog, or a date picker that prints that day's cash flow.
 */
package com.evvador.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Service;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.CashFundHistoryDialog;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

public class CashFlowActivity extends AppCompatActivity{
	public static final String TAG = "CashFlowActivity";
	private Context context;
	private Service getCurrent;
    private LinearLayout linearlayoutMovements;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLinear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Returning before setContentView leaves every view field null, so nothing below may run
        // without a licence.
        if(!LicenceManager.hasCashFlowManagement(this)){
            LicenceRestrictedDialog licenceRestrictedDialog = new LicenceRestrictedDialog(this, R.string.restricted_cashflow, true);
            licenceRestrictedDialog.show();
            return;
        }
		getCurrent = ServiceManager.getInstance().getCurrent();
		if (getCurrent == null) {
            // The callback passed to the dialog finishes the activity; onCreate returns without a
            // layout in the meantime.
            MyAlertDialog bdd = new MyAlertDialog(R.string.error, R.string.error_open_service, context, new Callable<Void>(){
                @Override
                public Void call() throws Exception {
                    finish();
                    return null;
                }
            });
            bdd.show();
			return;
		}
        setContentView(R.layout.activity_cashflow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        linearlayoutMovements = (LinearLayout)findViewById(R.id.linearlayoutMovements);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLinear = (LinearLayout) findViewById(R.id.left_drawer);
        initialize();
	}
    public void initialize(){
        // Removing the old rows first lets initialize be called again without stacking duplicate
        // rows; an open drawer is closed too.
        linearlayoutMovements.removeAllViews();
        if(mDrawerLayout!=null && mDrawerLayout.isDrawerOpen(Gravity.END))mDrawerLayout.closeDrawer(mDrawerLinear);
        // Passing false hides every checkbox, so this screen shows amounts only.
        displayMovements(this, linearlayoutMovements, false);
    }
    public static ArrayList<PaymentMean> getAllForCashflow(Context context){

        ArrayList<PaymentMean> paymentMeans = new ArrayList<PaymentMean>();
        // Order matters for display: the static output means come first, then the payment means
        // the database helper returns for false.
        paymentMeans.addAll(MovementConstant.getStaticforOutputCashflow(context));
        paymentMeans.addAll(AppSingleton.getInstance().database.paymentMeanHelper.get(false));
        return paymentMeans;
    }
    /**
     * Each returned view is already added to parent, in the same order as getAllForCashflow, so a
     * caller can pair views with payment means by index.
     */
    public static ArrayList<View> displayMovements(Context context, LinearLayout parent, boolean enable_checkbox){
        ArrayList<PaymentMean> paymentMeans = getAllForCashflow(context);
        ArrayList<View> views = new ArrayList<>();
        View view;
        for(PaymentMean p : paymentMeans){
            view = displayMovement(context,parent, p, enable_checkbox);
            views.add(view);
        }
        return views;
    }
    private static View displayMovement(final Context context, LinearLayout parent, PaymentMean paymentMean, boolean enable_checkbox){
        // Reads the current service on every call and uses its date for today's amount and its
        // calendar for the shown date, so a service must be open; onCreate checks this before the
        // screen's own call.
        Service current = ServiceManager.getInstance().getCurrent();
        final View view = View.inflate(context, R.layout.view_cashflow, null);
        final CheckBox checkBoxforAutomaticOutput = (CheckBox) view.findViewById(R.id.checkBoxforAutomaticOutput);
        ImageView imageViewforMovement = (ImageView) view.findViewById(R.id.imageViewforMovement);
        LinearLayout linearLayoutForMovementSold = (LinearLayout) view.findViewById(R.id.linearLayoutForMovementSold);
        TextView textViewForMovementName = (TextView) view.findViewById(R.id.textViewForMovementName);
        TextView textViewForMovementSold = (TextView) view.findViewById(R.id.textViewForMovementSold);
        TextView textViewForMovementDate = (TextView) view.findViewById(R.id.textViewForToday);
        TextView textViewForMovementToday = (TextView) view.findViewById(R.id.textViewForMovementToday);

        if(enable_checkbox) {
            checkBoxforAutomaticOutput.setVisibility(View.VISIBLE);
            checkBoxforAutomaticOutput.setChecked(AppSingleton.getInstance().database.cashFundHelper.getAutomaticOutput(context, paymentMean.getId()));
        }else {
            // With the checkbox disabled it is still checked, so code reading it sees automatic
            // output on while it stays hidden.
            checkBoxforAutomaticOutput.setChecked(true);
            checkBoxforAutomaticOutput.setVisibility(View.GONE);
        }
        if (CashFundHelper.isEnable(context)){
            linearLayoutForMovementSold.setVisibility(View.VISIBLE);
        }else{
            // A disabled cash fund hides the balance row and the checkbox even when
            // enable_checkbox asked for it.
            linearLayoutForMovementSold.setVisibility(View.GONE);
            checkBoxforAutomaticOutput.setVisibility(View.GONE);
        }
        imageViewforMovement.setImageResource(paymentMean.getRessource());
        textViewForMovementName.setText(paymentMean.getName());
        // Both amounts are formatted the same way: rounded by Tools.roundDecimals, then the
        // currency symbol appended with no space.
        textViewForMovementToday.setText(Tools.roundDecimals(context,  AppSingleton.getInstance().database.paymentHelper.getAmount(paymentMean.getId(), current.getDate())) + MyCurrency.getSymbol(context));
        textViewForMovementDate.setText(SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(current.getCalendar().getTime()));
        textViewForMovementSold.setText(Tools.roundDecimals(context, AppSingleton.getInstance().database.cashFundHelper.get(paymentMean.getId()))+MyCurrency.getSymbol(context));
        parent.addView(view);
        return view;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_cashflow, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // The home button first closes an open end drawer and only goes back when it is
            // already closed.
            if(mDrawerLayout!=null && mDrawerLayout.isDrawerOpen(Gravity.END)){
                mDrawerLayout.closeDrawer(mDrawerLinear);
            }else
                onBackPressed();
			break;
		case R.id.menu_add:
            if(mDrawerLayout!=null) mDrawerLayout.openDrawer(Gravity.END);
			break;
        case R.id.menu_history:
            new CashFundHistoryDialog(context).show();
            break;
        case R.id.menu_printer:
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, getString(R.string.cashflow_print)) {
                @Override
                public void onValid() {
                    // The picked day's payments are loaded as a CashFlowEdit; printing is skipped
                    // with an error when it has neither input nor output payments.
                    CashFlowEdit cashFlowEdit = AppSingleton.getInstance().database.paymentHelper.get(2, getDateString());
                    if (cashFlowEdit.getInputPayments().isEmpty() && cashFlowEdit.getOutputPayments().isEmpty()) {
                        AlertView.showError(R.string.no_data_for_this_day, CashFlowActivity.this);
                    }else
                        AppSingleton.getInstance().printService.execute(PrintService.CASH_FLOW_EDIT, cashFlowEdit, false);
                }
            };
            datePickerDialog.show();
            break;
		default:
			// Unhandled items go to the superclass; each handled one returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
