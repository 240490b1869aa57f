/*
 * Shows a grid of actions for one line of an order note (quantity, price, detail, discount,
 * comment, free, delete) and applies the one the user taps. The constructor picks the action set
 * from the product type and wires a click listener. That listener dismisses this dialog, then
 * either acts at once or opens a follow-up dialog. The helpers price, free, changeComment and
 * changeQty change the shared OrderDetail or its orderable, then refresh the order adapter, the
 * product recycler adapter or the customer display. Price, free and discount actions can require a
 * permission check through a LogDialog first.
 */
package com.evvador.dialogs;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.TakeOrderInterface;
import com.evvador.adapter.OrderAdapter;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;
import com.evvador.dialogs.productoptions.ChooseOptionDialog;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.UserLogManager;
import com.evvador.utility.AppSingleton;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OptionsDialog extends MyDialog{

    public static final String TAG = "OptionsDialog";

    private GridView list;
    private EditText editText;
    private Note note;
    private List<OrderDetail> orderList;
    /**
     * Position of the edited line in note.getDetails(); most actions reread orderList.get(index),
     * so this position must stay valid while the dialog and its follow-up dialogs are open.
     */
    private int index;
    /**
     * Line captured once in the constructor; price, changeComment and changeQty write through this
     * reference, while other actions reread the list at index.
     */
    private OrderDetail item;
    private TakeOrderInterface ctx;
    private OrderAdapter orderAdapter;

    /**
     * Loaded once in the constructor so OptionAdapter can reuse the same drawables for every cell
     * it binds.
     */
    private Drawable drQuantity, drPrice, drComment, drDetail, drGift, drRemove, drDiscount;
    private AskPriceDialog askPriceDialog;


    /**
     * The id chooses the action in both the click switch and getView; the ids in use are 0, 1, 2,
     * 3, 4, 6 and 7. The title is only returned by toString, because the grid label is picked from
     * the id in getView.
     */
    private class OptionItem
    {
        public OptionItem(int id, String title){
            this.id = id;
            this.title = title;
        }
        public int id;
        public String title;

        public
        @Override
        String toString() {
            return title;
        }
    }
    /**
     * Built in the constructor; its order sets both the grid order and the mapping from a tapped
     * position to an action.
     */
    private OptionItem[] selection;

    public OptionsDialog(final TakeOrderInterface ctx, final int index, Note note, OrderAdapter orderAdapter)
    {
        super(ctx.getContext(), View.inflate(ctx.getContext(), R.layout.options_dialog,null));
        drQuantity = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_quantity);
        drPrice = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_price);
        drDetail = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_detail);
        drGift = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_gift);
        drRemove = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_remove);
        drComment = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_comment);
        drDiscount = ContextCompat.getDrawable(ctx.getContext(), R.drawable.ic_option_discount);
        list = (GridView)getView().findViewById(R.id.gridView1);
        editText = (EditText) getView().findViewById(R.id.editText1);
        this.ctx = ctx;
        this.note = note;
        orderList = note.getDetails();
        // index must be a valid position in the note's details, otherwise get throws and the
        // dialog is never built.
        item = orderList.get(index);
        this.index = index;
        this.orderAdapter = orderAdapter;
        setTitle(item.getOrderable().getShortName());



        // types FORMULA_PRODUCT (menu) et OPTIONS_PRODUCT (options) : modification du detail au
        // lieu de la quantite
        if(item.getOrderable().getType() == Product.FORMULA_PRODUCT || item.getOrderable().getType() == Product.OPTIONS_PRODUCT)
        {
            // Composite products get the detail action (2) in place of quantity (0), and the quick
            // quantity field is hidden because their quantity is not edited here.
            selection = new OptionItem[] {
                    new OptionItem(2, ctx.getContext().getString(R.string.change_detail)),
                    new OptionItem(1, ctx.getContext().getString(R.string.change_price)),
                    new OptionItem(7, ctx.getContext().getString(R.string.discount)),
                    new OptionItem(6, ctx.getContext().getString(R.string.comment)),
                    new OptionItem(3, orderList.get(index).isFree() ? ctx.getContext().getString(R.string.offer_cancel) : ctx.getContext().getString(R.string.offer)),
                    new OptionItem(4, ctx.getContext().getString(R.string.delete))

            };
            editText.setVisibility(View.GONE);
        }
        else
        {
            selection = new OptionItem[]{
                    new OptionItem(0, ctx.getContext().getString(R.string.change_quantity)),
                    new OptionItem(1, ctx.getContext().getString(R.string.change_price)),
                    new OptionItem(7, ctx.getContext().getString(R.string.discount)),
                    new OptionItem(6, ctx.getContext().getString(R.string.comment)),
                    new OptionItem(3, orderList.get(index).isFree() ? ctx.getContext().getString(R.string.offer_cancel) : ctx.getContext().getString(R.string.offer)),
                    new OptionItem(4, ctx.getContext().getString(R.string.delete))

            };
            // Plain products keep the field visible, so an integer typed there goes straight to
            // changeQty through the TextWatcher below.
            editText.setVisibility(View.VISIBLE);
        }

        // There is no confirm button; actions apply from the grid cells and the negative button
        // only closes the dialog.
        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();

            }
        });
        // On a tablet the column count equals the number of options, six, so they sit in one row;
        // otherwise -1 is GridView.AUTO_FIT and fits as many columns as the width allows.
        list.setNumColumns(AppSingleton.getInstance().isTablet ? selection.length : -1);
        list.setAdapter(new OptionAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The switch uses the id, not the position, because the two arrays differ at the
                // first cell: position 0 is detail for menus and quantity for other products.
                switch (selection[position].id)
                {

                    case 1: // prix
                        // Every branch dismisses first, so any follow-up dialog replaces this one
                        // rather than stacking on it.
                        dismiss();
                        // Authorization is asked only when a user log exists and lacks
                        // MANAGE_PRICE; with no log at all the price dialog opens directly. The
                        // free and discount branches use the same pattern with MANAGE_FREE and
                        // MANAGE_DISCOUNT.
                        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_PRICE)) {
                            new LogDialog(ctx.getContext(), ctx.getContext().getString(R.string.error_authorization_log), UserPermission.MANAGE_PRICE) {
                                @Override
                                public void onValid(UserLog log) {
                                    dismiss();
                                    price();
                                }
                                @Override
                                public void onCancel() {
                                    dismiss();
                                }
                            }.show();
                        }
                        else
                        {
                            price();
                        }
                        break;
                    case 2: // detail
                        dismiss();
                        // Only FORMULA_PRODUCT and OPTIONS_PRODUCT offer this option. Each opens
                        // its own editor and refreshes the order list when confirmed.
                        if(item.getOrderable().getType() == Product.FORMULA_PRODUCT)
                        {
                            new ChooseMenuTabletDialog(ctx.getContext(), orderList.get(index), true) {
                                @Override
                                public void onValid(boolean discountChanged, OrderDetail detail) {
                                    orderAdapter.notifyDataSetChanged(-99);
                                }
                            };
                        }
                        else if(item.getOrderable().getType() == Product.OPTIONS_PRODUCT)
                        {
                            new ChooseOptionDialog(ctx.getContext(),orderList.get(index), true) {
                                @Override
                                public void onValid(boolean discountChanged, OrderDetail detail) {
                                    orderAdapter.notifyDataSetChanged(-99);
                                }

                                @Override
                                public void onNext(int index, OrderDetail detail) {

                                }
                            };
                        }
                        break;
                    case 3: // offert
                        dismiss();
                        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_FREE)) {
                            new LogDialog(ctx.getContext(), ctx.getContext().getString(R.string.error_authorization_log), UserPermission.MANAGE_FREE) {
                                @Override
                                public void onValid(UserLog log) {
                                    dismiss();
                                    free(orderList.get(index));
                                }
                                @Override
                                public void onCancel() {
                                    dismiss();
                                }
                            }.show();
                        }
                        else
                        {
                            free(orderList.get(index));
                        }

                        break;
                    case 4: // delete
                        dismiss();
                        // Both adapters are passed so the note can refresh the order list and the
                        // product list after removing the line at index.
                        note.remove(ctx.getContext(), orderAdapter, ctx.getRecyclerViewAdapterForProducts(), index);

                        break;
                    case 0: // quantite
                        dismiss();
                        // A line already sent refuses quantity changes: an error is shown and no
                        // prompt opens.
                        if(orderList.get(index).isSended())
                        {
                            AlertView.showError(R.string.product_already_sended, ctx.getContext());
                            return;
                        }
                        // The decimal flag is added only when the orderable allows more decimals
                        // than NO_DECIMALS; the signed flag is always set, so negative quantities
                        // can be typed, and the decimals count is also handed to the prompt.
                        PromptDialog dialog =   new PromptDialog(ctx.getContext(), R.string.change_quantity, null, orderList.get(index).getOrderable().getDecimals() > Orderable.NO_DECIMALS ?  InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED:InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED, orderList.get(index).getOrderable().getDecimals()) {
                            @Override
                            public boolean onOkClicked(String input) {
                                changeQty(input);
                                return true;
                            }
                        };
                        dialog.show();
                        break;
                    case 6: // comment
                        dismiss();
                        // The comment dialog receives the live line, and on OK the trimmed text is
                        // stored and the order list redrawn.
                        new ProductCommentDialog(ctx.getContext(), orderList.get(index)) {
                            @Override
                            public boolean onOkClicked(String input) {
                                changeComment(input);
                                orderAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }.show();
                        break;

                    case 7: // remise
                        dismiss();
                        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_DISCOUNT)) {
                            new LogDialog(ctx.getContext(), ctx.getContext().getString(R.string.error_authorization_log), UserPermission.MANAGE_DISCOUNT) {
                                @Override
                                public void onValid(UserLog log) {
                                    dismiss();
                                    // The discount dialog works from the note and index rather
                                    // than from item, so it reads the line itself.
                                    new DiscountDialog(ctx.getContext(), note, orderAdapter, index).show();
                                }
                                @Override
                                public void onCancel() {
                                    dismiss();
                                }
                            }.show();
                        }
                        else
                        {
                            new DiscountDialog(ctx.getContext(), note, orderAdapter, index).show();
                        }
                        break;
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Typed quantities are rejected for lines already sent, the same rule as the
                    // quantity prompt.
                    if(orderList.get(index).isSended()) {
                        AlertView.showError(R.string.product_already_sended, ctx.getContext());
                    }
                    else
                    {
                        // n'autorise que des entiers
                        Integer.valueOf(editable.toString());
                        // Integer.valueOf throws on empty text or on input such as "1.5"; the
                        // catch below then skips dismiss, so the dialog stays open. Typing "3"
                        // parses, sets the quantity to 3 and closes the dialog on that keystroke;
                        // upper-casing does not change digits.
                        changeQty(editText.getText().toString().toUpperCase(Locale.getDefault()));
                    }
                    // Also reached after the already-sent error, so the dialog closes in that case
                    // too.
                    dismiss();
                }catch(Exception e){ Log.e(TAG,"Exception", e);  }
            }});


        if(AppSingleton.getInstance().isTablet)
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); //redimensionne la fenetre quand le clavier s'affiche
        else
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//cache le clavier virtuel

        // Applied last, once the content and window modes are set.
        setFullWidth();



    }

    /**
     * Opens a price prompt for the line's orderable; on validation the first returned entry's
     * price is set on the orderable itself, not on the detail. The order list is then redrawn and
     * the line pushed to the display screen.
     */
    private void price()
    {
        askPriceDialog = new AskPriceDialog(getContext(), item.getOrderable(),true) {

            @Override
            public void onValid(ArrayList<AskPriceDialog.Detail> details) {
                item.getOrderable().setPrice(details.get(0).price);
                orderAdapter.notifyDataSetChanged();
                DisplayScreenManager.order(ctx.getContext(), note, item);
                dismiss();
            }

        };
        askPriceDialog.show();

    }
    /**
     * Toggles the free flag and records a tracing entry describing the change, then refreshes the
     * order list and the display screen.
     */
    private void free(OrderDetail detail)
    {
        detail.setFree(!detail.isFree());
        HashMap<String, String> map = new HashMap<>();
        // For note identification 12 and a quantity of 2 of a product with short name "Cola",
        // data_1 is "12" and data_2 is "2 Cola".
        map.put("data_1", String.valueOf(note.getIdentification()));
        map.put("data_2", String.valueOf(detail.getQuantity()+" "+detail.getOrderable().getShortName()));
        // The operation code follows the state after the toggle: ITEM_FREE when the line just
        // became free, ITEM_CANCEL_FREE when it stopped being free.
        if(detail.isFree())
            _MainTracingManager.getInstance(ctx.getContext()).addCode(ctx.getContext(), Intern_Operation.ITEM_FREE, (TracingDatabaseManager.getJsonLine(ctx.getContext(), Intern_Operation.ITEM_FREE, map)).toString());
        else
            _MainTracingManager.getInstance(ctx.getContext()).addCode(ctx.getContext(), Intern_Operation.ITEM_CANCEL_FREE, (TracingDatabaseManager.getJsonLine(ctx.getContext(), Intern_Operation.ITEM_CANCEL_FREE, map)).toString());
        orderAdapter.notifyDataSetChanged();
        DisplayScreenManager.order(ctx.getContext(), note, item);

    }

    /**
     * Stores the trimmed comment on the captured line; a failure, such as a null input making trim
     * throw, is only logged.
     */
    private void changeComment(String input)
    {
        try{
            item.setComment(input.trim());
        }catch (Exception e){
            Log.e(TAG,"Exception", e);
        }
    }

    /**
     * Parses the text as a float. Zero removes the line through the note. Otherwise a decimal
     * product stores the value as is, and any other product gets a rounded integer quantity. Parse
     * errors are logged and change nothing.
     */
    private void changeQty(String input)
    {
        try {
            float qty = Float.valueOf(input);
            // Exact zero behaves like delete, using the same note.remove call with both adapters.
            if (qty == 0) {
                note.remove(ctx.getContext(), orderAdapter, ctx.getRecyclerViewAdapterForProducts(), index);
            } else {
                if(item.getOrderable().getDecimals() > Orderable.NO_DECIMALS) {
                    item.setQuantityDecimal(qty);
                }
                else
                {
                    // Whole-number products outside -9999..9999 fall back to 1 before rounding:
                    // "2.6" gives 3, "-2.4" gives -2 and "12000" gives 1. The decimal branch above
                    // has no such clamp and does not update the display screen.
                    if(qty < -9999 || qty > 9999)
                        qty = 1;
                    item.setQuantity(note.getIdentification(), Math.round(qty));
                    DisplayScreenManager.order(ctx.getContext(), note, item);
                }
                orderAdapter.notifyDataSetChanged();
                // The product list is refreshed as well as the order list, since a quantity change
                // can alter what it shows.
                ctx.getRecyclerViewAdapterForProducts().notifyDataSetChanged();
            }
        }catch(Exception e){ Log.e(TAG,"Exception", e);  }
    }




    /**
     * Builds one cell per entry in selection; getItem returns null and getItemId returns 0 because
     * the click listener reads selection[position] directly.
     */
    private class OptionAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return selection.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is supplied; a recycled cell has its image and
            // text overwritten below.
            if(convertView == null)
                convertView = View.inflate(ctx.getContext(), R.layout.adapter_option, null);

            ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
            TextView tv = (TextView) convertView.findViewById(R.id.textView1);
            switch (selection[i].id)
            {
                case 0: //quantite
                    iv.setImageDrawable(drQuantity);
                    tv.setText(R.string.quantity);
                    break;
                case 1: // prix
                    iv.setImageDrawable(drPrice);
                    tv.setText(R.string.price);
                    break;
                case 2: // detail
                    iv.setImageDrawable(drDetail);
                    tv.setText(R.string.change_detail);
                    break;
                case 3: // offrir
                    iv.setImageDrawable(drGift);
                    // The label is reread on every bind, so it matches the line's current free
                    // state.
                    tv.setText(orderList.get(index).isFree() ? R.string.offer_cancel : R.string.offer);
                    break;

                case 4: // delete
                    iv.setImageDrawable(drRemove);
                    tv.setText(R.string.delete);
                    break;

                case 6: // comment
                    iv.setImageDrawable(drComment);
                    tv.setText(R.string.comment);
                    break;

                case 7: // discount
                    iv.setImageDrawable(drDiscount);
                    tv.setText(R.string.discount);
                    break;

            }

            return convertView;
        }
    }

}
