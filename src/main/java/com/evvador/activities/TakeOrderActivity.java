/*
 * Runs an order-taking screen on which a note is built from a product grid, a scanner or a typed
 * barcode, and is then saved locally or sent to a remote API. onCreate binds the views and calls
 * initialize, which creates the shared ticketToEdit note, fills it from an ORDER_JSON extra when
 * one is given, and attaches the order list adapter. addOrderable chooses between a decimal
 * quantity prompt, a price prompt, a formula dialog or a direct add, and each path ends in
 * addToList. cash checks the note and runs EditOrderTask, whose reply either finishes the screen
 * or shows an error. creationMode, set in initialize, decides whether the request is an add or an
 * update.
 */
package com.evvador.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.adapter.ArrayAdapterWithIcon;
import com.evvador.adapter.OrderAdapter;
import com.evvador.adapter.OrderableRecyclerView;
import com.evvador.asynctask.LoadOrderableTask;
import com.evvador.datas.BalanceScan;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.AskPriceDialog;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.OptionsDialog;
import com.evvador.dialogs.OrderConfigurationDialog;
import com.evvador.dialogs.OrderSavedDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.LogManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.GridSizeSettings;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.POSDevices;
import com.evvador.tools.SwipeDetector;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.CustomerDisplayFragment;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the take-order, barcode and volume-key callback target for the adapters, dialogs
 * and managers that receive this activity.
 */
public class TakeOrderActivity extends ContextClientActivity implements TakeOrderInterface, BarcodeHandlerInterface, VolumeHandlerInterface {
    protected static String TAG = TakeOrderActivity.class.getSimpleName();

    /**
     * True when the note is sent as a new order (no ORDER_JSON, or COPY_MODE set) and false when
     * an existing order is updated by its id.
     */
    public boolean creationMode = false;
    private Activity ctx;
    private Bundle bundle;
    private ScannerManager scannerManager;
    private LogManager logManager;
    public OrderAdapter orderAdapter;
    private GridLayoutManager gridLayoutManagerForProducts;
    private Handler handler;
    public ChooseMenuTabletDialog formulaSliding;
    /**
     * Sale method read from the SALE_METHOD extra in initialize and given to the new note.
     */
    private SaleMethod currentSaleMethod;

    public AbsListView listOrderItems;
    public LinearLayout progressBar;
    private TextView headerDetail;
    private Button logBtn, closeBtn, smBtn, lastClientBtn, memorizeBtn, chargeBtn;
    private LinearLayout infoChargeLayout;
    private RecyclerView recyclerViewForProducts;
    private OrderableRecyclerView recyclerViewAdapterForProducts;
    private ProgressDialog progressDialog;
    private RubricListFragment rubricListFragment;
    private Toolbar toolbarTop;

    private OrderConfigurationDialog orderConfigurationDialog;

    /**
     * Only stored by setClientCallable; nothing in this class calls it.
     */
    private Callable clientCallable = null;
    @Override
    public ChooseMenuTabletDialog getFormulaSliding() {return formulaSliding;}
    @Override
    public LinearLayout getProgressBar() {return progressBar;}
    @Override
    public Bundle getBundle() {return bundle;}
    @Override
    public boolean isCreationMode() {return creationMode;}
    @Override
    public OrderAdapter getOrderAdapter() { return orderAdapter;  }
    public ProgressDialog getProgressDialog() { return progressDialog; }
    public Handler getHandler() { return handler; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups and the bundle must be in place before initialize runs, because
        // initialize reads the bundle extras and sets the adapter on listOrderItems.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        bundle = getIntent().getExtras();

        // Kept as a field so that anonymous listeners and dialogs can use the activity as their
        // context.
        ctx = this;

        progressDialog = new ProgressDialog(ctx, null);

        recyclerViewForProducts = (RecyclerView) findViewById(R.id.recycler_view);
        listOrderItems = (AbsListView) findViewById(R.id.list_order_items);
        listOrderItems.setEmptyView(findViewById(R.id.empty_order_list));
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        headerDetail = (TextView) findViewById(R.id.headerDetail);
        smBtn = (Button) findViewById(R.id.button_sale_method);
        memorizeBtn = (Button) findViewById(R.id.memorizeBtn);
        lastClientBtn = (Button) findViewById(R.id.lastClientBtn);
        infoChargeLayout = (LinearLayout) findViewById(R.id.infoChargeLayout);
        chargeBtn = (Button) findViewById(R.id.chargeBtn);
        logBtn = (Button) findViewById(R.id.button_log);
        closeBtn = (Button) findViewById(R.id.closeBtn);

        // Provides the selected rubric used to reload the grid and the search field cleared after
        // each grid tap.
        rubricListFragment = (RubricListFragment)getFragmentManager().findFragmentById(R.id.RubricListFragment);


        toolbarTop = (Toolbar) findViewById(R.id.toolbar_top);

        if(headerDetail != null)
            headerDetail.setText(R.string.detail_order);

        if(logBtn != null){
            logManager = new LogManager(this, logBtn);
            logManager.initialize();
            logManager.updateLogButton();
        }
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The column count comes from the grid size preference, which _handleVolume changes and
        // setUpGridSize applies again.
        gridLayoutManagerForProducts = new GridLayoutManager(this, GridSizeSettings.getColumns(ctx));
        gridLayoutManagerForProducts.setOrientation(GridLayoutManager.VERTICAL);
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span the whole row, so with 6 columns a header gets span 6 and each
                // product cell gets span 1. The adapter is created after this lookup is set, so
                // the lookup must not run before the adapter is set on the view.
                return recyclerViewAdapterForProducts.isItemHeader(position) ? gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });
        recyclerViewForProducts.setLayoutManager(gridLayoutManagerForProducts);
        recyclerViewForProducts.setHasFixedSize(true);

        scannerManager = new ScannerManager();

        // Creates ticketToEdit, so it must come before the grid adapter below, which is bound to
        // that note.
        initialize(-99, -99, -99, -99);

        // The grid starts empty, bound to the note that initialize made, and is filled by
        // LoadOrderableTask.
        recyclerViewAdapterForProducts = new OrderableRecyclerView(this, ticketToEdit, new ArrayList<Orderable>());
        recyclerViewForProducts.setAdapter(recyclerViewAdapterForProducts);

        //LISTVIEW VIA SWIPE

        final SwipeDetector swipeDetector = new SwipeDetector();

        // The swipe detector records the gesture on touch, and the click listener below reads it
        // to tell a swipe from a tap.
        listOrderItems.setOnTouchListener(swipeDetector);
        listOrderItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, final View v, final int position, final long id) {
                // A left-to-right swipe adds one unit to the tapped line. Any other horizontal
                // swipe takes one away, and when decrement returns false the whole line is
                // removed. A plain tap opens the line options instead.
                if(swipeDetector.horizontalSwipeDetected()) {
                    if (swipeDetector.getAction() == SwipeDetector.Action.LR) {
                        ticketToEdit.getDetails().get(position).increment(ticketToEdit.getIdentification());
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        if(ticketToEdit.getDetails().get(position).decrement(ticketToEdit.getIdentification()))
                            orderAdapter.notifyDataSetChanged();
                        else
                            ticketToEdit.remove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
                    }
                }else
                    new OptionsDialog(TakeOrderActivity.this, position, ticketToEdit, orderAdapter).show();

            }
        });

        // A long press removes the line straight away, with no confirmation.
        listOrderItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ticketToEdit.remove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
                return true;
            }
        });

        //boutons

        if(memorizeBtn != null)
            memorizeBtn.setVisibility(View.GONE);

        // The memorize, last client and charge info controls are hidden on this screen, and the
        // charge and close buttons are relabelled for order validation.
        if(lastClientBtn != null)
            lastClientBtn.setVisibility(View.GONE);

        if(infoChargeLayout != null)
            infoChargeLayout.setVisibility(View.GONE);

        if(chargeBtn != null)
            chargeBtn.setText(R.string.valid_order);

        if(closeBtn != null)
            closeBtn.setText(R.string.close_order);

        if(smBtn != null)
            smBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lists every sale method from the local database. The chosen one is put on
                    // the note, shown on the button, and the product grid is reloaded for the
                    // selected rubric.
                    final List<SaleMethod> saleMethods = AppSingleton.getInstance().database.saleMethodHelper.getAll(0, true);
                    final ArrayAdapter<SaleMethod> arrayAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, saleMethods);

                    new AlertDialog.Builder(ctx)
                            .setTitle(getString(R.string.sale_method))
                            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ticketToEdit.setSaleMethod(saleMethods.get(which));
                                    updateSaleMethod();
                                    // Reloading is needed because the orderables, and so their
                                    // prices, are fetched per sale method.
                                    new LoadOrderableTask(TakeOrderActivity.this).execute(rubricListFragment.getLoadRubricTask().getSelected());
                                }
                            })
                            .show();

                }
            });

        // Receives the results of client address edits. Only the add callbacks act; the sync,
        // delete and message callbacks do nothing.
        handler = new Handler(new EditDataHandler(this, progressDialog) {

            @Override
            public void onSynchronizeError(JSONObject response) {

            }

            @Override
            public void onSynchronized(JSONObject response) {

            }

            @Override
            public void onDeleted(JSONObject response) {

            }

            @Override
            public void onAdded(JSONObject response) {
                // Closes the progress and address dialogs, then stores the address list returned
                // for the client in the reply and refreshes the configuration dialog. A missing
                // list or client key shows the generic retry alert.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                if(orderConfigurationDialog.addressDialog != null && orderConfigurationDialog.addressDialog.isShowing())
                    orderConfigurationDialog.addressDialog.dismiss();

                try {
                    AppSingleton.getInstance().database.clientAddresseHelper.insert(response.getJSONArray("list"), response.getLong("client"));
                    if(orderConfigurationDialog != null)
                        orderConfigurationDialog.refresh();
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), TakeOrderActivity.this, null);
                }
            }

            // Shows the server's message when the reply has one, and the generic retry text when
            // it does not.
            @Override
            public void onAddError(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    AlertView.showAlert(getString(R.string.error), response.getString("message"), TakeOrderActivity.this, null);
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), TakeOrderActivity.this, null);
                }
            }

            @Override
            public void onShowMessage(int messageId) {
            }
        });

    }

    /**
     * Copies a server order into the note: header fields, execution date and time, time slot,
     * client, receiving client, shipping address, detail lines, payments and optional attributes.
     * Any missing key or failed parse throws to the caller, which in initialize shows an error and
     * finishes.
     */
    public static void getJsonOrder(Context ctx, Note order, JSONObject object) throws Exception {
        order.orderId = object.getLong("id");
        order.setReference(object.getString("reference"));
        order.setLog(UserLogManager.getInstance().getLog());
        order.setComment(object.getString("comment"));

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        // The date and hour are joined with a space for DateFormatter.DATETIME parsing. An hour
        // sent as the text "null" becomes midnight, "00:00:00".
        cal.setTime(DateFormatter.parse(DateFormatter.DATETIME, object.getString("date_execution")
                + " " + (object.getString("hour_execution").equals("null") ? "00:00:00" : object.getString("hour_execution"))));

        order.setDateExecution(cal);

        // An id of 0 or less means the reference is absent, so the time slot, receiving client and
        // shipping address are only looked up for positive ids.
        if(object.getLong("id_time_slot") > 0)
            order.timeSlot = AppSingleton.getInstance().database.timeSlotHelper.get(object.getLong("id_time_slot"));

        // The client is matched by its cloud id, not by its local id.
        order.setClient(ctx, AppSingleton.getInstance().database.clientHelper.getByCloudID(object.getLong("client_id")), true);

        if(object.getLong("client_receiver_id") > 0)
            order.clientShipping = AppSingleton.getInstance().database.clientHelper.getByCloudID(object.getLong("client_receiver_id"));

        if(object.getLong("shipping_address_id") > 0)
            order.shippingAddress = AppSingleton.getInstance().database.clientAddresseHelper.get(object.getLong("shipping_address_id"));

        //detail

        JSONArray listDetails = object.getJSONArray("details");

        for(int i=0; i<listDetails.length(); i++){
            JSONObject o = listDetails.getJSONObject(i);
            // Each line's product is looked up for the note's current sale method, and the price
            // in points from the JSON (OrderDetail.writeJSON) replaces the local price.
            Orderable orderable = AppSingleton.getInstance().database.productHelper.getOrderable(order.getSaleMethod().getId(), o.getLong("id_product"));
            orderable.setPrice(o.getDouble("points"));
            // Each rebuilt line takes a default id, the note's device code, the current log id,
            // zero as its position and the current time.
            OrderDetail orderDetail = new OrderDetail(OrderDetail.DEFAULT_ID, order.getCodeDevice(), UserLogManager.getInstance().getLog().getId(), 0, Tools.now(), orderable, o.getInt("quantity"), o.getDouble("discount"), "In", "");
            // The server sends free as an integer, and only 1 marks the line free.
            orderDetail.setFree(o.getInt("free") == 1 ? true : false);
            orderDetail.setComment(o.getString("comment"));
            // The decimal quantity arrives as a string and is parsed here, so a non-numeric value
            // throws.
            orderDetail.setQuantityDecimal(Float.valueOf(o.getString("quantity_decimal")));
            order.addDetail(orderDetail);
        }

        //payment

        JSONArray listPayments = object.getJSONArray("payments");

        for(int i=0; i<listPayments.length(); i++){
            JSONObject o = listPayments.getJSONObject(i);

            // Each payment becomes a cash movement that uses the row id as the payment mean id and
            // carries the server order id. It takes the note's date and the service date.
            Movement movement = new Movement(Movement.ACTION_CASH, o.getInt("quantity"),
                    new PaymentMean(o.getLong("id"), o.getString("name")), o.getDouble("unit"),
                    order.getDate(), order.getService().getDate(), "", order.getLog().getId());
            movement.orderId = order.orderId;

            order.getPayments().add(movement);
        }

        // Attributes are optional, and each is stored on the note as an info note value keyed by
        // its attribute id.
        if(object.has("attributes")) {
            JSONArray listAttributes = object.getJSONArray("attributes");
            for (int i = 0; i < listAttributes.length(); i++) {
                JSONObject o = listAttributes.getJSONObject(i);
                order.setInfoNote(o.getLong("id_attribute"), o.getString("value"));
            }
        }

    }

    /**
     * The sale method name goes on the button when the layout has one, and otherwise goes in the
     * toolbar subtitle.
     */
    private void updateSaleMethod(){
        if(smBtn != null)
            smBtn.setText(ticketToEdit.getSaleMethod().getName());
        else
            getSupportActionBar().setSubtitle(ticketToEdit.getSaleMethod().getName());
    }

    /**
     * Info notes defined for the bundle's sale method. They are attached to each new note and
     * passed to InfoNoteDialog when saving needs them filled.
     */
    private ArrayList<InfoNote> smInformations;
    @Override
    public void initialize(long levelMode, long identification, int priceInPoints, long idClient) {

        // The arguments are not read; everything comes from the intent extras.
        currentSaleMethod = AppSingleton.getInstance().database.saleMethodHelper.get(bundle.getLong("SALE_METHOD"));

        if(rubricListFragment != null)
            rubricListFragment.initialize();

        smInformations = AppSingleton.getInstance().database.infoNoteHelper.getInBySm(bundle.getLong("SALE_METHOD"));

        // A fresh note is always created first, even when an existing order is loaded into it from
        // JSON.
        ticketToEdit = Note.newInstance(this, ServiceManager.getInstance().getCurrent(), currentSaleMethod, true);

        updateSaleMethod();

        ticketToEdit.setInfoNotes(smInformations);

        // Copy mode resets the level to 0 and keeps no server id, while edit mode takes the id and
        // order level from the JSON.
        if(bundle.getString("ORDER_JSON") != null){
            //JSON EXISTANT
            try {
                JSONObject object = new JSONObject(bundle.getString("ORDER_JSON"));
                if(bundle.getBoolean("COPY_MODE")){
                    ticketToEdit.setLevel(0L);
                }else{
                    ticketToEdit.setId(object.getLong("id"));
                    ticketToEdit.setLevel(object.getLong("id_order_level"));
                }
                // On failure the error is shown and finish is called, but the method still runs to
                // the end with a partly filled note.
                getJsonOrder(ctx, ticketToEdit, object);
            } catch (Exception e) {
                Log.e(TAG, "Exception" + e.getMessage());
                AlertView.showError(R.string.error_retry, ctx);
                finish();
            }

            // For example, editing an existing order leaves creationMode false, so EditOrderTask
            // sends "update" with the id, while a copy of the same JSON sends "add".
            setTitle(ticketToEdit.getReference());
            // A copy is sent as a new order.
            creationMode = bundle.getBoolean("COPY_MODE");
        }else{
            ticketToEdit.setLevel(0L);
            creationMode = true;
        }

        // On those devices the shared customer display is rebuilt for the new note, and addToList
        // keeps it in step.
        if(POSDevices.isNCRPos()){
            SplashActivity.ncrDisplay = new CustomerDisplayFragment(ctx, 1, ticketToEdit);
        }

        // The list adapter is replaced on each initialize because it is bound to the note instance
        // just created.
        orderAdapter = new OrderAdapter(this, ticketToEdit);
        listOrderItems.setAdapter(orderAdapter);

        setUpClient();
    }

    @Override
    public OrderableRecyclerView getRecyclerViewAdapterForProducts() {
        return recyclerViewAdapterForProducts;
    }

    @Override
    public void onItemClick(Orderable item) {
        addOrderable(item, true, 1, 0);
        rubricListFragment.resetSearchField();
    }

    /**
     * Only tablets rebuild the grid for the new column count.
     */
    private void setUpGridSize(){
        if(AppSingleton.getInstance().isTablet){
            int columns = GridSizeSettings.getColumns(ctx);
            gridLayoutManagerForProducts.setSpanCount(columns);
            recyclerViewAdapterForProducts.notifyDataSetChanged();
        }
    }


    /**
     * Refreshes every view that shows client data after the note's client changes: the open
     * configuration dialog, the options menu and the order lines.
     */
    public void setUpClient(){
        if(orderConfigurationDialog != null)
            orderConfigurationDialog.refresh();
        invalidateOptionsMenu();
        orderAdapter.notifyDataSetChanged();
    }

    @Override
    public void setClientCallable(Callable clientCallable) {
        this.clientCallable = clientCallable;
    }

    /**
     * Choices shown for an unknown barcode. Results with EDIT_PRODUCT_REQUEST add a product and
     * results with PICK_CLIENT_REQUEST set a client (see onActivityResult).
     */
    private void contextBarCodeMenu(final String sequence){
        // The order of the four labels fixes the meaning of each index checked in the click
        // handler below.
        String[] tab = {ctx.getString(R.string.dialog_context_barcode_add_product), ctx.getString(R.string.dialog_context_barcode_update_product), ctx.getString(R.string.dialog_context_barcode_add_client), ctx.getString(R.string.dialog_context_barcode_update_client)};
        Integer[] img = {R.string.fa_icon_plus, R.string.fa_icon_edit, R.string.fa_icon_user_plus, R.string.fa_icon_edit};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(ctx, tab, img);

        AlertDialog.Builder build = new AlertDialog.Builder(TakeOrderActivity.this)
                .setTitle(sequence)
                .setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Index 0 creates a product with the barcode, 1 opens the product list for
                        // the barcode, 2 creates a client in ticket mode, and 3 opens the client
                        // list.
                        if(which == 0){
                            Intent i = new Intent(ctx, EditProductActivity.class);
                            i.putExtra("product_barcode", sequence);
                            i.putExtra("instant_edit", true);
                            startActivityForResult(i, RequestCodeManager.EDIT_PRODUCT_REQUEST);
                        }else if(which == 1){
                            Intent i = new Intent(ctx, ItemProductActivity.class);
                            i.putExtra("product_barcode", sequence);
                            startActivityForResult(i, RequestCodeManager.EDIT_PRODUCT_REQUEST);
                        }else if(which == 2){
                            Intent i = new Intent(ctx, EditClientActivity.class);
                            i.putExtra("product_barcode", sequence);
                            i.putExtra("TICKET_MODE", true);
                            startActivityForResult(i, RequestCodeManager.PICK_CLIENT_REQUEST);
                        }else if(which == 3){
                            Intent i = new Intent(ctx, ClientActivity.class);
                            i.putExtra("product_barcode", sequence);
                            i.putExtra("instant_edit", true);
                            startActivityForResult(i, RequestCodeManager.PICK_CLIENT_REQUEST);
                        }
                    }
                });
        build.show();
    }

    /**
     * Adds a line in one of four ways. A product with decimals asks for its quantity and a
     * free-price product asks for its prices, but only when interactive is true. A formula product
     * opens the menu dialog, and anything else is added directly. forcedQuantity is a scale weight
     * that is non-zero only from a balance barcode.
     */
    private void addOrderable(final Orderable orderable, boolean interactive, int quantity, float forcedQuantity){
        // A decimal product bypasses merging: each accepted prompt appends a new line with
        // quantity 1 and the typed decimal quantity.
        if(orderable.getDecimals() > Orderable.NO_DECIMALS && interactive){
            new PromptDialog(ctx, R.string.change_quantity, "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, orderable.getDecimals()) {
                @Override
                public boolean onOkClicked(String input) {
                    try {
                        float quantity = Float.valueOf(input);

                        // An input of "0" closes the prompt without adding. A value that does not
                        // parse returns false instead of true.
                        if(quantity != 0){
                            // When no user is logged, -99 is used as the log id. The line position
                            // is one past the current line count, and the orderable is cloned so
                            // that later price changes do not reach the catalogue item.
                            OrderDetail od = new OrderDetail(OrderDetail.DEFAULT_ID, ticketToEdit.getCodeDevice(),
                                    UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -99,
                                    ticketToEdit.getDetails().size() + 1, Tools.now(), orderable.clone(), 1, 0,
                                    "In", UUID.randomUUID().toString());
                            od.setQuantityDecimal(quantity);
                            addToList(-1, 1, od);
                        }

                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                    return false;
                }
            }.show();
        }else if(orderable.isFreePrice() && interactive){

            // For each price and quantity pair entered, the price is set on the orderable and a
            // clone is added through the non-interactive path, so it is merged or appended like
            // any plain product.
            new AskPriceDialog(this, orderable) {
                @Override
                public void onValid(ArrayList<Detail> priceList) {
                    for(Detail detail : priceList){
                        orderable.setPrice(detail.price);
                        try {
                            addOrderable(orderable.clone(), false, detail.quantity, 0);
                        } catch (CloneNotSupportedException e) {
                            Log.e("AskPriceDialog", "CloneNotSupportedException", e);
                        }
                    }
                    dismiss();
                }
            }.show();

        }else{
            try {
                // The quantity here is a whole unit count; the decimal quantity is set separately
                // when a scale weight is given.
                OrderDetail od = new OrderDetail(OrderDetail.DEFAULT_ID, ticketToEdit.getCodeDevice(),
                        UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -99,
                        ticketToEdit.getDetails().size() + 1, Tools.now(), orderable.clone(), quantity, 0,
                        "In", UUID.randomUUID().toString());

                // FORMULA_PRODUCT: menu (formula) needing its component choices
                if(od.getOrderable().getType() == Product.FORMULA_PRODUCT){
                    // The formula line is only added once the dialog reports it as valid, and it
                    // is always appended as a new line.
                    formulaSliding = new ChooseMenuTabletDialog(this, od, false){
                        @Override
                        public void onValid(boolean newProduct, OrderDetail _od) {
                            addToList(-1, 1, _od);
                        }
                    };
                }else{
                    // A scale weight replaces the decimal quantity; for example, a balance scan of
                    // 0.75 gives a line of 1 unit with decimal quantity 0.75.
                    if(forcedQuantity != 0)
                        od.setQuantityDecimal(forcedQuantity);

                    int i = -1;

                    // Merging into an existing line is on unless the preference is turned off or
                    // the quantity comes from a scale barcode.
                    if(forcedQuantity == 0 && LocalPreferenceManager.getInstance(ctx).getBoolean("preference_order_cumul", true))
                        i = testCumul(od);

                    // -1 appends a new line, and any other index adds the quantity to that
                    // existing line.
                    addToList(i, quantity, od);
                }
            }catch (Exception e){
                Log.e(TAG, "Exception", e);
            }
        }
    }

    @Override
    public void addToList(int i, int quantity, OrderDetail orderToAdd){
        // When appending, the index becomes the old size (a note with 3 lines gets index 3), and
        // the note's discount is copied onto the new line. When merging, the added detail is
        // dropped and the stored line gets the extra quantity.
        if(i == -1){
            i = ticketToEdit.getDetails().size();
            orderToAdd.setDiscount(ticketToEdit.getDiscount());
            ticketToEdit.addDetail(orderToAdd);
        }else{
            orderToAdd = ticketToEdit.getDetails().get(i);
            orderToAdd.setQuantity(ticketToEdit.getIdentification(), orderToAdd.getQuantity() + quantity);
        }

        // The secondary display, the changed list row and the scroll position are all updated for
        // the same index.
        DisplayScreenManager.order(ctx, ticketToEdit, orderToAdd);
        orderAdapter.notifyDataSetChanged(i);
        listOrderItems.smoothScrollToPosition(i);
        if(POSDevices.isNCRPos())
            SplashActivity.ncrDisplay.smoothScrollToPosition(i);

        if(POSDevices.isNCRPos())
            SplashActivity.ncrDisplay.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes are: PICK_CLIENT_REQUEST for a client chosen or created,
        // EDIT_PRODUCT_REQUEST for a product created or edited, ACCOUNT_CLIENT_REQUEST for payments
        // returned (PAYMENTS, from TakeOrderPaymentActivity) or for a client account top-up
        // (AdvancePaymentActivity), and EDIT_CLIENT_REQUEST for a client refresh.
        // EDIT_CLIENT_REQUEST and a top-up run even when no data comes back.
        if(requestCode == RequestCodeManager.PICK_CLIENT_REQUEST && data != null) {
            Client client = AppSingleton.getInstance().database.clientHelper.getByID(data.getLongExtra("CLIENT", -1));
            // The configuration dialog's clientShipping flag sends the chosen client to the
            // receiving client slot instead of the main client.
            if(orderConfigurationDialog != null && orderConfigurationDialog.clientShipping)
                ticketToEdit.clientShipping = client;
            else
                ticketToEdit.setClient(ctx, client, true);
            setUpClient();
        }
        else if(data != null && requestCode == RequestCodeManager.EDIT_PRODUCT_REQUEST){
            long productId = data.getLongExtra("PRODUCT", -99);
            // The product is fetched for the note's sale method, and it is skipped when it has no
            // orderable for that method.
            Orderable orderable = AppSingleton.getInstance().database.productHelper.getOrderable(ticketToEdit.getSaleMethod().getId(), productId);
            if(orderable != null)
                addOrderable(orderable, true, 1, 0);
        }else if(data != null && requestCode == RequestCodeManager.ACCOUNT_CLIENT_REQUEST && data.hasExtra("PAYMENTS")){
            PaymentArrayList paymentList = (PaymentArrayList) data.getExtras().getParcelable("PAYMENTS");
            ticketToEdit.setPayments(paymentList);

            // The client is reloaded from the database by id, so the note must already have a
            // client here; the same holds for EDIT_CLIENT_REQUEST.
            ticketToEdit.setClient(ctx, AppSingleton.getInstance().database.clientHelper.getByID(ticketToEdit.getClient().getId()), true);

            setUpClient();
        }else if(requestCode == RequestCodeManager.EDIT_CLIENT_REQUEST || requestCode == RequestCodeManager.ACCOUNT_CLIENT_REQUEST){
            ticketToEdit.setClient(ctx, AppSingleton.getInstance().database.clientHelper.getByID(ticketToEdit.getClient().getId()), true);
            setUpClient();
        }
    }

    /**
     * Returns the index of the first line that the new detail may merge into, or -1. A line
     * qualifies only if it is not free, not sent and has no comment, has the same product id and
     * price in points, and was entered under the current log. The combined quantity must also stay
     * within -9999 to 9999; 9998 plus 2 gives 10000, so a new line is made.
     */
    private int testCumul(OrderDetail od) {
        Orderable p = od.getOrderable();

        int i;

        try{
            for (i = 0; i < ticketToEdit.getDetails().size(); i++) {
                OrderDetail orderDetail = ticketToEdit.getDetails().get(i);
                Orderable product = orderDetail.getOrderable();

                // A null log or comment throws, which is logged and ends in -1, so the item is
                // appended instead of merged.
                if (ticketToEdit.getDetails().get(i).isFree() == false
                        && ticketToEdit.getDetails().get(i).isSended() == false
                        && ticketToEdit.getDetails().get(i).getComment().isEmpty()
                        && p.getPriceInPoints() == product.getPriceInPoints()
                        && orderDetail.getLog() == UserLogManager.getInstance().getLog().getId()
                        && p.getId() == product.getId()
                        && od.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() <= 9999
                        && od.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() >= -9999)
                    return i;
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }

        return -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public void onBackPressed() {
        onBackPressed(null);
    }

    /**
     * An open formula dialog is closed first. A note with lines then offers memorize, which runs
     * cash, or leave without saving. An empty note simply finishes.
     */
    public void onBackPressed(View view){
        if(formulaSliding != null && formulaSliding.isShowing())
            formulaSliding.dismiss();
        else {
            if(ticketToEdit.getDetails().size() > 0){
                AlertView.confirmAlert(R.string.memorize, R.string.do_not_save, null, getString(R.string.confirm_save_order), ctx, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        cash(null);
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        finish();
                        return null;
                    }
                });
            }else{
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_order, menu);



        return true;
    }

    /**
     * Returns the saved note id, or -1 when a required client is missing, the local insert fails,
     * or there is nothing to save.
     */
    @Override
    public long saveOrder(long orderLevel) {

        if(MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isMandatoryClient() && ticketToEdit.getClient() == null){
            AlertView.showError(R.string.no_associated_client, ctx);

            return -1;
        }else{
            // Only a note with lines is inserted with the requested level. An empty note returns
            // its own id only when its level is already ONGOING.
            if(ticketToEdit.getDetails().isEmpty() == false){
                ticketToEdit.setLevel(orderLevel);
                long newNoteId = AppSingleton.getInstance().database.noteHelper.insert(ctx, ticketToEdit);
                if(newNoteId > 0)
                    return newNoteId;
                MyAlertDialog myAlertDialog;

                myAlertDialog = new MyAlertDialog(
                        R.string.error, R.string.error_saving, ctx, null);
                myAlertDialog.show();

            }else if(ticketToEdit.getLevel() == Note.ONGOING){
                return ticketToEdit.getId();
            }

            return -1;
        }
    }

    @Override
    public void onItemLongClick(Orderable item) {
        if(!item.getDescription().isEmpty())
            AlertView.showAlert(item.getName(), item.getDescription(), ctx, null);
    }

    /**
     * Sends the whole note as JSON to the remote API with the login, and reports the outcome.
     */
    private class EditOrderTask extends AsyncTask<JSONObject, Void, JSONObject> {

        /**
         * Built on the UI thread in onPreExecute and only read by doInBackground.
         */
        ContentValues nvps;

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(ctx.getString(R.string.is_handling));
            progressDialog.show();

            super.onPreExecute();

            // The summary and the euro unit and line totals are computed from the note's point
            // value before writeJSON, so the sent JSON carries them.
            ticketToEdit.detailResume = ticketToEdit.getDetailResume();

            for(OrderDetail detail : ticketToEdit.getDetails()){
                detail.setUnitTTC(detail.getUnitTTCInEuros(ticketToEdit.getPointValue()));
                detail.setTotalTTC(detail.getTotalTTCInEuros(ticketToEdit.getPointValue(), false));
            }

            ticketToEdit.totalTTC = ticketToEdit.getTotalTTC();

            nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put("type", "orders");
            nvps.put("order_json", ticketToEdit.writeJSON(ctx).toString());

            // An add request carries no id, while an update carries the note id so the server can
            // match the order.
            if(creationMode){
                nvps.put("action", "add");
            }else {
                nvps.put("id", Long.valueOf(ticketToEdit.getId()));
                nvps.put("action", "update");
            }

            Log.e(TAG, ticketToEdit.writeJSON(ctx).toString());
        }

        @Override
        protected JSONObject doInBackground(JSONObject... json) {
            // The network call runs off the UI thread, and a null result is treated as a
            // connection failure in onPostExecute.
            return new MyHttpConnection(ctx).launchURLRequest("https://www.tillvendor.example/api.php", nvps);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();

            super.onPostExecute(result);

            if(result != null) {
                try {
                    Log.e(TAG, result.toString());
                    // Only code 1 counts as success. Any other code shows the retry error and
                    // keeps the screen open.
                    if (result.getInt("code") == 1) {
                        if(creationMode){
                            // Only new orders have their payments inserted locally, each tagged
                            // with the order id the server returned.
                            for(Movement m2 : ticketToEdit.getPayments()){
                                m2.orderId = result.getLong("id");
                                AppSingleton.getInstance().database.paymentHelper.insert(ctx, -99, m2, true);
                            }
                        }

                        // The saved dialog shows the server's message, reference and link, and
                        // closes the activity when confirmed.
                        new OrderSavedDialog(ctx, result.getJSONObject("order"), result.getString("message"), result.getString("reference"), result.getString("link")) {
                            @Override
                            public void onValid() {
                                finish();
                            }
                        }.show();
                    }else{
                        AlertView.showError(R.string.error_retry, ctx);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException : " + e.getMessage());
                }
            }else{
                //show connection error
                AlertView.showError(R.string.error_internet_ok, ctx);
            }
        }
    }

    @Override
    public void launchAutomaticPrinting(boolean withInvoice, boolean memorize, int loyaltyMessage){
        // The action depends on the preferences. With invoice-before, or with an invoice plus auto
        // invoice, the action is TICKET_PREPARE if auto prepare is on and TICKET otherwise. Otherwise
        // it is PREPARE for auto prepare, CASH_DRAWER for memorize, or -1. -1 is the only value that
        // skips printing.
        int action = PrintService.TICKET;
        if(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_invoice_before", false)){
            if(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_prepare", false))
                action = PrintService.TICKET_PREPARE;
        }else if(withInvoice && LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_invoice", false)){
            if(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_prepare", false))
                action = PrintService.TICKET_PREPARE;
        }else{
            if(LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_prepare", false))
                action = PrintService.PREPARE;
            else if(memorize)
                action = PrintService.CASH_DRAWER;
            else
                action = -1;
        }

        // For example, invoice-before off, withInvoice true, auto invoice on and auto prepare off
        // gives TICKET. With everything off and memorize false, nothing is printed.
        if (action != -1)
            AppSingleton.getInstance().printService.execute(action, ticketToEdit, memorize, loyaltyMessage);
    }

    @Override
    public void cash(View v){
        if(!OrderConfigurationDialog.isValid(ticketToEdit)){
            _launchEditInformations(true);
        }else{
            new EditOrderTask().execute();
        }
    }

    /**
     * Loops through InfoNoteDialog until the note's required information is valid, then saves it
     * locally as ONGOING, prints the preparation when the preference is on, and closes. A failed
     * save keeps the screen open.
     */
    private void saveEvent(){
        if(!ticketToEdit.hasValidInformations()){
            new InfoNoteDialog(this, ticketToEdit, smInformations) {
                @Override
                public void onFinish() {
                    saveEvent();
                }
            }.show();
        }else{
            if (saveOrder(Note.ONGOING) > 0) {
                if (LocalPreferenceManager.getInstance(ctx).getBoolean("preference_print_auto_prepare", false))
                    AppSingleton.getInstance().printService.execute(PrintService.PREPARE, ticketToEdit, false);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onOptionsItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every id returns true, including ids with no case here.
     */
    public boolean onOptionsItemSelected(int id){
        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_save_order:
                saveEvent();
                return true;
            case R.id.menu_cash_order:
                cash(null);
                return true;
            case R.id.menu_barcode:
                _launchAskBarCode();
                return true;
            case R.id.menu_comment_order:
                _launchEditInformations(false);
                return true;
            // The preparation ticket is printed only after the note is saved locally as ONGOING.
            case R.id.menu_print_prepare:
                if(saveOrder(Note.ONGOING) > 0){
                    AppSingleton.getInstance().printService.execute(PrintService.PREPARE, ticketToEdit, false);
                }
                return true;
        }
        return true;
    }

    public void _launchAskBarCode() {
        new PromptDialog(ctx, R.string.barcode, "", InputType.TYPE_CLASS_NUMBER, 0) {
            @Override
            public boolean onOkClicked(final String input) {
                // Blank input is ignored, and any other input is trimmed before the barcode
                // lookup.
                if(!input.trim().isEmpty()){
                    _handleBarCode(input.trim());
                }
                return true;
            }
        }.show();
    }

    @Override
    public void _handleBarCode(String sequence){
        boolean found = false;
        long productId = AppSingleton.getInstance().database.barCodeHelper.getProduct(sequence);

        // A known barcode counts as found even when its product has no orderable for the current
        // sale method; in that case an error names the product, or "Undefined" when it no longer
        // exists.
        if(productId > 0) {
            Orderable p = AppSingleton.getInstance().database.productHelper.getOrderable(ticketToEdit.getSaleMethod().getId(), productId);
            found = true;
            if(p != null)
                addOrderable(p, true, 1, 0);
            else{
                Product pReal = AppSingleton.getInstance().database.productHelper.get(productId, false);
                new MyAlertDialog (R.string.error, String.format(ctx.getString(R.string.used_barcode_no_price), pReal != null ? pReal.getShortName() : "Undefined"), ctx, null) .show();
            }
        }

        if(!found){
            // A matching client also becomes HomeActivity.lastClient, the static value shared with
            // the home screen.
            Client client = AppSingleton.getInstance().database.clientHelper.getReference(sequence);
            if(client != null){
                HomeActivity.lastClient = client;
                found = true;
                ticketToEdit.setClient(ctx, client, true);
                setUpClient();
            }
        }

        if(!found){ //testing balance
            // The scan is analyzed against the current sale method, and the decoded weight is
            // added without prompting and without merging.
            BalanceScan balanceScan = new BalanceScan(sequence, ticketToEdit.getSaleMethod().getId());
            balanceScan.analyze(ctx);

            if(balanceScan.getOrderable() != null){
                found = true;
                addOrderable(balanceScan.getOrderable(), false, 1, balanceScan.getQtyDecimal());
            }
        }

        scannerManager.reset();

        if(!found)
            contextBarCodeMenu(sequence);
    }

    /**
     * Opens the order information dialog on the current note and keeps it in
     * orderConfigurationDialog, which the handler and onActivityResult refresh.
     */
    public void _launchEditInformations(final boolean directPayment){
        orderConfigurationDialog = new OrderConfigurationDialog(this, getString(R.string.informations), ticketToEdit) {
            @Override
            public void onValid() {
                dismiss();
            }
        };
        orderConfigurationDialog.show();

    }

    @Override
    public void _handleVolume(int keyCode) {
        int columns = GridSizeSettings.getColumns(ctx);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && columns < 8)
            LocalPreferenceManager.getInstance(ctx).putString("grid_product_size", String.valueOf(++columns));
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && columns > 4)
            LocalPreferenceManager.getInstance(ctx).putString("grid_product_size", String.valueOf(--columns));

        setUpGridSize();
    }

    @Override
    public ContextClientActivity getContext() {
        return this;
    }

}
