/*
 * Lists stored products in a grid, filtered by a rubric spinner or a submitted search query, and
 * lets the user open, add, duplicate, favorite, archive or delete them. LoadProductTask does the
 * loading: it reads the filter on the UI thread, queries the local database in the background and
 * then replaces the adapter's items. When started with a product_barcode extra, the screen acts as
 * a picker instead: tapping a product attaches that barcode, the add menu is hidden and long
 * clicks are not wired. Server changes go through Synchronization with a Handler built on
 * EditDataHandler, whose callbacks update the local database and the list. Leaving through back or
 * the home button runs LoadTask, which reloads orderables before finishing.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.ProductRecyclerAdapter;
import com.evvador.datas.Product;
import com.evvador.datas.Rubric;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.manager.ScannerManager;
import com.evvador.tools.POSDevices;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.ItemClickSupport;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemProductActivity extends MyAppCompatActivity implements BarcodeHandlerInterface {

    private ScannerManager scanner;
    /**
     * Context menu labels by fixed index: 0 edit, 1 duplicate, 2 favorite toggle, 3 archive
     * toggle, 4 delete, 5 cancel; contextMenu rewrites 2 and 3 for each product, and
     * onContextItemSelected matches on these strings.
     */
    private String[] selection;
    private Activity ctx;
    private Handler handler;
    private ProgressDialog progressDialog;
    private FloatingActionMenu floatingActionMenu;
    private Spinner spinner;
    /**
     * Copy of the rubrics given to the spinner, in the same order, so a spinner position maps
     * directly to a rubric here.
     */
    private List<Rubric> filterRubrics;
    /**
     * Lets the spinner skip its first selection callback, since onStart already starts a load.
     */
    private boolean mIsSpinnerFirstCall = true;
    /**
     * Barcode from the launching intent; while non-null the screen is in picker mode and attaches
     * this barcode to the tapped product.
     */
    private String instantBarcode;
    private ProductRecyclerAdapter adapter;
    private LinearLayout progress;
    // SEARCH
    private String search = "";
    public static final String TAG = "ItemProductActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        setContentView(R.layout.activity_my_products);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);

        RecyclerView recyclerview = (RecyclerView) findViewById(android.R.id.list);

        int columnsCount;
        // Aevi devices get 2 columns, other tablets 4 and phones 1.
        if (POSDevices.isAevi())
            columnsCount = 2;
        else
            columnsCount = AppSingleton.getInstance().isTablet ? 4 : 1;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnsCount);

        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(gridLayoutManager);

        progress = findViewById(R.id.progressBar);
        FloatingActionButton btnProductAdd = findViewById(R.id.btnProductAdd);
        FloatingActionButton btnFormulaAdd = findViewById(R.id.btnFormulaAdd);

        floatingActionMenu = findViewById(R.id.fab_menu);
        LinearLayout toolbarLayout = findViewById(R.id.toolbarLayout);
        spinner = findViewById(R.id.spinner1);

        scanner = new ScannerManager();
        progressDialog = new ProgressDialog(ctx, null);

        ((ViewGroup)toolbarLayout.getParent()).removeView(toolbarLayout);
        getSupportActionBar().setCustomView(toolbarLayout);
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            instantBarcode = extras.getString("product_barcode");
        else
            instantBarcode = null;

        selection = new String[]{getString(R.string.edit), getString(R.string.duplicate), getString(R.string.define_favorite),
                getString(R.string.archive), getString(R.string.delete), getString(R.string.cancel)};

        List<Rubric> rubrics = new ArrayList<>();
        // If the database chain throws NullPointerException, rubrics stays empty and the spinner
        // below is left without an adapter.
        try {
            rubrics = AppSingleton.getInstance().database.rubricHelper.getAll(0);
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException", npe);
        }

        filterRubrics = new ArrayList<>();
        filterRubrics.addAll(rubrics);

        adapter = new ProductRecyclerAdapter(this, new ArrayList<Product>());
        recyclerview.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerview).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // This listener reads handler when clicked, so assigning handler later in onCreate
                // still works.
                if (instantBarcode == null)
                    launchEdit(adapter.getmItems().get(position), true);
                else {
                    Product product = adapter.getmItems().get(position);
                    ArrayList<String> barcodes = product.getBarcodes();
                    // A product keeps at most five barcodes. With 4 the new one is added to make
                    // 5; with 5 an error is shown and nothing is sent.
                    if (barcodes.size() >= 5)
                        AlertView.showError(R.string.error_retry, ctx);
                    else {
                        barcodes.add(instantBarcode);
                        product.setBarcodes(barcodes);
                        progressDialog.setTitle(getString(R.string.is_editing));
                        progressDialog.show();
                        EditProductActivity.edit(ctx, product, handler);
                    }
                }
            }
        });

        // Adding and long-click actions are set up only outside picker mode.
        if (instantBarcode == null) {
            btnProductAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchEdit(null, false, Product.STANDARD_PRODUCT, null);
                }
            });

            btnFormulaAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchEdit(null, false, Product.FORMULA_PRODUCT, null);
                }
            });

            ItemClickSupport.addTo(recyclerview).setOnItemLongClickListener(
                    new ItemClickSupport.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                            contextMenu(adapter.getmItems().get(position));
                            return true;
                        }
                    }
            );
        }
        else
            floatingActionMenu.setVisibility(View.GONE);

        if (rubrics.size() > 0) {
            ArrayAdapter<Rubric> sadapter =
                    new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, rubrics);
            sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(sadapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The first callback comes from the initial selection; onStart loads the list,
                    // so only later user selections reload it.
                    if(!mIsSpinnerFirstCall)
                        new LoadProductTask().execute();
                    mIsSpinnerFirstCall = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinner.setSelection(0);
        }

        // Shared by every server operation on this screen; EditDataHandler decides which of these
        // callbacks a message reaches.
        handler = new Handler(new EditDataHandler(ctx, progressDialog) {
            @Override
            public void onSynchronized(JSONObject response) {

            }

            @Override
            public void onSynchronizeError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            @Override
            public void onAdded(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // The single returned product goes into a one-element array because saveProd
                    // takes a JSONArray.
                    JSONArray products = new JSONArray();
                    products.put(response.getJSONObject("product"));
                    Synchronization.saveProd(products);

                    if (instantBarcode == null)
                        adapter.notifyDataSetChanged();
                    else {
                        // In picker mode the new product's id goes back under the extra "PRODUCT"
                        // with result code 9865, then the screen leaves through onBackPressed.
                        Intent in = new Intent();
                        in.putExtra("PRODUCT", response.getLong("id"));
                        setResult(9865, in);
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onAddError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    AlertView.showAlert(ctx.getString(R.string.error), response.getString("message"), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onDeleted(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // The row is removed locally first, then from the adapter, so the list matches
                    // the database without a reload.
                    AppSingleton.getInstance().database.productHelper.remove(response.getLong("id"));
                    for (Product p : adapter.getmItems()) {
                        if (p.getId() == response.getLong("id")) {
                            adapter.getmItems().remove(p);
                            // The break matters: removing from the list inside a for-each and then
                            // continuing would throw ConcurrentModificationException.
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onShowMessage(int resid) {

            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_list_product, menu);

        // SearchView
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // search changes only on submit; typing alone does not reload and does not clear the last
        // submitted query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search = query;
                new LoadProductTask().execute();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // super is not called; LoadTask ends the activity with finish() once orderables are
        // reloaded.
        new LoadTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        floatingActionMenu.close(false);
        // Runs on every return to the foreground, so edits made in EditProductActivity show up
        // when it closes.
        new LoadProductTask().execute();
    }

    @Override
    public void _handleBarCode(String barcode) {
        // A known barcode opens that product for editing; an unknown one opens a new standard
        // product with the barcode filled in.
        Product p = AppSingleton.getInstance().database.productHelper.get(barcode, true);
        if (p != null)
            launchEdit(p, true);
        else
            launchEdit(null, false, Product.STANDARD_PRODUCT, barcode);
    }

    /**
     * Returns -1 when nothing is selected. That includes an empty rubric list, because an
     * AdapterView with no adapter reports position -1.
     */
    private long getSelectedRubric() {
        long rubric = -1;

        if(spinner.getSelectedItemPosition() >= 0)
            rubric = filterRubrics.get(spinner.getSelectedItemPosition()).getId();

        return rubric;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public synchronized void favorite(Product p) {
        // The local flag is flipped and the list redrawn only when the helper reports success, so
        // a failed write leaves the view unchanged.
        if (AppSingleton.getInstance().database.productFavoriteHelper.favorite(p.getId(), !p.isFavorite())) {
            p.setFavorite(!p.isFavorite());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog title describes the new state: archiving an active product, activating an
     * archived one.
     */
    private void archive(Product p) {
        if (!p.isArchived())
            progressDialog.setTitle(getString(R.string.is_archiving));
        else
            progressDialog.setTitle(getString(R.string.is_activing));
        progressDialog.show();

        // The flag is flipped before the request is built, so the values sent carry the new
        // archived state.
        p.setArchived(!p.isArchived());
        ContentValues values = new ContentValues();
        values.put(Synchronization.ACTION, Synchronization.UPDATE);
        values.put(Synchronization.TYPE, Synchronization.PRODUCTS);
        values.put(Synchronization.ARCHIVE, String.valueOf(p.getArchived()));
        values.put(Synchronization.ID, String.valueOf(p.getId()));
        values.put("callback", String.valueOf(1));
        Synchronization.operate(ctx, Synchronization.UPDATE, handler, values);
    }

    private void delete(final Product p) {
        // A product that noteDetailHelper reports as used cannot be deleted; otherwise the server
        // delete runs only from the confirm Callable.
        if (AppSingleton.getInstance().database.noteDetailHelper.isUsed(p))
            AlertView.showError(R.string.used_product, ctx);
        else
            AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    progressDialog.setTitle(getString(R.string.is_removing));
                    progressDialog.show();
                    ContentValues values = new ContentValues();
                    values.put(Synchronization.ACTION, Synchronization.DELETE);
                    values.put(Synchronization.TYPE, Synchronization.PRODUCTS);
                    values.put(Synchronization.ID, String.valueOf(p.getId()));
                    Synchronization.operate(ctx, Synchronization.DELETE, handler, values);
                    return null;
                }
            }, null);
    }

    /**
     * The menu differs by state: an active product shows edit, duplicate, favorite toggle,
     * archive, cancel; an archived one shows edit, duplicate, activate, delete, cancel.
     */
    public void contextMenu(final Product p) {

        final ArrayList<String> menu = new ArrayList<>();
        menu.add(selection[0]);
        menu.add(selection[1]);
        // selection[2] and [3] are rewritten before the menu is built, so onContextItemSelected
        // compares against the labels actually shown.
        if (p.isFavorite())
            selection[2] = getString(R.string.remove_from_favorites);
        else
            selection[2] = getString(R.string.define_favorite);
        if (p.isArchived()) {
            selection[3] = getString(R.string.activate);
            menu.add(selection[3]);
            menu.add(selection[4]);
        } else {
            selection[3] = getString(R.string.archive);
            menu.add(selection[2]);
            menu.add(selection[3]);
        }
        menu.add(selection[5]);
        ListDialog dialog = new ListDialog(ctx);
        // The dialog's index i refers to the built list, not to selection, so the label string is
        // passed on rather than the index.
        dialog.setItems(menu.toArray(new CharSequence[menu.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onContextItemSelected(menu.get(i), p);
            }
        });
        dialog.show();
    }

    /**
     * The type comes from the product, or STANDARD_PRODUCT when there is none.
     */
    public void launchEdit(Product p, boolean editMode) {
        launchEdit(p, editMode, p != null ? p.getType() : Product.STANDARD_PRODUCT, null);
    }

    public void launchEdit(Product p, boolean editMode, int type, String barcode) {
        Intent in = new Intent(ctx, EditProductActivity.class);
        // -99 as product_id means no existing product. The add buttons pass STANDARD_PRODUCT for a
        // product and FORMULA_PRODUCT for a formula.
        in.putExtra("product_id", p != null ? p.getId() : -99L);
        // The selected rubric goes with every launch, including edits of existing products.
        in.putExtra("rubric_id", getSelectedRubric());
        in.putExtra("product_type", type);
        if (barcode != null)
            in.putExtra("product_barcode", barcode);
        in.putExtra("is_editing", editMode);
        ctx.startActivity(in);
    }

    /**
     * Matches by label rather than position, since positions shift between the active and archived
     * menus. Cancel matches nothing, and the method always returns false.
     */
    public boolean onContextItemSelected(String item, Product p) {
        if (item.equals(selection[0]))
            launchEdit(p, true);
        else if (item.equals(selection[1]))
            try {
                // Duplicating opens a copy of the product in non-editing mode, so the editor
                // receives the source product's id with is_editing false.
                launchEdit(p.clone(), false);
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException", e);
            }
        else if (item.equals(selection[2]))
            favorite(p);
        else if (item.equals(selection[3]))
            archive(p);
        else if (item.equals(selection[4])) {
            delete(p);
        }
        return false;
    }


    /**
     * Each execute uses a fresh instance; a task is given its own result list so a later load
     * cannot write into an earlier one's list.
     */
    private class LoadProductTask extends AsyncTask<Integer, Void, Integer> {
        private long rubric;
        private final List<Product> loaded = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            // Clears the grid at once so old results aren't shown while the query runs.
            adapter.getmItems().clear();
            adapter.notifyDataSetChanged();
            // The rubric is read here on the UI thread because the spinner must not be touched
            // from doInBackground.
            rubric = getSelectedRubric();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // With a search query the rubric is replaced by -1, the same value used when no rubric
            // is selected, so search covers every rubric; the first argument is always -1.
            loaded.addAll(AppSingleton.getInstance().database.productHelper.getProducts(-1, search.isEmpty() ?
                    rubric : -1, search));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            progress.setVisibility(View.GONE);
            // Clears again before adding, so items added while the query ran are dropped and the
            // grid holds only this result.
            adapter.getmItems().clear();
            adapter.getmItems().addAll(loaded);
            adapter.notifyDataSetChanged();
            super.onPostExecute(i);
        }
    }

    private class LoadTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking dialog is shown because leaving waits for loadOrderables to finish.
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            AppSingleton.getInstance().loadOrderables();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // The dialog is dismissed before finish(), so it is not left attached to a finished
            // activity.
            progressDialog.dismiss();
            finish();
        }
    }
}
