/*
 * Shows the products a menu line can take, as a sectioned grid laid out by GridSLM, with a header
 * row at the start of each category. updateData flattens formulaProducts into LineItems, inserting
 * a header whenever the category changes, and must run before the grid is shown, because mItems
 * stays null until then. Header rows show the category name and its entry limit; product rows show
 * the name, any extra price and an image decoded by LoadImageTask. Tapping a product checks the
 * category limit against the lines already in details, builds an OrderDetail from baseItem, and
 * either opens the ChooseOptionDialog chain or merges the entry into details.
 */
package com.evvador.adapter.productoptions;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.dialogs.productoptions.ChooseOptionDialog;
import com.evvador.manager.UserLogManager;
import com.evvador.tools.ImageHelper;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;
import java.util.List;

public class MenuProductGridAdapter extends RecyclerView.Adapter<MenuProductGridAdapter.ViewHolder> {
    public static final String TAG = "MenuProductGridAdapter";
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * The source list, expected to be grouped by category: a category that comes back after
     * another one gets a second header.
     */
    private List<Orderable> formulaProducts;

    private Context context;

    private LayoutInflater mInflater;

    /**
     * The adapter that holds the chosen option lines; selections are added to or merged into its
     * items and it is refreshed through cNotifyDataSetChanged.
     */
    private ProductOptionAdapter details;

    private int adapterProductImage;

    private int mHeaderDisplay;

    /**
     * The flattened rows actually shown: each header followed by the products of its category.
     */
    private ArrayList<LineItem> mItems;

    /**
     * The menu line being configured; its quantity scales every category limit, and new entries
     * copy its device code, log, line, date, discount and origin.
     */
    private OrderDetail baseItem;

    public MenuProductGridAdapter(Context context, OrderDetail baseItem, List<Orderable> formulaProducts, ProductOptionAdapter details) {
        this.formulaProducts = formulaProducts;
        this.context = context;
        this.baseItem = baseItem;
        this.mInflater = LayoutInflater.from(context);
        this.details = details;
        this.adapterProductImage = R.layout.adapter_product_image;
        mHeaderDisplay = 1;
    }

    /**
     * Rebuilds mItems from formulaProducts and refreshes the whole grid; call it whenever
     * formulaProducts changes.
     */
    public void updateData() {
        mItems = new ArrayList<>();

        String categoryId;
        String previousCatId = "";

        int headerCount = 0;
        int pos = 0;
        int section = -1;
        for (int i = 0; i < formulaProducts.size(); i++) {
            // Categories are compared as strings, and previousCatId starts empty, so the first
            // item always opens a section.
            categoryId = String.valueOf(formulaProducts.get(i).getCategory());
            if (!TextUtils.equals(previousCatId, categoryId)) {
                previousCatId = categoryId;
                section++;
                // Section numbers only alternate between 0 and 1.
                section = section % 2;
                // first position of the section, counting the headers already inserted
                pos = i + headerCount;
                headerCount++;

                // Trace for categories A, A, B: A gives a header at 0 with first position 0, and
                // its products sit at 1 and 2. B arrives at i=2 with one header already counted,
                // so pos = 3, its header sits at 3 and its product at 4.
                mItems.add(new LineItem(formulaProducts.get(i), true, section, pos));
            }

            // A header carries the same Orderable as the product that follows it, so the header
            // can name that product's category.
            mItems.add(new LineItem(formulaProducts.get(i), false, section, pos));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Reads the flattened list, so it is valid only after updateData and takes grid positions,
     * headers included.
     */
    public boolean isItemHeader(int position) {
        return mItems.get(position).isHeader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers and products inflate different layouts; bindItem tells them apart by whether a
        // price view exists.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_grid_product, parent, false);
            return new ViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(adapterProductImage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LineItem item = mItems.get(position);

        final View itemView = holder.itemView;
        holder.bindItem(item.orderable);

        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

        // Header rows take the full width and the header display mode set in the constructor.
        if (item.isHeader) {
            lp.headerDisplay = mHeaderDisplay;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.setSlm(GridSLM.ID);
        // Points every row at the position of its section's header, which GridSLM uses to group
        // rows into sections.
        lp.setFirstPosition(item.sectionFirstPosition);
        itemView.setLayoutParams(lp);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void add(FormulaProduct orderDetail) {
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public TextView priceView;
        public TextView description;
        public TextView stockView;

        public ViewGroup layout;

        public ViewHolder(View v) {
            super(v);

            textView = v.findViewById(android.R.id.text1);
            imageView = v.findViewById(R.id.adapter_product_image);
            priceView = v.findViewById(R.id.adapter_product_price);
            description = v.findViewById(android.R.id.text2);
            stockView = v.findViewById(R.id.adapter_product_stock);

            layout = v.findViewById(R.id.layoutMenuProducts);
        }

        /* return the index on list or -1*/
        private int testCumul(Orderable selected) {
            // Only STANDARD_PRODUCT products can be merged with an existing line. The line must not
            // be free or sent, must have no comment, and must match the points price, the current
            // user's log id and the product id. If anything in the check throws, it is logged and
            // -1 is returned.
            int index;
            if (selected.getType() == Product.STANDARD_PRODUCT) {
                try {
                    for (index = 0; index < details.getItems().size(); index++) {
                        if (!details.getItems().get(index).isFree() && !details.getItems().get(index).isSended() && details.getItems().get(index).getComment().isEmpty()) {
                            if (selected.getPriceInPoints() == details.getItems().get(index).getOrderable().getPriceInPoints() && details.getItems().get(index).getLog() == UserLogManager.getInstance().getLog().getId() && selected.getId() == details.getItems().get(index).getOrderable().getId()) {
                                return index;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            return -1;
        }

        /**
         * Merges into a matching line when testCumul finds one; otherwise appends. Only the
         * affected index is passed to cNotifyDataSetChanged.
         */
        private void onSelect(OrderDetail orderDetail) {
            int index = testCumul(orderDetail.getOrderable());
            if (index >= 0) {
                // Adds one to the line's quantity, so a line at 2 goes to 3.
                details.getItems().get(index).setRQuantity(details.getItems().get(index).getQuantity() + 1);
                details.cNotifyDataSetChanged(index);
            } else {
                // The new entry becomes the last line, and its index is size - 1 after the add.
                details.getItems().add(orderDetail);
                details.cNotifyDataSetChanged(details.getItems().size() - 1);
            }
        }

        /**
         * Builds a ChooseOptionDialog for the entry with maxValue as the remaining allowance. A
         * finished choice goes to onSelect like a plain product.
         */
        private void chooseOption(Category category, OrderDetail entry, int maxValue) {
            new ChooseOptionDialog(context, entry, false, maxValue) {
                @Override
                public void onValid(boolean save, OrderDetail entry) {
                    onSelect(entry);
                }

                @Override
                public void onNext(int maxValue, OrderDetail entry) {
                    // Each next step builds a new dialog for the same category with the allowance
                    // the dialog passes back.
                    chooseOption(category, entry, maxValue);
                }
            };
        }

        private void bindItem(final Orderable selected) {
            // Only product layouts have a price view, so this splits products from category
            // headers.
            if (priceView != null) {
                if (stockView != null)
                    stockView.setVisibility(View.GONE);
                // The listener is replaced on each bind, so a recycled view always acts on the
                // item it currently shows.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Category category = AppSingleton.getInstance().database.productCategoryHelper.getCategory(selected.getCategory());
                        // The category limit scales with the menu quantity: 2 allowed per menu and
                        // a quantity of 3 gives 6.
                        int maxEntry = category.getQuantity() * baseItem.getQuantity();
                        int inputEntry = details.exceedCategoryMax(category);

                        // With a limit of 6 and 6 entries already taken, the toast is shown and no
                        // entry is created.
                        if (inputEntry >= maxEntry) {
                            Toast.makeText(context, category.getName() + " / " + context.getString(R.string.maximum_entry_exceed), Toast.LENGTH_LONG).show();
                        } else {
                            // The new entry starts with quantity 1 and an empty comment, which
                            // keeps it eligible for merging in testCumul.
                            OrderDetail entry = new OrderDetail(OrderDetail.DEFAULT_ID, baseItem.getCodeDevice(), baseItem.getLog(), baseItem.getLine(), baseItem.getDate(), selected, 1, baseItem.getDiscount(), baseItem.getOrigin(), "");
                            if (selected.getType() == Product.OPTIONS_PRODUCT) {
                                // Passes the remaining allowance to the dialog: with a limit of 6
                                // and 4 taken, it gets 2.
                                chooseOption(category, entry, category.getQuantity() * baseItem.getQuantity() - inputEntry);
                            } else {
                                onSelect(entry);
                            }
                        }
                    }
                });

                textView.setText(selected.getShortName());
                // The extra price shows only when above zero, for example "+" then the rounded
                // amount then the currency's ISO 4217 code. Both branches set visibility because
                // views are recycled.
                if (selected.getPriceInPoints() > 0d) {
                    priceView.setText("+" + Tools.roundDecimals(context, selected.getPriceInPoints()) + MyCurrency.getISO4217(context));
                    priceView.setVisibility(View.VISIBLE);
                } else
                    priceView.setVisibility(View.GONE);
                if (imageView != null) {
                    // The tag marks which item this image view is now meant to show; onPostExecute
                    // checks it before setting the bitmap.
                    imageView.setTag(selected);
                    new LoadImageTask().execute(new MenuProductGridAdapter.ImageHolder(this, selected));
                }

            }
            // this is a category
            else {
                // Header branch: the label and the limit come from the category of the Orderable
                // the header carries.
                Category category = AppSingleton.getInstance().database.productCategoryHelper.getCategory(selected.getCategory());
                final String categoryName = category.getName();
                textView.setText(categoryName);
                // Shows the same scaled limit used by the click check, with a second line when the
                // category is compulsory.
                String categoryMax = context.getString(R.string.maximum_entry) + " : " + category.getQuantity() * baseItem.getQuantity();
                if (category.isCompulsory()) {
                    categoryMax += "\n" + context.getString(R.string.compulsory);
                }
                description.setText(categoryMax);
            }
        }
    }

    class ImageHolder {
        public ViewHolder holder;
        public Orderable item;

        public ImageHolder(ViewHolder h, Orderable i) {
            holder = h;
            item = i;
        }
    }

    /**
     * Loads an item's bitmap off the main thread and applies it only if the image view still shows
     * that item.
     */
    public class LoadImageTask extends AsyncTask<MenuProductGridAdapter.ImageHolder, Void, MenuProductGridAdapter.ImageHolder> {
        @Override
        protected MenuProductGridAdapter.ImageHolder doInBackground(MenuProductGridAdapter.ImageHolder... details) {

            // The bitmap is cached on the Orderable itself, so each item's image is decoded only
            // once. Only the first holder passed in is handled.
            if (details[0].item.bitmap == null) {
                if (details[0].item.getImage() != null && !details[0].item.getImage().trim().isEmpty()) {
                    // Base64 decoding starts at character 21 of the stored image string.
                    byte[] byteArray = Base64.decode(details[0].item.getImage().substring(21), Base64.DEFAULT);
                    details[0].item.bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    details[0].item.bitmap = ImageHelper.getRoundedCornerBitmap(details[0].item.bitmap, 72);
                } else {
                    // Items without image data share the application's default bitmap.
                    details[0].item.bitmap = AppSingleton.getInstance().defaultBmp;
                }
            }


            return details[0];
        }

        @Override
        protected void onPostExecute(MenuProductGridAdapter.ImageHolder details) {
            // An identity check against the tag: if the view has been rebound to another item
            // meanwhile, the late bitmap is dropped.
            if (details.holder.imageView.getTag() == details.item)
                details.holder.imageView.setImageBitmap(details.item.bitmap);
        }
    }

    /**
     * One grid row: a header or a product, with the section number and its section's first
     * position computed in updateData.
     */
    private static class LineItem {
        public boolean isHeader;
        public int sectionManager;
        public int sectionFirstPosition;
        public Orderable orderable;

        public LineItem(Orderable i, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.orderable = i;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
}
