/*
 * Edits the asset settings (a privacy level picked in a spinner, an expiration number typed in a
 * field and, when the default country is France, a set of checkable payment means) and saves them
 * through Synchronization. The constructor fills every control from AssetConfig. The positive
 * button packs the current values into a ContentValues ADD request and shows a progress dialog.
 * The Handler's add callbacks then close that progress dialog and either cache the returned
 * configuration and call onValid, or show an error. Subclasses supply onValid.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.AssetConfig;
import com.evvador.datas.Country;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssetConfigDialog extends MyDialog {

    public static final String TAG = AssetConfigDialog.class.getSimpleName();

    private ArrayList<PaymentMean> paymentMeans;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;

    private EditText editText;
    private Spinner spinner;

    private Activity activity;

    private Handler handler;

    private ProgressDialog progressDialog;

    /**
     * Binds paymentMeans to checkable rows. Each row's check mark reads and toggles the selected
     * flag of the PaymentMean at that position, so the list objects hold the state the positive
     * button later sends.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            // each item shows the name of a payment mean with a check mark
            public CheckedTextView mTextView;
            public ViewHolder(CheckedTextView v) {
                super(v);
                mTextView = v;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {

            // create a new view
            CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            holder.mTextView.setText(paymentMeans.get(position).getName());
            holder.mTextView.setOnClickListener(null);
            holder.mTextView.setChecked(paymentMeans.get(position).selected);
            holder.mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses getAdapterPosition instead of the captured position, so a recycled
                    // holder toggles the entry it currently shows. The view is then checked again
                    // from the flag, which keeps the flag and the check mark equal.
                    paymentMeans.get(holder.getAdapterPosition()).selected = !paymentMeans.get(holder.getAdapterPosition()).selected;
                    holder.mTextView.setChecked(paymentMeans.get(holder.getAdapterPosition()).selected);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return paymentMeans.size();
        }
    }

    public AssetConfigDialog(Activity context){
        super(context, View.inflate(context, R.layout.asset_config_dialog, null));

        paymentMeans = new ArrayList<>();

        // Only when the default country is FRANCE is the list filled. Otherwise it stays empty,
        // nothing is shown and no payment_means keys are sent.
        if(Country.getDefaultCountry(context) == Country.FRANCE){
            paymentMeans.add(MovementConstant.TICKET_RESTAURANT);
            paymentMeans.add(MovementConstant.CHEQUE_DEJEUNER);
            paymentMeans.add(MovementConstant.CHEQUE_VACANCES);
            paymentMeans.add(MovementConstant.CHEQUE_TABLE);
            paymentMeans.add(MovementConstant.PASS_RESTAURANT);
            paymentMeans.add(MovementConstant.CHEQUE_INTERFLORA);
        }

        listView = getView().findViewById(R.id.listView);
        editText = getView().findViewById(R.id.editText);
        spinner = getView().findViewById(R.id.spinner);

        progressDialog = new ProgressDialog(context, context.getString(R.string.is_handling));

        // Callbacks for the Synchronization request. Only the two add outcomes do anything, which
        // matches the ADD request sent by the positive button; the other callbacks are empty.
        handler = new Handler(new EditDataHandler(context, null){

            @Override
            public void onSynchronized(JSONObject jsonObject) {

            }

            @Override
            public void onSynchronizeError(JSONObject jsonObject) {

            }

            @Override
            public void onDeleted(JSONObject jsonObject) {

            }

            @Override
            public void onShowMessage(int type) {

            }

            @Override
            public void onAdded(JSONObject jsonObject) {
                progressDialog.dismiss();
                try {
                    // Caches the server's callback.configuration object as a JSON string under
                    // asset_configuration. If either key is missing, the exception is only logged,
                    // and the dialog still closes and calls onValid.
                    LocalPreferenceManager.getInstance(context).putString("asset_configuration", jsonObject.getJSONObject("callback").getJSONObject("configuration").toString());
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
                AssetConfigDialog.this.dismiss();
                AssetConfigDialog.this.onValid();
            }

            @Override
            public void onAddError(JSONObject jsonObject) {
                progressDialog.dismiss();
                try {
                    // The dialog stays open so the user can retry. It shows the server's message,
                    // or the generic retry text when the response has no message string.
                    AlertView.showAlert(context.getString(R.string.error), jsonObject.getString("message"), context, null);
                } catch (JSONException e) {
                    AlertView.showAlert(context.getString(R.string.error), context.getString(R.string.error_retry), context, null);
                }
            }
        });

        AssetConfig assetConfig = AssetConfig.get(context);

        // Each flag is set from the stored configuration. An entry absent from it is cleared,
        // whatever selected value its object held before.
        for(int i = 0; i < paymentMeans.size(); i++) {
            paymentMeans.get(i).selected = assetConfig.getPaymentMeans().contains(paymentMeans.get(i).getId());
        }

        this.listView.setHasFixedSize(true);

        //Initializing layout manager and setting it to the recycler view
        this.mLayoutManager = new LinearLayoutManager(context);
        this.listView.setLayoutManager(mLayoutManager);

        //initializing custom adapters
        MyAdapter adapter = new MyAdapter();
        //setthe adapter object to the recyclerview
        this.listView.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.AssetPrivacy));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter2);

        // Privacy is stored as a position in R.array.AssetPrivacy, the same index the positive
        // button reads back with getSelectedItemPosition.
        this.editText.setText(String.valueOf(assetConfig.getExpiration()));
        this.spinner.setSelection(assetConfig.getPrivacy());


        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues data = new ContentValues();
                data.put(Synchronization.ACTION, Synchronization.ADD);
                data.put(Synchronization.TYPE, Synchronization.ASSETS);

                data.put("configuration", 1);
                data.put("privacy", spinner.getSelectedItemPosition());

                try {
                    // Empty, non-numeric or out-of-int-range text throws NumberFormatException and
                    // is sent as 0. For example, "30" is sent as 30 and "" is sent as 0.
                    data.put("expiration", Integer.valueOf(editText.getText().toString()));
                } catch (NumberFormatException e) {
                    data.put("expiration", 0);
                }

                // Keys use the list position rather than a running count, so the indexes can have
                // gaps. With only the first and third entries selected, the keys are
                // payment_means[0] and payment_means[2]; unselected entries send nothing.
                for(int i = 0; i < paymentMeans.size(); i++) {
                    if(paymentMeans.get(i).selected)
                        data.put("payment_means["+i+"]", String.valueOf(paymentMeans.get(i).getId()));
                }

                // The progress dialog stays up until onAdded or onAddError dismisses it.
                progressDialog.show();
                Synchronization.operate(context, Synchronization.ADD, handler,  data);
            }
        });

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void show() {
        super.show();
    }

    /**
     * Called after a successful save, once the dialog has been dismissed and the configuration
     * cached.
     */
    public abstract void onValid();
}
