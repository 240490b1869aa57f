/*
 * Shows products as cards in a RecyclerView, each with a short name, a price summary, an optional
 * image and a favorite star. Tapping a card's layout calls ItemProductActivity.favorite with that
 * product. Product images arrive as base64 text behind a data URI header. They are decoded and
 * rounded the first time a card binds the product, then cached on the Product's bitmap field, so
 * later binds of the same Product object reuse the bitmap. Archived products are dimmed and lose
 * their star.
 */
package com.evvador.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.tools.ImageHelper;
import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class ProductRecyclerAdapter extends RecyclerView.Adapter<ProductRecyclerAdapter.ViewHolder> {
    private List<Product> mItems;
    private ItemProductActivity context;
    public static String TAG = "ProductRecyclerAdapter";
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it need a notify call to
     * show.
     */
    public List<Product> getmItems() {
        return mItems;
    }

    public ProductRecyclerAdapter(ItemProductActivity context, List<Product> mItems) {
        this.mItems = mItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_card_favorite, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Product item = mItems.get(position);
        holder.textView.setText(item.getShortName());
        // The listener is reset on every bind so it always refers to the product this recycled
        // holder now shows.
        holder.linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.favorite(item);
            }
        });
        // A free price takes precedence over any stored prices. Otherwise an empty list shows the
        // no-price text, and several prices show as each rounded amount with the currency symbol,
        // joined by ' / '.
        if(item.isFreePrice()){
            holder.textView2.setText(R.string.free_price);
        }
        else if(item.getPrices().isEmpty()){
            holder.textView2.setText(R.string.no_price);
        }
        else {
            ArrayList<String> pricesStr = new ArrayList<>();
            for (Price price : item.getPrices()) {
                pricesStr.add(Tools.roundDecimals(context, price.getPrice()) + MyCurrency.getSymbol(context));
            }

            holder.textView2.setText(Tools.implode(" / ", pricesStr));
        }

        // Decoding runs only while no bitmap is cached and the image text is not blank; getImage
        // must not return null here.
        if (item.bitmap == null){
            if(!item.getImage().trim().isEmpty()) {
                try {
                    // skips the data URI header before the base64 payload
                    byte[] decodedString = Base64.decode(item.getImage().substring(21), Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes do not form a recognizable
                    // image.
                    item.bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    item.bitmap = ImageHelper.getRoundedCornerBitmap(item.bitmap, 72);
                } catch(IllegalArgumentException e){
                    // glitch sur les images
                }
            }
        }
        // Visibility is set in both branches because the holder may still show another product's
        // image.
        if (item.bitmap != null) {
            holder.imageViewProduct.setVisibility(View.VISIBLE);
            holder.imageViewProduct.setImageBitmap(item.bitmap);
        }
        else{
            holder.imageViewProduct.setVisibility(View.GONE);
        }

        // Archived rows get lighter text, no star and a fainter image (alpha 0.4 against 0.8).
        // Each of these properties is set in both branches, so recycled holders do not keep the
        // other state.
        if(item.isArchived()){
            holder.textView.setTextColor(context.getResources().getColor(R.color.light_black));
            holder.textView2.setTextColor(context.getResources().getColor(R.color.light_black));
            holder.imageView.setVisibility(View.GONE);
            holder.imageViewProduct.setAlpha(0.4F);
        }
        else{
            holder.imageViewProduct.setAlpha(0.8F);
            holder.textView.setTextColor(context.getResources().getColor(R.color.black));
            holder.textView2.setTextColor(context.getResources().getColor(R.color.black));
            holder.imageView.setVisibility(View.VISIBLE);
            if (item.isFavorite()) {
                holder.imageView.setImageResource(R.drawable.ic_action_star);
            } else {
                holder.imageView.setImageResource(R.drawable.ic_action_star_disabled);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView, textView2;
        public ImageView imageView, imageViewProduct;
        public LinearLayout linearLayout1;
        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.adapter_datas_title);
            textView2 = (TextView) view.findViewById(R.id.adapter_datas_subtitle);
            imageViewProduct = (ImageView) view.findViewById(R.id.imageView1);
            imageView = (ImageView) view.findViewById(R.id.imageFavorite);
            linearLayout1 = (LinearLayout)view.findViewById(R.id.linearLayout1);
        }
    }
}
