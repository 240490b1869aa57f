/*
 * Records advance payments for one client against an amount passed in the launching intent, then
 * returns them to the caller. Payment means are shown in a three-column grid. Tapping one opens a
 * dialog prefilled with the amount still owed, and each validated movement goes into the movement
 * adapter built over paymentArrayList, after which update() refreshes the totals. Barcode scans,
 * Albert activity results and Ingenico transaction callbacks add movements through the same
 * _addMovementToList path. Saving first offers any overpayment movement, then sends the list back
 * under "PAYMENTS" with result code 9868 and finishes.
 */
package com.evvador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.PaymentAdapter;
import com.evvador.adapter.PaymentMeanAdapter;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.Service;
import com.evvador.datas.TicketScan;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.BarCodeScannerIntent;
import com.evvador.tools.IntentResult;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.PaymentArrayList;
import com.google.zxing.integration.android.IntentIntegrator;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class TakeOrderPaymentActivity extends ContextClientActivity implements IngenicoTransactionInterface, CashInterface, BarcodeHandlerInterface {

    public static final String TAG = "TakeOrderPaymentActivity";

    private LinearLayout cardviewOverView;
    private LinearLayout toReceivedLayout;

    /**
     * Adapter for the movements already entered; its getSum() is the paid total used for the
     * remaining amount and the change.
     */
    private PaymentAdapter adapterForMovementList;

    private PaymentMeanAdapter adapterForPaymentMeanList;

    private RecyclerView listViewForPaymentMeanList;
    private Button buttonForCash;
    private Button buttonForMemorize;

    /**
     * Date of the current service, taken in onCreate and stamped on every movement this screen
     * creates.
     */
    private String serviceDate;

    private TextView textViewforAmountToCash;

    private Context context;

    private TextView toReceivedValue, toReceivedLabel;

    /**
     * Target amount read from the "AMOUNT" extra; every remaining-amount and change figure is this
     * minus the movement sum.
     */
    private double amountToCash;

    private ScannerManager scanner;
    private ProgressDialog progressDialog;

    /**
     * Shared list handed to the movement adapter, used by the overpayment check, and returned to
     * the caller in finalizeCash.
     */
    private PaymentArrayList paymentArrayList;
    /**
     * Stays false until onCreate finishes, then is set to true; the grid click handler passes it
     * to each PaymentMeanDialog.
     */
    private boolean INITIAL_ADD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cash);
        this.context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toReceivedValue = (TextView) findViewById(R.id.toReceivedValue);
        toReceivedLabel = (TextView) findViewById(R.id.toReceivedLabel);
        textViewforAmountToCash = (TextView) findViewById(R.id.toCashValue);
        AbsListView listViewForPayments = (AbsListView) findViewById(R.id.list_payments);
        listViewForPaymentMeanList = (RecyclerView) findViewById(R.id.list_payment_mean);
        listViewForPaymentMeanList = (RecyclerView) findViewById(R.id.list_payment_mean);
        listViewForPaymentMeanList.setHasFixedSize(true);
        GridLayoutManager lLayout = new GridLayoutManager(getApplicationContext(), 3);
        listViewForPaymentMeanList.setLayoutManager(lLayout);
        toReceivedLayout = (LinearLayout) findViewById(R.id.toReceivedLayout);
        buttonForCash = (Button) findViewById(R.id.cashBtnAction);
        cardviewOverView = (LinearLayout) findViewById(R.id.cardview_overView);
        buttonForMemorize = (Button) findViewById(R.id.saveBtnAction);
        progressDialog = new ProgressDialog(this, null);

        paymentArrayList = new PaymentArrayList();

        // Without the advance-payment licence a restriction dialog is shown and onCreate returns
        // early, so no service date, adapters or listeners are set up.
        if (!LicenceManager.hasAdvancePaymentManagement(context)) {
            new LicenceRestrictedDialog(TakeOrderPaymentActivity.this, R.string.restricted_advancepayment, true).show();
            return;
        }
        serviceDate = ServiceManager.getInstance().getCurrent().getDate();

        scanner = new ScannerManager();

        Bundle extras = getIntent().getExtras();
        // The caller passes the client's database id as "CLIENT" and the amount to collect as
        // "AMOUNT".
        long clientID = extras.getLong("CLIENT");
        amountToCash = extras.getDouble("AMOUNT");

        Client client = AppSingleton.getInstance().database.clientHelper.getByID(clientID);

        // A client without a positive cloud id ends the activity.
        if (client.getCloudId()<=0) {
            finish();
        }

        getSupportActionBar().setTitle(client.toString());
        getSupportActionBar().setSubtitle(getString(R.string.audit_add_advance_payment));
        toReceivedLabel.setText(R.string.remaining);

        // The overview card is hidden in this advance-payment mode.
        if (cardviewOverView != null)
            cardviewOverView.setVisibility(View.GONE);

        // The mean adapter starts with an empty list, which _initializeMovementList fills in place
        // just below before the adapter is attached.
        adapterForPaymentMeanList = new PaymentMeanAdapter(TakeOrderPaymentActivity.this, client, new ArrayList<PaymentMean>());
        adapterForMovementList  = new PaymentAdapter(TakeOrderPaymentActivity.this, this, this, paymentArrayList);

        // initialisation of the list of payment
        _initializeMovementList(adapterForPaymentMeanList.getList());

        listViewForPaymentMeanList.setAdapter(adapterForPaymentMeanList);

        ItemClickSupport.addTo(listViewForPaymentMeanList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // ingenico already perform a task, can't do it twice
                if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.INGENICO.getId()) {
                    // A connected Ingenico terminal that is already handling a transaction makes
                    // the tap do nothing, so a second payment cannot start on the device.
                    if (PrintService.ingenico.getDevice() != null && PrintService.ingenico.isHandlingTransaction)
                        return;
                }

                // The dialog is prefilled with what is still owed, rounded to two decimals; for
                // example, 50.00 to cash with 20.50 already entered gives 29.50.
                double amount = Tools.round(amountToCash - adapterForMovementList.getSum(), 2);
                // The movement holds a clone of the tapped mean, and the logged user's id, or -1
                // when no user log exists.
                Movement movement = new Movement(Movement.ACTION_CASH,1,  adapterForPaymentMeanList.getList().get(position).clone(), amount, Tools.now(), serviceDate, "", UserLogManager.getInstance().getLog()!=null?UserLogManager.getInstance().getLog().getId():-1);
                movement.setnCurrency(MyCurrency.getSymbol(getApplicationContext()));
                new PaymentMeanDialog(TakeOrderPaymentActivity.this, movement, amount, -1, INITIAL_ADD) {
                    @Override
                    public void onRemove(int id) {
                        // Only positive ids name a movement that can be removed from the adapter.
                        if (id > 0)
                            adapterForMovementList.remove(id);
                    }

                    @Override
                    public void onValid(Movement movement, boolean hasChange) {
                        onValidation(movement, hasChange);
                    }
                }.show();

            }
        });

        listViewForPayments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A single tap and a long press both ask the movement adapter to confirm deleting
                // that row.
                adapterForMovementList.confirmDelete(position);
            }
        });

        listViewForPayments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapterForMovementList.confirmDelete(position);
                return true;
            }
        });
        listViewForPayments.setAdapter(adapterForMovementList);

        listViewForPayments.setEmptyView(findViewById(R.id.empty_cash_list));

        // Shows the target and remaining amounts before any movement is entered.
        update();
        INITIAL_ADD = true;

    }

    /**
     * Clears the given list and refills it with the static advance-payment means. Then at most one
     * terminal entry is put at index 0: the AEVI entry when the device manufacturer matches,
     * otherwise the Ingenico entry when an Ingenico device is connected.
     */
    public void _initializeMovementList(ArrayList<PaymentMean> list) {
        list.clear();
        list.addAll(0, MovementConstant.getStaticforAdvancePayment(this));
        if (Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)) {
            list.add(0, MovementConstant.AEVI_PAYMENT);
        } else if (PrintService.ingenico.getDevice() != null) {
            list.add(0, MovementConstant.INGENICO);
        }
    }

    /**
     * hasChange means the dialog edited a movement already in the list, so only a refresh is
     * needed; otherwise the movement is new and goes through _addMovementToList.
     */
    private void onValidation(final Movement movement, boolean hasChange) {
        if (hasChange) {
            update();
        } else {
            this._addMovementToList(movement);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Returns false when the amount is zero or when a cash payment would overdraw the cash fund;
     * otherwise it inserts the movement at the front, refreshes the display, and returns true.
     */
    public boolean _addMovementToList(final Movement payment) {
        // zero amounts are ignored
        if (payment.getAmount()==0)
            return false;
        // The movement is inserted before the fund check so that getChange() already includes it.
        this.adapterForMovementList.getList().add("", 0, payment);

        // cash payment with cash fund enabled: check there is enough money, else stop
        if (payment.getPaymentMean().getId() == MovementConstant.CASH.getId() && CashFundHelper.isEnable(this)) {
            // getChange() is negative when payments exceed the target. With a fund of 10, a target
            // of 50 and payments of 70, change is -20 and 10 - 20 < 0, so the alert is shown and
            // its callback takes the payment back out of the list.
            if (AppSingleton.getInstance().database.cashFundHelper.get() + getChange() < 0) {
                AlertView.showAlert(null, getString(R.string.alert_no_cashflow), this, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        adapterForMovementList.getList().remove(payment);
                        return null;
                    }
                });
                return false;
            }
        }
        this.update();
        return true;
    }


    @Override
    public void update() {
        this.adapterForMovementList.notifyDataSetChanged();

        String subtitle = Tools.roundDecimals(this, amountToCash)+ MyCurrency.getSymbol(this);
        textViewforAmountToCash.setText(subtitle);

        double toReceived = Tools.round(amountToCash - this.adapterForMovementList.getSum(), 2);
        toReceivedValue.setText(Tools.roundDecimals(this, toReceived)+ MyCurrency.getSymbol(this));

        if (amountToCash > 0.0) {
            toReceivedLayout.setVisibility(View.VISIBLE);
        } else {
            toReceivedLayout.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item;

        if ( (item=menu.findItem(R.id.menu_cash_drawer)) != null ) {
            if (!LocalPreferenceManager.getInstance(this).getBoolean("preference_enable_cash_drawer", false))
                item.setVisible(false);
        }

        if ( (item=menu.findItem(R.id.menu_client_order)) != null ) {
            item.setVisible(false);
        }

        if ( (item=menu.findItem(R.id.menu_edit_order)) != null ) {
            item.setVisible(false);
        }
        if ( (item=menu.findItem(R.id.menu_print_order)) != null ) {
            item.setVisible(false);
        }
        if ( (item=menu.findItem(R.id.menu_scan)) != null ) {
            item.setVisible(false);
        }

        if ( (item=menu.findItem(R.id.menu_split)) != null ) {
            item.setVisible(false);
        }



        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cash, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, save runs the overpayment check and finalization, scan starts a
        // ZXing capture with beep and locked orientation, and cash drawer asks the print service
        // to open the drawer.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (id == R.id.menu_save_payment) {
            _executeCash();
            return true;
        } else if (id == R.id.menu_scan) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setCaptureActivity(MyCaptureActivity.class);
            integrator.setBeepEnabled(true);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();

            return true;

        } else if (id == R.id.menu_cash_drawer) {
            // open the cash drawer
            AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, ticketToEdit, true);
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A positive result is still owed and a negative one is overpaid; for example, a target of 30
     * with 35 entered gives -5.00.
     */
    private double getChange() {
        return Tools.round(amountToCash - this.adapterForMovementList.getSum(), 2);
    }

    /**
     * This overload takes a View, matching the signature Android uses for layout click handlers,
     * and delegates to the private version.
     */
    public void _executeCash(View view) {
        this._executeCash();
    }

    /**
     * Overpayment is checked only for a non-zero target. A non-null, non-zero overpayment movement
     * is inserted at the front of paymentArrayList and a dialog is shown; finalizeCash then runs
     * only from that dialog's onValid. Otherwise it finalizes at once.
     */
    private void _executeCash() {


        // over payment is only checked when there is an amount to cash
        if (amountToCash != 0) {
            Movement overPayment = Note.getOverPayment(this, getChange(), Tools.millisecondsToString(Calendar.getInstance().getTimeInMillis(), Service.DEFAULT_DATE_PATTERN), paymentArrayList);
            if (overPayment != null && overPayment.getAmount() != 0) {
                this.paymentArrayList.add("", 0, overPayment);
                new OverPaymentDialog(this, ticketToEdit, overPayment) {
                    @Override
                    public void onValid() {
                        this.dismiss();
                        finalizeCash();
                    }
                }.show();
                return;
            }
        }
        finalizeCash();
    }

    /**
     * With at least one movement, it returns the list as a Parcelable under "PAYMENTS" with result
     * code 9868 and finishes; an empty list shows an error alert and keeps the screen open.
     */
    public void finalizeCash() {

        if (this.paymentArrayList.size() > 0) {

            Intent returnIntent = new Intent();
            for (Movement movement : paymentArrayList) {
                // Each payment mean's name gets the advance-payment label appended, so "Cash"
                // becomes "Cash - " followed by that label.
                movement.getPaymentMean().setName(movement.getPaymentMean().getName() + " - "+getString(R.string.audit_add_advance_payment));
            }
            returnIntent.putExtra("PAYMENTS", (Parcelable) paymentArrayList);
            setResult(9868, returnIntent);
            finish();
        } else {
            AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), this, null);
        }

    }

    @Override
    public void _handleBarCode(String barcode) {

        TicketScan ticketScan = new TicketScan(barcode);
        if (ticketScan.analyze()) {

            if (!ticketScan.isExpired()) {
                Movement movement = new Movement(Movement.ACTION_CASH,1, ticketScan.getType(),ticketScan.getAmount(), Tools.now(), serviceDate, barcode, UserLogManager.getInstance().getLog()!=null?UserLogManager.getInstance().getLog().getId():-1);
                this._addMovementToList(movement);
            } else {
                AlertView.showAlert(barcode, getString(R.string.error_invalid_ticket), this, null);
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RequestCodeManager.REQUEST_CODE_ALBERT) {
            new AlbertManager(TakeOrderPaymentActivity.this) {
                @Override
                public void onFinish(Movement run) {
                    Toast.makeText(TakeOrderPaymentActivity.this, R.string.cashflow_success, Toast.LENGTH_SHORT).show();
                    _addMovementToList(run);
                }
            }.postPayment(data, Tools.today());

        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {

            IntentResult scanResult = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, data);


            if (scanResult != null && scanResult.getContents() != null) {
                // handle scan result
                this._handleBarCode(scanResult.getContents());
            }
        }
    }

    @Override
    public void onTransactionDone(TransactionIn transactionIn, TransactionOut transactionOut, int id) {
        if (id>=0) {
            adapterForMovementList.remove(id);
        } else {
            if (transactionIn.getOperation().equals("C")) {
                // The terminal amount is in cents, so "1250" becomes 12.50.
                Movement movement = new Movement(Movement.ACTION_CASH,1, MovementConstant.CREDIT_CARD, Tools.round(Double.valueOf(transactionOut.getAmount())/100, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog()!=null?UserLogManager.getInstance().getLog().getId():-1 );
                _addMovementToList(movement);
            } else if (transactionIn.getOperation().equals("D")) { // refund operation
                Movement movement = new Movement(Movement.ACTION_CASH,1, MovementConstant.CREDIT_CARD, -Tools.round(Double.valueOf(transactionOut.getAmount())/100, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION",  UserLogManager.getInstance().getLog()!=null?UserLogManager.getInstance().getLog().getId():-1 );
                _addMovementToList(movement);
            }
        }
    }
}
