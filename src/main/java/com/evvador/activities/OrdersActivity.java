/*
 * Shows one day's orders fetched from a remote API, lets the user change the day, the filters or
 * search by text or barcode, and opens other activities to take, edit, copy or cash an order.
 * Every list load goes through GetOrdersTask, which posts the query and then rebuilds the
 * RecyclerView adapter and the toolbar texts from the JSON reply. onStart creates the filter
 * dialog and loads today. The date picker, the filter dialog and a successful level change all
 * reload through showCustom, which records the day in currentTime. Both tasks share the single
 * progressDialog, showing it before the request and dismissing it afterwards.
 */
package com.evvador.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.ListOrderRecyclerAdapter;
import com.evvador.datas.OrderLevel;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.FilterOrderDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.manager.ScannerManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scanned codes through _handleBarCode and picked days through onDateSet; the public
 * order methods take a sale method id and the order as a JSON string.
 */
public class OrdersActivity extends MyAppCompatActivity implements BarcodeHandlerInterface, DatePickerDialog.OnDateSetListener {
    protected static String TAG = "OrdersActivity";

    private ScannerManager scanner;
    private RecyclerView ordersRecyclerView;
    private ListOrderRecyclerAdapter orderRecyclerAdapter;
    private Button moreFilter, dateFilter;
    private ImageButton dateFilterLogo;
    private Context mContext;
    private DatePickerDialog dpd;
    private FloatingActionButton addOrder;
    private ProgressDialog progressDialog;
    /**
     * Milliseconds of the day last asked for through showCustom; validating the filter dialog and
     * a successful level update both reload this same day.
     */
    private long currentTime;

    /**
     * Both lists are read once from the local database in onCreate and are not refreshed on later
     * starts.
     */
    private List<SaleMethod> saleMethods;
    /**
     * Its order must match the item indices of the dialog built in updateLevel, since the chosen
     * index is used to read back the level.
     */
    private ArrayList<OrderLevel> orderLevels;
    /**
     * Built in onStart, so it is null before the first onStart; showCustom and the more-filter
     * button both read it.
     */
    private FilterOrderDialog filterOrderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        mContext = this;

        scanner = new ScannerManager();

        {
            Toolbar toolbar = findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if(AppSingleton.getInstance().isTablet)
                getSupportActionBar().setIcon(R.drawable.application_icon);

            // One dialog instance shared by GetOrdersTask and UpdateLevelTask.
            progressDialog = new ProgressDialog(this, null);
        }

        addOrder = findViewById(R.id.addOrder);
        moreFilter = findViewById(R.id.moreFilter);

        dateFilter = findViewById(R.id.dateFilter);
        dateFilterLogo = findViewById(R.id.dateFilterLogo);

        ordersRecyclerView = findViewById(R.id.ordersRecyclerView);
        ordersRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        dateFilterLogo.setOnClickListener(view -> selectDate());
        dateFilter.setOnClickListener(view -> selectDate());

        IconicsDrawable iconicsDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_date_range).color(getResources().getColor(R.color.distributor));
        dateFilterLogo.setImageDrawable(iconicsDrawable);

        moreFilter.setOnClickListener(view -> filterOrderDialog.show());

        saleMethods = AppSingleton.getInstance().database.saleMethodHelper.getAll(0, true);
        orderLevels = AppSingleton.getInstance().database.orderLevelHelper.get();

        addOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseSaleMethod();
            }
        });
    }

    /**
     * Reuses one picker instance, but re-initialises it to today on every open, so it never
     * reopens on the day picked last time; the pick comes back through onDateSet.
     */
    private void selectDate() {
        Calendar now = Calendar.getInstance();

        if(dpd == null) {
            dpd = DatePickerDialog.newInstance(
                    OrdersActivity.this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );
        }
        else {
            dpd.initialize(OrdersActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        }

        dpd.setAccentColor(getResources().getColor(R.color.distributor_secondary));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Stores the day first, so later reloads repeat it, then formats it with the service date
     * pattern and queries with the filter dialog's current level and sale method and no search
     * reference.
     */
    private void showCustom(long date) {
        currentTime = date;

        GetOrdersTask task = new GetOrdersTask(
                Tools.millisecondsToString(date,
                        Service.DEFAULT_DATE_PATTERN),
                filterOrderDialog.getOrderLevel(),
                filterOrderDialog.getSaleMethod(),
                null
            );
        task.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the sale method id goes in the extra; TakeOrderActivity gets no order JSON, so it
     * starts a new order.
     */
    private void launchOrderActivity(SaleMethod saleMethod) {
        Intent intent = new Intent(mContext, TakeOrderActivity.class);
        intent.putExtra("SALE_METHOD", saleMethod.getId());
        startActivity(intent);
    }

    /**
     * With exactly one sale method the order screen opens directly; with zero or several a list
     * dialog is shown, which has no rows when the list is empty.
     */
    private void chooseSaleMethod() {
        if(this.saleMethods.size() == 1)
            launchOrderActivity(saleMethods.get(0));
        else {
            // ArrayAdapter labels each row with the SaleMethod's toString.
            ArrayAdapter<SaleMethod> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, saleMethods);

            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.sale_method))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row index, which matches the saleMethods index because
                            // the adapter wraps that same list.
                            launchOrderActivity( saleMethods.get(which) );
                        }
                    })
                    .show();
        }

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(mContext, OrderConfigurationActivity.class));
                return true;
            case R.id.action_search:
                // The search prompt only starts a text search (scan mode off) when the trimmed
                // input is not blank; the boolean result goes back to PromptDialog.
                PromptDialog promptDialog = new PromptDialog(mContext, R.string.search_client, null, InputType.TYPE_CLASS_TEXT, 0) {
                    @Override
                    public boolean onOkClicked(String value) {
                        if(!value.trim().isEmpty()) {
                            search(value.trim(), false);
                            return true;
                        }
                        return false;
                    }
                };
                promptDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts a get-orders query for one day and replaces the list and toolbar texts with the reply;
     * a non-null reference adds a search term and switches the title to that reference.
     */
    private class GetOrdersTask extends AsyncTask<JSONObject, Void, JSONObject> {
        public static final String TAG ="GetOrdersTask";
        private String date, reference;
        private long level, saleMethod;
        private ContentValues nvps;
        private boolean scanMode;

        /**
         * Text queries keep scan mode off; only the five-argument form can turn it on.
         */
        GetOrdersTask(String date, long level, long saleMethod, String reference) {
            this(date, level, saleMethod, reference, false);
        }

        GetOrdersTask(String date, long level, long saleMethod, String reference, boolean scanMode) {
            this.date = date;
            this.level = level;
            this.saleMethod = saleMethod;

            this.reference = reference;
            this.scanMode = scanMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);
            nvps.put("action", "get");
            nvps.put("type", "orders");
            // Sending the same date as both bounds limits the query to a single day.
            nvps.put("from", this.date);
            nvps.put("to", this.date);
            nvps.put("scan_mode", scanMode?1:0);
            nvps.put("filter", level);
            nvps.put("sale_method", saleMethod);

            nvps.put("point_of_sale", String.valueOf(MyApplication.INFORMATIONS.getId()));

            // The search key is only sent when a reference was given, so filtered day views carry
            // none.
            if(this.reference != null)
                nvps.put("search", this.reference);

            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            MyHttpConnection httpConnection = new MyHttpConnection(mContext);
            // A null reply is taken as a connection failure in onPostExecute.
            return httpConnection.launchURLRequest("https://www.pos-service.example/api.php", nvps);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if(result == null) {
                AlertView.showError(R.string.error_internet_ok, mContext);
            }
            else {
                try {

                    {
                        // creation des lignes
                        orderRecyclerAdapter = new ListOrderRecyclerAdapter(OrdersActivity.this, result.getJSONArray("list"));
                        ordersRecyclerView.setAdapter(orderRecyclerAdapter);

                        int size = orderRecyclerAdapter.getItemCount();

                        // With 3 rows the subtitle reads "3 " plus the plural orders string, with
                        // 1 row the singular string, and with 0 rows it is cleared.
                        if(size > 0)
                            getSupportActionBar().setSubtitle(size + " " + mContext.getString( (size > 1)? R.string.orders : R.string.order));
                        else
                            getSupportActionBar().setSubtitle(""); // reset
                    }

                    // Without a reference the title returns to the orders label and the date
                    // button shows the server's from_text for the queried day; search results keep
                    // the previous date text.
                    if(this.reference == null) {
                        getSupportActionBar().setTitle(R.string.orders);

                        {
                            String dateText = result.getString("from_text");
                            dateFilter.setText(dateText);
                        }
                    }
                    else
                        getSupportActionBar().setTitle(reference);

                } catch (JSONException e) {
                    AlertView.showError(R.string.error_retry, mContext);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The filter dialog is rebuilt on every onStart, and on validation it reloads the stored
        // day with the new filters. Right after, today's orders are loaded, so returning to this
        // screen always shows today again, whatever day was picked before.
        filterOrderDialog = new FilterOrderDialog(this) {
            @Override
            public void onValid() {
                dismiss();

                OrdersActivity.this.showCustom( currentTime);
            }
        };

        // on demande les commandes du jour
        showCustom( Calendar.getInstance().getTime().getTime() );
    }

    /**
     * Opens the note screen with the order's JSON; updateLevel calls this once an order has been
     * moved to level 1.
     */
    public void cashOrder(long saleMethodId, String orderJson) {
        Intent intent = new Intent(mContext, TakeNoteActivity.class);
        intent.putExtra("SALE_METHOD", saleMethodId);
        intent.putExtra("ORDER_JSON", orderJson);
        startActivity(intent);
    }

    /**
     * Same extras as cashOrder but opens the order screen, which then receives an existing order.
     */
    public void editOrder(long saleMethodId, String orderJson) {
        Intent intent = new Intent(mContext, TakeOrderActivity.class);
        intent.putExtra("SALE_METHOD", saleMethodId);
        intent.putExtra("ORDER_JSON", orderJson);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first, then opens the order screen with the order's JSON and COPY_MODE
     * set to true.
     */
    public void copyOrder(long saleMethodId, String orderJson) {

        AlertView.confirmAlert(R.string.duplicate, R.string.back, mContext.getString(R.string.duplicate), mContext.getString(R.string.duplicate_order), mContext, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Intent intent = new Intent(mContext, TakeOrderActivity.class);
                intent.putExtra("SALE_METHOD", saleMethodId);
                intent.putExtra("ORDER_JSON", orderJson);
                intent.putExtra("COPY_MODE", true);
                startActivity(intent);
                return null;
            }
        }, null);


    }

    /**
     * Lists every order level by name; level id 1 asks for confirmation and then opens the note
     * screen, while any other level asks for a comment before the update is sent.
     */
    public void updateLevel(JSONObject position, long id, long saleMethod) {
        // Names are copied in list order, so the index returned by setItems reads back the same
        // level from orderLevels.
        final String[] data = new String[orderLevels.size()];
        for(int i = 0; i < orderLevels.size(); i++) {
            data[i] = orderLevels.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.order_state)
                .setItems(data, (dialogInterface, which) -> {
                    if(orderLevels.get(which).getId() == 1) { // order cashed
                        AlertView.confirmAlert(R.string.cash, R.string.cancel, mContext.getString(R.string.cash_order), mContext.getString(R.string.cash_order_detail), mContext, () -> {
                            // The update carries a fixed comment, and the callback runs only when
                            // the server answers with code 1, handing the order's JSON to
                            // cashOrder.
                            new UpdateLevelTask(
                                    id,
                                    position,
                                    saleMethod,
                                    orderLevels.get(which).getId(),
                                    "Cloture de la commande",
                                    () -> {
                                        cashOrder(saleMethod, position.toString());
                                        return null;
                                    }
                            ).execute();
                            return null;
                        }, null);
                    }
                    else {
                        // Any text, blank included, is accepted as the comment, since onOkClicked
                        // always returns true.
                        PromptDialog promptDialog = new PromptDialog(mContext, R.string.enter_comment, "", InputType.TYPE_CLASS_TEXT, 0) {
                            @Override
                            public boolean onOkClicked(String value) {
                                new UpdateLevelTask(
                                        id,
                                        position,
                                        saleMethod,
                                        orderLevels.get(which).getId(),
                                        value
                                ).execute();
                                return true;
                            }
                        };
                        promptDialog.show();
                    }


                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from now and only changes year, month and day, so the time of day is kept; the
        // month is zero-based, as in Calendar.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        showCustom( c.getTime().getTime());
    }

    /**
     * Posts a level change with a comment for one order id; after a success it reloads the current
     * day and runs the optional callback.
     */
    private class UpdateLevelTask extends AsyncTask<JSONObject, Void, JSONObject> {
        public static final String TAG ="UpdateLevelTask";
        private long id, level, saleMethod;
        private String comment;
        private JSONObject jsonObject;
        private ContentValues nvps;
        private Callable<Void> callable;

        UpdateLevelTask(long id, JSONObject jsonObject, long saleMethod, long level, String comment) {
            this(id, jsonObject, saleMethod, level, comment, null);
        }

        UpdateLevelTask(long id, JSONObject jsonObject, long saleMethod, long level, String comment, Callable<Void> callable) {
            this.id = id;
            this.level = level;
            this.saleMethod = saleMethod;
            this.jsonObject = jsonObject;
            this.comment = comment;
            this.callable = callable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            nvps = new ContentValues();
            nvps.put("LOGIN", AppSingleton.getInstance().login);

            nvps.put("action", "update");
            nvps.put("type", "orders");

            // Only the id, the new level and the comment describe the change.
            nvps.put("id", this.id);
            nvps.put("new_level", this.level);
            nvps.put("comment", this.comment);

            nvps.put("point_of_sale", String.valueOf(MyApplication.INFORMATIONS.getId()));

            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            MyHttpConnection httpConnection = new MyHttpConnection(mContext);
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException " + e.getMessage());
            }
            return httpConnection.launchURLRequest("https://www.pos-service.example/api.php", nvps);
        }

        @Override
        protected void onPostExecute(JSONObject aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // A null reply means no connection; otherwise code 1 is success and any other code
            // shows the server's message as an alert, while a reply without code or message shows
            // the retry error.
            if(aVoid != null) {
                try {
                    if (aVoid.getInt("code") == 1) {
                        Toast.makeText(mContext, aVoid.getString("message"), Toast.LENGTH_LONG).show();

                        // The list is reloaded for the day in currentTime before the callback
                        // runs, so the cash screen opens over a refreshed list.
                        OrdersActivity.this.showCustom(currentTime);

                        try {
                            callable.call();
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Exception " + e.getMessage());
                        }
                    } else {
                        AlertView.showAlert(null, aVoid.getString("message"), mContext, null);
                    }
                }
                catch (JSONException e) {
                    AlertView.showError(R.string.error_retry, mContext);
                }
            }
            else {
                AlertView.showError(R.string.error_internet_ok, mContext);
            }
        }
    }

    /**
     * Queries today with the given search text, passing -99 for both the level and the sale method
     * filters; scan is sent as scan_mode.
     */
    public void search(String value, boolean scan) {
        GetOrdersTask task = new GetOrdersTask(
                Tools.millisecondsToString(Calendar.getInstance().getTime().getTime(), Service.DEFAULT_DATE_PATTERN),
                -99,
                -99,
                value,
                scan
        );
        task.execute();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_orders, menu);
        return true;
    }

    /**
     * A scanned code goes through the same search as typed text, but with scan mode on.
     */
    @Override
    public void _handleBarCode(String value) {
        search(value, true);
    }
}
