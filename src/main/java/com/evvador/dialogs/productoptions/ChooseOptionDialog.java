/*
 * Shows a dialog for picking the options of one order line: a background task loads the options
 * for the item into a two-column grid, and the dialog is shown only once they are loaded. A
 * quantity picker and a comment field edit the same OrderDetail that the adapter was given. The
 * confirming buttons run valid(), which checks compulsory categories before writing the comment
 * and attributes into the item and passing it to the subclass's onValid. One confirming button
 * also hands the subclass a fresh copy of the item through onNext, for entering another one.
 */
package com.evvador.dialogs.productoptions;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.productoptions.MenuProductSquareAdapter;
import com.evvador.datas.Category;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.MyDialog;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.NumberPickerView;

import java.util.ArrayList;

/**
 * Le dialog permettant de choisir une option selon une catégorie  choisi.
 */
public abstract class ChooseOptionDialog extends MyDialog {
    public static String TAG = "ChooseOptionDialog";

    /**
     * Passed unchanged to onValid so the subclass knows whether item is a line being edited; it is
     * set in init from the constructor argument.
     */
    private boolean UPDATE = false;

    private RecyclerView listViewMenuProducts;
    private EditText editTextComment;

    private MenuProductSquareAdapter adapter;
    private ArrayList<Orderable> options;
    private Context ctx;

    private NumberPickerView numberPickerView;

    private OrderDetail item;

    /**
     * maxQty caps the quantity picker; when it is 1, the button that also starts a new item stays
     * hidden.
     */
    protected ChooseOptionDialog(final Context ctx, final OrderDetail item, boolean update, final int maxQty) {
        super(ctx, View.inflate(ctx, R.layout.product_option_list, null), R.string.valid, R.string.valid_and_new, R.string.cancel);
        this.ctx = ctx;
        init(item, update, maxQty);
    }

    /**
     * Uses -1 as maxQty, so the more-listener never hides the negative button.
     */
    protected ChooseOptionDialog(final Context ctx, final OrderDetail item, boolean update) {
        super(ctx, View.inflate(ctx, R.layout.product_option_list, null), R.string.valid, R.string.valid_and_new, R.string.cancel);
        this.ctx = ctx;
        init(item, update, -1);
    }

    private void init(final OrderDetail item, boolean update, final int maxQty) {

        listViewMenuProducts = (RecyclerView) getView().findViewById(R.id.listViewMenuProducts);
        numberPickerView = (NumberPickerView) getView().findViewById(R.id.numberPickerView);
        editTextComment = (EditText) getView().findViewById(R.id.editTextComment);

        numberPickerView.setMaxQty(maxQty);

        if (AppSingleton.getInstance().isTablet) {
            setTitle(item.getOrderable().getShortName());
        }
        editTextComment.setText(item.getComment());

        // The picker starts from the item's current quantity; each listener below copies the
        // picker value back into the item and refreshes the grid, as the adapter holds the same
        // item.
        numberPickerView.setValue(item.getQuantity());
        numberPickerView.setOnLessClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any decrease shows the negative button again, on tablets when maxQty is not 1.
                if (maxQty != 1 && AppSingleton.getInstance().isTablet) {
                    setNegativeVisibility(View.VISIBLE);
                }
                item.setRQuantity(numberPickerView.getValue());
                adapter.notifyDataSetChanged();
            }
        });
        numberPickerView.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the negative button once the picker reaches maxQty: with maxQty 3 and
                // value 3, 3 - 3 == 0; lower values leave the button as it is.
                if (maxQty > 1) {
                int current = numberPickerView.getValue();
                if (maxQty - current == 0) {
                    setNegativeVisibility(View.GONE);
                }
                }
                item.setRQuantity(numberPickerView.getValue());
                adapter.notifyDataSetChanged();

            }
        });

        if (maxQty != 1 && AppSingleton.getInstance().isTablet) {
            setNegativeVisibility(View.VISIBLE);
        } else {
            setNegativeVisibility(View.GONE);
        }
        setNeutralVisibility(View.VISIBLE);
        setPositiveVisibility(View.VISIBLE);

        // Validates and hands the item on, then builds the next line from a clone with no
        // attributes, quantity 1 and an empty comment, and gives it to onNext with the quantity
        // just confirmed. A failed validation keeps the dialog open and calls neither method.
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (valid()) {
                    onValid(UPDATE, item);
                    dismiss();

                    try {
                        OrderDetail next = item.clone();
                        next.setAttributes(new ArrayList<OrderDetail>());
                        next.setRQuantity(1);
                        next.setComment("");
                        onNext(item.getQuantity(), next);
                    } catch (CloneNotSupportedException ex) {
                        Log.e(TAG, "CloneNotSupportedException "+ex.getMessage());
                    }

                }
            }
        });

        // Closes without validating, so the item keeps whatever quantity the picker already wrote
        // into it.
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Same as the negative listener but without starting a next item.
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (valid()) {
                    onValid(UPDATE, item);
                    dismiss();
                }
            }
        });


        final GridLayoutManager gridLayoutManagerForProducts = new GridLayoutManager(ctx, 2);
        gridLayoutManagerForProducts.setOrientation(GridLayoutManager.VERTICAL);
        // Header rows take the full width of both columns; every other option takes one cell.
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isItemHeader(position) ? gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });
        listViewMenuProducts.setLayoutManager(gridLayoutManagerForProducts);
        listViewMenuProducts.setHasFixedSize(true);

        options = new ArrayList<>();

        this.item = item;
        // The listeners read UPDATE only at click time, so storing it after they are created still
        // reaches them.
        this.UPDATE = update;

        // The adapter is created only when this task finishes, and the dialog is shown at that
        // same point.
        new LoadProducts().execute();

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Reads the options for item off the UI thread; the Long parameters and the returned 1 carry
     * no data.
     */
    private class LoadProducts extends AsyncTask<Long, Void, Integer> {

        @Override
        protected Integer doInBackground(Long... longs) {
            options.addAll(AppSingleton.getInstance().database.productCategoryHelper.getProducts(item));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // Runs on the UI thread: builds the adapter over the loaded options and the same item,
            // then shows the dialog.
            adapter = new MenuProductSquareAdapter(ctx, item, options);
            listViewMenuProducts.setAdapter(adapter);


            show();
        }

    }


    /**
     * Reads the selections from the adapter, and only when every compulsory category is filled
     * writes the comment and those selections into item; otherwise it shows a toast naming the
     * first unfilled category and leaves item unchanged.
     */
    private boolean valid() {
        ArrayList<OrderDetail> listAttributes = adapter.getOrderDetails();
        final Category category = checkCompulsory(item, listAttributes);
        if (category != null) {
            Toast.makeText(ctx, category.getName() + " / " + ctx.getString(R.string.error_compulsory), Toast.LENGTH_LONG).show();
            return false;
        }

        item.setComment(editTextComment.getText().toString());
        item.setAttributes(listAttributes);
        return true;
    }

    /**
     * Vérifier si les obligations des catégories ont été respecté.
     *
     * @return null si OK sinon la categorie qui a déclanché l'erreur
     */
    public static Category checkCompulsory(final OrderDetail item, ArrayList<OrderDetail> listAttributes) {
        // Each compulsory category of the item's product needs at least as many selected units as
        // the item's quantity. With item quantity 2 and one selected option of quantity 1 in a
        // compulsory category, count is 1 < 2 and that category is returned. An empty attribute
        // list fails on the first compulsory category unless the item quantity is 0 or less.
        for (final Category category : AppSingleton.getInstance().database.productCategoryHelper.getCategories(item.getOrderable().getId())) {
            if (category.isCompulsory()) {
                //comptage des quantités ajoutées dans cette catégorie
                int count = 0;
                for (OrderDetail listAttribute : listAttributes) {
                    // Attributes are matched by their product's category id, and their quantities
                    // are summed rather than entries counted.
                    if (category.getId() == listAttribute.getOrderable().getCategory()) {
                        count += listAttribute.getQuantity();
                    }
                }
                //Verifie si le total des quantités pour la categories est inferieur à la quantité
                if (count < item.getQuantity()) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Called after a successful validation, before the dialog is dismissed.
     */
    public abstract void onValid(boolean isUpdate, OrderDetail item);
    public abstract void onNext(int qty, OrderDetail item);
}
