/*
 * Shows the options of one order line as a sectioned grid, with one header per category, where the
 * user sets a quantity for each option. The constructor wraps each Orderable in a new OrderDetail
 * built from baseItem and restores quantities from baseItem's attributes. updateData then flattens
 * the rows into header and content LineItems laid out by SuperSLiM's GridSLM. A tap adds to a row
 * unless its category is full, and a long press clears it; every change mutates the shared
 * orderDetails list and redraws the whole list. Option images are decoded in an AsyncTask and
 * cached on the Orderable.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Category;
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

public class MenuProductPhoneAdapter extends RecyclerView.Adapter<MenuProductPhoneAdapter.ViewHolder> {

    public final static String TAG = "MenuProductPhoneAdapter";

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;

    /**
     * The flat list the RecyclerView indexes: a header LineItem at the start of each category run,
     * followed by one content LineItem per OrderDetail. Only updateData rebuilds it.
     */
    private ArrayList<LineItem> mItems;
    private Context context;
    private OrderDetail baseItem;
    /**
     * Holds one OrderDetail per Orderable given to the constructor, in the same order. The click
     * handlers edit quantities here in place, and getOrderDetails returns these same objects.
     */
    private ArrayList<OrderDetail> orderDetails;
    private int adapterProductImage;
    private int mHeaderDisplay;

    public MenuProductPhoneAdapter(Context context, OrderDetail baseItem, List<Orderable> orderableList) {
        this.context = context;
        this.baseItem = baseItem;
        this.orderDetails = new ArrayList<>();

        // Layout inflated for content rows; header rows use header_grid_product instead.
        this.adapterProductImage = R.layout.adapter_option_square_phone;

        // Applied to header rows in onBindViewHolder.
        mHeaderDisplay = GridSLM.LayoutParams.HEADER_INLINE;
        for (Orderable item : orderableList) {
            // Each new row starts at quantity 0 with an empty comment. Device code, log, line,
            // date, discount and origin are taken from baseItem.
            orderDetails.add(new OrderDetail(OrderDetail.DEFAULT_ID, baseItem.getCodeDevice(), baseItem.getLog(), baseItem.getLine(), baseItem.getDate(), item, 0, baseItem.getDiscount(), baseItem.getOrigin(), ""));
        }

        // Restores earlier choices. An attribute of baseItem sets the quantity of every row whose
        // Orderable has the same id and category. Attributes matching no row are ignored, and if
        // orderableList holds the same id and category twice, both rows get the quantity.
        for (OrderDetail orderDetail: baseItem.getAttributes()) {
            for (OrderDetail orderDetail1: orderDetails) {
                if (orderDetail1.getOrderable().getId() == orderDetail.getOrderable().getId() && orderDetail1.getOrderable().getCategory() == orderDetail.getOrderable().getCategory()) {
                    orderDetail1.setRQuantity(orderDetail.getQuantity());
                }
            }
        }

        // Builds mItems before the first bind; getItemCount reads mItems.
        updateData();
    }

    /**
     * Returns a new list of the rows whose quantity is above 0. The OrderDetail objects are the
     * adapter's own, so later taps still change them.
     */
    public ArrayList<OrderDetail> getOrderDetails() {
        ArrayList<OrderDetail> l = new ArrayList<>();
        for (OrderDetail orderDetail: orderDetails) {
            if (orderDetail.getQuantity() > 0) {
                l.add(orderDetail);
            }
        }
        return l;
    }

    /**
     * Sections are found by comparing each row's category with the previous row's category, so
     * each category's options must be adjacent; a category that reappears later gets a second
     * header. With categories 5, 5, 7: i=0 adds a header at 0 (first position 0) and content at 1,
     * i=1 adds content at 2, and i=2 adds a header at 3 (2 + 1 earlier header) and content at 4.
     */
    private void updateData() {
        mItems = new ArrayList<>();
        int currentSectionManager = -1;
        int currentSectionFirstPosition = 0;
        String idSection = "";
        int header = 0;

        for (int i = 0; i < orderDetails.size(); i++) {
            String newSection = String.valueOf(orderDetails.get(i).getOrderable().getCategory());
            if (!TextUtils.equals(idSection, newSection)) {
                currentSectionManager++;
                // Keeps sectionManager alternating 0, 1, 0, … between consecutive sections.
                currentSectionManager = currentSectionManager % 2;
                // header counts the headers already inserted, so i + header is the mItems index
                // this new header takes.
                currentSectionFirstPosition = i + header;
                header++;
                // The header LineItem carries its section's first OrderDetail, which bindItem uses
                // to look up the category.
                mItems.add(new LineItem(orderDetails.get(i), true,
                        currentSectionManager, currentSectionFirstPosition));
                idSection = newSection;
            }
            mItems.add(new LineItem(orderDetails.get(i), false, currentSectionManager,
                    currentSectionFirstPosition));
        }
        super.notifyDataSetChanged();
    }

    /**
     * position10 indexes mItems, so headers are counted as well as options.
     */
    public boolean isItemHeader(int position10) {
        return mItems.get(position10).isHeader;
    }

    @Override
    public MenuProductPhoneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_grid_product, parent, false);
            return new ViewHolder(v);
        } else {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(adapterProductImage, parent, false);
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(MenuProductPhoneAdapter.ViewHolder holder, int position12) {
        final LineItem item = mItems.get(position12);
        final View itemView = holder.itemView;

        // bindItem does not see isHeader; it takes the category branch whenever the inflated
        // layout has no price view.
        holder.bindItem(item.orderable);

        // Every row gets GridSLM params naming the grid manager and the mItems index of its
        // section's header; this is how rows are grouped into sections.
        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        if (item.isHeader) {
            lp.headerDisplay = mHeaderDisplay;
            // Headers span the full width instead of taking one grid cell.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.setSlm(GridSLM.ID);
        lp.setFirstPosition(item.sectionFirstPosition);
        itemView.setLayoutParams(lp);
    }

    @Override
    public int getItemViewType(int position11) {
        return mItems.get(position11).isHeader
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView description;
        public TextView quantity;
        public TextView price;
        public ImageView imageView;
        public LinearLayout linearlayout;

        public ViewHolder(View view) {
            super(view);
            this.name = view.findViewById(android.R.id.text1);
            this.description = view.findViewById(android.R.id.text2);
            this.quantity = view.findViewById(R.id.quantity);
            this.price = view.findViewById(R.id.price);
            this.imageView = view.findViewById(R.id.adapter_product_image);
            this.linearlayout = view.findViewById(R.id.linearlayout);
        }

        /**
         * Returns the index of the first row that is not free, not sent and has an empty comment,
         * and that matches item by price, id and the current user's log id. It returns -1 when no
         * row matches, or when a lookup throws, in which case the message is logged.
         */
        private int testCumul(Orderable item) {
            try {
                for (int j = 0; j < orderDetails.size(); j++) {
                    OrderDetail orderDetail = orderDetails.get(j);
                    Orderable anOrderable = orderDetail.getOrderable();
                    if (!orderDetails.get(j).isFree() && !orderDetails.get(j).isSended() && orderDetails.get(j).getComment().isEmpty() && item.getPriceInPoints() == anOrderable.getPriceInPoints() && orderDetail.getLog() == UserLogManager.getInstance().getLog().getId() && item.getId() == anOrderable.getId())  {
                        // cumul si article pas encore envoyé, et pas de commentaire, et pas offert
                        // on cumule si un produit est identique à celui déjà ajouté, pour cela, on compare l'id des produits
                        return j;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return -1;
        }

        /**
         * Adds quantity to the row; a negative value lowers it. It then redraws every row, so
         * badges and totals stay current.
         */
        private void onSelect(OrderDetail orderDetail, int quantity) {
            orderDetail.setRQuantity(orderDetail.getQuantity() + quantity);
            notifyDataSetChanged();
        }

        private void bindItem(final OrderDetail orderDetail) {
            if (price != null) {
                linearlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on a full category are ignored without feedback. For example, with
                        // category quantity 2 and base quantity 3 the limit is 6, and once the
                        // category's rows add up to 6, further taps return here.
                        Category categoryExceed = exceedCategoryMax(orderDetail.getOrderable().getCategory());
                        if (categoryExceed != null) {
                            return;
                        }
                        // OPTIONS_PRODUCT orderables go through ChooseOptionDialog. The quantity is
                        // forced to 1 first, replacing any earlier count. On validation onSelect
                        // adds the dialog's quantity minus 1, so a dialog returning 1 leaves the
                        // row at 1.
                        if (orderDetail.getOrderable().getType() == Product.OPTIONS_PRODUCT) {
                            orderDetail.setRQuantity(1);
                            new ChooseOptionDialog(context, orderDetail, false) {
                                @Override
                                public void onValid(boolean quit, OrderDetail orderDetail) {
                                    onSelect(orderDetail, orderDetail.getQuantity() - 1);
                                }

                                @Override
                                public void onNext(int next, OrderDetail orderDetail) {
                                }
                            };
                        } else
                            onSelect(orderDetail, 1);
                    }
                });

                linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press clears the row; returning true consumes the event, so the tap
                        // listener does not also run.
                        orderDetail.setRQuantity(0);
                        notifyDataSetChanged();
                        return true;
                    }
                });

                // The badge shows only for a positive quantity; at 0 it is blanked and set to
                // GONE, so it takes no space.
                if (orderDetail.getQuantity() > 0) {
                    quantity.setText(String.valueOf(orderDetail.getQuantity()));
                    quantity.setVisibility(View.VISIBLE);
                } else {
                    quantity.setText("");
                    quantity.setVisibility(View.GONE);
                }

                name.setText(orderDetail.getOrderable().getShortName());

                // Only a surcharge is shown, prefixed with "+"; a price of 0 or below hides the
                // price view.
                if (orderDetail.getOrderable().getPriceInPoints() > 0) {
                    price.setText("+" + Tools.roundDecimals(context, orderDetail.getOrderable().getPriceInPoints()) + MyCurrency.getISO4217(context));
                    price.setVisibility(View.VISIBLE);
                } else
                    price.setVisibility(View.GONE);

                if (imageView != null) {
                    // The tag records which Orderable this recycled holder now shows;
                    // onPostExecute compares against it.
                    imageView.setTag(orderDetail.getOrderable());
                    // A task starts on every bind, but the decode is skipped once the Orderable
                    // already holds a bitmap.
                    new LoadImageTask().execute(new ImageHolder(this, orderDetail.getOrderable()));
                }

            } else {
                // choose section

                Category category = AppSingleton.getInstance().database.productCategoryHelper.getCategory(orderDetail.getOrderable().getCategory());

                // Header row: the category is read from the database through the section's first
                // option.
                String categoryName = category.getName();

                name.setText(categoryName);

                // Shows the limit that exceedCategoryMax enforces, category quantity × baseItem
                // quantity; for example, 2 per item on a line of 3 shows 6.
                String description = context.getString(R.string.maximum_entry) + " : " + category.getQuantity() * baseItem.getQuantity();
                if (category.isCompulsory())
                    description += "\n" + context.getString(R.string.compulsory);

                this.description.setText(description);
            }
        }
    }

    /**
     * Pairs a holder with the Orderable it was bound to, so the background task can hand both to
     * onPostExecute.
     */
    class ImageHolder {
        public ViewHolder holder;
        public Orderable item;

        public ImageHolder(ViewHolder holder, Orderable item) {
            this.holder = holder;
            this.item = item;
        }
    }

    /**
     * Returns the category when its rows' quantities add up to at least category quantity ×
     * baseItem quantity, and null while there is room. A limit of 0 makes count < max false at
     * count 0, so every tap then reports the category as full.
     */
    private Category exceedCategoryMax(long category) {
        Category c = AppSingleton.getInstance().database.productCategoryHelper.getCategory(category);
        int max = c.getQuantity() * baseItem.getQuantity();
        int count = 0;
        for (OrderDetail orderDetail : orderDetails) {
            if (category == orderDetail.getOrderable().getCategory())
                count += orderDetail.getQuantity();
        }
        if (count < max)
            return null;
        return c;
    }

    /**
     * Decodes an Orderable's image off the UI thread and stores the bitmap on the Orderable
     * itself, so later binds of the same Orderable reuse it.
     */
    public class LoadImageTask extends AsyncTask<ImageHolder, Void, ImageHolder> {
        @Override
        protected ImageHolder doInBackground(ImageHolder... items) {
            if (items[0].item.bitmap == null) {
                // A null or blank image string falls back to the shared default bitmap. Otherwise
                // the characters from index 21 on are Base64-decoded, and the decoded bitmap is
                // replaced by ImageHelper.getRoundedCornerBitmap's result.
                if (items[0].item.getImage() != null && !items[0].item.getImage().trim().isEmpty()) {
                    byte[] decodedString = Base64.decode(items[0].item.getImage().substring(21), Base64.DEFAULT);
                    items[0].item.bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    items[0].item.bitmap = ImageHelper.getRoundedCornerBitmap(items[0].item.bitmap, 72);
                } else {
                    items[0].item.bitmap = AppSingleton.getInstance().defaultBmp;
                }
            }
            return items[0];
        }

        @Override
        protected void onPostExecute(ImageHolder result) {
            // Identity check against the tag: if the holder was rebound to another Orderable
            // meanwhile, the late bitmap is not shown.
            if (result.holder.imageView.getTag() == result.item)
                result.holder.imageView.setImageBitmap(result.item.bitmap);
        }
    }

    /**
     * Container class for header and content items
     */
    private static class LineItem {
        // true if this item is a header, else false
        public boolean isHeader;

        /**
         * Section index taken modulo 2, so it alternates 0 and 1 between neighbouring sections.
         */
        public int sectionManager;

        /**
         * The row's OrderDetail; for a header this is the first OrderDetail of its section.
         */
        public OrderDetail orderable;

        // position of the header of the section this item belongs to
        public int sectionFirstPosition;

        public LineItem(OrderDetail item, boolean header, int sectionManager,
                        int sectionFirstPosition) {
            this.isHeader = header;
            this.sectionManager = sectionManager;
            this.orderable = item;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }
}
