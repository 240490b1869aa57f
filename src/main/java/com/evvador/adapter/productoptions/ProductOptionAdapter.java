/*
 * Shows a list of OrderDetail rows for one product's options in a RecyclerView, with one row
 * highlighted by its index. onBindViewHolder hands each item to its ViewHolder. The ViewHolder
 * sets up a long click that deletes the row and, for option products, a click that opens
 * ChooseOptionDialog and redraws the list when the dialog is validated. setView colours each row
 * and draws the item's nested attributes by calling itself. The list given to the constructor is
 * the same object getItems returns, and deletions change it. The highlighted index is kept in a
 * static field that cNotifyDataSetChanged sets.
 */
package com.evvador.adapter.productoptions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Product;
import com.evvador.dialogs.productoptions.ChooseOptionDialog;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class ProductOptionAdapter extends RecyclerView.Adapter<ProductOptionAdapter.ViewHolder> {
    public static String TAG = "ProductOptionAdapter";
    private ArrayList<OrderDetail> orderDetails;
    private Context activity;
    private OrderDetail baseItem;
    /**
     * Index of the highlighted row. Because it is static, every instance of this adapter shares
     * it, and each constructor call resets it to 0 so the first row starts highlighted.
     */
    private static int current;

    public ProductOptionAdapter(Context activity, OrderDetail baseItem, ArrayList<OrderDetail> orderDetails) {
        this.orderDetails = orderDetails;
        this.activity = activity;
        this.baseItem = baseItem;
        current = 0;
    }

    /**
     * Moves the highlight to position and redraws every row, since both the old and the new
     * highlighted rows need recolouring.
     */
    public void cNotifyDataSetChanged(int position) {
        current = position;
        super.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_order, parent, false);
        return new ViewHolder(view, activity);
    }

    /**
     * Adds up the quantities of all items whose orderable belongs to the given category. For
     * example, two rows of that category with quantities 2 and 3 give 5, and an empty list gives
     * 0.
     */
    public int exceedCategoryMax(Category category) {
        int result = 0;
        for (OrderDetail p : orderDetails) {
            if (category.getId() == p.getOrderable().getCategory()) {
                result += p.getQuantity();
            }
        }
        return result;
    }

    public ArrayList<OrderDetail> getItems() {
        return orderDetails;
    }

    @Override
    public int getItemCount() {
        return orderDetails.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrderDetail od = orderDetails.get(position);
        holder.bindItem(od);
        // Stores the item on the row view so code that holds only the view can read back its
        // OrderDetail.
        holder.itemView.setTag(od);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView name, comment, quantity, price;
        LinearLayout layout, mainLayout;

        ViewHolder(View itemView, final Context ctx) {
            super(itemView);
            this.context = ctx;
            name = (TextView) itemView.findViewById(R.id.adapter_order_name);
            comment = (TextView) itemView.findViewById(R.id.adapter_order_comment);
            quantity = (TextView) itemView.findViewById(R.id.adapter_order_quantity);
            price = (TextView) itemView.findViewById(R.id.adapter_order_price);
            layout = (LinearLayout) itemView.findViewById(R.id.adapter_layout_content);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.adapter_main_layout);
        }

        private void bindItem(final OrderDetail item) {
            mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after earlier rows are removed. NO_POSITION means the row is
                    // being removed, and the click is consumed without effect.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return true;
                    // Removing from the list first and then notifying lets RecyclerView animate
                    // only this row. Callers of getItems see the shortened list.
                    orderDetails.remove(pos);
                    notifyItemRemoved(pos);
                    return true;
                }
            });

            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only option products open the dialog; a plain click on any other row does
                    // nothing. onValid redraws all rows so any change to the item shows.
                    if (item.getOrderable().getType() == Product.OPTIONS_PRODUCT) {
                        new ChooseOptionDialog(context, item, true) {
                            @Override
                            public void onValid(boolean finish, OrderDetail orderDetail) {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onNext(int index, OrderDetail orderDetail) {

                            }
                        };
                    }

                }
            });

            // The adapter position is passed as the row index for colouring, and the shared
            // current index decides which row is highlighted.
            setView(context, this, item, current, getAdapterPosition());
        }

        private void setView(Context context, ViewHolder holder, OrderDetail od, int current, int position) {
            // Text is reset to black first because holders are recycled and may still carry white
            // text from a row that was highlighted.
            holder.name.setTextColor(context.getResources().getColor(R.color.black));
            holder.comment.setTextColor(context.getResources().getColor(R.color.black));
            holder.quantity.setTextColor(context.getResources().getColor(R.color.black));
            holder.price.setTextColor(context.getResources().getColor(R.color.black));


            if (current == position) {
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.distributor));
                holder.name.setTextColor(context.getResources().getColor(R.color.white));
                holder.comment.setTextColor(context.getResources().getColor(R.color.white));
                holder.quantity.setTextColor(context.getResources().getColor(R.color.white));
                holder.price.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                // Rows that are not highlighted alternate colours: even positions get light grey
                // and odd ones white.
                if (position % 2 == 0) {
                    holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
                } else {
                    holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            }

            holder.quantity.setText(String.format("%d", od.getQuantity()));
            holder.name.setText(od.getOrderable().getShortName());

            double price_plus = od.getTotalTTCInPoints(false);

            // A zero extra cost hides the price entirely. Any other value is shown with a leading
            // plus and the currency symbol.
            if (price_plus != 0) {
                String txt = "+" + Tools.roundDecimals(context, price_plus) + MyCurrency.getSymbol(context);
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(txt);
            } else {
                holder.price.setVisibility(View.GONE);
            }

            // Old child views are cleared because a recycled holder may still hold the previous
            // item's attributes.
            holder.layout.removeAllViews();
            holder.layout.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            if (od.getAttributes().isEmpty()){
                holder.layout.setVisibility(View.GONE);
            }else {
                // Each attribute is drawn by calling setView again with a fresh holder built on
                // the detail layout. The parent's current and position are passed down, so child
                // lines share the parent's highlight or stripe, and attributes that have their own
                // attributes nest further.
                for (OrderDetail orderDetail : od.getAttributes()) {
                    View view = View.inflate(context, R.layout.adapter_order_detail, null);
                    setView(context, new ViewHolder(view, context), orderDetail, current, position);
                    holder.layout.addView(view);
                }
                holder.layout.setVisibility(View.VISIBLE);
            }
        }
    }
}
