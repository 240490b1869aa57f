/*
 * Edits a menu category's name, quantity and product selection in one dialog. setUpProducts loads
 * every product from the database and wraps each one in a FormulaProduct with quantity 0. Products
 * already in the category get quantity 1 and their points as price, so the grid shows them as
 * chosen. On confirm the input is checked, the category is changed in place, and the abstract
 * onValid is called before the dialog is dismissed.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.evvador.R;
import com.evvador.adapter.ChooseMenuProductAdapter;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.Product;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DetailProductDialog extends MyDialog {
    public static final String TAG = "DetailProductDialog";

    private EditText sectionName;
    private EditText sectionQty;
    private Category category;
    private GridView prodList;
    private ArrayList<FormulaProduct> products;
    private ChooseMenuProductAdapter productAdapter;
    private Context ctx;

    public DetailProductDialog(final Context ctx, final Category category) {
        super(ctx, View.inflate(ctx, R.layout.dialog_detail_product, null));
        this.category = category;
        this.ctx = ctx;
        sectionName = (EditText) getView().findViewById(R.id.editText_SectionName);
        sectionQty = (EditText) getView().findViewById(R.id.editText_SectionQty);
        prodList = (GridView) getView().findViewById(R.id.product_list);
        products = new ArrayList<>();
        // The adapter is built over the same products list that setUpProducts fills later, so it
        // sees the entries without being handed a new list.
        productAdapter = new ChooseMenuProductAdapter(ctx, products, R.layout.header_grid_product, R.layout.adapter_product_category);

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed and upper-cased with the default locale, so " starters " is
                // stored as "STARTERS"; blank input is rejected below.
                String name = sectionName.getText().toString().trim().toUpperCase(Locale.getDefault());

                if (name.isEmpty()) {
                    AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_entry), ctx, null);
                    return;
                }

                int quantity = 1;
                try {
                    // Non-numeric or empty quantity text shows an error and leaves the category
                    // untouched.
                    quantity = Integer.parseInt(sectionQty.getText().toString());
                } catch(NumberFormatException ex) {
                    AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_entry), ctx, null);
                    return;
                }

                // Values outside 1..9 fall back to 1, for example 0 or 12 both become 1 while 5 is
                // kept.
                if (quantity <= 0 || quantity >= 10)
                    quantity = 1;

                category.setName(name);
                category.setQuantity(quantity);
                // The category's list is rebuilt from this dialog's wrappers, so afterwards it
                // holds these FormulaProduct objects, not the ones it had before, and only those
                // with a quantity above 0.
                category.getProducts().clear();
                for (FormulaProduct pro: products) {
                    if (pro.getQuantity() > 0)
                        category.getProducts().add(pro);
                }
                // onValid runs after the category has been updated, so the callback sees the new
                // name, quantity and products.
                onValid(name, quantity);
                dismiss();
            }
        });
        // Runs after the fields are bound because it writes the category's current values into
        // them.
        setUpProducts();
        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setUpProducts() {
        sectionName.setText(category.getName());
        sectionQty.setText(String.valueOf(category.getQuantity()));

        List<Product> allProducts = AppSingleton.getInstance().database.productHelper.getProducts(0, -1L, null);
        products.clear();
        for (Product p : allProducts) {
            // Each wrapper starts with id -99L, price 0 and quantity 0 and carries the category
            // id; quantity 0 means not selected.
            products.add(new FormulaProduct(-99L, p, 0.0F, 0, category.getId()));
        }

        // Mark the products already in the category as selected
        for (FormulaProduct fp1 : category.getProducts()) {
            for (FormulaProduct fp2 : products) {
                // Matches by product id; if the category lists the same product twice, the later
                // entry's points win.
                if (fp2.getProduct().getId() == fp1.getProduct().getId()) {
                    fp2.setQuantity(1);
                    fp2.setPrice(fp1.getPoints());
                }
            }
        }
        prodList.setAdapter(productAdapter);
    }

    public abstract void onValid(String name, int qty);
}
