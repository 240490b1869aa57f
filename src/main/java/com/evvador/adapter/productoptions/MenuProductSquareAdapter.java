/*
 * Shows the options of one order line as square tiles without images, grouped under one header per
 * category. Each Orderable is wrapped in an OrderDetail built from baseItem, and quantities are
 * restored from baseItem's attributes. updateData flattens the rows into LineItems for SuperSLiM's
 * GridSLM. A tap moves a tile's quantity by one, up for positive or zero prices and down for
 * negative ones, unless the category is full, in which case a toast names it. A category whose
 * limit is one behaves as a single choice. Long press clears a tile, and getOrderDetails returns
 * every tile with a nonzero quantity.
 */
package com.evvador.adapter.productoptions;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.manager.UserLogManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;
import java.util.List;

public class MenuProductSquareAdapter extends RecyclerView.Adapter<MenuProductSquareAdapter.ViewHolder> {

    public final static String TAG = "MenuProductGridAdapter";

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;

    private ArrayList<LineItem> mItems;
    private Context context;
    private OrderDetail baseItem;
    /**
     * Shared with the click handlers, which change quantities in place; quantities go negative for
     * options with a negative price.
     */
    private ArrayList<OrderDetail> orderDetails;
    private int adapterProductImage;
    private int mHeaderDisplay;

    public MenuProductSquareAdapter(Context context, OrderDetail baseItem, List<Orderable> orderableList) {
        this.context = context;
        this.baseItem = baseItem;
        this.orderDetails = new ArrayList<>();

        // Tile layout for content rows; header rows use header_grid_product.
        this.adapterProductImage = R.layout.adapter_option_square;

        mHeaderDisplay = GridSLM.LayoutParams.HEADER_INLINE;
        for (Orderable item : orderableList) {
            // New rows start at quantity 0 with an empty comment, taking device code, log, line,
            // date, discount and origin from baseItem.
            orderDetails.add(new OrderDetail(OrderDetail.DEFAULT_ID, baseItem.getCodeDevice(), baseItem.getLog(), baseItem.getLine(), baseItem.getDate(), item, 0, baseItem.getDiscount(), baseItem.getOrigin(), ""));
        }

        // An attribute of baseItem restores the quantity of each row with the same Orderable id
        // and category; unmatched attributes are ignored.
        for (OrderDetail orderDetail: baseItem.getAttributes()) {
            for (OrderDetail orderDetail1: orderDetails) {
                if (orderDetail1.getOrderable().getId() == orderDetail.getOrderable().getId() && orderDetail1.getOrderable().getCategory() == orderDetail.getOrderable().getCategory()) {
                    orderDetail1.setRQuantity(orderDetail.getQuantity());
                }
            }
        }

        updateData();
    }

    /**
     * Keeps rows with a positive or negative quantity and drops those at 0. The list holds the
     * adapter's own OrderDetail objects, not copies.
     */
    public ArrayList<OrderDetail> getOrderDetails() {
        ArrayList<OrderDetail> l = new ArrayList<>();
        for (OrderDetail orderDetail: orderDetails) {
            if (orderDetail.getQuantity() > 0) {
                l.add(orderDetail);
            } else if (orderDetail.getQuantity() < 0) {
                // For a negative quantity, a negative price is flipped to positive on the
                // Orderable itself. For example, price -2 with quantity -1 leaves price 2 and
                // quantity -1. A second call sees the positive price and leaves it alone.
                if(orderDetail.getOrderable().getPriceInPoints() < 0)
                    orderDetail.getOrderable().setPrice(-orderDetail.getOrderable().getPriceInPoints());
                l.add(orderDetail);
            }
            Log.e(TAG, "orderDetail " + orderDetail.getQuantity() + " " + orderDetail.getTotalTTCInPoints(false));
        }
        return l;
    }

    /**
     * Same grouping rule as the row order: one category's options must be adjacent, or the
     * category gets another header. With categories 3, 3, 8, the headers land at 0 and 3 and the
     * options at 1, 2 and 4.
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
                currentSectionManager = currentSectionManager % 2;
                // header counts the headers already inserted, so i + header is the mItems index
                // this header takes.
                currentSectionFirstPosition = i + header;
                header++;
                mItems.add(new LineItem(orderDetails.get(i), true,
                        currentSectionManager, currentSectionFirstPosition));
                idSection = newSection;
            }
            mItems.add(new LineItem(orderDetails.get(i), false, currentSectionManager,
                    currentSectionFirstPosition));
        }
        super.notifyDataSetChanged();
    }

    public boolean isItemHeader(int position10) {
        return mItems.get(position10).isHeader;
    }

    @Override
    public MenuProductSquareAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
    public void onBindViewHolder(MenuProductSquareAdapter.ViewHolder holder, int position12) {
        final LineItem item = mItems.get(position12);
        final View itemView = holder.itemView;

        // bindItem takes the category branch whenever the inflated layout has no price view; it
        // does not see isHeader.
        holder.bindItem(item.orderable);

        // Each row names GridSLM as its manager and the mItems index of its section's header,
        // which groups rows into sections.
        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        if (item.isHeader) {
            lp.headerDisplay = mHeaderDisplay;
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
        public LinearLayout linearlayout;

        public ViewHolder(View view) {
            super(view);
            this.name = view.findViewById(android.R.id.text1);
            this.description = view.findViewById(android.R.id.text2);
            this.quantity = view.findViewById(R.id.quantity);
            this.price = view.findViewById(R.id.price);
            this.linearlayout = view.findViewById(R.id.linearlayout);
        }

        /**
         * Returns the index of the first row that is not free, not sent and has an empty comment,
         * and that matches item by price, id and the current user's log id. It returns -1 when
         * nothing matches or a lookup throws, logging the message.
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

        private void bindItem(final OrderDetail orderDetail) {
            if (price != null) {
                linearlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checked before the quantity moves. With a limit of 1, this call may also
                        // reset another tile of the category to 0.
                        Category categoryExceed = exceedCategoryMax(orderDetail.getOrderable().getCategory());
                        if (categoryExceed != null) {
                            Toast.makeText(context, categoryExceed.getName() + " / " + context.getString(R.string.maximum_entry_exceed), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Negatively priced options count downwards (-1, -2, …), which also lowers
                        // the category sum that exceedCategoryMax compares with its limit.
                        if (orderDetail.getOrderable().getPriceInPoints() < 0)
                            orderDetail.setRQuantity(orderDetail.getQuantity() - 1);
                        else
                            orderDetail.setRQuantity(orderDetail.getQuantity() + 1);
                        // Redraws every tile, so a tile cleared by exceedCategoryMax loses its
                        // highlight too.
                        notifyDataSetChanged();
                    }
                });

                // long click to set quantity to 0
                linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        orderDetail.setRQuantity(0);
                        notifyDataSetChanged();
                        // Returning true consumes the long press, so the tap listener does not
                        // also run.
                        return true;
                    }
                });

                // Any nonzero quantity, negative included, gets the active background and white
                // text; 0 restores the default background and dark blue text.
                if (orderDetail.getQuantity() != 0) {
                    quantity.setText(String.valueOf(orderDetail.getQuantity()));
                    linearlayout.setBackgroundResource(R.drawable.dialog_default_active_button_bg);
                    name.setTextColor(ContextCompat.getColor(context, R.color.white));
                    quantity.setTextColor(ContextCompat.getColor(context, R.color.white));
                    price.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    quantity.setText("");
                    linearlayout.setBackgroundResource(R.drawable.dialog_default_button_bg);
                    name.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));
                    quantity.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));
                    price.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));
                }

                name.setText(orderDetail.getOrderable().getShortName());

                // Positive prices show as "+amount" and negative ones as "-amount" using the
                // absolute value; a zero price hides the view.
                if (orderDetail.getOrderable().getPriceInPoints() > 0) {
                    price.setText("+" + Tools.roundDecimals(context, orderDetail.getOrderable().getPriceInPoints()) + MyCurrency.getISO4217(context));
                    price.setVisibility(View.VISIBLE);
                } else if (orderDetail.getOrderable().getPriceInPoints() < 0) {
                    price.setText("-" + Tools.roundDecimals(context, -orderDetail.getOrderable().getPriceInPoints()) + MyCurrency.getISO4217(context));
                    price.setVisibility(View.VISIBLE);
                } else
                    price.setVisibility(View.GONE);

            } else {
                // choose section

                Category category = AppSingleton.getInstance().database.productCategoryHelper.getCategory(orderDetail.getOrderable().getCategory());

                // Header row: the category is read from the database through the section's first
                // option.
                String categoryName = category.getName();

                name.setText(categoryName);

                // Math.max keeps the shown limit at least the category quantity. Category quantity
                // 2 with base quantity 0 shows 2, and with base quantity 3 shows 6.
                String description = context.getString(R.string.maximum_entry) + " : " + category.getQuantity() * Math.max(baseItem.getQuantity(), 1);
                if (category.isCompulsory())
                    description += "\n" + context.getString(R.string.compulsory);

                this.description.setText(description);
            }
        }
    }

    /**
     * Returns the category when its rows' quantities sum to at least category quantity × baseItem
     * quantity, and null otherwise. Negative quantities lower the sum. Unlike the header text, the
     * base quantity is used as is here, so a base of 0 gives a limit of 0.
     */
    private Category exceedCategoryMax(long category) {
        Category c = AppSingleton.getInstance().database.productCategoryHelper.getCategory(category);
        int max = c.getQuantity() * baseItem.getQuantity();
        int count = 0;
        for (OrderDetail orderDetail : orderDetails) {
            if (category == orderDetail.getOrderable().getCategory()) {
                count += orderDetail.getQuantity();
                // With a limit of 1, the first tile found with a positive quantity is reset and
                // the tap goes ahead. For example, with A at 1, tapping B drops A to 0 and B
                // becomes 1. Tapping A itself resets it, and the tap brings it back to 1.
                if (max == 1 && orderDetail.getQuantity() > 0) {
                    orderDetail.setRQuantity(0);
                    return null;
                }
            }
        }
        if (count < max)
            return null;
        return c;
    }

    /**
     * Container class for header and content items
     */
    private static class LineItem {
        // true if this item is a header, else false
        public boolean isHeader;

        /**
         * Section index modulo 2, alternating 0 and 1 between neighbouring sections.
         */
        public int sectionManager;

        /**
         * The row's OrderDetail; a header holds its section's first one.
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
