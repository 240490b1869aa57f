/*
 * Lets the user build a list of product lines for stock on the order-taking layout, then saves it
 * according to the EDIT_MODE extra: 0 edits the current stock and can save a named stock model, 1
 * records a stock input and 2 records a stock output. Products come from the grid, from a typed or
 * scanned barcode, or from a product created through the barcode menu. Each one goes through
 * addOrderable, which asks for a quantity; testCumul and addToList then merge it into a matching
 * line or append it to ticketToEdit, the Note that both adapters display. valid saves the lines:
 * in mode 0 it may ask for a model name before calling saveStock, and in the other modes it hands
 * the lines to stockModelHelper.update. Every save path ends with finish.
 */
package com.evvador.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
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
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.adapter.ArrayAdapterWithIcon;
import com.evvador.adapter.OrderAdapter;
import com.evvador.adapter.OrderableRecyclerView;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.stock.StockModel;
import com.evvador.dialogs.AlertConfirmDialog;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.StateStockDialog;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;
import com.evvador.manager.LogManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.GridSizeSettings;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.CustomerDisplayFragment;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

public class EditStockActivity extends ContextClientActivity implements TakeOrderInterface, BarcodeHandlerInterface {

    protected static String TAG = "EditStockActivity";

    private Toolbar toolbarTop;
    public AbsListView listOrderItems;
    public OrderAdapter orderAdapter;
    private GridLayoutManager gridLayoutManagerForProducts;
    private OrderableRecyclerView recyclerViewAdapterForProducts;
    private RecyclerView recyclerViewForProducts;
    private Button closeBtn, memorizeBtn, chargeBtn, logBtn, lastClientBtn, smBtn;
    private LinearLayout progressBar, orderTotalLayout, infoChargeLayout;
    private TextView headerDetail;
    private Bundle bundle;
    private Activity ctx;
    private ScannerManager scannerManager;
    private LogManager logManager;
    public boolean creationMode = false;
    private RubricListFragment rubricListFragment;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * 0 edits the current stock or a stock model, 1 is a stock input and 2 a stock output. It is
     * read once from the EDIT_MODE extra and picks the titles, the sign of quantities and how
     * valid saves.
     */
    private int editMode;
    /**
     * Stock model loaded when mode 0 starts with an ID above 0, otherwise null. valid uses it to
     * skip the model prompt and to prefill the name, and saveStock deletes it before inserting the
     * newly named copy.
     */
    private StockModel editSM;
    /**
     * Set by addToList and by long-click removal. Lines loaded from a model in onCreate go
     * straight through addDetail and leave it false, so an untouched model is saved without being
     * offered for memorizing again.
     */
    private boolean editChanged = false;
    private Callable clientCallable = null;

    @Override
    public LinearLayout getProgressBar() {
        return progressBar;
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean isCreationMode() {
        return creationMode;
    }

    @Override
    public OrderAdapter getOrderAdapter() {
        return orderAdapter;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        bundle = getIntent().getExtras();
        ctx = this;
        progressDialog = new ProgressDialog(ctx, null);
        recyclerViewForProducts = (RecyclerView) findViewById(R.id.recycler_view);
        listOrderItems = (AbsListView) findViewById(R.id.list_order_items);
        listOrderItems.setEmptyView(findViewById(R.id.empty_order_list));
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        headerDetail = (TextView) findViewById(R.id.headerDetail);
        smBtn = (Button) findViewById(R.id.button_sale_method);
        orderTotalLayout = (LinearLayout) findViewById(R.id.order_total_layout);
        memorizeBtn = (Button) findViewById(R.id.memorizeBtn);
        lastClientBtn = (Button) findViewById(R.id.lastClientBtn);
        infoChargeLayout = (LinearLayout) findViewById(R.id.infoChargeLayout);
        chargeBtn = (Button) findViewById(R.id.chargeBtn);
        logBtn = (Button) findViewById(R.id.button_log);
        closeBtn = (Button) findViewById(R.id.closeBtn);
        rubricListFragment = (RubricListFragment) getFragmentManager().findFragmentById(R.id.RubricListFragment);
        toolbarTop = (Toolbar) findViewById(R.id.toolbar_top);

        // The launching intent must carry extras, because getExtras is used without a check. ID
        // defaults to 0 when absent, which takes the new-stock branch in mode 0.
        editMode = bundle.getInt("EDIT_MODE");
        long stockID = bundle.getLong("ID");

        // Binds the log manager to logBtn and shows the current log state on it.
        logManager = new LogManager(this, logBtn);
        logManager.initialize();
        logManager.updateLogButton();

        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The column count comes from the grid size preference, so the span lookup below must use
        // getSpanCount rather than a fixed number.
        gridLayoutManagerForProducts = new GridLayoutManager(ctx, GridSizeSettings.getColumns(ctx));
        gridLayoutManagerForProducts.setOrientation(GridLayoutManager.VERTICAL);

        // Header cells span the whole row so each section starts on its own line. With 4 columns,
        // a header returns 4 and a product returns 1.
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return recyclerViewAdapterForProducts.isItemHeader(position) ? gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });

        recyclerViewForProducts.setLayoutManager(gridLayoutManagerForProducts);
        recyclerViewForProducts.setHasFixedSize(true);

        recyclerViewAdapterForProducts = new OrderableRecyclerView(this, ticketToEdit, new ArrayList<Orderable>());
        recyclerViewForProducts.setAdapter(recyclerViewAdapterForProducts);

        scannerManager = new ScannerManager();

        if (rubricListFragment != null) {
            rubricListFragment.initialize();
        }


        // Lines are collected in a fresh Note whose SaleMethod id is -99. The product lookups in
        // onActivityResult and _handleBarCode pass this id to getOrderable.
        ticketToEdit = Note.newInstance(ctx, ServiceManager.getInstance().getCurrent(), new SaleMethod(-99, ""), true);


        // Mode 0 loads a model when given a positive ID, or starts an empty new stock; modes 1 and
        // 2 only set their titles. headerDetail is checked because some layouts may not contain
        // it.
        if(editMode == 0){
            if(stockID > 0){
                editSM = AppSingleton.getInstance().database.stockModelHelper.get(stockID);
                // Model lines bypass addToList, so their quantities are not merged or re-signed,
                // and editChanged stays false.
                for(OrderDetail od : AppSingleton.getInstance().database.stockModelHelper.getDetail(stockID))
                    ticketToEdit.addDetail(od);
                getSupportActionBar().setTitle(editSM.getName());
                if(headerDetail != null) headerDetail.setText(editSM.getName());
            }else{
                getSupportActionBar().setTitle(R.string.new_stock);
                if(headerDetail != null) headerDetail.setText(R.string.new_stock);
            }
        }else if(editMode == 1){
            getSupportActionBar().setTitle(R.string.stock_input);
            if(headerDetail != null) headerDetail.setText(R.string.stock_input);
        }else if(editMode == 2){
            getSupportActionBar().setTitle(R.string.stock_output);
            if(headerDetail != null) headerDetail.setText(R.string.stock_output);
        }


        if (POSDevices.isNCRPos()) {
            // On an NCR device, the shared customer display is rebuilt around this note so it
            // shows the stock lines.
            SplashActivity.ncrDisplay = new CustomerDisplayFragment(ctx, 1, ticketToEdit);
        }

        orderAdapter = new OrderAdapter(this, ticketToEdit);
        listOrderItems.setAdapter(orderAdapter);
        // A long click removes the touched line and marks the list as changed. Returning true
        // consumes the event, so no normal click follows.
        listOrderItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editChanged = true;
                ticketToEdit.remove(ctx, orderAdapter, recyclerViewAdapterForProducts, position);
                return true;
            }
        });

        // Hides the client, charge-info and total controls of the order layout, which have no role
        // for stock.
        if (lastClientBtn != null) lastClientBtn.setVisibility(View.GONE);
        if (infoChargeLayout != null) infoChargeLayout.setVisibility(View.GONE);
        if (orderTotalLayout != null) orderTotalLayout.setVisibility(View.GONE);

        // Repurposes the memorize button as Valid, which saves without printing.
        if (memorizeBtn != null) {
            memorizeBtn.setVisibility(View.VISIBLE);
            memorizeBtn.setText(R.string.valid);
            memorizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    valid(false);
                }
            });
        }

        // Relabels the charge button as Valid + Print, matching cash, which validates with
        // printing.
        if (chargeBtn != null) {
            chargeBtn.setVisibility(View.VISIBLE);
            chargeBtn.setText(getString(R.string.valid) + " + " +  getString(R.string.print));
        }

        // Only mode 0 labels the close button Valid, since that is the only mode where leaving
        // asks to save.
        if(closeBtn != null){
            if(editMode == 0)
                closeBtn.setText(R.string.valid);
            else
                closeBtn.setText(R.string.back);
        }

        if (smBtn != null) {
            smBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public OrderableRecyclerView getRecyclerViewAdapterForProducts() {
        return recyclerViewAdapterForProducts;
    }

    @Override
    public long saveOrder(long id) {
        return 0;
    }

    @Override
    public void initialize(long clientId, long createdAt, int nbPeople, long loyaltyCardNumber) {

    }

    @Override
    public void launchAutomaticPrinting(boolean printTicket, boolean printKitchen, int copies) {

    }

    @Override
    public void onItemLongClick(Orderable orderable) {

    }

    /**
     * A tap on a product always opens the quantity prompt, then clears the rubric search so the
     * next search starts empty.
     */
    @Override
    public void onItemClick(Orderable orderable) {
        addOrderable(orderable, true, 1, 0);
        if (rubricListFragment != null) rubricListFragment.resetSearchField();
    }


    @Override
    public void setClientCallable(Callable clientCallable){
        this.clientCallable = clientCallable;
    }

    /**
     * Shown when a barcode matches no product. Each entry opens a screen that receives the barcode
     * as product_barcode: create a product, edit a product, create a client, or pick a client.
     */
    private void contextBarCodeMenu(final String sequence) {
        String[] menuName = new String[]{
                ctx.getString(R.string.dialog_context_barcode_add_product),
                ctx.getString(R.string.dialog_context_barcode_update_product),
                ctx.getString(R.string.dialog_context_barcode_add_client),
                ctx.getString(R.string.dialog_context_barcode_update_client)
        };

        // Icons are paired by position with menuName, so both arrays must keep the same order and
        // the same length.
        Integer[] menuIcon = new Integer[]{
                R.string.fa_icon_plus,
                R.string.fa_icon_edit,
                R.string.fa_icon_user_plus,
                R.string.fa_icon_edit
        };

        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(ctx, menuName, menuIcon);

        // The item index follows menuName. EDIT_PRODUCT_REQUEST is the request code for product
        // screens and PICK_CLIENT_REQUEST for client screens.
        new AlertDialog.Builder(this)
                .setTitle(sequence)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(ctx, EditProductActivity.class);
                            intent.putExtra("product_barcode", sequence);
                            intent.putExtra("instant_edit", true);
                            startActivityForResult(intent, RequestCodeManager.EDIT_PRODUCT_REQUEST);
                        }else if (which == 1) {
                            Intent intent = new Intent(ctx, ItemProductActivity.class);
                            intent.putExtra("product_barcode", sequence);
                            startActivityForResult(intent, RequestCodeManager.EDIT_PRODUCT_REQUEST);
                        }else if (which == 2) {
                            Intent intent = new Intent(ctx, EditClientActivity.class);
                            intent.putExtra("product_barcode", sequence);
                            intent.putExtra("TICKET_MODE", true);

                            startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);
                        }else if (which == 3) {
                            Intent intent = new Intent(ctx, ClientActivity.class);
                            intent.putExtra("product_barcode", sequence);
                            intent.putExtra("instant_edit", true);
                            startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);
                        }
                    }
                })
                .show();
    }


    /**
     * With dialog true, it only shows a quantity prompt and re-enters itself with dialog false, a
     * clone of the orderable and the typed quantity. A non-numeric entry is logged and nothing is
     * added, but the prompt still closes. With dialog false, it builds an OrderDetail numbered
     * after the last line, carrying the user log id (or -99 when no one is logged), and passes it
     * to testCumul and addToList.
     */
    private void addOrderable(final Orderable orderable, boolean dialog, final int quantity, float unitPrice) {
        // stock output lines are stored with a negative quantity
        int q = editMode == 2 ? -quantity : quantity;

        // q is computed before the prompt, but only the dialog-false call uses it, and it applies
        // to the typed value. In mode 2, typing 5 gives a line quantity of -5.
        if (dialog) {
            new PromptDialog(ctx, R.string.quantity, "", InputType.TYPE_CLASS_NUMBER, 0) {
                @Override
                public boolean onOkClicked(String input) {
                    try {
                        addOrderable(orderable.clone(), false, Integer.valueOf(input), 0);
                    } catch (CloneNotSupportedException ex) {
                        Log.e(TAG, "CloneNotSupportedException", ex);
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "NumberFormatException", ex);
                    }
                    return true;
                }
            }.show();
        } else {

            try {
                OrderDetail orderDetail = new OrderDetail(
                        -99,
                        ticketToEdit.getCodeDevice(),
                        UserLogManager.getInstance().getLog() == null ? -99 : UserLogManager.getInstance().getLog().getId(),
                        ticketToEdit.getDetails().size() + 1,
                        Tools.now(),
                        orderable.clone(),
                        q,
                        0,
                        "In",
                        UUID.randomUUID().toString());

                // testCumul gives the index of a line for the same product to merge into, or -1 to
                // append a new line.
                int test = testCumul(orderDetail);
                addToList(test, q, orderDetail);

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    @Override
    public void addToList(int index,  int quantity, OrderDetail orderDetail) {
        editChanged = true;

        if (index == -1) {
            index = ticketToEdit.getDetails().size();
            // applique la remise courante du ticket à la nouvelle ligne
            orderDetail.setDiscount(ticketToEdit.getDiscount());

            ticketToEdit.addDetail(orderDetail);

        } else {

            OrderDetail ingredient = ticketToEdit.getDetails().get(index);
            ingredient.setQuantity(ticketToEdit.getIdentification(), ingredient.getQuantity() +  quantity);
        }

        orderAdapter.notifyDataSetChanged(index);
        listOrderItems.smoothScrollToPosition(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only EDIT_PRODUCT_REQUEST is handled: the new or edited product is offered with a quantity
        // prompt. Client results and calls without data do nothing.
        if (data != null) {
            switch (requestCode) {
                case RequestCodeManager.EDIT_PRODUCT_REQUEST:
                    long _create_id = data.getLongExtra("PRODUCT", -99);
                    final Orderable orderable = AppSingleton.getInstance().database.productHelper.getOrderable(ticketToEdit.getSaleMethod().getId(), _create_id);
                    if (orderable != null) {
                        addOrderable(orderable, true, 1, 0);
                    }
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Scans the lines in order and returns the first one with the same orderable id whose summed
     * quantity stays within -9999..9999. For example, an existing 9990 plus 20 gives 10010, so
     * that line is skipped; if no other line matches, -1 creates a second line. Any exception
     * during the scan is logged and also yields -1.
     */
    private int testCumul(OrderDetail orderDetail) {
        Orderable orderableToTest = orderDetail.getOrderable();
        try {
            for (int i = 0; i < ticketToEdit.getDetails().size(); i++) {
                Orderable orderableComp = ticketToEdit.getDetails().get(i).getOrderable();
                if (orderableToTest.getId() == orderableComp.getId()) {
                    if (
                            (orderDetail.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() <= 9999)  &&
                                    (orderDetail.getQuantity() + ticketToEdit.getDetails().get(i).getQuantity() >= -9999)
                            ) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // HIDE COMMENT MENU
        if(menu.findItem(R.id.menu_comment_order) != null)
            menu.findItem(R.id.menu_comment_order).setVisible(false);

        // The comment entry inherited from the shared order menu is hidden before each display.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In mode 0, the user chooses between memorize and leaving without saving. Memorize runs cash,
     * which validates and prints. Other modes leave at once and discard the lines.
     */
    @Override
    public void onBackPressed() {
        if(editMode == 0) {
            AlertView.confirmAlert(
                    R.string.memorize,
                    R.string.do_not_save,
                    null,
                    getString(R.string.confirm_save_order),
                    ctx,
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            cash(null);
                            return null;
                        }
                    },
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            finish();
                            return null;
                        }
                    }
            );
        }else{
            finish();
        }
    }

    /**
     * View-callback overload: it skips the confirmation and validates with printing through cash.
     */
    public void onBackPressed(View view) {
        cash(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_new_order, menu);
        return true;
    }

    /**
     * Acts on the item id first, then still lets the superclass handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onOptionsItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * print decides whether a StateStockDialog report is printed after saving. Mode 0 always goes
     * through saveStock, sometimes after dialogs; the other modes save directly.
     */
    public void valid(final boolean print){

        if(editMode == 0) {
            // An empty list in mode 0 asks to confirm a reset. saveStock then deletes the current
            // stock, inserts nothing, and closes without the toast.
            if(ticketToEdit.getDetails().isEmpty()) {
                new AlertConfirmDialog(R.string.valid, R.string.back, null, ctx.getString(R.string.stock_reset_confirmation), ctx) {
                    @Override
                    public void onValid() {
                        saveStock(false, null, print);
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }
                }.show();
            }else{
                // A loaded model that has not been changed is saved as the current stock without
                // asking about the model again.
                if(editSM != null && !editChanged){
                    saveStock(false, null, print);
                }else{
                    // Memorize asks for a model name; skip saves only the current stock.
                    AlertView.confirmAlert(
                            R.string.memorize,
                            R.string.skip,
                            ctx.getString(R.string.stock_save_model_stock),
                            ctx.getString(R.string.stock_save_model_stock_description),
                            ctx,
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    // The prompt is prefilled with the loaded model's name. A
                                    // blank or whitespace-only name returns false and triggers no
                                    // save; a non-blank name is trimmed before saving.
                                    PromptDialog promptDialog = new PromptDialog(ctx, R.string.enter_name_stock, editSM == null ? "" : editSM.getName(), InputType.TYPE_CLASS_TEXT, 0) {
                                        @Override
                                        public boolean onOkClicked(String input) {
                                            if(!input.trim().isEmpty()){
                                                saveStock(true, input.trim(), print);
                                                return true;
                                            }

                                            return false;
                                        }
                                    };
                                    promptDialog.show();
                                    return null;
                                }
                            },
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    saveStock(false, null, print);
                                    return null;
                                }
                            }
                    );
                }
            }
        }else{
            // Modes 1 and 2 hand the lines to update as they are, with output quantities already
            // negative; an empty list is passed unchanged. Printing and the toast follow.
            AppSingleton.getInstance().database.stockModelHelper.update(ticketToEdit.getDetails());

            if (print) new StateStockDialog(ctx, false).print();
            Toast.makeText(ctx, R.string.stock_updated, Toast.LENGTH_LONG).show();

            finish();
        }
    }

    /**
     * Validates with printing; used by the cash menu entry and by the back-button paths.
     */
    @Override
    public void cash(View view) {
        valid(true);
    }

    /**
     * Always clears the current stock first, so an empty list leaves no current stock. When there
     * are lines and isModel is set, the loaded model is deleted by id and the lines are inserted
     * as a model under name; the same lines are then inserted as the current stock. Printing and
     * the toast only happen when there are lines, while finish runs in every case.
     */
    private void saveStock(boolean isModel, String name, boolean print){
        AppSingleton.getInstance().database.stockModelHelper.deleteCurrent();

        if(!ticketToEdit.getDetails().isEmpty()) {
            if (isModel) {
                if(editSM != null){
                    AppSingleton.getInstance().database.stockModelHelper.delete(editSM.getId());
                }

                AppSingleton.getInstance().database.stockModelHelper.insert(name, ticketToEdit.getDetails());
            }


            AppSingleton.getInstance().database.stockModelHelper.insert(ticketToEdit.getDetails());


            if (print) new StateStockDialog(ctx, false).print();
            Toast.makeText(ctx, R.string.stock_updated, Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * Shared dispatcher for menu ids. home goes through onBackPressed, so mode 0 still asks before
     * leaving. It returns true for any id, including unknown ones.
     */
    public boolean onOptionsItemSelected(int id) {

        switch (id) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_cash_order:
                cash(null);
                break;

            case R.id.menu_barcode:
                _launchAskBarCode();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Prompt for typing a barcode. Blank input is ignored but still closes the prompt; otherwise
     * the trimmed value takes the same path as a scanned code.
     */
    public void _launchAskBarCode() {
        new PromptDialog(ctx, R.string.barcode, "", InputType.TYPE_CLASS_NUMBER, 0) {
            @Override
            public boolean onOkClicked(String input) {
                if (!input.trim().isEmpty()) {
                    _handleBarCode(input.trim());
                }
                return true;
            }
        }.show();
    }

    @Override
    public void _handleBarCode(String sequence) {

        boolean test = false;

        long _create_id = AppSingleton.getInstance().database.barCodeHelper.getProduct(sequence);

        if (_create_id > 0) {

            final Orderable orderableTestSize = AppSingleton.getInstance().database.productHelper
                    .getOrderable(ticketToEdit.getSaleMethod().getId(), _create_id);
            if (orderableTestSize != null) {
                addOrderable(orderableTestSize, true, 1, 0);
            } else {

                Product product = AppSingleton.getInstance().database.productHelper.get(_create_id, false);

                new MyAlertDialog(
                        R.string.error,
                        String.format(
                                ctx.getString(R.string.used_barcode_no_price),
                                (product != null ? product.getShortName() : "Undefined")
                        ),
                        ctx,
                        null).show();
            }
            // Marks the barcode as belonging to a product even when it could not be added, so the
            // create/update menu is not offered.
            test = true;
        }
        // The scanner is reset on every outcome before the menu can appear.
        scannerManager.reset();
        if (!test) {
            contextBarCodeMenu(sequence);
        }
    }

    @Override
    public ContextClientActivity getContext() {
        return this;
    }

    @Override
    public ChooseMenuTabletDialog getFormulaSliding() {
        return null;
    }
}
