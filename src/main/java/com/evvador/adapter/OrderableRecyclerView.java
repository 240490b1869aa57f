/*
 * Shows orderable products as a sectioned grid using SuperSLiM's GridSLM layout. updateData
 * flattens the orderable list into LineItems, putting a header item before each run of orderables
 * that share a rubric, or before a single "favorites" section in favourite mode. The adapter's
 * count and binding read only those LineItems, which start empty, so updateData must be called
 * after construction and after any change to the list or to favoriteMode. Taps and long presses on
 * products go to TakeOrderInterface. Prices and stock badges appear only when a ticket is being
 * edited.
 */
package com.evvador.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.TakeOrderInterface;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.stock.StockDetail;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.StockUtility;
import com.tonicartos.superslim.GridSLM;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OrderableRecyclerView extends RecyclerView.Adapter<OrderableRecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0x01;
    private static final int VIEW_TYPE_CONTENT = 0x00;
    private final TakeOrderInterface mContext;
    /**
     * Read by updateData and by header binding; changing it only takes effect after the next
     * updateData.
     */
    public boolean favoriteMode;
    public static final String TAG = "OrderableRecyclerView";

    private ArrayList<Orderable> smOrderables;
    private ArrayList<LineItem> mItems;
    /**
     * Copied into each header's GridSLM headerDisplay when it is bound.
     */
    private int mHeaderDisplay;
    private Note ticketToEdit;

    public OrderableRecyclerView(final TakeOrderInterface mContext, Note ticketToEdit, ArrayList<Orderable> orderables) {
        this.mContext = mContext;
        this.ticketToEdit = ticketToEdit;
        this.favoriteMode = false;
        this.smOrderables = orderables;
        // inline header display
        this.mHeaderDisplay = 1;
        mItems = new ArrayList<>();
    }

    public ArrayList<Orderable> getArrayList() {
        return smOrderables;
    }

    /**
     * Builds the items from scratch. A header is added whenever the section name differs from the
     * previous orderable's, so only neighbouring orderables with the same rubric share a section.
     * A rubric that comes back later gets a second header. For rubrics [3, 3, 5] the items are
     * H@0, A@1, B@2, H@3, C@4.
     */
    public void updateData() {

        LineItem lastItem;
        mItems = new ArrayList<>();

        int sectionManager = -1;
        int sectionFirstPosition = 0;
        String previousSection = "";
        int headerOffset = 0;

        for (int i = 0; i < smOrderables.size(); i++) {

            // Get this section
            String sectionName = favoriteMode ? mContext.getContext().getString(R.string.favorites) : String.valueOf(smOrderables.get(i).getRubric());

            // Insert new header view and update section data.
            if (!TextUtils.equals(previousSection, sectionName)) {
                previousSection = sectionName;
                // Alternates 0, 1, 0, … from one section to the next.
                sectionManager = (sectionManager + 1) % 2;
                // The header's own adapter position: the orderable index plus the headers already
                // inserted. In the example, C has i = 2 and one earlier header, so its section
                // starts at 3.
                sectionFirstPosition = i + headerOffset;
                // The header item holds the section's first orderable, whose rubric is later used
                // to look up the header's name.
                lastItem = new LineItem(smOrderables.get(i), true, sectionManager, sectionFirstPosition);
                mItems.add(lastItem);
                headerOffset += 1;
            }

            lastItem = new LineItem(smOrderables.get(i), false, sectionManager, sectionFirstPosition);
            mItems.add(lastItem);

        }

        super.notifyDataSetChanged();
    }


    public boolean isItemHeader(int i) {
        return mItems.get(i).isHeader;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;

        // Headers and products share one ViewHolder class. bindItem tells them apart by whether
        // the inflated layout has a price view.
        if (i == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_grid_product, viewGroup, false);
            return new ViewHolder(v, mContext);
        }

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_product_image, viewGroup, false);
        return new ViewHolder(v, mContext);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        LineItem item = mItems.get(i);
        View v = viewHolder.itemView;

        viewHolder.bindItem(item.orderable);

        // Every item is given the GridSLM section manager and its section's first position so the
        // layout manager can group it. Headers also span the full width and use the configured
        // header display.
        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
        if (item.isHeader) {
            lp.headerDisplay = mHeaderDisplay;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        lp.setSlm(GridSLM.ID);
        lp.setFirstPosition(item.sectionFirstPosition);
        v.setLayoutParams(lp);
    }


    @Override
    public int getItemViewType(int i) {
        return mItems.get(i).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public View row;
        public TextView textView;
        public TextView price;
        public TextView stock;
        public ImageView img;
        public TakeOrderInterface context;
        public View background;

        public ViewHolder(View v, TakeOrderInterface context) {
            super(v);
            row = v;
            this.context = context;
            textView = (TextView) v.findViewById(android.R.id.text1);
            price = (TextView) v.findViewById(R.id.adapter_product_price);
            stock = (TextView) v.findViewById(R.id.adapter_product_stock);
            img = (ImageView) v.findViewById(R.id.adapter_product_image);
            background = v.findViewById(R.id.layoutMenuProducts);
        }


        /**
         * The listeners are set again on each bind because a holder moves between orderables as it
         * is recycled.
         */
        private void bindItem(final Orderable orderable) {
            if (price != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.onItemClick(orderable);
                    }
                });

                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        context.onItemLongClick(orderable);
                        return true;
                    }
                });

                textView.setText(orderable.getShortName());

                // stock
                stock.setVisibility(View.GONE);
                // The stock badge is shown only when stock tracking is on and a ticket exists. The
                // stock row is looked up by product id and ticket id, and nothing is shown if none
                // is found.
                if (StockUtility.isEnabled(context.getContext()) && ticketToEdit != null) {
                    StockDetail stockDetail = AppSingleton.getInstance().database.stockModelHelper.getStockForProduct(orderable.getId(), ticketToEdit.getId());
                    if (stockDetail != null) {
                        stock.setVisibility(View.VISIBLE);

                        // The padding is saved because setting a background drawable can replace
                        // the view's padding with the drawable's own. It is restored right after.
                        int paddingLeft = stock.getPaddingLeft();
                        int paddingTop = stock.getPaddingTop();
                        int paddingRight = stock.getPaddingRight();
                        int paddingBottom = stock.getPaddingBottom();

                        // The stock left is the stored quantity minus what this ticket already
                        // orders of the same orderable. With stock 10 and ticket lines of 3 and 2,
                        // it shows 5, and a minimum stock of 5 turns the badge red.
                        float stockQuantity = stockDetail.getQuantity();
                        for (OrderDetail od : ticketToEdit.getDetails())
                            if (od.getOrderable().getId() ==  orderable.getId())
                                stockQuantity -= od.getQuantity();

                        if (stockQuantity <= orderable.getMinimumStock())
                            stock.setBackgroundResource(R.drawable.dialog_red_active_button_bg);
                        else
                            stock.setBackgroundResource(R.drawable.dialog_default_active_button_bg);

                        stock.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                        // The pattern "#" rounds to a whole number using half-even rounding, so
                        // 4.6 shows "5" and 2.5 shows "2".
                        DecimalFormat df = new DecimalFormat("#");
                        stock.setText(df.format(stockQuantity));
                    }
                }
                // end stock

                if (ticketToEdit != null) {
                    // Free-price orderables show a label; the others show the absolute value of
                    // their price in points.
                    price.setVisibility(View.VISIBLE);
                    if (orderable.isFreePrice()) price.setText(context.getContext().getString(R.string.free_price));
                    else price.setText(Tools.roundDecimals(context.getContext(), Math.abs(orderable.getPriceInPoints())));
                } else
                    price.setVisibility(View.GONE);

                if (img != null && orderable.bitmap != null) {
                    img.setImageBitmap(orderable.bitmap);
                } else {
                    img.setImageBitmap(AppSingleton.getInstance().defaultBmp);
                }
            } else {
                // Header text is the upper-cased favourites label in favourite mode, otherwise the
                // rubric's name when the rubric id is above 0. In any other case it stays empty.
                String text = "";
                if (favoriteMode) text = mContext.getContext().getString(R.string.favorites).toUpperCase();
                else if (orderable.getRubric() > 0)
                    text = AppSingleton.getInstance().database.rubricHelper.get(orderable.getRubric()).getName();
                textView.setText(text);
            }
        }
    }

    /**
     * Wrapper class for items of our recycler view adapter.
     */
    private static class LineItem {
        /**
         * Adapter position of the header that opens this item's section. A header carries its own
         * position here.
         */
        public int sectionFirstPosition;

        public int sectionManager;
        public boolean isHeader;
        public Orderable orderable;

        public LineItem(Orderable o, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.orderable = o;
            this.sectionFirstPosition = sectionFirstPosition;

        }
    }
}
