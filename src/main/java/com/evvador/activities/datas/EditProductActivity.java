/*
 * Creates or edits a product or a formula product. onCreate reads the intent extras, loads the
 * product from the local database or builds a blank one with id -99, wires the views and calls
 * load() to fill them. A side drawer switches between the form panels through itemClick. Saving
 * runs launchValidation, then validate, then the static edit, which flattens the product into form
 * fields for Synchronization.operate; the handler's onAdded stores the returned product locally
 * and closes through onPostBackPressed. Camera and gallery results come back through
 * onActivityResult and go on to ConvertProdBmpTask.
 */
package com.evvador.activities.datas;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.CategoryAdapter;
import com.evvador.adapter.PriceDataProdAdapter;
import com.evvador.asynctask.ConvertProdBmpTask;
import com.evvador.asynctask.UploadProdImgTask;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.Rubric;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.VATGroup;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.DetailProductDialog;
import com.evvador.dialogs.ListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._ProductCategorySync;
import com.evvador.http._ProductGallerySync;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.ImageHelper;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.SaveImageUtility;
import com.evvador.utility.StockUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProductActivity extends MyAppCompatActivity {

    public static final String TAG = "EditProductActivity";
    /**
     * Working copy of the product. An id of -99 marks one not yet on the server, so edit() sends
     * an ADD for it instead of an UPDATE.
     */
    private Product product;
    /**
     * True when an existing product is being changed. It decides whether the id is kept, whether
     * typing the name overwrites the abbreviation, and whether leaving asks to save.
     */
    private boolean isEditing = false;
    private EditText productCode, abrege,editTextOrderName;
    private EditText name, editTextMinimumStock;
    private List<Rubric> rubrics;
    private Spinner spinner;
    private CheckBox checkBox;
    private LinearLayout linearLayoutGeneral;
    private LinearLayout linearLayoutPrice;
    private LinearLayout linearLayoutFormula;
    private LinearLayout linearLayoutOptions;
    private LinearLayout linearLayoutBarcode;
    private LinearLayout linearLayoutStock;
    /**
     * The five barcode fields, in layout order. getBarcodes and loadBarcodes both depend on this
     * order.
     */
    private ArrayList<EditText> editTextBarcodes;
    private ListView listView, listViewSaleMethods;
    private DrawerLayout drawerLayout;
    public ListView listViewOptions;
    public ImageView imageView;

    private ListView sections;
    private Button addDetail;
    private List<SaleMethod> saleMethods;
    /**
     * One Price per sale method, rebuilt by load(). The free-price checkbox and
     * PriceDataProdAdapter both work on this same list.
     */
    private ArrayList<Price> prices = new ArrayList<>();
    public static final String PRODUCT = "product_id";
    public static final String RUBRIC = "rubric_id";
    public static final String BARCODE = "product_barcode";
    public static final String PRODUCT_TYPE = "product_type";

    public ProgressDialog progressDialog;
    private Activity ctx;
    /**
     * Sections of a formula product, shared by reference with categoryAdapter, so adapter
     * refreshes show changes made here.
     */
    private ArrayList<Category> formulaCategories;
    private CategoryAdapter categoryAdapter;
    public static final String INSTANT_EDIT = "instant_edit";
    /**
     * When set, leaving the screen reloads the orderables in the background before finishing.
     */
    private boolean instantEdit;

    public static final String IS_EDITING = "is_editing";

    public Handler handler;
    public List<VATGroup> tvaCodes;
    private int productType;

    /**
     * Filled outside this file. When present, validate copies entry 0 into the url path and entry
     * 1 into the image.
     */
    public String[] IMG_PATH;
    /**
     * A picked or captured bitmap waiting to be uploaded. When it is non-null, launchValidation
     * starts UploadProdImgTask instead of calling validate.
     */
    public Bitmap myBitmap;
    public ActionBarDrawerToggle drawerToggle;
    public FloatingActionButton floatingActionButton;
    /**
     * Non-formula option categories, in the same order as the rows of listViewOptions, so a row
     * position is an index into this list.
     */
    private ArrayList<Category> getOptions;
    private TextView warningRubric;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_dialog);
        ctx = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // A missing id reads as 0, which takes the new-product branch below.
        long productId = bundle.getLong(PRODUCT);
        String barcode = bundle.getString(BARCODE);

        instantEdit = bundle.getBoolean(INSTANT_EDIT);
        isEditing = bundle.getBoolean(IS_EDITING);
        productType = bundle.getInt(PRODUCT_TYPE);

        if(productId > 0) {
            product = AppSingleton.getInstance().database.productHelper.get(productId, true);
            getSupportActionBar().setTitle(product.getShortName());
            getSupportActionBar().setSubtitle(product.getName());
            // Opening an existing product without the editing flag duplicates it. Resetting the id
            // to -99 makes the save go out as an ADD.
            if(!isEditing) {
                product.setId(-99);
            }
        } else {
            // Blank product that takes the scanned barcode from the extras when one was passed,
            // otherwise an empty string.
            product = new Product(-99, "", "", "", -99, new ArrayList<>(), false, false, false, barcode == null ? "" : barcode, 0, 1, 0, "", productType);
            if(productType==Product.FORMULA_PRODUCT) {
                getSupportActionBar().setTitle(R.string.new_formula);
            } else {
                getSupportActionBar().setTitle(R.string.new_product);
            }
        }

        abrege 			            = 	findViewById(R.id.editText1	        );
        editTextOrderName 			= 	findViewById(R.id.editTextOrderName	        );
        floatingActionButton        =   findViewById(R.id.btnItemValid);

        listViewSaleMethods = findViewById(R.id.listViewSaleMethods);
        imageView           =   findViewById(R.id.imageView1);
        name 			        = 	findViewById(R.id.editText2	        );
        linearLayoutGeneral     =   findViewById(R.id.linearLayoutGeneral);
        linearLayoutPrice       =   findViewById(R.id.linearLayoutPrice);
        linearLayoutFormula   =   findViewById(R.id.linearLayoutFormula);
        linearLayoutOptions   =   findViewById(R.id.linearLayoutOptions);
        linearLayoutBarcode     =   findViewById(R.id.linearLayoutBarcode);
        linearLayoutStock     =   findViewById(R.id.linearLayoutStock);
        editTextMinimumStock  =   findViewById(R.id.editTextMinimumStock);

        listView = findViewById(R.id.left_drawer);

        drawerLayout = findViewById(R.id.drawer_layout);

        productCode 		    = 	findViewById(R.id.editText3		    );
        spinner 			    = 	findViewById(R.id.spinner1		    );
        checkBox 		        = 	findViewById(R.id.checkBox1		    );

        sections		        = 	findViewById(R.id.linearLayoutSections);
        addDetail	            = 	findViewById(R.id.add_detail_formula);

        listViewOptions             = (ListView) findViewById(R.id.listViewOptions);

        warningRubric              = 	findViewById(R.id.warning_rubric);
        // The warning text embeds the locally stored tax title, which defaults to empty when none
        // is saved.
        warningRubric.setText(getString(R.string.warning_rubric, LocalPreferenceManager.getInstance(this).getString("tax_title", "")));

        // Some layouts have no drawer layout. Every drawer call checks it for null, and
        // onPrepareOptionsMenu hides the drawer menu item in that case.
        if(drawerLayout != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.ok, R.string.cancel) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerLayout.addDrawerListener(drawerToggle);
        }

        editTextBarcodes = new ArrayList<>();
        editTextBarcodes.add((EditText) findViewById(R.id.editTextBarcode1));
        editTextBarcodes.add((EditText) findViewById(R.id.editTextBarcode2));
        editTextBarcodes.add((EditText) findViewById(R.id.editTextBarcode3));
        editTextBarcodes.add((EditText) findViewById(R.id.editTextBarcode4));
        editTextBarcodes.add((EditText) findViewById(R.id.editTextBarcode5));

        progressDialog = new ProgressDialog(ctx, null);

        // Drawer entries. Their positions must match the switch in itemClick: 0 general, 1 price,
        // 2 sections or options, 3 barcode, and 4 stock, which is added only when stock is
        // enabled.
        ArrayList<String> arrayList  = new ArrayList<String>();
        arrayList.add(getString(R.string.general));
        arrayList.add(getString(R.string.price));
        if(productType==Product.FORMULA_PRODUCT) {
            arrayList.add(getString(R.string.sections_formula));
        } else {
            getOptions  = AppSingleton.getInstance().database.productCategoryHelper.getOptions(false);
            ArrayAdapter<Category> adapterOptions = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_multiple_choice, getOptions);
            listViewOptions.setAdapter(adapterOptions);
            // Ticks each option row whose category id appears among the product's categories. A
            // category with no matching option is ignored.
            if(product != null) {
                for(int i=0; i < getOptions.size(); i++) {
                    listViewOptions.setItemChecked(i, false);
                    for(Category category : product.getCategories()) {
                        if(category.getId() == getOptions.get(i).getId()) {
                            listViewOptions.setItemChecked(i, true);
                        }
                    }
                }
                adapterOptions.notifyDataSetChanged();
            }
            arrayList.add(getString(R.string.sections_options));
        }
        arrayList.add(getString(R.string.barcode));
        if(StockUtility.isEnabled(ctx)) {
            arrayList.add(getString(R.string.stock));
        }

        final ArrayAdapter<String> adp = new ArrayAdapter<String>(this,
                R.layout.item_list_selected, arrayList);
        listView.setAdapter(adp);
        // Starts on the General panel with its drawer row highlighted.
        listView.setItemChecked(0, true);
        itemClick(0);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
                itemClick(position);
            }

        });


        // The floating button goes through launchValidation, so a pending image is uploaded before
        // the product is saved.
        floatingActionButton.setOnClickListener(view -> launchValidation());

        handler = new Handler(new EditDataHandler(ctx, progressDialog) {

            @Override
            public void onAdded(JSONObject data) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // On renvoie immédiatement le produit.
                    Intent i = new Intent();
                    // The caller receives the server id under "PRODUCT" with result code 9865.
                    i.putExtra("PRODUCT", data.getLong("id"));
                    setResult(9865, i);

                    JSONArray array = new JSONArray();
                    array.put(data.getJSONObject("product"));
                    // Drops any local row with the returned id before saveProd writes the server
                    // copy, so no stale version remains.
                    AppSingleton.getInstance().database.productHelper.remove(data.getJSONObject("product").getLong("id"));
                    Synchronization.saveProd(array);
                    onPostBackPressed();

                } catch (JSONException e) {
                    // If the server reply lacks "id" or "product", the user sees a retry error and
                    // the screen stays open.
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onAddError(JSONObject response) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Shows the server's "message" when present, otherwise a generic retry error.
                    AlertView.showAlert(ctx.getString(R.string.error), response.getString("message"), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onSynchronized(JSONObject response) {

            }

            @Override
            public void onSynchronizeError(JSONObject response) {

            }

            @Override
            public void onDeleted(JSONObject data) {

            }

            @Override
            public void onShowMessage(int id) {

            }
        });

        rubrics = AppSingleton.getInstance().database.rubricHelper.getAll(0);

        // Appends each rubric's VAT group to its label. For example, rubric "Food" in group
        // "Reduced" shows as "Food (Reduced)" in the spinner.
        for(int i = 0; i < rubrics.size(); i++) {
            rubrics.get(i).setName(rubrics.get(i).getName()+" ("+rubrics.get(i).getTvaCode().getName() + ")");
        }


        saleMethods     = AppSingleton.getInstance().database.saleMethodHelper.getAll(0, false);
        tvaCodes        = AppSingleton.getInstance().database.tvaCodeHelper.get();
        // Puts a placeholder group with id -99 at index 0, so the real VAT groups start at index
        // 1.
        tvaCodes.add(0, new VATGroup(-99, getString(R.string.rubric_tva_code), null, null, 0, 0));
        formulaCategories = new ArrayList<>();

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Ticking free price zeroes every price. Unticking does not restore the old
                // values.
                if(arg1) {
                    for(Price p : prices) {
                        p.setPrice(0);
                    }
                }
            }
        });

        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the detail dialog on the tapped section itself and refreshes the list when
                // it is confirmed.
                new DetailProductDialog(ctx, formulaCategories.get(i)) {
                    @Override
                    public void onValid(String message, int type) {
                        categoryAdapter.notifyDataSetChanged();
                    }
                }.show();
            }
        });

        sections.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Removes the section at the long-pressed position only after the user confirms.
                // Returning true stops a normal click from also firing.
                AlertView.confirmAlert(R.string.delete, R.string.cancel, null, ctx.getString(R.string.remove_category), ctx, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        formulaCategories.remove(i);
                        categoryAdapter.notifyDataSetChanged();
                        return null;
                    }
                }, null);

                return true;
            }
        });

        addDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a default-named section, numbered one past the current count. With two
                // sections the new one is labelled with the category string plus " 3". Its detail
                // dialog opens right away.
                formulaCategories.add(new Category(-99, ctx.getString(R.string.category)+" "+(formulaCategories.size()+1), 1, false));

                categoryAdapter.notifyDataSetChanged();
                new DetailProductDialog(ctx, formulaCategories.get(formulaCategories.size()-1)) {
                    @Override
                    public void onValid(String message, int type) {
                        categoryAdapter.notifyDataSetChanged();
                    }
                }.show();

            }
        });

        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Photo options are offered only on devices where the POSDevices check returns
                // false.
                if(!POSDevices.isAevi()) {
                    dispatchTakePictureIntent();
                }
            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For a new product the abbreviation follows the name in upper case under the
                // default locale, so anything typed into it by hand is overwritten on the next
                // name change.
                if(!isEditing)
                    abrege.setText(name.getText().toString().toUpperCase(Locale.getDefault()));
            }
        });

        ArrayAdapter<Rubric> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, rubrics);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        long rubricId = bundle.getLong(RUBRIC);

        // Preselects the rubric passed in the extras. For an existing product, load() runs next
        // and replaces this with the product's own rubric. A new product's rubric of -99 usually
        // matches nothing, so the preselection stays.
        if(rubricId > 0) {
            for (int i = 0; i < rubrics.size(); i++) {
                if (rubricId == rubrics.get(i).getId()) {
                    spinner.setSelection(i);
                }
            }
        }
        load();
    }

    /**
     * Hides all six panels, then shows the one for the drawer position. A position above 4 leaves
     * every panel hidden. Position 2 depends on the product type.
     */
    private void itemClick(int position) {
        linearLayoutGeneral.setVisibility(View.GONE);
        linearLayoutFormula.setVisibility(View.GONE);
        linearLayoutPrice.setVisibility(View.GONE);
        linearLayoutBarcode.setVisibility(View.GONE);
        linearLayoutStock.setVisibility(View.GONE);
        linearLayoutOptions.setVisibility(View.GONE);

        switch (position) {
            case 0:
                linearLayoutGeneral.setVisibility(View.VISIBLE);
                break;
            case 1:
                linearLayoutPrice.setVisibility(View.VISIBLE);
                break;
            case 2:
                if(productType == Product.FORMULA_PRODUCT) {
                    linearLayoutFormula.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutOptions.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                linearLayoutBarcode.setVisibility(View.VISIBLE);
                break;
            case 4:
                linearLayoutStock.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_product, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The drawer menu item shows only when the layout has a drawer.
        menu.findItem(R.id.menu_drawer).setVisible(drawerLayout!=null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_drawer :
                if(drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.END);
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
}

    /**
     * When a new bitmap is waiting, the upload task is started here instead of validate.
     */
    public void launchValidation() {
        if(myBitmap != null) {
            new UploadProdImgTask(this).execute();
        } else {
            validate();
        }
    }

    /**
     * Shows the photo choices: take a photo, pick one from the gallery or delete the current one.
     */
    private void dispatchTakePictureIntent() {
        ListDialog listDialog = new ListDialog(ctx);
        listDialog.setItems(new CharSequence[]
                        {ctx.getString(R.string.take_photo), ctx.getString(R.string.choose_gallery), ctx.getString(R.string.delete_photo)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The 'item' argument contains the index position
                        // of the selected item
                        if(item==0) {

                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Request code MY_PERMISSIONS_REQUEST_CAMERA is matched in
                                // onRequestPermissionsResult, where only the first result (CAMERA)
                                // is checked before the camera opens.
                                ActivityCompat.requestPermissions(ctx,
                                        new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        RequestCodeManager.MY_PERMISSIONS_REQUEST_CAMERA);
                            } else {
                                takePictureIntent();
                            }
                        } else if(item==1) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                            pickPhoto.setType("image/*");
                            // Request code SELECT_PHOTO marks a gallery pick in onActivityResult.
                            startActivityForResult(pickPhoto , RequestCodeManager.SELECT_PHOTO);
                        } else if(item==2) {
                            // Deleting clears the image and sets the url path to an empty string.
                            // Because it is not null, edit() still sends an empty "image" field.
                            product.setImage(null);
                            product.setUrlPath("");

                            imageView.setImageResource(R.drawable.no_image);
                        }
                    }
                });
        listDialog.show();
    }

    private void takePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Kept in a field because setPic later reads mCurrentPhotoPath from this same
                // instance once the camera returns.
                saveImageUtility = new SaveImageUtility(ctx);

                Log.d(TAG, "com.tactilpad.fileprovider");

                photoFile = saveImageUtility.imageFile;
            } catch (IOException e) {
                Log.e(TAG, "IOException "+e.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes into photoFile through a FileProvider content URI. If the file
                // could not be created, no capture starts.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                        "com.tactilpad", photoFile));
                // Request code TAKE_PHOTO marks a camera capture in onActivityResult.
                startActivityForResult(takePictureIntent, RequestCodeManager.TAKE_PHOTO);
            }
        }
    }

    public SaveImageUtility saveImageUtility;

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode==RequestCodeManager.MY_PERMISSIONS_REQUEST_CAMERA) {
            // The camera opens only when the first result, CAMERA, was granted. The storage result
            // is not checked.
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePictureIntent();
            }
        }
    }

    /**
     * Selects the spinner row whose rubric id matches. If nothing matches, the current selection
     * is kept.
     */
    private void select(long id) {
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "select() is called");

        for (int i = 0 ; i < rubrics.size(); i++) {
            if (id == rubrics.get(i).getId()) {
                spinner.setSelection(i);

            }
        }
    }

    /**
     * Replaces the product being edited and refills the form. It does nothing except show an error
     * when no rubric exists, since the rubric spinner needs at least one row.
     */
    public void show(Product prd, boolean edit) {
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "show() is called");
        product = prd;
        isEditing = edit;
        if(rubrics.isEmpty()) {
            AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_no_rubric), ctx, null);
            return;
        }
        load();
        ctx.invalidateOptionsMenu();
    }

    public void show(Product prd) {
        show(prd, true);
    }

    /**
     * Checks the name first, then the abbreviation, so only the first empty field gets an error at
     * a time. Whitespace counts as empty.
     */
    public boolean check() {
        // Reset errors.
        name.setError(null);
        abrege.setError(null);
        boolean valid = false;
        if(name.getText().toString().trim().isEmpty()) {
            name.setError(getString(R.string.error_field_required));
        } else if (abrege.getText().toString().trim().isEmpty()) {
            abrege.setError(getString(R.string.error_field_required));
        } else {
            valid = true;
        }
        return valid;
    }

    public void validate() {
        // A blank or non-numeric account code falls back to 0. For example "12a" is logged and
        // becomes 0, which load() later shows as an empty field.
        long code = 0;
        try {
            code = Long.valueOf(productCode.getText().toString());
        } catch(NumberFormatException ex) {
            Log.e(TAG, "NumberFormatException", ex);
        }
        // The minimum stock falls back to 0 on bad input in the same way.
        int minimumStock = 0;
        try {
            minimumStock = Integer.valueOf(editTextMinimumStock.getText().toString());
        } catch(NumberFormatException ex) {
            Log.e(TAG, "NumberFormatException", ex);
        }
        if(!check()) {
            return;
        }
        // Sends only prices whose sale method id is positive.
        ArrayList<Price> prices = new ArrayList<>();
        for(Price pt : this.prices) {
            if(pt.getSaleMethod()>0) {
                prices.add(pt);
            }
        }
        try {
            String name      = this.name.getText().toString().trim();
            String abbreviation = abrege.getText().toString().trim().toUpperCase(Locale.getDefault());
            String orderName  = editTextOrderName.getText().toString().trim().toUpperCase(Locale.getDefault());

            if(abbreviation.isEmpty()) {
                abbreviation = name.toUpperCase(Locale.getDefault());
            }

            // With no rubric selected the position is -1, so this throws and the catch below shows
            // a retry toast without saving.
            Rubric rubric = rubrics.get(spinner.getSelectedItemPosition());

            product.setName(name);
            product.setShortName(abbreviation);
            product.setOrderName(orderName);
            product.setAccountId(code);
            product.setMinimumStock(minimumStock);
            product.setRubric(rubric.getId());
            product.setPrices(prices);
            product.setFreePrice(checkBox.isChecked());
            if(getBarcodes()!=null) {
                product.setBarcodes(getBarcodes());
            }

            // Formula products save their edited sections. Other products save the categories
            // ticked in the options list.
            if(productType==Product.FORMULA_PRODUCT) {
                product.setCategories(formulaCategories);
            } else {
                ArrayList<Category> selectedOptions = new ArrayList<>();
                SparseBooleanArray sparseBooleanArray = listViewOptions.getCheckedItemPositions();
                for(int i = 0 ; i < getOptions.size() ; i++) {
                    if (sparseBooleanArray.valueAt(i)) {
                        selectedOptions.add(getOptions.get(i));
                    }
                }
                product.setCategories(selectedOptions);
            }

            if(IMG_PATH != null) {
                product.setUrlPath(IMG_PATH[0]);
                product.setImage(IMG_PATH[1]);
            } else {
                if (isEditing) {
                    product.setImage(product.getImage());
                }
            }

            if(isEditing)
                product.setId(product.getId());

        } catch (Exception e) {
            Toast.makeText(ctx, R.string.error_retry, Toast.LENGTH_SHORT).show();
            return;
        }
        // The title shows editing or adding depending on the id. Both paths then call edit(),
        // which picks UPDATE or ADD from the same id test.
        if(product.getId()>0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            edit(ctx, product, handler);
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            edit(ctx, product, handler);
        }
    }

    /**
     * Turns a product into the form fields the server expects and hands them to
     * Synchronization.operate. The id decides between UPDATE, which carries ID, and ADD. List
     * values use indexed keys: two barcodes become ean13[0] and ean13[1], and each price i fills
     * form_sm_pro[i], form_tc_pro[i] and form_price_pro[i]. Being static, it can be called without
     * this screen.
     */
    public static void edit(Context ctx, Product product, Handler handler) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Synchronization.TYPE, Synchronization.PRODUCTS);
        if(product.getId()>0) {
            contentValues.put(Synchronization.ACTION, Synchronization.UPDATE);
            contentValues.put(Synchronization.ID, String.valueOf(product.getId()));
        } else {
            contentValues.put(Synchronization.ACTION, Synchronization.ADD);
        }

        contentValues.put("name_a_pro", product.getShortName());
        contentValues.put("account_id", product.getAccountId());
        contentValues.put("name_l_pro", product.getName());
        contentValues.put("order_name", product.getOrderName());
        contentValues.put("form_r_pro", String.valueOf(product.getRubric()));
        contentValues.put("minimum_stock", String.valueOf(product.getMinimumStock()));
        contentValues.put("callback", String.valueOf(1));
        // Booleans go out as "1" or "0".
        contentValues.put("free_price", String.valueOf(product.isFreePrice() ? 1 : 0));

        if(product.getUrlPath()!=null)
            contentValues.put("image", product.getUrlPath());
        for(int i = 0 ; i < product.getBarcodes().size() ; i++) {
            contentValues.put("ean13["+i+"]", String.valueOf(product.getBarcodes().get(i)));
        }
        for(int i = 0 ; i < product.getPrices().size() ; i++) {
            contentValues.put("form_sm_pro["+i+"]", String.valueOf(product.getPrices().get(i).getSaleMethod()));
            contentValues.put("form_tc_pro["+i+"]", String.valueOf(product.getPrices().get(i).getTvaCode().getId()));
            contentValues.put("form_price_pro["+i+"]", String.valueOf(product.getPrices().get(i).getPrice()));
        }

        // The key family depends on product.getType(), not on the screen's productType. Formula
        // sections send their name, quantity, compulsory flag and their products; other products
        // send each option's category id.
        for(int i = 0; i < product.getCategories().size(); i++) {
            if(product.getType()==Product.FORMULA_PRODUCT) {
                contentValues.put("section_name[" + i + "]", product.getCategories().get(i).getName());
                contentValues.put("section_quantity[" + i + "]", String.valueOf(product.getCategories().get(i).getQuantity()));
                contentValues.put("section_compulsory[" + i + "]", String.valueOf(product.getCategories().get(i).isCompulsory() ? 1 : 0));
                ArrayList<String> formulaProducts = new ArrayList<>();
                for (int j = 0; j < product.getCategories().get(i).getProducts().size(); j++) {
                    FormulaProduct formulaProduct = product.getCategories().get(i).getProducts().get(j);
                    // Each formula product is encoded as "productId;points". Products 12 at 350
                    // and 15 at 0 give "12;350,15;0" after the implode below.
                    formulaProducts.add(formulaProduct.getProduct().getId() + ";" + formulaProduct.getTotalTTCInPoints());
                }
                contentValues.put("section_products["+ i +"]", Tools.implode(",", formulaProducts));
            } else {
                contentValues.put("options[" + i + "]", product.getCategories().get(i).getId());
            }

        }

        // The callable given to operate re-fetches product categories and the product gallery from
        // the server.
        Synchronization.operate(ctx, Synchronization.ADD, handler, contentValues, new Callable() {
            @Override
            public Object call() throws Exception {
                _ProductCategorySync.get(ctx, new MyHttpConnection(ctx), null);
                _ProductGallerySync.get(ctx, new MyHttpConnection(ctx), null);

                return null;
            }
        });
    }

    /**
     * Rebuilds the price list with one NO_PRICE entry per sale method, each with a placeholder VAT
     * group of -99. It then overlays the product's saved prices by matching sale method. A saved
     * price whose sale method is no longer listed is dropped.
     */
    private void load() {
        prices = new ArrayList<>();
        for(SaleMethod sm : saleMethods) {
            prices.add(new Price(Price.NO_PRICE, sm.getId(), new VATGroup(-99)));
        }
        if(product != null) {
            loadBarcodes();
            name.setText(product.getName());
            abrege.setText(product.getShortName());
            editTextOrderName.setText(product.getOrderName());
            editTextMinimumStock.setText(String.valueOf(product.getMinimumStock()));
            // An account code of 0 or less leaves the field empty.
            if(product.getAccountId()>0) {
                productCode.setText(String.valueOf(product.getAccountId()));
            }
            checkBox.setChecked(product.isFreePrice());

            select(product.getRubric());


            /* load prices */
            for(Price pt : product.getPrices()) {
                for(Price pt2 : prices) {
                    if(pt.getSaleMethod()==pt2.getSaleMethod()) {
                        pt2.setPrice(pt.getPrice());
                        pt2.setTvaCode(pt.getTvaCode());
                        break;
                    }
                }
            }

            /* load image */
            if(!product.getImage().trim().isEmpty()) {
                try {
                    // Base64-decodes the stored image text from character 21 onward, then rounds
                    // the corners with radius 72. Undecodable text is only logged, and the
                    // placeholder image stays.
                    byte[] decodedString = Base64.decode(product.getImage().substring(21), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    decodedByte = ImageHelper.getRoundedCornerBitmap(decodedByte, 72);
                    imageView.setImageBitmap(decodedByte); // This has to be in the UI Thread.
                } catch(IllegalArgumentException ex) {
                    Log.e(TAG, "IllegalArgumentException "+ex.getMessage());
                }
            }

            // Sections are appended to the existing list, which the adapter created below then
            // displays.
            formulaCategories.addAll(product.getCategories());

        }

        categoryAdapter = new CategoryAdapter(ctx, formulaCategories, sections);
        sections.setAdapter(categoryAdapter);



        // The price adapter edits the entries of this same prices list, which validate later
        // reads.
        listViewSaleMethods.setAdapter(new PriceDataProdAdapter(this, product, prices));
    }

    /**
     * Collects the non-blank, trimmed barcode fields in order, skipping gaps. If only fields 1 and
     * 3 are filled, the result has two entries. It returns an empty list, not null, when all
     * fields are blank.
     */
    public ArrayList<String> getBarcodes() {
        ArrayList<String> barcodes = new ArrayList<>();
        for(EditText editText : editTextBarcodes) {
            String code = editText.getText().toString().trim();
            if(!code.isEmpty()) {
                barcodes.add(code);
            }
        }
        return barcodes;
    }

    /**
     * Clears all five fields, then fills them from the product. Barcodes beyond the fifth are not
     * shown.
     */
    public void loadBarcodes() {
        for(EditText editText : editTextBarcodes) {
            editText.setText("");
        }
        for(int i = 0 ; i < Math.min(product.getBarcodes().size(), editTextBarcodes.size()) ; i++) {
            editTextBarcodes.get(i).setText(product.getBarcodes().get(i));
        }
    }


    /**
     * With instant edit, the orderables are reloaded on a background thread before finishing, so
     * the caller sees the saved product. Otherwise the screen finishes at once.
     */
    private void onPostBackPressed() {
        if(instantEdit) {
            new LoadTask().execute();
        } else {
            finish();
        }
    }

    private class LoadTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // Runs off the UI thread. finish() waits for onPostExecute, back on the UI thread.
            AppSingleton.getInstance().loadOrderables();
            return 1;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While editing, leaving asks whether to save: saving goes through launchValidation and
        // discarding finishes at once. A new product leaves without asking.
        if(isEditing) {
            AlertView.confirmAlert(R.string.memorize, R.string.do_not_save, null, getString(R.string.confirm_save_modifications),
                    ctx, new Callable<Void>() {
                        @Override
                        public Void call() {
                            launchValidation();
                            return null;
                        }
                    }, new Callable<Void>() {
                        @Override
                        public Void call() {
                            finish();
                            return null;
                        }
                    });
        } else {
            onPostBackPressed();
        }
    }

    /**
     * Decodes the captured photo at reduced size. A first bounds-only pass reads the dimensions,
     * and the sample factor is the smaller of width/512 and height/512. A 2048x1536 photo gives
     * min(4, 3) = 3. A photo under 512 on a side gives 0, which decodes at full size.
     */
    private Bitmap setPic() {
            // Target dimensions of the decoded image
            int targetW = 512;
            int targetH = 512;

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saveImageUtility.mCurrentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

            // Decode the image file into a scaled down Bitmap
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
        return BitmapFactory.decodeFile(saveImageUtility.mCurrentPhotoPath, bmOptions);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A gallery pick is loaded at full size through the content resolver, then converted by
        // ConvertProdBmpTask. Any failure shows a retry error.
        if (requestCode ==  RequestCodeManager.SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedImage = imageReturnedIntent.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                new ConvertProdBmpTask(bitmap, this).execute();
            } catch (Exception e) {
                AlertView.showError(R.string.error_retry, ctx);
            }
        } else if(requestCode == RequestCodeManager.TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "RequestCodeManager.TAKE_PHOTO");
            try {
                Bitmap bitmap = setPic();
                new ConvertProdBmpTask(bitmap, this).execute();
            } catch (Exception e) {
                Log.e(TAG, "Exception "+e.getMessage());
                AlertView.showError(R.string.error_retry, ctx);
            }
        }
    }
}
