package com.evvador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Xml;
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
import com.evvador.activities_procedure.MovementProcedure;
import com.evvador.adapter.PaymentAdapter;
import com.evvador.adapter.PaymentMeanAdapter;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Asset;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.TicketScan;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.datas.payment.ApetizScan;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.ScInvoiceDialog;
import com.evvador.dialogs.SplitNoteDialog;
import com.evvador.http.ApetizSoapHelper;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.BarCodeScannerIntent;
import com.evvador.tools.IntentResult;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.CustomerDisplayFragment;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SnackBarWrapper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This screen pays a note. It shows the payment means and the payments already taken, and it
 * cashes or memorizes the note. It also receives card terminal results, cash events and scanned
 * codes.
 */
public class MovementActivity extends ContextClientActivity implements IngenicoTransactionInterface, CashInterface, BarcodeHandlerInterface {
    public static final String TAG = "MovementActivity";

    public static final String AUTO_PRINT = "AUTO_PRINT";
    /**
     * This is the column count of the payment mean grid.
     */
    public static final int COLUMNS = 3;

    private RecyclerView listViewForPaymentMeanList;
    private TextView textViewforAmountToCash;
    private PaymentMeanAdapter adapterForPaymentMeanList;
    private PaymentAdapter adapterForMovementList;
    private AbsListView listViewForMovementList;
    private Bundle getExtras;
    private Context context;
    private LinearLayout linearLayoutForOverView;
    private LinearLayout cardviewOverView;
    private LinearLayout toReceivedLayout;
    private LinearLayout layoutSplitNote;
    private TextView toReceivedValue;
    private Button buttonForCash;
    private Button buttonForMemorize;
    private MovementProcedure paymentProcedure;
    private double amountToCash;
    private boolean INITIAL_ADD;
    private ScInvoiceDialog overViewDialog;
    private ScannerManager scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toReceivedValue = findViewById(R.id.toReceivedValue);
        textViewforAmountToCash = findViewById(R.id.toCashValue);
        listViewForMovementList = findViewById(R.id.list_payments);
        listViewForPaymentMeanList = findViewById(R.id.list_payment_mean);
        listViewForPaymentMeanList.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), COLUMNS);
        listViewForPaymentMeanList.setLayoutManager(gridLayoutManager);
        linearLayoutForOverView = findViewById(R.id.layout_overView);
        toReceivedLayout = findViewById(R.id.toReceivedLayout);
        buttonForCash = findViewById(R.id.cashBtnAction);
        cardviewOverView = findViewById(R.id.cardview_overView);
        buttonForMemorize = findViewById(R.id.saveBtnAction);
        layoutSplitNote = findViewById(R.id.layoutSplitNote);
        paymentProcedure = new MovementProcedure(this);
        scanner = new ScannerManager();
        getExtras = getIntent().getExtras();

        ItemClickSupport.addTo(listViewForPaymentMeanList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                long id = adapterForPaymentMeanList.getList().get(position).getId();
                // A credit payment is refused once the note's level is above PAYABLE.
                if (ticketToEdit != null && (ticketToEdit.getLevel() > Note.PAYABLE && adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.CREDIT_CLIENT.getId())) {
                    // a note payed partially can't be credit
                    return;
                } else if (id == MovementConstant.INGENICO.getId() && PrintService.ingenico.getDevice() != null && PrintService.ingenico.isHandlingTransaction) {
                    // terminal déjà occupé par une transaction
                    return;
                } else if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.ASSET.getId()) {
                    // on check si les bons cadeaux sont authorisés par la licence
                    if (!LicenceManager.hasAssetManagement(context)) {
                        new LicenceRestrictedDialog(MovementActivity.this, R.string.restricted_assets).show();
                        return;
                    }

                    // The entered text follows the same path as a scanned barcode.
                    new PromptDialog(MovementActivity.this, R.string.barcode, "", 2, 0) {
                        @Override
                        public boolean onOkClicked(String text) {
                            _handleBarCode(text);
                            return true;
                        }
                    }.show();
                    return;
                } else if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.APETIZ.getId()) {
                    Tools.takePhoto(MovementActivity.this);
                    return;
                } else if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.CLIENT_ACCOUNT.getId()) {
                    // on check si les paiement avance sont authorisés par la licence
                    if (!LicenceManager.hasAdvancePaymentManagement(context)) {
                        new LicenceRestrictedDialog(MovementActivity.this, R.string.restricted_advancepayment).show();
                        return;
                    }
                } else if (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.CREDIT_CLIENT.getId()) {
                    // on check si les crédits sont authorisés par la licence
                    if (!LicenceManager.hasCreditManagement(context)) {
                        new LicenceRestrictedDialog(MovementActivity.this, R.string.restricted_credit).show();
                        return;
                    }
                }

                // This amount is preset in the dialog: a 45.00 total with 12.50 already paid gives
                // 32.50.
                double remains = Tools.round(amountToCash - adapterForMovementList.getSum(), 2);
                final String dateBilled = ticketToEdit.serviceDate;
                // si on utilise les avances client ou si on met en crédit
                if (ticketToEdit.getClient() == null && (adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.CLIENT_ACCOUNT.getId() || adapterForPaymentMeanList.getList().get(position).getId() == MovementConstant.CREDIT_CLIENT.getId())) {
                    _launchChooseClient();
                } else {
                    // Printing is turned off in the dialog for the card terminal mean.
                    boolean doPrint = id != MovementConstant.INGENICO.getId();
                    // A user log id of -1 is stored when no user is logged.
                    Movement movement = new Movement(Movement.ACTION_CASH, 1, adapterForPaymentMeanList.getList().get(position).clone(), remains, Tools.now(), dateBilled, "", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                    movement.setnCurrency(MyCurrency.getSymbol(getApplicationContext()));

                    PaymentMeanDialog dial = new PaymentMeanDialog(MovementActivity.this, movement, remains, -1, INITIAL_ADD, doPrint) {
                        public void onRemove(int index) {
                            // ne pas supprimer l'item 0
                            if (index > 0)
                                adapterForMovementList.remove(index);
                        }

                        public void onValid(Movement movement, boolean versment) {
                            onValidation(movement, versment);
                        }
                    };
                    dial.show();
                }
            }
        });

        // a click asks to delete the payment
        listViewForMovementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapterForMovementList.confirmDelete(position);
            }
        });
        // a long click also asks to delete the payment
        listViewForMovementList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapterForMovementList.confirmDelete(position);
                return true;
            }
        });

        listViewForMovementList.setEmptyView(findViewById(R.id.empty_cash_list));

        // INITIAL_ADD is set before initialize(), so the first payment added can trigger the
        // automatic drawer.
        INITIAL_ADD = true;

        initialize();

        // si on autorise l'impression silencieuse
        if (getIntent().getExtras().getBoolean(MovementActivity.AUTO_PRINT, false)) {
            // si on a une imprimante, on imprime le ticket
            if (AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                AppSingleton.getInstance().printService.execute(PrintService.TICKET, ticketToEdit, false);
            }
            // si on a pas d'imprimante et que la liste n'est pas déjà affichée
            else if(linearLayoutForOverView == null) {
                overViewDialog.show();
            }
        }

        // barre de navigation du bas
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        if (navigation != null) {
            // The bottom navigation menu is separate from the options menu. It is prepared once
            // here, while update() only invalidates the options menu.
            prepareOptionsMenu(navigation.getMenu());
            navigation.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            return onOptionsItemSelected(item);
                        }
                    }
            );
        }
    }

    // ré-initialise les listes avec les données de la note
    public void initialize() {
        Log.d(TAG, "initialize is called");
        //  si une note a été transmise via l'intent
        if (getExtras.getLong("NOTE") > 0) {
            // on récupère le ticket à traiter
            ticketToEdit = AppSingleton.getInstance().database.noteHelper.get(getIntent().getExtras().getLong("NOTE"), true);

            getSupportActionBar().setTitle(ticketToEdit.getIdentification());
            // When SPLIT_MODE is absent it reads as 0, the normal mode.
            if (getExtras.getInt("SPLIT_MODE") == 1)
                getSupportActionBar().setSubtitle(getString(R.string.split_note));
            else
                getSupportActionBar().setSubtitle(ticketToEdit.getSaleMethod().getName());
            if (POSDevices.isNCRPos()) {
                // affichage client sur les caisses NCR
                SplashActivity.ncrDisplay = new CustomerDisplayFragment(this, 2, ticketToEdit);
            }

            // This list stays empty until _initScreenTicket fills it from the procedure.
            adapterForPaymentMeanList = new PaymentMeanAdapter(MovementActivity.this, ticketToEdit.getClient(), new ArrayList<>());
        } else {  // sinon on ferme
            finish();
        }

        // The payment adapter is built on the note's payment list, so its sum is compared with the
        // note's total.
        adapterForMovementList = new PaymentAdapter(this, this, this, ticketToEdit.getPayments());

        _initScreenTicket();

        listViewForMovementList.setAdapter(adapterForMovementList);

        update();

        // initialisation du layout split note
        if (layoutSplitNote != null) {
            // The split layout is shown only for a payable note when split mode is not forced.
            if (ticketToEdit.getLevel() == Note.PAYABLE && getExtras.getInt("SPLIT_MODE") == 0) //si le ticket est payable et que le mode split n'est pas forcé, on affiche le layout split note
                layoutSplitNote.setVisibility(LinearLayout.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SnackBarWrapper.showPrintTicket(findViewById(R.id.coordinator), MovementActivity.this);
    }

    public void _initScreenTicket() {

        // The payment mean list is filled before it is attached, because the adapter was built
        // with an empty list.
        paymentProcedure._initializeMovementList(adapterForPaymentMeanList.getList());
        listViewForPaymentMeanList.setAdapter(adapterForPaymentMeanList);

        // on prend le total TTC pour éviter de le calculer
        amountToCash = Tools.round(ticketToEdit.getTotalTTC(), 2);

        adapterForPaymentMeanList.setClient(ticketToEdit.getClient());
        adapterForPaymentMeanList.notifyDataSetChanged();

        // on charge les totaux
        // si on a une vue de la liste
        overViewDialog = new ScInvoiceDialog(MovementActivity.this, ticketToEdit);
        if (linearLayoutForOverView != null) {
            // On enlève la vue du parent
            ((LinearLayout) overViewDialog.getView().getParent()).removeView(overViewDialog.getView());
            linearLayoutForOverView.removeAllViews();
            // Ajoute à l'activité
            linearLayoutForOverView.addView(overViewDialog.getView());
        }


        // on initialise l'affichage
        update();
    }

    @Override
    public Note getTicket() {
        return ticketToEdit;
    }

    /**
     * Called when a payment mean dialog is validated
     *
     * @param movement
     * @param versment
     */
    private void onValidation(Movement movement, boolean versment) {
        if (versment) {
            update();
        } else
            _addMovementToList(movement);
    }

    /**
     * Ask for confirmation before leaving the activity
     * 1 - save and leave
     * 2 - leave
     * 3 - nothing
     */
    @Override
    public void onBackPressed() {
        AlertView.confirmAlert(R.string.memorize, R.string.do_not_save, null, getString(R.string.confirm_save_payment), this, new Callable<Void>() {
            public Void call() throws Exception {
                // Memorizing on back calls the boolean overload directly, skipping the
                // over-payment handling.
                _executeCash(false);
                return null;
            }
        }, new Callable<Void>() {
            public Void call() throws Exception {
                finish();
                return null;
            }
        });
    }

    public boolean _addMovementToList(Movement movement) {
        Log.d(TAG, "_addMovementToList is called");
        boolean go = false;

        // A zero amount changes nothing: no list entry, no drawer, and false is returned.
        if (movement.getAmount() == 0) {
            return false;
        }

        String ordersId = ticketToEdit.getIdentification();

        if (movement.getPaymentMean().getId() == MovementConstant.CLIENT_ACCOUNT.getId()
                && ticketToEdit.getClient() != null && ticketToEdit.getClient().isSoldOut(movement.getSum())) {
            AlertView.confirmAlert(R.string.client_do_advance_payment, R.string.cancel, getString(R.string.error), getString(R.string.error_sold_out_client), MovementActivity.this, new Callable<Void>() {
                public Void call() throws Exception {
                    Intent i = new Intent(MovementActivity.this, AdvancePaymentActivity.class);
                    i.putExtra("CLIENT", ticketToEdit.getClient().getId());
                    startActivityForResult(i, RequestCodeManager.ACCOUNT_CLIENT_REQUEST);
                    return null;
                }
            }, null);
        } else {
            // ouverture automatique du tiroir au premier paiement
            if (MovementActivity.this.INITIAL_ADD && movement.getPaymentMean().canTriggerCashDrawer()
                    && LocalPreferenceManager.getInstance(this).getBoolean("preference_auto_cash_drawer", false)) {
                go = true;
            }

            // The movement is inserted at the head of the list before the over-payment check, so
            // the check can undo it by removing this same object.
            adapterForMovementList.getList().add(ordersId, 0, movement);

            // on verifie que l'on ne rembourse pas une somme > au fond de caisse
            Movement over = ticketToEdit.getOverPayment(this);
            // The movement is refused when the over-payment is in cash, the cash fund is enabled,
            // and the fund plus the over-payment sum would drop below zero. For example, a fund of
            // 20 with a sum of -30 gives -10, so the movement just added is taken back out.
            if (over != null && over.getAmount() != 0 && over.getPaymentMean().getId() == MovementConstant.MONEY.getId() && CashFundHelper.isEnable(this) && (AppSingleton.getInstance().database.cashFundHelper.get() + over.getSum()) < 0) {
                adapterForMovementList.getList().remove(movement);
                adapterForMovementList.notifyDataSetChanged();

                AlertView.showAlert(null, getString(R.string.alert_no_cashflow), this, null);

                return false;
            }

            // on peut ouvrir le tiroir ou imprimer
            processPayment(go);

            return true;
        }

        return false;
    }

    public boolean processPayment(final boolean go) {
        boolean processed = false;
        // on vérifie si le reste est égal à zéro
        Movement over = ticketToEdit.getOverPayment(this);
        // There are three outcomes. A zero over-payment cashes the note at once. A non-zero one is
        // added to the payments at index 0 and confirmed in OverPaymentDialog before cashing.
        // Otherwise, when go is set, the same print service call as the cash drawer menu runs, and
        // INITIAL_ADD is cleared so that later payments don't repeat it.
        if (over != null && over.getAmount() == 0) {
            _executeCash(go);
            processed = true;
        }
        // on gère un ptit cas si l'amount est différent de zéro
        else if (over != null && over.getAmount() != 0) {
            // on ajoute le rendu aux paiements
            ticketToEdit.getPayments().add(ticketToEdit.getIdentification(), 0, over);
            OverPaymentDialog dialog = new OverPaymentDialog(this, ticketToEdit, over) {
                public void onValid() {
                    _executeCash(go);
                    dismiss();
                }
            };
            dialog.show();
            processed = true;
        } else if (go) {
            INITIAL_ADD = false;
            AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, null, true);
        }

        // update() runs only when nothing was cashed, since cashing hands control to the
        // procedure.
        if (!processed)
            update();
        return processed;
    }

    // on gère ici l'actualisation
    public void update() {
        adapterForMovementList.notifyDataSetChanged();
        // on modifie ainsi la valeur dans la zone AU TOTAL
        String amountTotalPayment = Tools.roundDecimals(this, amountToCash) + "" + MyCurrency.getSymbol(this);
        textViewforAmountToCash.setText(amountTotalPayment);

        // on récupère le double calculé pour la logique qui suit
        double remains = ticketToEdit.getChange();
        // on modifie la valeur restant à recevoir
        amountTotalPayment = Tools.roundDecimals(this, remains) + "" + MyCurrency.getSymbol(this);
        toReceivedValue.setText(amountTotalPayment);
        // on affiche le bouton encaisser ou mémoriser selon le reste

        if (buttonForCash != null && buttonForMemorize != null) {
            if (remains > 0 || adapterForMovementList.getList().size() <= 0) {
                buttonForCash.setVisibility(Button.GONE);
                buttonForMemorize.setVisibility(Button.VISIBLE);
            } else {
                buttonForCash.setVisibility(Button.VISIBLE);
                buttonForMemorize.setVisibility(Button.GONE);
            }
        }

        // Update the front display (optional)
        DisplayScreenManager.cash(this, ticketToEdit, remains);

        invalidateOptionsMenu();
    }

    // met à jour le titre et l'état du bouton "client"
    public void _updateActionBarClientButton(MenuItem clientAction) {
        if (clientAction == null)
            return;

        String titleForClientMenu = getString(R.string.client);
        clientAction.setVisible(false);
        clientAction.setVisible(true);
        if (ticketToEdit.getClient() != null) {
            String clientString = ticketToEdit.getClient().toString();
            String cashPaymentString = Tools.roundDecimals(this, ticketToEdit.getClient().getCreditAmount()) + MyCurrency.getSymbol(this);
            // Points are shown next to the credit amount only when the client's point value is not
            // 1.
            if (ticketToEdit.getClient().getPointValue() != 1f)
                cashPaymentString += " / " + Tools.roundDecimals(this, ticketToEdit.getClient().getPointsAmount()) + "P";
            titleForClientMenu = clientString + "\n" + cashPaymentString;
        }
        clientAction.setTitle(titleForClientMenu);

        clientAction.setEnabled(false);
        // Si on peut ajouter ici un client
        if (ticketToEdit.getLevel() <= Note.PAYABLE) {
            // seulement avec pointValue = 1 et sans paiement
            if (ticketToEdit.getPointValue() == 1 && adapterForMovementList.getList().isEmpty())
                clientAction.setEnabled(true);
        }

    }


    /**
     * Update the action bar items
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    public void prepareOptionsMenu(Menu menu) {

        _updateActionBarClientButton(menu.findItem(R.id.menu_client_order));

        // si le drawer n'est pas activé et si le menu du drawer existe on remove
        if ((!LocalPreferenceManager.getInstance(getApplicationContext()).getBoolean("preference_enable_cash_drawer", false)) && menu.findItem(R.id.menu_cash_drawer) != null) {
            menu.removeItem(R.id.menu_cash_drawer);
        }
        // Editing is removed once the note is past PAYABLE.
        if (ticketToEdit.getLevel() > Note.PAYABLE && menu.findItem(R.id.menu_edit_order) != null)
            menu.removeItem(R.id.menu_edit_order);

        // on retire l'impression s'il n'y a pas d'imprimante ticket
        if (menu.findItem(R.id.menu_print_order) != null && !AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket))
            menu.removeItem(R.id.menu_print_order);
    }

    public void _splitNote(View font) {
        // on check si la séparation de note est authorisée par la licence
        if (!LicenceManager.hasSplitNoteManagement(context)) {
            new LicenceRestrictedDialog(MovementActivity.this, R.string.restricted_split_note).show();
            return;
        }
        new SplitNoteDialog(this, ticketToEdit).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cash, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_split:
                _splitNote(null);
                return true;
            case R.id.menu_save_payment:
                // The null argument selects the View overload, because a primitive boolean cannot
                // hold null. That overload goes through processPayment first and cashes directly
                // only when processPayment started nothing.
                _executeCash(null);
                return true;
            case R.id.menu_client_order:
                // Si le client est déjà rentré
                if (ticketToEdit.getClient() != null) {
                    // on execute ce menu context
                    _contextClientMenu(new Callable<Void>() {
                        public Void call() {
                            ticketToEdit.setClient(MovementActivity.this, null, true);
                            _initScreenTicket();
                            return null;
                        }
                    });
                } else {
                    _launchChooseClient();
                }
                return true;
            case R.id.menu_scan: // scan a ticket
                Tools.takePhoto(this);
                return true;
            case R.id.menu_cash_drawer:
                AppSingleton.getInstance().printService.execute(PrintService.CASH_DRAWER, ticketToEdit, true);
                return true;
            case R.id.menu_edit_order:
                edit(null);
                return true;
            case R.id.menu_print_order:
                // sans imprimante et sans liste affichée, on affiche le récapitulatif
                if (!AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket) && linearLayoutForOverView == null) {
                    // on affiche la fenetre récapitulatif de la commande avec les bouton pour interagir
                    overViewDialog.show();
                } else
                    AppSingleton.getInstance().printService.execute(PrintService.TICKET, ticketToEdit, false);
        }

        return super.onOptionsItemSelected(item);
    }

    public void edit(View view) {
        // Only notes below CLOSED can be edited. MANAGE_CANCEL is checked only when a user log
        // exists; without one, editing proceeds directly.
        if (ticketToEdit.getLevel() < Note.CLOSED) {
            if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_CANCEL)) {
                // on lance un dialogue de connexion
                LogDialog dial = new LogDialog(MovementActivity.this, getString(R.string.error_authorization_log), UserPermission.MANAGE_CANCEL) {
                    @Override
                    public void onValid(UserLog log) {
                        dismiss();
                        _executeEditOrder();
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }
                };
                dial.show();
            } else  // sinon on édite
                _executeEditOrder();
        }
    }

    private void _executeEditOrder() {
        // modifier le status
        AppSingleton.getInstance().database.noteHelper.updateLevel(ticketToEdit.getId(), Note.ONGOING);
        // on lance la prise de commande avec le sale methode
        Intent intent = new Intent(MovementActivity.this, TakeNoteActivity.class);
        intent.putExtra("SALE_METHOD", ticketToEdit.getSaleMethod().getId());
        intent.putExtra("NOTE", ticketToEdit.getId());
        startActivity(intent);
        finish();
    }

    /**
     * Process the payment, and cash the ticket if nothing was processed
     *
     * @param view
     */
    public void _executeCash(View view) {
        // When processPayment started nothing, the note is cashed without the drawer flag.
        if (!processPayment(false))
            _executeCash(false);
    }

    /**
     * Cash the ticket
     *
     * @param execute_ka open the cash drawer
     */
    private void _executeCash(boolean execute_ka) {
        paymentProcedure._executeCashTicket(execute_ka, ticketToEdit.getChange());
    }

    /**
     * Handle a scanned code: Apetiz token, meal ticket or asset
     *
     * @param barcode
     */
    public void _handleBarCode(final String barcode) {
        // A code is tried as an Apetiz token first, then as a meal ticket, and only then looked up
        // as an asset.
        ApetizScan apetiz = new ApetizScan(barcode);
        TicketScan ticket = new TicketScan(barcode);
        String token = apetiz.analyze();
        if (token != null) {
            // Apetiz payments require the "apetiz_code" preference. When it is empty an error is
            // shown and nothing is sent.
            final String device = LocalPreferenceManager.getInstance(getApplicationContext()).getString("apetiz_code", "");
            if (device.isEmpty())
                AlertView.showError(R.string.no_reference_apetiz, this);
            else {
                Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.APETIZ, Tools.round(amountToCash - adapterForMovementList.getSum(), 2), Tools.now(), ticketToEdit.serviceDate, "", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                movement.setnCurrency(MyCurrency.getSymbol(getApplicationContext()));
                PaymentMeanDialog dial = new PaymentMeanDialog(this, movement, Tools.round(amountToCash - adapterForMovementList.getSum(), 2), -1, false) {
                    @Override
                    public void onRemove(int index) {

                    }

                    @Override
                    public void onValid(Movement movement, boolean versment) {
                        // The validated amount is sent in whole cents. It is rounded to the
                        // nearest cent, so 7.50 becomes 750. No movement is added here; it is
                        // created from the service response in onPostExecute.
                        new AppelWs(barcode, (int) Math.round(movement.getAmount() * 100), device).execute();
                    }
                };
                dial.show();
            }
        } else if (ticket.analyze()) { // si c'est un ticket
            // An expired ticket is rejected with no override.
            if (!ticket.isExpired()) {// si il est encore valide
                // on le rentre
                Movement movement = new Movement(Movement.ACTION_CASH, 1, ticket.getType(), ticket.getAmount(), Tools.now(), ticketToEdit.serviceDate, barcode, UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                _addMovementToList(movement);
            } else // sinon on affiche une erreur
                AlertView.showAlert(barcode, getString(R.string.error_invalid_ticket), MovementActivity.this, null);
        } else {  // sinon on voit si c'est bien sur un code barre pour un bon cadeau
            final Asset asset = AppSingleton.getInstance().database.assetHelper.getAsset(barcode);
            if (asset != null) {
                // on check si les bons cadeaux sont authorisés par la licence
                if (!LicenceManager.hasAssetManagement(context)) {
                    new LicenceRestrictedDialog(MovementActivity.this, R.string.restricted_assets).show();
                    return;
                }

                // The asset checks run in this order: already used, expired, then private to
                // another point of sale. Only the expired case can be overridden, and only for an
                // asset that is not private to another point of sale.
                if (asset.isUsed())
                    AlertView.showAlert(barcode, getString(R.string.asset_used), MovementActivity.this, null);
                else if (asset.isExpired(ticketToEdit.serviceDate) && !(asset.getPrivacy() == 1 && asset.getPointOfSale() != MyApplication.INFORMATIONS.getId())) {
                    AlertView.confirmAlert(R.string.accept, R.string.deny, getString(R.string.error), getString(R.string.asset_expired), this, new Callable<Void>() {
                        public Void call() throws Exception {
                            // on vérifie la permission d'accepter un bon expiré
                            if ( UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(17)) {
                                // on lance un dialogue de connexion
                                LogDialog log = new LogDialog(MovementActivity.this, MovementActivity.this.getString(R.string.error_authorization_log), 17) {
                                    @Override
                                    public void onValid(UserLog log) {
                                        dismiss();
                                        // The movement is recorded under the user who authorised
                                        // it, not the current log.
                                        _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), ticketToEdit.serviceDate, asset.getReference(), log.getId()));
                                    }

                                    @Override
                                    public void onCancel() {
                                        dismiss();
                                    }
                                };
                                log.show();
                            } else
                                _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), ticketToEdit.serviceDate, asset.getReference(), UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1));
                            return null;
                        }
                    }, null);
                } else if (asset.getPrivacy() == 1 && asset.getPointOfSale() != MyApplication.INFORMATIONS.getId()) {
                    // bon cadeau privé d'un autre point de vente
                    AlertView.showAlert(barcode, getString(R.string.asset_not_authorized), MovementActivity.this, null);
                } else
                    _addMovementToList(new Movement(Movement.ACTION_CASH, 1, MovementConstant.ASSET, asset.getAmount(), Tools.now(), ticketToEdit.serviceDate, asset.getReference(), UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1));
            } else {
                AlertView.showAlert(barcode, getString(R.string.asset_not_found), MovementActivity.this, null);
            }
        }
    }

    /**
     * Get the result of an activity launched for result
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult is called / requestCode = " + requestCode);
        // si on vient du menu camera
        if (requestCode == RequestCodeManager.REQUEST_CODE_ALBERT) {
            AlbertManager manager = new AlbertManager(MovementActivity.this) {
                @Override
                public void onFinish(Movement movement) {
                    Toast.makeText(MovementActivity.this, R.string.cashflow_success, Toast.LENGTH_SHORT).show();
                    _addMovementToList(movement);
                }
            };
            manager.postPayment(intent, ticketToEdit.serviceDate);
        } else if (requestCode == PaymentMeanDialog.PAY_WITH_INGENICO_INTENT_CODE && RESULT_OK == resultCode && intent != null && intent.getData() != null) {
            // This result is read but not used.
            intent.getData();
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) { // on recoit le scan
            IntentResult scan = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, intent);
            if (scan != null && scan.getContents() != null) {
                _handleBarCode(scan.getContents());
            }
        } else if (requestCode == RequestCodeManager.PICK_CLIENT_REQUEST) {
            // on affecte le client
            if (intent != null) {
                // A missing CLIENT extra looks up id -1.
                Client client = AppSingleton.getInstance().database.clientHelper.getByID(intent.getLongExtra("CLIENT", -1));
                ticketToEdit.setClient(getApplicationContext(), client, true);
                _initScreenTicket();
            }
        } else if (requestCode == RequestCodeManager.ACCOUNT_CLIENT_REQUEST || requestCode == RequestCodeManager.EDIT_CLIENT_REQUEST) {
            // The client is re-read by id to refresh its balances after ACCOUNT_CLIENT_REQUEST or
            // EDIT_CLIENT_REQUEST.
            // These codes assume the note already has a client.
            ticketToEdit.setClient(getApplicationContext(), AppSingleton.getInstance().database.clientHelper.getByID(ticketToEdit.getClient().getId()), true);
            _initScreenTicket();
        } else if (requestCode == RequestCodeManager.SPLIT_NOTE_REQUEST) {
            // SPLIT_NOTE_REQUEST reloads the whole note from the database.
            initialize();
        }
    }

    /**
     * Forward the result of the transaction to the adapter to finalize or remove it
     * If position >= 0, then the action is remove transaction; that's mean we have to remove it in the adapter
     *
     * @param in
     * @param out
     * @param position
     */
    @Override
    public void onTransactionDone(TransactionIn in, TransactionOut out, int position) {
        // if we have to remove the movement
        if (position >= 0)
            adapterForMovementList.remove(position);
        else {
            // if we just confirm a credit card (entity perspective)
            if (in.getOperation().equals("C")) {
                // The terminal reports the amount in cents: "1250" becomes 12.50 after dividing by
                // 100 and rounding to two decimals. Only operations "C" and "D" add a movement;
                // any other code is ignored.
                Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, Tools.round(Double.valueOf(out.getAmount()) / 100d, 2), Tools.now(), ticketToEdit.serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                _addMovementToList(movement);
            } else if (in.getOperation().equals("D")) {
                // Operation "D" records the same amount negated, so "1250" becomes a -12.50 card
                // movement.
                Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.CREDIT_CARD, -1 * Tools.round(Double.valueOf(out.getAmount()) / 100d, 2), Tools.now(), ticketToEdit.serviceDate, "INGENICO_TRANSACTION", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                _addMovementToList(movement);
            }
        }
    }

    // ---------------------- APETIZ REQUEST ---------------------------

    // AsyncTask<TypeOfVarArgParams , ProgressValue , ResultValue>
    private class AppelWs extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String token;
        private int amount;
        private String device;

        private AppelWs(String token, int amount, String device) {
            this.token = token;
            this.amount = amount;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MovementActivity.this, MovementActivity.this.getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings ) {

            // Both network and parse failures leave this empty string, which onPostExecute reports
            // as a retry error.
            String encodedXmlResponse = "";
            try {
                encodedXmlResponse = new ApetizSoapHelper().send(token, amount, device);
            } catch (IOException e) {
                Log.e(TAG, "IOException " + e.getMessage());
            } catch (XmlPullParserException e) {
                Log.e(TAG, "XmlPullParserException " + e.getMessage());
            }
            return encodedXmlResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed before any alert can be shown.
            progressDialog.dismiss();

            // lecture de la réponse xml
            if (!result.isEmpty()) {
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(new StringReader(result));
                    int eventType = parser.getEventType();
                    double amount = 0;
                    boolean reading = false;
                    // Each DistributedAmount whose Type is SMONEY_CME or APETIZ_TRD adds one
                    // movement, so several blocks add several payments. Other types are skipped
                    // silently. A Message element anywhere stops parsing with an alert, and any
                    // movements already added stay.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case 0: //  XmlPullParser.START_DOCUMENT:
                                break;
                            case 2: // XmlPullParser.START_TAG:
                                String tagName = parser.getName();
                                if (tagName.equals("Message")) {
                                    AlertView.showAlert(getString(R.string.error), parser.nextText(), MovementActivity.this, null);
                                    // Returning here ends onPostExecute, so later elements are
                                    // never read.
                                    return;
                                }
                                if (tagName.equals("DistributedAmount")) {
                                    // on a bien un montant distribué
                                    reading = true;
                                } else if (reading && tagName.equals("Amount")) { // we read the amount of the distributed amount
                                    // The service amount is in cents, so "850" becomes 8.5. It is
                                    // only read inside a DistributedAmount element, and it must
                                    // come before the matching Type, because the movement is built
                                    // when Type is read.
                                    amount = Double.valueOf(parser.nextText()) / 100;
                                } else if (reading && tagName.equals("Type")) { // we read the type
                                    String type = parser.nextText();
                                    if (type.equals("SMONEY_CME")) { // on vérifie si on a le bon type
                                        // alors là on met SMONEY
                                        Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.SMONEY_CME.clone(), amount, Tools.now(), ticketToEdit.serviceDate, token, UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                                        _addMovementToList(movement);
                                    } else if (type.equals("APETIZ_TRD")) {
                                        Movement movement = new Movement(Movement.ACTION_CASH, 1, MovementConstant.APETIZ_TRD.clone(), amount, Tools.now(), ticketToEdit.serviceDate, token, UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1);
                                        _addMovementToList(movement);
                                    }
                                }

                                break;
                            case 3: // XmlPullParser.END_TAG:
                                tagName = parser.getName();
                                // Clearing the flag keeps Amount or Type elements outside a
                                // DistributedAmount block from being taken as payments.
                                if (tagName.equals("DistributedAmount"))
                                    reading = false;
                                break;
                        }

                        eventType = parser.next();
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException " + e.getMessage());
                    AlertView.showError(R.string.error_retry, MovementActivity.this);
                    return;
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "XmlPullParserException " + e.getMessage());
                    AlertView.showError(R.string.error_retry, MovementActivity.this);
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "IOException " + e.getMessage());
                    AlertView.showError(R.string.error_retry, MovementActivity.this);
                    return;
                }

            } else {// réponse vide
                AlertView.showError(R.string.error_retry, MovementActivity.this);
            }
        }

    }
    // ----------------------- APETIZ REQUEST ----------------
}
