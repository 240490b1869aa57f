/*
 * Full-screen editor for a menu order line: it shows the name, comment and quantity, and lets the
 * user choose the menu's products. Whether the layout has listViewSelected picks one of two paths.
 * The tablet path builds a grid adapter and a selected-options adapter up front. The phone path
 * creates its adapter only once products are loaded. The constructor does not show the dialog;
 * LoadProducts fills the shared options list in the background, then refreshes or creates the
 * adapter and calls show. Validating checks compulsory categories, writes the comment, and on
 * phones also the attributes, then hands the item to the subclass through onValid.
 */
package com.evvador.dialogs.productoptions;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.productoptions.MenuProductGridAdapter;
import com.evvador.adapter.productoptions.MenuProductPhoneAdapter;
import com.evvador.adapter.productoptions.ProductOptionAdapter;
import com.evvador.datas.Category;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.MyDialog;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.NumberPickerView;

import java.util.ArrayList;

public abstract class ChooseMenuTabletDialog extends MyDialog {

    public static String TAG = "ChooseMenuDialog";

    /**
     * listViewSelected is null when the inflated layout lacks that view, and that null is what
     * chooses the phone path throughout the class.
     */
    private RecyclerView listViewSelected, listViewMenuProducts;
    private MenuProductGridAdapter menuProductGridAdapter;
    private MenuProductPhoneAdapter menuProductPhoneAdapter;
    private ProductOptionAdapter productOptionAdapter;

    private Context ctx;
    /**
     * Passed back unchanged to onValid, so the subclass can tell an edit from a new line.
     */
    private boolean UPDATE = false;
    private OrderDetail item;
    /**
     * Given to the adapters while still empty; LoadProducts adds the products later.
     */
    private ArrayList<Orderable> options;
    private EditText editTextComment;
    private TextView textViewName;
    private NumberPickerView np;

    /**
     * Called only once no compulsory category is left unchecked; the dialog is dismissed right
     * after.
     */
    public abstract void onValid(boolean update, OrderDetail item);


    public ChooseMenuTabletDialog(final Context ctx, final OrderDetail item, boolean update) {
        super(ctx, View.inflate(ctx, R.layout.product_menu_list, null), R.string.valid, R.string.back, R.string.cancel);
        this.ctx = ctx;

        listViewMenuProducts = getView().findViewById(R.id.listViewMenuProducts);
        listViewSelected = getView().findViewById(R.id.listViewSelected);
        np = getView().findViewById(R.id.numberPickerView);
        textViewName = getView().findViewById(R.id.textViewName);
        editTextComment = getView().findViewById(R.id.editTextComment);


        textViewName.setText(item.getOrderable().getShortName());
        editTextComment.setText(item.getComment());
        np.setValue(item.getQuantity());

        options = new ArrayList<>();


        // The tablet layout has a list of selected options; the phone layout does not
        if (this.listViewSelected != null) {


            np.setOnLessClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the picker value into the item with setRQuantity and redraws the grid
                    // so it reflects the new quantity.
                    item.setRQuantity(np.getValue());
                    menuProductGridAdapter.notifyDataSetChanged();
                }
            });

            np.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setRQuantity(np.getValue());
                    menuProductGridAdapter.notifyDataSetChanged();
                }
            });

            listViewSelected.setLayoutManager(new LinearLayoutManager(ctx));
            productOptionAdapter = new ProductOptionAdapter(ctx, item, item.getAttributes());
            listViewSelected.setAdapter(productOptionAdapter);
            // The grid adapter receives the option adapter alongside the item and the shared
            // options list.
            menuProductGridAdapter = new MenuProductGridAdapter(ctx, item, options, productOptionAdapter);
            listViewMenuProducts.setAdapter(menuProductGridAdapter);

        } else {

            np.setOnLessClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same quantity handling as the tablet path, redrawing the phone adapter
                    // instead.
                    item.setRQuantity(np.getValue());
                    menuProductPhoneAdapter.notifyDataSetChanged();
                }
            });

            np.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setRQuantity(np.getValue());
                    menuProductPhoneAdapter.notifyDataSetChanged();
                }
            });
        }


        // Show neutral button (canceling)
        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Show positive button (validating)
        setPositiveVisibility(View.VISIBLE);
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the phone adapter's order details when it exists, otherwise the tablet
                // option list. The first category still missing a choice is named in a toast, and
                // the dialog stays open.
                Category uncheckedCategory = ChooseOptionDialog.checkCompulsory(item, menuProductPhoneAdapter != null ? menuProductPhoneAdapter.getOrderDetails() : productOptionAdapter.getItems());
                if (uncheckedCategory != null) {
                    Toast.makeText(ctx, uncheckedCategory.getName() + " / " + ctx.getString(R.string.error_compulsory), Toast.LENGTH_LONG).show();
                } else {
                    item.setComment(ChooseMenuTabletDialog.this.editTextComment.getText().toString());

                    // Only the phone path copies its choices into the item's attributes at this
                    // point.
                    if (listViewSelected == null) {
                        item.setAttributes(ChooseMenuTabletDialog.this.menuProductPhoneAdapter.getOrderDetails());
                    }
                    ChooseMenuTabletDialog.this.onValid(UPDATE, item);
                    dismiss();
                }
            }
        });

        // Only cancel and validate are shown.
        setNegativeVisibility(View.GONE);

        // Two columns on phones and eight on tablets; a header spans the whole row, so on a tablet
        // a header takes all 8 columns and 8 products fit on each row after it.
        final GridLayoutManager gridLayoutManagerForProducts = new GridLayoutManager(ctx, !AppSingleton.getInstance().isTablet ? 2 : 8);
        gridLayoutManagerForProducts.setOrientation(GridLayoutManager.VERTICAL);
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Asks whichever adapter exists whether the position is a header.
                return (menuProductGridAdapter != null ? menuProductGridAdapter.isItemHeader(position) : menuProductPhoneAdapter.isItemHeader(position)) ? gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });
        listViewMenuProducts.setLayoutManager(gridLayoutManagerForProducts);
        listViewMenuProducts.setHasFixedSize(true);

        setFullScreen();

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.item = item;
        // The listeners read UPDATE when clicked, so setting it here after they are attached still
        // takes effect.
        this.UPDATE = update;

        // Clears the list so the loader starts from empty.
        options.clear();
        new LoadProducts().execute();
    }



    /**
     * Loads the menu's products off the UI thread, then publishes them and shows the dialog.
     */
    private class LoadProducts extends AsyncTask<Long, Void, Integer> {
        @Override
        protected Integer doInBackground(Long... prams) {
            // Runs on a background thread and appends to the list the adapters hold.
            options.addAll(AppSingleton.getInstance().database.productCategoryHelper.getProducts(item));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A grid adapter exists only on the tablet path; the phone path creates its adapter
            // now, when the list is already full.
            if (menuProductGridAdapter != null) {
                menuProductGridAdapter.updateData();
            } else {
                menuProductPhoneAdapter = new MenuProductPhoneAdapter(ctx, item, options);
                listViewMenuProducts.setAdapter(menuProductPhoneAdapter);
            }
            // The dialog is shown only after loading, so it first appears with the products in
            // place.
            ChooseMenuTabletDialog.this.show();
        }
    }
}
