/*
 * Records an advance payment for one client, whose id arrives in the intent extras under "CLIENT".
 * The user adds movements by tapping a payment mean, scanning a ticket, or through card-terminal
 * and AlbertManager callbacks, and the running total is shown. Every new movement, whatever its
 * source, goes through _addMovementToList, which drops zero amounts and calls update to refresh
 * the list, the total and the options menu. finalizeCash creates the payment record while its id
 * is not yet positive, then runs SyncAdvancePaymentTask, which returns the payment id to the
 * caller and closes the screen.
 */
package com.evvador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.PaymentAdapter;
import com.evvador.adapter.PaymentMeanAdapter;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Service;
import com.evvador.datas.TicketScan;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._AdvancePaymentSync;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.RequestCodeManager;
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
import java.util.concurrent.Callable;

/**
 * Serves as the callback target for terminal transactions, cash updates and barcode reads, and is
 * passed three times to PaymentAdapter for those roles.
 */
public class AdvancePaymentActivity extends ContextClientActivity implements IngenicoTransactionInterface, CashInterface, BarcodeHandlerInterface {

    public static final String TAG = "AdvancePaymentActivity";

    /**
     * Built in onCreate from the client's ids and credit amount, with id -99 and an empty payment
     * list; finalizeCash checks its id and SyncAdvancePaymentTask returns that id to the caller.
     */
    private AdvancePayment advancePayment;
    private Context context;

    private PaymentAdapter adapterForMovementList;

    private LinearLayout toReceivedLayout, cardviewOverView;
    private TextView toReceivedLabel;
    private TextView textViewforAmountToCash;
    private RecyclerView listViewForPaymentMeanList;
    private PaymentMeanAdapter adapterForPaymentMeanList;
    private ProgressDialog progressDialog;

    /**
     * Date of the open service, put on each Movement this class constructs itself.
     */
    private String serviceDate;

    /**
     * Set to true only at the end of onCreate and never reset here, so every PaymentMeanDialog
     * opened by a tap receives true.
     */
    private boolean INITIAL_ADD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without the licence feature, the restricted dialog is shown and onCreate returns before
        // any layout is set.
        if (!LicenceManager.hasAdvancePaymentManagement(context)) {
            new LicenceRestrictedDialog(this, R.string.restricted_advancepayment, true).show();
            return;
        }

        Service service = ServiceManager.getInstance().getCurrent();
        // With no open service there is no date to stamp movements with, so an error dialog is
        // shown whose confirm action closes the activity.
        if (service == null) {
            Callable yesAction = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    finish();
                    return null;
                }
            };

            MyAlertDialog myAlertDialog = new MyAlertDialog(R.string.error, R.string.error_open_service, context, yesAction);
            myAlertDialog.show();

            return;
        }

        // Reuses the cash screen layout and menu; the parts that do not apply to advance payments
        // are hidden below and in onPrepareOptionsMenu.
        setContentView(R.layout.activity_cash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toReceivedLabel = (TextView) findViewById(R.id.toReceivedLabel);
        textViewforAmountToCash = (TextView) findViewById(R.id.toCashValue);

        AbsListView listViewForMovementList = (AbsListView) findViewById(R.id.list_payments);
        listViewForPaymentMeanList = (RecyclerView) findViewById(R.id.list_payment_mean);

        listViewForPaymentMeanList = (RecyclerView) findViewById(R.id.list_payment_mean);
        listViewForPaymentMeanList.setHasFixedSize(true);

        // Payment means are laid out in a grid of three columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        listViewForPaymentMeanList.setLayoutManager(mLayoutManager);

        toReceivedLayout = (LinearLayout) findViewById(R.id.toReceivedLayout);
        cardviewOverView = (LinearLayout) findViewById(R.id.cardview_overView);

        progressDialog = new ProgressDialog(this, null);
        serviceDate = service.getDate();

        // retrieve client from Bundle
        long clientId = getIntent().getExtras().getLong("CLIENT");
        // The client is looked up in the local database by the id passed in the extras.
        Client client = AppSingleton.getInstance().database.clientHelper.getByID(clientId);
        if (client.getCloudId() <= 0) {
            // error, can't add a payment to an non synchronized client
            finish();
        }

        // The client's credit amount is captured here once, when the screen opens.
        advancePayment = new AdvancePayment(-99, client.getId(), client.getCloudId(), client.getCreditAmount(), serviceDate, Tools.now(), false, new PaymentArrayList());

        getSupportActionBar().setTitle(client.toString() + " / " + client.getAccountText(this));
        getSupportActionBar().setSubtitle(getString(R.string.client_do_advance_payment));
        toReceivedLabel.setText(R.string.remaining);

        // hide overview from normal cash display
        if (cardviewOverView != null) {
            cardviewOverView.setVisibility(View.GONE);
        }

        // The adapter starts with an empty list, which _initializeMovementList then fills in place
        // through getList().
        adapterForPaymentMeanList = new PaymentMeanAdapter(this, client, new ArrayList<PaymentMean>());
        //noinspection unchecked
        adapterForMovementList = new PaymentAdapter(this, this, this, advancePayment.getPayments());

        // Must run before the adapter is attached so the grid shows the full set of means on first
        // layout.
        _initializeMovementList(adapterForPaymentMeanList.getList());

        // Set the adapter to the listView
        listViewForPaymentMeanList.setAdapter(adapterForPaymentMeanList);

        ItemClickSupport.addTo(listViewForPaymentMeanList).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    // Taps on the card-terminal entry are ignored while a terminal device is
                    // attached and already handling a transaction. Any other tap opens a
                    // PaymentMeanDialog on a new movement with amount 0.
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                        // ingenico is handling : do nothing
                        if ((adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.INGENICO.getId())
                                && (PrintService.ingenico.getDevice() != null)
                                && (PrintService.ingenico.isHandlingTransaction)) return;

                        // else : normal handling
                        Movement m = new Movement(Movement.ACTION_CASH, 1, adapterForPaymentMeanList.getList().get(position).clone(), 0, Tools.now(), serviceDate, "", UserLogManager.getInstance().getLog().getId());
                        // The movement is built on a clone of the tapped payment mean, and it gets
                        // the currency symbol before the dialog shows it.
                        m.setnCurrency(MyCurrency.getSymbol(getApplicationContext()));

                        PaymentMeanDialog dialog = new PaymentMeanDialog(AdvancePaymentActivity.this, m, 0, -1, INITIAL_ADD) {
                            @Override
                            public void onRemove(int movementId) {
                                // Only positive movement ids are passed to the adapter for
                                // removal.
                                if (movementId > 0)
                                    adapterForMovementList.remove(movementId);
                            }

                            @Override
                            public void onValid(Movement m, boolean editionMode) {
                                // Routes the dialog's result: an edited movement only needs a
                                // refresh, a new one must be added.
                                onValidation(m, editionMode);
                            }
                        };
                        dialog.show();
                    }
                }
        );

        // A short tap and a long press on a recorded movement both ask for confirmation before
        // deleting it.
        listViewForMovementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                adapterForMovementList.confirmDelete(position);
            }
        });

        listViewForMovementList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int pos, long id) {
                adapterForMovementList.confirmDelete(pos);
                return true;
            }
        });

        // Set the adapter to the listView
        listViewForMovementList.setAdapter(adapterForMovementList);
        listViewForMovementList.setEmptyView(findViewById(R.id.empty_cash_list));

        // Shows the initial total of 0 and prepares the menu before any movement exists.
        update();

        INITIAL_ADD = true;
    }

    /**
     * Rebuilds the payment means in the given list in place. The advance-payment means come first,
     * then one terminal entry is put at the head: the AlbertManager entry when the manufacturer
     * matches its device constant, otherwise the card-terminal entry when a terminal device is
     * attached. At most one of the two is added.
     */
    public void _initializeMovementList(ArrayList<PaymentMean> list) {

        // clear list
        list.clear();

        // add specific for payment to be done
        list.addAll(0, MovementConstant.getStaticforAdvancePayment(this));

        if (Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)) {
            list.add(0, MovementConstant.AEVI_PAYMENT);
        }
        else if (PrintService.ingenico.getDevice() != null) {
            list.add(0, MovementConstant.INGENICO);
        }
    }

    /**
     * Called only from the dialog's onValid.
     */
    private void onValidation(Movement m, boolean editionMode) {
        if (editionMode)
            this.update();
        else
            this._addMovementToList(m);
    }

    /**
     * Leaves without saving; movements not yet finalized are discarded with the activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns false and changes nothing when the amount is exactly 0. Any other amount, including
     * a negative refund, is added to the adapter's list and the screen is refreshed.
     */
    public boolean _addMovementToList(Movement movement) {

        if (movement.getAmount() == 0) {
            // empty amount : nothing added
            return false;
        }

        // add movement
        adapterForMovementList.getList().add("", 0, movement);

        update();

        return true;
    }

    /**
     * The remaining-amount row is always hidden here, and the total shown is the adapter's sum
     * with the currency symbol appended.
     */
    @Override
    public void update() {
        adapterForMovementList.notifyDataSetChanged();

        toReceivedLayout.setVisibility(View.GONE);

        // full sum
        textViewforAmountToCash.setText(Tools.roundDecimals(this, adapterForMovementList.getSum()) + MyCurrency.getSymbol(this));

        // Forces onPrepareOptionsMenu to run again, so menu visibility follows the current state.
        invalidateOptionsMenu();
    }

    /**
     * The cash drawer item is shown only when the "preference_enable_cash_drawer" preference is
     * on. The order, print, scan and split items are hidden in every case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // cash drawer ?
        if (menu.findItem(R.id.menu_cash_drawer) != null && !LocalPreferenceManager.getInstance(this).getBoolean("preference_enable_cash_drawer", false))
            menu.findItem(R.id.menu_cash_drawer).setVisible(false);

        if (menu.findItem(R.id.menu_client_order) != null)
            menu.findItem(R.id.menu_client_order).setVisible(false);

        if (menu.findItem(R.id.menu_edit_order) != null)
            menu.findItem(R.id.menu_edit_order).setVisible(false);

        if (menu.findItem(R.id.menu_print_order) != null)
            menu.findItem(R.id.menu_print_order).setVisible(false);

        if (menu.findItem(R.id.menu_scan) != null)
            menu.findItem(R.id.menu_scan).setVisible(false);

        if (menu.findItem(R.id.menu_split) != null)
            menu.findItem(R.id.menu_split).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cash, menu);
        return true;
    }

    /**
     * Home leaves without saving, save runs finalizeCash, scan starts a capture with
     * MyCaptureActivity whose result comes back in onActivityResult, and the cash drawer item
     * sends a CASH_DRAWER job with the inherited ticketToEdit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_save_payment) {
            finalizeCash();
            return true;
        } else if (id == R.id.menu_scan) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setCaptureActivity(MyCaptureActivity.class);
            integrator.setBeepEnabled(true);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
            return true;
        } else if (id == R.id.menu_cash_drawer) {
            // open cash drawer
            AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, ticketToEdit, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so a layout can bind it as a click handler; it does the same thing as the save
     * menu item.
     */
    public void _executeCash(View view) {
        finalizeCash();
    }

    /**
     * The id starts at -99, so the first call creates the record locally. If that fails, an alert
     * asks to retry and nothing is sent. Once the id is positive, later calls skip creation and go
     * straight to the sync task.
     */
    public void finalizeCash() {

        if ((advancePayment.getId() <= 0) && (!AdvancePayment.create(this, advancePayment))) {
            AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), this, null);
        }
        else {
            SyncAdvancePaymentTask addPaymentsTask = new SyncAdvancePaymentTask();
            addPaymentsTask.execute();
        }
    }

    /**
     * A ticket that fails analyze is ignored without a message. An expired ticket raises an alert.
     * A valid one becomes a cash movement with the ticket's type and amount, and the raw scan text
     * is kept as its label.
     */
    @Override
    public void _handleBarCode(String contents) {
        // read
        TicketScan ticket = new TicketScan(contents);
        if (ticket.analyze()) {
            if (!ticket.isExpired()) {
                Movement movement = new Movement(Movement.ACTION_CASH, 1, ticket.getType(), ticket.getAmount(), Tools.now(), serviceDate, contents, UserLogManager.getInstance().getLog().getId());
                _addMovementToList(movement);
            }
            else
                AlertView.showAlert(contents, this.getString(R.string.error_invalid_ticket), this, null);
        }
    }

    /**
     * Terminal results are posted with today's date, and AlbertManager calls back onFinish with
     * the resulting movement. Scanner results go through _handleBarCode only when they carry
     * contents.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_ALBERT: payment terminal result
        if (requestCode == RequestCodeManager.REQUEST_CODE_ALBERT) {
            new AlbertManager(this) {
                @Override
                public void onFinish(Movement movement) {
                    Toast.makeText(AdvancePaymentActivity.this, R.string.cashflow_success, Toast.LENGTH_SHORT).show();
                    _addMovementToList(movement);
                }
            }.postPayment(data, Tools.today());
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, data);
            if ((result != null) && (result.getContents() != null)) {
                _handleBarCode(result.getContents());
            }
        }
    }

    /**
     * A non-negative position removes that row from the list. Otherwise the operation code decides
     * the sign: "C" adds a positive card movement and "D" a negative one. The amount arrives in
     * hundredths, so "1250" becomes 12.5 after dividing by 100 and rounding to two decimals. Any
     * other code adds nothing.
     */
    @Override
    public void onTransactionDone(TransactionIn transactionIn, TransactionOut transactionOut, int position) {
        // remove placeholder
        if (position >= 0) {
            adapterForMovementList.remove(position);
        }
        else if (transactionIn.getOperation().equals("C")) { // DEBIT
            Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, Tools.round(Double.valueOf(transactionOut.getAmount()) / 100.0, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog().getId());
            _addMovementToList(movement);
        }
        else if (transactionIn.getOperation().equals("D")) // REFUND
        {
            Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, -Tools.round(Double.valueOf(transactionOut.getAmount()) / 100.0, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog().getId());
            _addMovementToList(movement);
        }
    }

    /**
     * Sends the advance payment to the server on a worker thread while a progress dialog blocks
     * the screen.
     */
    private class SyncAdvancePaymentTask extends AsyncTask<Void, Void, Boolean> {
        public static final String TAG = "SyncAdvancePaymentTask";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MyHttpConnection client = new MyHttpConnection(AdvancePaymentActivity.this);
            return _AdvancePaymentSync.add(context, client, advancePayment);
        }

        /**
         * Dismisses the dialog, returns the advance payment id under "ADVANCE_PAYMENT" with result
         * code 9868, and closes the activity.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // disable dialog
            progressDialog.dismiss();

            Intent output = new Intent();
            output.putExtra("ADVANCE_PAYMENT", advancePayment.getId());
            setResult(9868, output);

            finish();
        }
    }
}
