/*
 * Shows orders held in a JSONArray as cards in a RecyclerView, one card per order, and turns each
 * card's icons into calls on the owning OrdersActivity, print jobs or dialogs. The constructor
 * builds the print menu once, from the printers the shared print service reports, and every bound
 * row reuses that menu. onBindViewHolder reads each order's fields straight from its JSONObject
 * and sets each optional row visible or gone. Its click listeners close over that order, so a tap
 * acts on the data the row was last bound with. The inner holder reads the adapter's activity, so
 * holders can only be made after the constructor has set it.
 */
package com.evvador.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.OrdersActivity;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.OrderDialog;
import com.evvador.dialogs.OrderScanDialog;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderRecyclerAdapter extends RecyclerView.Adapter<ListOrderRecyclerAdapter.ViewHolder> {


    /**
     * Print menu labels by fixed slot: 0 the order ticket, 1 A4, 2 back, 3 sticker. The print
     * click maps a chosen entry back to a slot by string equality, so these slots must keep this
     * order.
     */
    private final String[] listPrintItems;
    /**
     * String resource ids of the icon glyph for each slot of listPrintItems, in the same order.
     */
    private final Integer[] listPrintIcons;
    public static String TAG = "ListOrderRecycler";
    private JSONArray orders;
    private OrdersActivity activity;
    /**
     * Labels actually offered in the print menu, kept index-aligned with iconsToNote because both
     * lists are filled by paired adds in the constructor.
     */
    private ArrayList<String> itemsToNote;
    private ArrayList<Integer> iconsToNote;
    /**
     * Built once in the constructor from itemsToNote and iconsToNote; the print dialog of every
     * row reads this same instance.
     */
    private ListAdapter adapter;

    /**
     * Non-static so it can read the adapter's activity for colours and fonts. Each icon gets its
     * coloured FontAwesome drawable as background once, at creation, so binding only changes
     * listeners, texts and visibility.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView textViewProfessionnal;
        TextView textViewAddress1;
        TextView textViewAddress2, textViewClientReceiver;
        TextView textViewNAdvancePayment;
        ViewGroup linearLayoutLevel;
        ViewGroup linearLayoutHeader;
        ImageView imageViewIcon;
        View copyIcon;
        View editIcon;
        View historyIcon;
        View printIcon;
        View mapsIcon;
        View levelIcon;
        LinearLayout shippingLayout;
        LinearLayout scanLayout;
        LinearLayout receiverLayout;
        TextView textViewShippingAdress;
        TextView textViewScans;
        TextView textViewReceiverLogo;
        TextView textViewShippingAdressLogo;
        TextView textViewScanLogo;

        ViewHolder(View itemView) {
            super(itemView);
            this.imageViewIcon = itemView.findViewById(R.id.ImageViewIcon);
            this.printIcon = itemView.findViewById(R.id.PrintIcon);
            IconicsDrawable print = new IconicsDrawable(activity, FontAwesome.Icon.faw_print).color(activity.getResources().getColor(R.color.dark_green));
            printIcon.setBackground(print);
            this.editIcon = itemView.findViewById(R.id.EditIcon);
            IconicsDrawable edit = new IconicsDrawable(activity, FontAwesome.Icon.faw_edit).color(activity.getResources().getColor(R.color.dark_blue));
            editIcon.setBackground(edit);
            this.historyIcon = itemView.findViewById(R.id.HistoryIcon);
            IconicsDrawable history = new IconicsDrawable(activity, FontAwesome.Icon.faw_history).color(activity.getResources().getColor(R.color.dark_green));
            historyIcon.setBackground(history);
            this.mapsIcon = itemView.findViewById(R.id.MapsIcon);
            IconicsDrawable maps = new IconicsDrawable(activity, FontAwesome.Icon.faw_map_marker_alt).color(activity.getResources().getColor(R.color.dark_red));
            mapsIcon.setBackground(maps);
            this.levelIcon = itemView.findViewById(R.id.LevelIcon);
            IconicsDrawable level = new IconicsDrawable(activity, FontAwesome.Icon.faw_flag).color(activity.getResources().getColor(R.color.dark_red));
            levelIcon.setBackground(level);
            this.copyIcon = itemView.findViewById(R.id.CopyIcon);
            IconicsDrawable copy = new IconicsDrawable(activity, FontAwesome.Icon.faw_clone).color(activity.getResources().getColor(R.color.dark_blue));
            copyIcon.setBackground(copy);
            this.textViewProfessionnal = itemView.findViewById(R.id.TextViewProfessionnal);
            this.textViewName = itemView.findViewById(R.id.TextViewName);
            this.receiverLayout = itemView.findViewById(R.id.ReceiverLayout);
            this.scanLayout = itemView.findViewById(R.id.ScanLayout);
            this.shippingLayout = itemView.findViewById(R.id.ShippingLayout);
            this.linearLayoutHeader = itemView.findViewById(R.id.LinearLayoutHeader);
            this.textViewAddress1 = itemView.findViewById(R.id.TextViewAddress1);
            this.textViewAddress2 = itemView.findViewById(R.id.TextViewAddress2);
            this.textViewClientReceiver = itemView.findViewById(R.id.TextViewClientReceiver);
            this.textViewScans = itemView.findViewById(R.id.TextViewScans);
            this.textViewReceiverLogo = itemView.findViewById(R.id.TextViewReceiverLogo);
            this.textViewShippingAdress = itemView.findViewById(R.id.TextViewShippingAdress);
            this.textViewNAdvancePayment = itemView.findViewById(R.id.TextViewNAdvancePayment);
            this.textViewShippingAdressLogo = itemView.findViewById(R.id.TextViewShippingAdressLogo);
            this.textViewScanLogo = itemView.findViewById(R.id.TextViewScanLogo);
            // May be null when the inflated layout has no such view; onBindViewHolder checks for
            // null before using it.
            this.linearLayoutLevel = itemView.findViewById(R.id.LinearLayoutLevel);
            // These three text views show glyph characters, so they need the FontAwesome typeface
            // to render.
            textViewReceiverLogo.setTypeface(FontManager.getFontAwesome(activity));
            textViewShippingAdressLogo.setTypeface(FontManager.getFontAwesome(activity));
            textViewScanLogo.setTypeface(FontManager.getFontAwesome(activity));
        }


    }

    /**
     * Keeps the orders array by reference; getItemCount reads its length on every call.
     */
    public ListOrderRecyclerAdapter(OrdersActivity activity, JSONArray orders) {
        super();
        this.orders = orders;
        this.activity = activity;
        listPrintItems = new String[]{activity.getString(R.string.order), activity.getString(R.string.print_a4), activity.getString(R.string.back), activity.getString(R.string.sticker)};
        listPrintIcons = new Integer[]{R.string.fa_icon_print, R.string.fa_icon_print, R.string.fa_icon_back, R.string.fa_icon_print};
        itemsToNote = new ArrayList<>();
        iconsToNote = new ArrayList<>();
        // The menu always holds A4 and back. The ticket entry is added only with a ticket printer,
        // the sticker only with a citizen label printer. Example: a ticket printer and no label
        // printer gives order, A4, back (size 3); neither printer gives A4, back (size 2), which
        // the print click treats as no choice to offer.
        if (AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)) {
            itemsToNote.add(listPrintItems[0]);
            iconsToNote.add(listPrintIcons[0]);
        }
        itemsToNote.add(listPrintItems[1]);
        iconsToNote.add(listPrintIcons[1]);
        if (AppSingleton.getInstance().printService.haveCitizenLabel()) {
            itemsToNote.add(listPrintItems[3]);
            iconsToNote.add(listPrintIcons[3]);
        }
        // Back is added last so it sits at the bottom of the menu.
        itemsToNote.add(listPrintItems[2]);
        iconsToNote.add(listPrintIcons[2]);
        adapter = new ArrayAdapterWithIcon(activity, itemsToNote, iconsToNote);

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_order, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.orders.length();
    }

    /**
     * Holders are recycled, so every optional layout is set to VISIBLE or GONE in both branches.
     * Otherwise a row would keep the state of the order it showed before. Binding stops at the
     * first missing key. The row's title and action listeners are then cleared, and any other
     * view not yet set keeps its earlier content.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        try {
            // Required keys are read with getString, getLong or getDouble, which throw on a
            // missing key and send control to the catch below.
            final JSONObject order = this.orders.getJSONObject(position);
            final String reference = order.getString("reference");
            // Prefers invoice_link when the key exists, else link; the value is used only for A4
            // printing.
            final String link = order.has("invoice_link") ? order.getString("invoice_link") : order.getString("link");
            final long id = order.getLong("id");
            final long idSaleMethod = order.getLong("id_sale_method");
            long idOrderLevel = order.getLong("id_order_level");
            // The time slot name wins, and an empty one falls back to the execution hour text.
            // Example: n_time_slot "" and hour_execution_text "14:00" give a title starting "14:00
            // - " followed by client name, " / " and total.
            String date = order.getString("n_time_slot").isEmpty() ? order.getString("hour_execution_text") : order.getString("n_time_slot");
            holder.textViewName.setText(date + " - " + order.getString("n_client") + " / " + order.getString("total_value"));
            holder.textViewAddress2.setText(order.getString("n_sale_method") + " - " + order.getString("n_order_level"));
            holder.textViewProfessionnal.setText(reference);
            // An empty detail summary hides its line, so no blank gap is left in the card.
            if (order.getString("detail_resume").isEmpty()) {
                holder.textViewAddress1.setVisibility(View.GONE);
            } else {
                holder.textViewAddress1.setVisibility(View.VISIBLE);
                holder.textViewAddress1.setText(order.getString("detail_resume"));
            }
            // The level strip is optional in the layout, while the header always exists; both take
            // the order's level colour. The casts need the backgrounds to be shape drawables.
            if (holder.linearLayoutLevel != null) {
                GradientDrawable bgShape = (GradientDrawable) holder.linearLayoutLevel.getBackground();
                bgShape.setColor(Color.parseColor(order.getString("order_level_color")));
            }
            GradientDrawable bgShape = (GradientDrawable) holder.linearLayoutHeader.getBackground();
            bgShape.setColor(Color.parseColor(order.getString("order_level_color")));

            // Any non-zero total, negative included, shows the advance payment line with the
            // preformatted total_payments_value; exactly 0 hides it.
            if (order.getDouble("total_payments") != 0) {
                holder.textViewNAdvancePayment.setVisibility(View.VISIBLE);
                holder.textViewNAdvancePayment.setText(activity.getString(R.string.audit_add_advance_payment) + " / " + order.getString("total_payments_value"));
            } else {
                holder.textViewNAdvancePayment.setVisibility(View.GONE);
            }
            // A receiver id above 0 shows the receiver row, and only then is the nested
            // client_receiver object read for its fullname.
            if (order.getLong("client_receiver_id") > 0) {// client receiver
                holder.receiverLayout.setVisibility(View.VISIBLE);
                holder.textViewClientReceiver.setText(activity.getString(R.string.client_destinator) + " / " + order.getJSONObject("client_receiver").getString("fullname"));
            } else {
                holder.receiverLayout.setVisibility(View.GONE);
            }
            if (order.getString("scans_text").isEmpty()) {
                holder.scanLayout.setVisibility(View.GONE);
            } else {
                // The scan listener is set only in the shown branch; a gone layout gets no taps,
                // so the hidden branch leaves any old listener in place.
                holder.scanLayout.setOnClickListener(view -> new OrderScanDialog(activity, order).show());
                holder.scanLayout.setVisibility(View.VISIBLE);
                holder.textViewScans.setText(order.getString("scans_text"));
            }
            // A shipping address shows both the address row and the maps icon's container; the
            // level block below may hide the maps container again.
            if (order.getLong("shipping_address_id") > 0) {
                holder.shippingLayout.setVisibility(View.VISIBLE);
                ((LinearLayout) holder.mapsIcon.getParent()).setVisibility(View.VISIBLE);
                holder.mapsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the Google Maps app is targeted; without it the user gets an
                        // unavailable-feature error instead of a chooser.
                        if (Tools.isApplicationInstalled(activity, "com.google.android.apps.maps")) {
                            Uri gmmIntentUri;
                            try {
                                // The address fields are read at click time. geo:0,0 with a q
                                // parameter asks the maps app to search the address text instead
                                // of going to fixed coordinates.
                                gmmIntentUri = Uri.parse("geo:0,0?q=" + order.getString("shipping_address") + " " + order.getString("shipping_postal") + " " + order.getString("shipping_city"));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                activity.startActivity(mapIntent);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException");
                            }
                        } else {
                            AlertView.showError(R.string.unavailable_feature, activity);
                        }
                    }
                });
                holder.textViewShippingAdress.setText(activity.getString(R.string.delivery_address) + " : " + order.getString("shipping_full_address"));
            } else {
                holder.shippingLayout.setVisibility(View.GONE);
                ((LinearLayout) holder.mapsIcon.getParent()).setVisibility(View.GONE);
            }
            // Runs after the shipping block, so it has the last word on the maps container. Level
            // 1 hides edit and level change and leaves maps as set above. Level -1 hides edit and
            // maps but keeps level change. Any other level shows edit and level change. Example:
            // level -1 with a shipping address ends with the maps container hidden.
            if (idOrderLevel == 1) {
                ((LinearLayout) holder.editIcon.getParent()).setVisibility(View.GONE);
                ((LinearLayout) holder.levelIcon.getParent()).setVisibility(View.GONE);
            } else if (idOrderLevel == -1) {
                ((LinearLayout) holder.editIcon.getParent()).setVisibility(View.GONE);
                ((LinearLayout) holder.levelIcon.getParent()).setVisibility(View.VISIBLE);
                ((LinearLayout) holder.mapsIcon.getParent()).setVisibility(View.GONE);
            } else {
                ((LinearLayout) holder.editIcon.getParent()).setVisibility(View.VISIBLE);
                ((LinearLayout) holder.levelIcon.getParent()).setVisibility(View.VISIBLE);
            }
            // Listeners are set whatever the icon's visibility; each captures order, id and
            // idSaleMethod from this bind.
            holder.levelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.updateLevel(order, id, idSaleMethod);
                }
            });
            holder.copyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copy and edit both pass the sale method id and the order serialised to JSON
                    // text.
                    activity.copyOrder(idSaleMethod, order.toString());
                }
            });
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.editOrder(idSaleMethod, order.toString());
                }
            });
            holder.printIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A size above 2 means a ticket or sticker entry exists, so the user picks
                    // from the menu. Otherwise A4 is the only real print and runs at once.
                    if (itemsToNote.size() > 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice is matched by label, not by index, because
                                        // indexes shift with which printers exist. The back entry
                                        // matches no branch, so choosing it prints nothing.
                                        if (itemsToNote.get(which).equals(listPrintItems[0])) {
                                            AppSingleton.getInstance().printService.execute(PrintService.ORDER, order, true);
                                        } else if (itemsToNote.get(which).equals(listPrintItems[1])) {
                                            new A4Printing(activity, link, reference).doWebViewPrint();
                                        } else if (itemsToNote.get(which).equals(listPrintItems[3])) {
                                            AppSingleton.getInstance().printService.printSticker(order);
                                        }
                                    }
                                });
                        builder.show();
                    } else {
                        new A4Printing(activity, link, reference).doWebViewPrint();
                    }
                }
            });
            holder.historyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The history dialog is shown for viewing only; its onValid does nothing here.
                    new OrderDialog(activity, order) {
                        @Override
                        public void onValid() {
                        }
                    }.show();
                }
            });
        } catch (JSONException e) {
            // Clears the title texts and every action listener the try sets, so a row with bad
            // data can't act on the order it showed before. Visibilities and other texts keep
            // whatever they had when the exception hit.
            Log.e(TAG, "JSONException", e);
            holder.textViewName.setText("");
            holder.textViewProfessionnal.setText("");
            holder.printIcon.setOnClickListener(null);
            holder.editIcon.setOnClickListener(null);
            holder.copyIcon.setOnClickListener(null);
            holder.levelIcon.setOnClickListener(null);
            holder.historyIcon.setOnClickListener(null);
            holder.mapsIcon.setOnClickListener(null);
            holder.scanLayout.setOnClickListener(null);
        }
        // Runs on both the success and the failure path, leaving the row view with no tag.
        holder.itemView.setTag(null);
    }

}
