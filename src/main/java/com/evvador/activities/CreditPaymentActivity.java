/*
 * Tops up a client's account. The amount, the client id and a comma-separated product list come
 * from the launching intent and form a CreditTransaction, whose payment list is also the list the
 * movement adapter shows. The user collects the amount through payment-mean tiles, scanned or
 * typed tickets and assets, card-terminal callbacks and AlbertManager results. All of these go
 * through _addMovementToList, which appends to that shared list, and update() then refreshes the
 * totals. Saving needs the collected sum to reach the amount; AddClientCreditTask then posts the
 * transaction and, only on a success code, stores the movements, any overpayment as an advance and
 * the server's balance locally. The other methods rely on fields set in onCreate, which stops
 * early without the credit licence or an open service.
 */
package com.evvador.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.PaymentAdapter;
import com.evvador.adapter.PaymentMeanAdapter;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Asset;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Service;
import com.evvador.datas.TicketScan;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.CreditTransaction;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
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
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.google.zxing.integration.android.IntentIntegrator;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity permettant de recharger un compte client
 */
public class CreditPaymentActivity extends ContextClientActivity implements IngenicoTransactionInterface, CashInterface, BarcodeHandlerInterface {

    public static final String TAG = "CreditPaymentActivity";
    /**
     * Holds the client, the amount, the products and the payments. Its payment list is the one the
     * movement adapter edits, so every movement added or removed through the adapter also changes
     * the payload that AddClientCreditTask serialises.
     */
    private CreditTransaction creditTransaction;
    // list
    private PaymentAdapter adapterForMovementList;
    /**
     * Grid of payment means offered for an advance payment; filled once in onCreate and never
     * changed afterwards.
     */
    private PaymentMeanAdapter adapterForPaymentMeanList;
    private RecyclerView listViewForPaymentMeanList, recyclerViewForCredits;
    // gui
    private Button buttonForMemorize;
    /**
     * textViewforAmountToCash shows the fixed amount to collect; toReceivedValue shows what is
     * still missing, which turns negative once the client has overpaid.
     */
    private TextView textViewforAmountToCash, toReceivedValue;
    /**
     * Date of the service open when the screen started; stamped on every movement created here and
     * on the advance payment.
     */
    private String serviceDate;
    private ScannerManager scanner;

    /**
     * Target amount from the "AMOUNT" extra; never changed afterwards, so every remaining or
     * change figure is computed against it.
     */
    private double amountToCash;
    private Context context;

    /**
     * Passe à true une fois l'initialisation de l'activité terminée
     */
    private boolean INITIAL_ADD;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without the credit licence a dialog is shown and onCreate returns before setContentView,
        // so no view, adapter or transaction below is initialised.
        if (!LicenceManager.hasCreditManagement(context)) {
            new LicenceRestrictedDialog(this, R.string.restricted_credit, true).show();
            return;
        }

        // vérifier si il y a un service opened
        final Service currentService = ServiceManager.getInstance().getCurrent();
        // A credit is dated by the open service, so without one an alert is shown and
        // acknowledging it closes the activity.
        if (currentService == null) {
            new MyAlertDialog(R.string.error, R.string.error_open_service, context, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    finish();
                    return null;
                }
            }).show();
            return;
        }

        setContentView(R.layout.activity_cash);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toReceivedValue = (TextView) findViewById(R.id.toReceivedValue);
        textViewforAmountToCash = (TextView) findViewById(R.id.toCashValue);
        AbsListView listViewForPayment = (AbsListView) findViewById(R.id.list_payments);
        listViewForPaymentMeanList = (RecyclerView) findViewById(R.id.list_payment_mean);
        listViewForPaymentMeanList.setHasFixedSize(true);
        // Payment means are laid out as tiles in three columns.
        GridLayoutManager lLayout = new GridLayoutManager(getApplicationContext(), 3);
        listViewForPaymentMeanList.setLayoutManager(lLayout);
        recyclerViewForCredits = (RecyclerView) findViewById(R.id.historyRecyclerView);
        buttonForMemorize = (Button) findViewById(R.id.saveBtnAction);

        serviceDate = currentService.getDate();
        scanner = new ScannerManager();

        context = this;

        // récupérer les paramètres de la recharge
        Bundle bundle = getIntent().getExtras();
        // The extras bundle must be present; the amount, client id and product string are all read
        // from it.
        amountToCash = bundle.getDouble("AMOUNT");
        long clientId = bundle.getLong("CLIENT");
        String content = bundle.getString("CONTENT");
        String[] products;
        // Splits on commas without parsing, e.g. "12,15,7" gives the three strings "12", "15" and
        // "7".
        products = TextUtils.split(content, ",");
        // renseigner le modèle
        creditTransaction = new CreditTransaction(
                AppSingleton.getInstance().database.clientHelper.getByID(clientId)
                , amountToCash
                , products
                , new PaymentArrayList());

        getSupportActionBar().setTitle(creditTransaction.getClient().toString());
        getSupportActionBar().setSubtitle(R.string.client_credit);

        if (recyclerViewForCredits != null) {
            recyclerViewForCredits.setLayoutManager(new LinearLayoutManager(this));
        }
        if (buttonForMemorize != null) {
            // On this screen the save button of the shared layout is hidden, so payment is
            // confirmed through the save menu item or the pay button instead.
            buttonForMemorize.setVisibility(View.GONE);
        }

        // remplir la liste des moyens de paiement
        adapterForPaymentMeanList = new PaymentMeanAdapter(this, creditTransaction.getClient(), new ArrayList<PaymentMean>());
        // ajouter à la liste Movement
        adapterForMovementList = new PaymentAdapter(this, this, this, creditTransaction.getPayments());

        // moyens de paiement disponibles pour un acompte
        adapterForPaymentMeanList.getList().addAll(MovementConstant.getStaticforAdvancePayment(this) );

        // Only the means returned by MovementConstant.getStaticforAdvancePayment are offered here.
        listViewForPaymentMeanList.setAdapter(adapterForPaymentMeanList);

        // A tile click is ignored while the card terminal is handling a transaction. The asset
        // tile asks for a barcode; any other tile opens a PaymentMeanDialog pre-filled with the
        // remaining amount, e.g. 50 to collect with 30 already listed pre-fills 20.
        ItemClickSupport.addTo(listViewForPaymentMeanList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View itemView) {
                // si ingenico en cours, on ne peut pas cliquer ( //TODO gérer le cas où l'on annule la transaction via l'Ingenico)
                if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.INGENICO.getId() && PrintService.ingenico.getDevice() != null && PrintService.ingenico.isHandlingTransaction)
                    return;


                // Assets need their own licence; a typed code then follows exactly the same path
                // as a scanned one through _handleBarCode.
                if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.ASSET.getId()) {
                    if (!LicenceManager.hasAssetManagement(context)) {
                        new LicenceRestrictedDialog(CreditPaymentActivity.this, R.string.restricted_assets).show();
                        return;
                    }
                    // entrez le code barre de l'avoir
                    new PromptDialog(CreditPaymentActivity.this, R.string.barcode, "", InputType.TYPE_CLASS_NUMBER, 0) {
                        @Override
                        public boolean onOkClicked(String name) {
                            _handleBarCode(name);
                            return true;
                        }
                    }.show();
                } else {
                    // le montant du moyen de paiement
                    double amount = Tools.round(amountToCash - adapterForMovementList.getSum(), 2);
                    // créer un mouvement par défaut sur le moyen de paiement choisi
                    final Movement movement = new Movement(Movement.ACTION_CASH
                            , 1
                            , adapterForPaymentMeanList.getList().get(position).clone()
                            , amount
                            , Tools.now()
                            , serviceDate
                            , ""
                            , UserLogManager.getInstance().getLog().getId());
                    // devise par défaut de l'application
                    movement.setnCurrency(MyCurrency.getSymbol(getApplicationContext()));

                    // afficher la boite de dialogue permettant de valider le paiement
                    new PaymentMeanDialog(CreditPaymentActivity.this, movement, amount, -1, INITIAL_ADD) {
                        @Override
                        public void onRemove(int index) {
                            if (index > 0)
                                adapterForMovementList.remove(index);
                        }

                        @Override
                        public void onValid(Movement movement, boolean confirm_edit) {
                            onValidation(movement, confirm_edit);
                        }
                    }.show();
                }
            }

        });

        // A short click and a long click both ask for confirmation before removing the movement at
        // that position.
        listViewForPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapterForMovementList.confirmDelete(position);
            }
        });
        listViewForPayment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapterForMovementList.confirmDelete(position);
                return true;
            }
        });
        listViewForPayment.setAdapter(adapterForMovementList);
        listViewForPayment.setEmptyView(findViewById(R.id.empty_cash_list));

        // The first refresh runs with an empty list, so the remaining amount shown equals the full
        // amount.
        update();

        // Set only after the first refresh, so every PaymentMeanDialog opened by a tile click
        // receives true.
        INITIAL_ADD = true;

    }

    /**
     * Retourne l'objet porteur des données nécessaires à l'envoi vers le cloud
     *
     * @return {@link CreditTransaction} la transaction contenue par l'activité
     */
    public CreditTransaction getCreditTransaction() {
        // Used by AddClientCreditTask both to build the JSON payload and to read the client's ids
        // and credit.
        return creditTransaction;
    }

    /**
     * Lors de la confirmation d'un moyen de paiement
     *
     * @param movement le mouvement associé au moyen de paiement
     * @param confirm_edit ajout / édition
     */
    private void onValidation(Movement movement, boolean confirm_edit) {
        // With confirm_edit true the dialog changed a movement already in the list, so only the
        // display needs refreshing; a new movement instead goes through _addMovementToList and its
        // checks.
        if (confirm_edit)
            update();
        else
            _addMovementToList(movement);
    }

    /**
     * Common entry for every new movement: tiles, tickets, assets, card terminal and
     * AlbertManager. A movement of exactly 0.0 is refused. Others are inserted at index 0 without
     * sorting. Returns true when the movement stays in the list.
     */
    public boolean _addMovementToList(final Movement payment) {
        // ne pas pouvoir insérer un mouvement de montant 0
        if (payment.getAmount() == 0.0)
            return false;
        // insérer à l'index 0 (pas de tri)
        adapterForMovementList.getList().add("", 0, payment);
        // vérifier que le fond de caisse permet de rendre la monnaie
        if (payment.getPaymentMean().getId() == MovementConstant.CASH.getId() && CashFundHelper.isEnable(CreditPaymentActivity.this)) {
            // The movement is already in the list, so getChange() includes it. With a fund of 5,
            // 50 to collect and a cash movement of 60: change = 5 + (50 − 60) = −5, so the alert
            // shows and its callback removes the movement again. This check applies only to cash,
            // and only when the cash-fund feature is enabled.
            final double amountA = AppSingleton.getInstance().database.cashFundHelper.get();
            double change = amountA + getChange();
            if (change < 0) {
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
        // Reached only when the movement is kept; refreshes the list, the totals and the menu.
        update();
        return true;
    }

    /**
     * Mettre à jour le montant à recevoir
     */
    @Override
    public void update() {
        // The adapter works on the shared payment list, so it is notified first; the sum read
        // below then matches what is displayed.
        adapterForMovementList.notifyDataSetChanged();
        // afficher le montant à encaisser
        String amountAsString = Tools.roundDecimals(this, amountToCash) + MyCurrency.getSymbol(this);
        textViewforAmountToCash.setText(amountAsString);

        // afficher la différence entre le montant total à encaisser et le montant de la liste
        double difference = Tools.round(amountToCash - adapterForMovementList.getSum(), 2);
        // Rounded to two decimals before display, e.g. 50 to collect with 35 listed shows 15
        // followed by the currency symbol, and 60 listed shows −10.
        String reste = Tools.roundDecimals(this, difference) + MyCurrency.getSymbol(this);
        toReceivedValue.setText(reste);

        // Makes Android call onPrepareOptionsMenu again, so item visibility follows the current
        // state.
        invalidateOptionsMenu();
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource is shared with the cash screen. The cash-drawer item stays only when
        // its preference is true (default false), while the order, scan and split items are always
        // hidden. Each lookup is null-checked in case the item is absent.
        if (menu.findItem(R.id.menu_cash_drawer) != null && !LocalPreferenceManager.getInstance(this).getBoolean("preference_enable_cash_drawer", false)) {
            menu.findItem(R.id.menu_cash_drawer).setVisible(false);
        }

        if (menu.findItem(R.id.menu_client_order) != null) {
            menu.findItem(R.id.menu_client_order).setVisible(false);
        }
        if (menu.findItem(R.id.menu_edit_order) != null) {
            menu.findItem(R.id.menu_edit_order).setVisible(false);
        }
        if (menu.findItem(R.id.menu_print_order) != null) {
            menu.findItem(R.id.menu_print_order).setVisible(false);
        }
        if (menu.findItem(R.id.menu_scan) != null) {
            menu.findItem(R.id.menu_scan).setVisible(false);
        }
        if (menu.findItem(R.id.menu_split) != null) {
            menu.findItem(R.id.menu_split).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cash, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // Saving applies the same completeness check as the pay button.
            case R.id.menu_save_payment:
                _executeCash(false);
                return true;
            // The scan result comes back in onActivityResult under IntentIntegrator.REQUEST_CODE.
            case R.id.menu_scan:
                // afficher l'activity de scan manuellement
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.setCaptureActivity(MyCaptureActivity.class);
                scanIntegrator.setBeepEnabled(true);
                scanIntegrator.setOrientationLocked(true);
                scanIntegrator.initiateScan();
                return true;
            case R.id.menu_cash_drawer:
                // ouvrir le tiroir-caisse
                AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, ticketToEdit, true);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Calculer la différence entre la liste et le montant à encaisser
     * @return la différence
     */
    private double getChange() {
        // A positive result means money is still missing, a negative one means overpayment.
        // Rounding to cents keeps floating-point residue from leaving a tiny non-zero balance.
        return Tools.round(amountToCash - adapterForMovementList.getSum(), 2);
    }

    /**
     * Méthode appelée par le bouton
     * @param view le bouton paiement
     */
    public void _executeCash(View view) {
        // The single View parameter matches the signature Android requires for a handler bound
        // through a layout's onClick attribute.
        _executeCash(false);
    }


    private void _executeCash(boolean printedEmailed) {
        // comparer le montant à encaisser et le montant de la liste
        double differenceBetweenListAndAmount = getChange();
        // Zero (exact payment) and negative (overpayment) both pass. For example, 50 collected
        // with 60 gives −10, which is handed to the task.
        if (differenceBetweenListAndAmount > 0) {
            AlertView.showError(R.string.incomplete_payment, this);
            return;
        }
        // The difference is captured here and used when the server answers, even if the list
        // changes in between.
        new AddClientCreditTask(differenceBetweenListAndAmount).execute();

    }

    @Override
    public void _handleBarCode(String content) {
        // content peut venir du scan ou de la saisie manuelle
        final TicketScan ticketScan = new TicketScan(content);
        // The content is first tried as a ticket; if it does not parse as one, it is looked up as
        // an asset reference. A valid, unexpired ticket adds a movement of its own type and
        // amount, with the raw content as reference.
        if (ticketScan.analyze()) {
            // c'est un ticket scanné
            if (!ticketScan.isExpired())
                _addMovementToList(new Movement(Movement.ACTION_CASH, 1, ticketScan.getType(), ticketScan.getAmount(), Tools.now(), serviceDate, content, UserLogManager.getInstance().getLog().getId()));
            else
                AlertView.showAlert(content, getString(R.string.error_invalid_ticket), this, null);
        } else {
            // c'est un avoir utilisée via la création de CodeBarre
            final Asset asset = AppSingleton.getInstance().database.assetHelper.getAsset(content);
            // Checks run in order: used, then expired (unless private to another point of sale),
            // then privacy. An asset private to another point of sale is therefore refused as not
            // authorised whether or not it has expired.
            if (asset != null) {
                if (!LicenceManager.hasAssetManagement(context)) {
                    new LicenceRestrictedDialog(this, R.string.restricted_assets).show();
                    return;
                }
                // cet avoir existe
                if (asset.isUsed())
                    AlertView.showAlert(content, getString(R.string.asset_used), this, null);
                else if (asset.isExpired(serviceDate) && !(asset.getPrivacy() == 1 && asset.getPointOfSale() != MyApplication.INFORMATIONS.getId()))
                    AlertView.confirmAlert(R.string.accept, R.string.deny, getString(R.string.error), getString(R.string.asset_expired), this, new Callable<Void>() {
                        // Accepting an expired asset requires permission 17. A user without it
                        // must get another user to authorise through LogDialog, and the movement
                        // is then attributed to that authorising log rather than the current one.
                        @Override
                        public Void call() throws Exception {
                            if (UserLogManager.getInstance().getLog() != null && ! UserLogManager.getInstance().getLog().hasPermission(17)) {
                                new LogDialog(CreditPaymentActivity.this, getString(R.string.error_authorization_log), 17) {
                                    @Override
                                    public void onValid(UserLog log) {
                                        dismiss();
                                        _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), serviceDate, asset.getReference(), log.getId()));
                                    }
                                    @Override
                                    public void onCancel() {
                                        dismiss();
                                    }
                                }.show();
                            } else {
                                // Falls back to −1 as the log id when no user log is active.
                                _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), serviceDate, asset.getReference(), UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1));
                            }
                            return null;
                        }
                    }, null);
                else {
                    // si l'avoir n'a pas le même SITE que le service en cours, afficher un message d'erreur
                    if (asset.getPrivacy() == 1 && asset.getPointOfSale() != MyApplication.INFORMATIONS.getId())
                        AlertView.showAlert(content, getString(R.string.asset_not_authorized), this, null);
                    else
                    // utiliser l'avoir
                        _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), serviceDate, asset.getReference(), UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1));
                }

            } else
                AlertView.showAlert(content, getString(R.string.asset_not_found), this, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs an error-level entry, then lets AlbertManager turn the returned data into a
        // movement dated today, which is added through the common path.
        if (requestCode == RequestCodeManager.REQUEST_CODE_ALBERT) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "requestCode == RequestCodeManager.REQUEST_CODE_ALBERT");
            (new AlbertManager(this) {
                @Override
                public void onFinish(Movement movement) {
                    _addMovementToList(movement);
                }
            }).postPayment(data, Tools.today());
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // récupérer le résultat du scan du QRCode
            IntentResult scanResult = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, data);
            // Nothing happens when the scan returns no contents, for example when it is cancelled.
            if (scanResult != null && scanResult.getContents() != null) {
                _handleBarCode(scanResult.getContents());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTransactionDone(TransactionIn transactionIn, TransactionOut transactionOut, int index) {
        // A non-negative index means the terminal acted on a movement already listed, which is
        // removed. Otherwise the amount arrives in cents: "1250" becomes 12.50 for operation "C"
        // and −12.50 for "D". Any other operation adds nothing.
        if (index >= 0) {
            // retirer l'ancienne transaction
            adapterForMovementList.remove(index);
        } else {
            // si création d'un mouvement crédit
            if (transactionIn.getOperation().equals("C"))
                _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, Tools.round(Double.valueOf(transactionOut.getAmount()) / 100, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog().getId()));
            else if (transactionIn.getOperation().equals("D"))
                _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, -Tools.round(Double.valueOf(transactionOut.getAmount()) / 100, 2), Tools.now(), serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog().getId()));
            // sinon => annulation
        }
    }

    /**
     * Task envoyant la recharge du compte client vers le cloud, puis enregistrant les paiements en base
     */
    private class AddClientCreditTask extends AsyncTask<JSONObject, Void, JSONObject> {

        public static final String TAG = "AddClientCreditTask";
        private ProgressDialog progressDialog;
        /**
         * POST fields, built on the UI thread in onPreExecute and read in doInBackground.
         */
        private ContentValues nvps; // POST
        private double differenceBetweenListAndAmount;

        /**
         * Receives the difference computed by _executeCash, which is always zero or negative.
         */
        private AddClientCreditTask(double differenceBetweenListAndAmount) {
            this.differenceBetweenListAndAmount = differenceBetweenListAndAmount;
            progressDialog = new ProgressDialog(CreditPaymentActivity.this, getString(R.string.is_handling));

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sends the login, the ADD action, the client_credit type, the device prefix (default
            // 1) and the serialised transaction.
            nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put("action", Synchronization.ADD);
            nvps.put("type", "client_credit");
            nvps.put("code_device", LocalPreferenceManager.getInstance(context).getInteger("prefix", 1));
            nvps.put("credit_transaction", getCreditTransaction().writeJSON().toString());
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Runs off the UI thread; onPostExecute treats a null result as a connection error.
            return (new MyHttpConnection(CreditPaymentActivity.this).launchURLRequest("https://www.pos-vendor.example/api.php", nvps));
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A JSONException, for example a missing key, is only logged; the progress dialog is
            // already gone, no message is shown and the activity stays open.
            try {
                if (result != null) {

                    // Only code 1 counts as success; any other code shows the server's message and
                    // leaves the activity open so the user can try again.
                    if (result.getInt("code") == 1) {
                        // si l'insertion s'est bien passée

                        if (differenceBetweenListAndAmount < 0) {
                            // An overpayment becomes an advance payment holding one client-account
                            // movement of the surplus. For example, a difference of −10 gives a
                            // movement of 10, stored right away with id −99L.
                            AdvancePayment advancePayment = new AdvancePayment(-99L
                                    , getCreditTransaction().getClient().getId()
                                    , getCreditTransaction().getClient().getCloudId()
                                    , getCreditTransaction().getClient().getCreditAmount()
                                    , serviceDate
                                    , Tools.now()
                                    , false
                                    , new PaymentArrayList());
                            // créer un mouvement de type client à partir de la difference
                            advancePayment.getPayments().add(new Movement(Movement.ACTION_CASH
                                    , 1
                                    , MovementConstant.CLIENT_ACCOUNT
                                    , -differenceBetweenListAndAmount
                                    , Tools.now()
                                    , serviceDate
                                    , ""
                                    , UserLogManager.getInstance().getLog().getId()));

                            // enregistrer dans la foulée en base
                            AdvancePayment.create(CreditPaymentActivity.this, advancePayment);
                        }

                        // enregistrer les movements en base
                        for (Movement movement:getCreditTransaction().getPayments()) {
                            // Each movement is stored locally with −99L as owner id and marked
                            // synchronised, since the server already received it in the payload.
                            // The client's local credit is then overwritten with the server's
                            // money_balance.
                            movement.setId(AppSingleton.getInstance().database.paymentHelper.insert(CreditPaymentActivity.this, -99L, movement, true));
                            AppSingleton.getInstance().database.paymentHelper.setSync(movement.getId());
                        }

                        // mettre à jour le solde du client en base
                        AppSingleton.getInstance().database.clientHelper.setCredit(getCreditTransaction().getClient().getId(), result.getDouble("money_balance"));

                        // ouvrir le tiroir-caisse
                        AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, null, true);

                        // afficher un message de confirmation et fermer l'activité
                        Toast.makeText(CreditPaymentActivity.this, result.getString("message"), Toast.LENGTH_LONG).show();

                        // The activity closes only after everything is stored, the cash drawer has
                        // been opened and the server's message has been shown.
                        finish();

                    } else {
                        // The server's own message explains the refusal; the payments stay listed.
                        AlertView.showAlert(getString(R.string.error),result.getString("message"), CreditPaymentActivity.this, null);
                    }
                }
                else
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_internet_ok), CreditPaymentActivity.this, null);
            } catch (JSONException e) {
                // journaliser l'erreur
                AppSingleton.getInstance().database.logCatHelper.insert_E("AddClientCreditTask", "JSONException : " + e.getMessage());
            }

        }

    }
}
