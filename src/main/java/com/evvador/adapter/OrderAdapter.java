/*
 * Shows the lines of a Note in a list, one row per order detail, and draws each detail's attribute
 * lines inside its row by calling setView again on each attribute. The row at cIdx is highlighted,
 * and the other rows alternate between grey and white. Every notifyDataSetChanged also rewrites
 * the activity's order total label and its discount label before the list refreshes. The
 * constructor finds those two labels in the activity and refreshes at once, so the activity's
 * layout must already contain total_order, or setText fails on a null view.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.tools.Tools;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

    private Activity context;
    private Note note;
    /**
     * Index of the highlighted row. Only notifyDataSetChanged(int) changes it, and only when given
     * a non-negative position.
     */
    public int cIdx = 0;
    private TextView totalOrder, discountTextView;

    public OrderAdapter(Activity context, Note note) {
        this.context = context;
        this.note = note;

        totalOrder = (TextView) context.findViewById(R.id.total_order);
        discountTextView = (TextView) context.findViewById(R.id.discount_textView);
        notifyDataSetChanged();
    }

    /**
     * Fills one row from a detail; isAttriute is true for nested attribute rows. Attribute rows
     * receive their parent's position, so they share the parent's highlight or stripe. Any
     * inflated layout passed here must hold all five ids looked up below.
     */
    public void setView(final View view, final int position, final OrderDetail orderDetail, boolean isAttriute) {

        double value = orderDetail.getTotalTTCInEuros(note.getPointValue(), false);
        double valueInPoint = orderDetail.getTotalTTCInPoints(false);
        TextView name = (TextView) view.findViewById(R.id.adapter_order_name);
        TextView comment = (TextView) view.findViewById(R.id.adapter_order_comment);
        TextView quantity = (TextView) view.findViewById(R.id.adapter_order_quantity);
        TextView price = (TextView) view.findViewById(R.id.adapter_order_price);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.adapter_layout_content);

        // Colours are reset to black first because a recycled view may still carry the white text
        // of a row that was highlighted earlier.
        name.setTextColor(context.getResources().getColor(R.color.black));
        comment.setTextColor(context.getResources().getColor(R.color.black));
        quantity.setTextColor(context.getResources().getColor(R.color.black));
        price.setTextColor(context.getResources().getColor(R.color.black));

        // Selection wins over striping. With cIdx 0, row 0 gets the distributor colour, row 1
        // white, row 2 light grey and row 3 white.
        if (position == cIdx) {
            view.setBackgroundColor(context.getResources().getColor(R.color.distributor));
            name.setTextColor(context.getResources().getColor(R.color.white));
            comment.setTextColor(context.getResources().getColor(R.color.white));
            quantity.setTextColor(context.getResources().getColor(R.color.white));
            price.setTextColor(context.getResources().getColor(R.color.white));
        } else if (position % 2 == 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        quantity.setText(
                String.format(orderDetail.getQuantity() == orderDetail.getQuantity() ? "%d" : "%s",
                        orderDetail.getQuantity()));
        name.setText(orderDetail.getShortName(note));

        if (orderDetail.getComment().isEmpty()) {
            comment.setVisibility(View.GONE);
        } else {
            comment.setVisibility(View.VISIBLE);
            comment.setText(orderDetail.getComment());
        }

        if (orderDetail.isFree()) {
            price.setText(context.getString(R.string.free));
        } else {
            // Attribute rows get a leading "+" unless their value is negative. A negative value
            // already carries its own sign, so the "+" is not added there.
            String valueTxt = (isAttriute && !(value < 0) ? "+" : "") + Tools.roundDecimals(context, value) + MyCurrency.getSymbol(context);
            // When a point is not worth exactly 1, the price in points is appended, giving text of
            // the form "<euros><symbol> / <points>P".
            if (note.getPointValue() != 1) valueTxt += " / " + Tools.roundDecimals(context, valueInPoint) + "P";
            // A zero amount hides the price view altogether; free items were already handled above
            // with their own label.
            if (value != 0) {
                price.setVisibility(View.VISIBLE);
                price.setText(valueTxt);
            } else {
                price.setVisibility(View.GONE);
            }
        }

        // Removed first because a reused row view may still hold the attribute views of an earlier
        // detail, and they would pile up on each rebind.
        container.removeAllViews();
        if (orderDetail.getAttributes().isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);

            for (OrderDetail attribute : orderDetail.getAttributes()) {
                // Each attribute gets its own adapter_order_detail view and goes through the same
                // setView with isAttriute true, so attributes of attributes nest further.
                View v = View.inflate(context, R.layout.adapter_order_detail, null);
                attribute.getQuantity();
                setView(v, position, attribute, true);
                container.addView(v);
            }
        }

    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The row view is reused when given and inflated only when null. setView then overwrites
        // every colour, text and visibility it touches.
        OrderDetail orderDetail = note.getDetails().get(i);
        if (view == null) {
            view = View.inflate(context, R.layout.adapter_order, null);
        }
        setView(view, i, orderDetail, false);
        return view;
    }

    @Override
    public int getCount() {
        return note.getDetails().size();
    }

    @Override
    public Object getItem(int i) {
        return note.getDetails().get(i);
    }

    public List<OrderDetail> getDetails() {
        return note.getDetails();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Passing the current cIdx keeps the selection as it is while the totals and list are
        // refreshed.
        notifyDataSetChanged(cIdx);
    }

    public void notifyDataSetChanged(int position) {
        if (position >= 0) cIdx = position;

        // The total label always shows the euro total with the currency symbol. The discount label
        // is optional, hence its null check, whereas totalOrder is used without one.
        double totalValue = note.getTotalTTC();
        String valueTxt = Tools.roundDecimals(context, totalValue) + MyCurrency.getSymbol(context);
        if (discountTextView != null) {
            if (note.getDiscount() > 0) {
                discountTextView.setVisibility(View.VISIBLE);
                discountTextView.setText(String.format(context.getString(R.string.applied_discount_to_note),
                        String.valueOf(note.getDiscount())));
            } else {
                discountTextView.setVisibility(View.GONE);
            }
        }

        if (note.getPointValue() != 1)
            valueTxt += " / " + Tools.roundDecimals(context, note.getTotalTTCInPoints()) + "P";

        totalOrder.setText(valueTxt);
        // Called last so the list redraws only after both labels are up to date.
        super.notifyDataSetChanged();
    }
}
