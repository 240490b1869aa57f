/*
 * Lists the products of a menu formula under rubric section headers and lets the user toggle each
 * one and set its supplement price. Each row shows the product's short name and a plus-prefixed
 * price built from its points. Tapping the row flips the quantity between 0 and 1, and tapping the
 * price opens a PromptDialog. Rows with a quantity above zero are highlighted. getHeaderId groups
 * rows by the product's rubric id, and getHeaderView looks that rubric up in the app database for
 * the title. Edits write straight into the caller's FormulaProduct objects and then call
 * notifyDataSetChanged to redraw.
 */
package com.evvador.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Rubric;
import com.evvador.dialogs.PromptDialog;
import com.evvador.utility.AppSingleton;

import java.text.DecimalFormat;
import java.util.List;

public class ChooseMenuProductAdapter extends BaseAdapter {
    private Context context;

    private List<FormulaProduct> mItems;
    private int mHeaderResId;
    private int mItemResId;

    private LayoutInflater mInflater;

    public ChooseMenuProductAdapter(Context context, List<FormulaProduct> products,
                                    int headerResId, int itemResId) {
        init(context, products, headerResId, itemResId);
    }

    private void init(Context context, List<FormulaProduct> products, int headerResId, int itemResId) {
        mItems = products;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        this.context = context;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FormulaProduct getItem(int position) {
        // Returns null for a position past the end.
        return mItems.size() > position ? mItems.get(position) : null;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding makes the method return null instead of a row.
        try {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(mItemResId, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FormulaProduct item = getItem(position);

            holder.textView.setText(item.getProduct().getShortName());
            String currency = MyCurrency.getISO4217(context);
            // Two fixed decimals, so 1.5 points shows as +1.50 followed by the ISO 4217 currency
            // code.
            DecimalFormat df = new DecimalFormat("0.00");
            String currentPrice = "+" + df.format(item.getPoints()) + currency;
            holder.priceView.setText(currentPrice);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Quantity 1 becomes 0 and any other value becomes 1, so a quantity of 2 also
                    // ends as 1.
                    item.setQuantity(item.getQuantity() == 1 ? 0 : 1);
                    notifyDataSetChanged();
                }
            });

            holder.priceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is prefilled with the current points and uses a decimal number
                    // keyboard.
                    new PromptDialog(context, R.string.define_supplement_price, String.valueOf(item.getPoints()), InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, 2) {
                        @Override
                        public boolean onOkClicked(String input) {
                            // Unparsable input throws before dismiss, is swallowed, and leaves the
                            // dialog open.
                            try {
                                item.setPrice(Float.valueOf(input));

                                notifyDataSetChanged();
                                this.dismiss();
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    }.show();
                }
            });

            // Both branches set colours because recycled rows would otherwise keep the previous
            // product's highlight.
            if (item.getQuantity() > 0) {
                holder.layout.setBackgroundColor(context.getResources().getColor(R.color.distributor));
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.layout.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                holder.textView.setTextColor(context.getResources().getColor(R.color.black));

            }
        } catch (Exception e) {
            return null;
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public long getHeaderId(int position) {

        try {
            // The header id is the product's rubric id, so products of one rubric share a header;
            // any failure gives 0.
            return getItem(position).getProduct().getRubric();
        } catch (Exception e) {
            return 0;
        }
    }

    protected class ViewHolder {
        public TextView textView;
        public TextView priceView;
        public ViewGroup layout;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(android.R.id.text1);
            priceView = (TextView) view.findViewById(R.id.adapter_product_price);
            layout = (ViewGroup) view.findViewById(R.id.layoutMenuProducts);
        }
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        try {
            if (convertView == null) {
                convertView = mInflater.inflate(mHeaderResId, parent, false);

                holder = new HeaderViewHolder(convertView);

                convertView.setTag(holder);

            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            FormulaProduct formulaProduct = getItem(position);
            if (formulaProduct != null) {
                Rubric category = AppSingleton.getInstance().database.rubricHelper.get(formulaProduct.getProduct().getRubric());
                // If no rubric matches, the title is left unchanged, so a recycled header keeps
                // its previous text.
                if (category != null)
                    holder.textView.setText(category.getName());
            }
        } catch (Exception e) {
            return null;
        }
        return convertView;
    }

    protected class HeaderViewHolder {
        public TextView textView;

        public HeaderViewHolder(View view) {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
