/*
 * Lists the prices of a product being edited, one row per Price, each with its sale method name, a
 * price field and a spinner of tva codes taken from the host EditProductActivity. Edits are
 * written straight into the Price objects of the list passed in. Choosing a spinner entry sets the
 * price's tvaCode, and confirming the prompt dialog opened by tapping the price field sets or
 * clears the amount. The activity's tvaCodes list must be filled before rows are built, because
 * both the spinner content and the selected-index lookup read it.
 */
package com.evvador.adapter;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.SaleMethod;
import com.evvador.dialogs.PromptDialog;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public class PriceDataProdAdapter extends BaseAdapter {
    protected Product product;
    /**
     * Replaced by the constructor argument, so the rows edit the caller's Price objects directly.
     */
    protected ArrayList<Price> arrayList = new ArrayList<>();
    protected EditProductActivity activity;
    public static final String TAG = "PriceDataProdAdapter";
    public PriceDataProdAdapter(EditProductActivity activity, Product product, ArrayList<Price> prices) {
        this.product = product;
        this.arrayList = prices;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return arrayList.size();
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(activity, R.layout.adapter_price_product, null);
        }
        // A holder is built on every call, recycled view or not, and it rebinds listeners and
        // values to the Price at this position; the holder itself is not kept.
        ViewHolder holder = new ViewHolder(view, arrayList.get(position));
        return view;
    }

    private class ViewHolder{
        public TextView textView;
        public EditText editText;
        public Spinner spinner;

        public ViewHolder(View view, final Price price){
            editText = (EditText)view.findViewById(R.id.editText1);
            textView = (TextView)view.findViewById(R.id.text1);
            spinner = (Spinner)view.findViewById(R.id.spinner1);
            // Spinner positions map one-to-one to indexes in activity.tvaCodes, because the
            // spinner's adapter is built on that same list.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    try {
                        price.setTvaCode(activity.tvaCodes.get(position));
                    }catch(Exception e){
                        Log.e(TAG, "Exception", e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The prompt is prefilled with the current field text and accepts signed
                    // decimal numbers.
                    new PromptDialog(activity, R.string.define_price, editText.getText().toString(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, 0) {
                        @Override
                        public boolean onOkClicked(String input) {
                            try {
                                // An empty entry clears the field and stores Price.NO_PRICE.
                                // Otherwise the text is shown and then parsed, e.g. '4.5' stores
                                // 4.5f. If parsing fails, the field already shows the text but the
                                // price is left unchanged and the exception is logged.
                                if (!input.isEmpty()) {
                                    ViewHolder.this.editText.setText(input);
                                    float newPrice = Float.valueOf(input);
                                    price.setPrice(newPrice);
                                } else {
                                    ViewHolder.this.editText.setText("");
                                    price.setPrice(Price.NO_PRICE);
                                }
                            } catch(Exception e){
                                Log.e(PriceDataProdAdapter.TAG, "Exception", e);
                            }
                            return true;
                        }
                    }.show();
                }
            });
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_spinner_item, activity.tvaCodes);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            // Defaults to the first tva code. The loop below moves the selection when the price
            // already has a code with a matching id.
            spinner.setSelection(0);
            // nom du mode de vente
            SaleMethod saleMethod = AppSingleton.getInstance().database.saleMethodHelper.get(price.getSaleMethod());
            if(saleMethod != null) {
                textView.setText(saleMethod.getName());
            }

            if(price.getTvaCode() != null) {
                for (int j = 0; j < activity.tvaCodes.size(); j++) {
                    // Compared by id rather than by object identity, so a tva code loaded
                    // separately still matches its list entry.
                    if (activity.tvaCodes.get(j).getId() == price.getTvaCode().getId()) {
                        spinner.setSelection(j);
                        break;
                    }
                }
            }
            // NO_PRICE marks an unset amount and shows as an empty field rather than a number.
            if(price.getPrice() != Price.NO_PRICE){
                editText.setText(String.valueOf(price.getPrice()));
            } else {
                editText.setText("");
            }
        }
    }
}
