/*
 * Shows and manages the payment means: built-in entries from MovementConstant, a terminal entry
 * placed first when PrintService reports a device, then the entries stored in the database.
 * Tapping a stored entry opens PaymentMeanDialog to edit it, the add button opens it empty, and a
 * long press asks before deleting. Add, update and delete requests go to Synchronization.operate,
 * and the Handler's callbacks chain them: add or delete, then synchronize, then list(). Built-in
 * entries (id ≤ 0) keep their favorite, cash drawer and enabled flags in LocalPreferenceManager
 * under keys ending in the id. The shared items list is filled by list() and read by the adapter
 * and by every listener at click time.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.AssetConfigDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Activité de gestion des mode de paiement
 */
public class ItemPaymentMeanActivity extends AppCompatActivity {
    /**
     * Variable de classe pour les logs.
     */
    protected static String TAG = "ItemPaymentMeanActivity";
    /**
     * Backing list for the adapter. list() clears and refills this same instance, so the adapter
     * and the position-based listeners always read the current contents.
     */
    private List<PaymentMean> items = new ArrayList<>();
    /**
     * Receives the results of Synchronization calls. It is built at the end of onCreate, after the
     * first list(), and is passed to every synchronize, operate and delete request.
     */
    private Handler handler;
    private PaymentMeanLineAdapter adapter;
    private Activity ctx;
    private FloatingActionButton btnItemAdd;
    // Bouton ajouter d'un nouvel item.



    private boolean enableCashDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        ctx.setTitle(R.string.payment_means);

        setContentView(R.layout.fragment_item_detail);

        // Read once at creation, with a default of false. When it is false, the per-row cash
        // drawer checkbox is hidden for every entry.
        enableCashDrawer = LocalPreferenceManager.getInstance(ctx).getBoolean("preference_auto_cash_drawer", false);

        // on applique la barre d'action
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The up arrow is handled in onOptionsItemSelected, which simply finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        AbsListView listView = findViewById(android.R.id.list);
        btnItemAdd = findViewById(R.id.btnItemAdd);

        adapter = new PaymentMeanLineAdapter();
        items = new ArrayList<>();

        // Must exist before the handler below, because EditDataHandler receives it and every
        // callback dismisses it.
        progressDialog = new ProgressDialog(ctx, null);
        // on prépare la progress dialogue


        if (Build.VERSION.SDK_INT >= 21)
            listView.setNestedScrollingEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Seuls les moyens de paiement enregistrés (ID >= 1) peuvent être édités
                if (items.get(position).getId() > 0)
                    new PaymentMeanDialog(items.get(position)).show();

            }

        });
        // Returning true consumes the long press even for built-in rows, so no click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {

                // Seuls les moyens de paiement enregistrés (ID >= 1) peuvent être supprimés
                if (items.get(position).getId() > 0) {
                    delete(items.get(position));
                }

                return true;
            }

        });

        btnItemAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument puts the dialog in add mode; valid() then gives the new entry id
                // -1.
                new PaymentMeanDialog(null).show();
            }
        });
        // on configure le bouton d'un nouveau moyen de paiment


        listView.setAdapter(adapter);
        // on lie la liste à son adapteur

        list();

        // Callbacks drive the refresh chain. onAdded and onDeleted start a server synchronization,
        // and onSynchronized reloads the list. Error callbacks only close the progress dialog, so
        // the list stays as it was.
        handler = new Handler(new EditDataHandler(ctx, progressDialog) {
            @Override
            public void onShowMessage(int id) {
            }

            @Override
            public void onAdded(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                synchronize();
            }

            @Override
            public void onSynchronized(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                list();
            }

            @Override
            public void onDeleted(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                synchronize();
            }

            @Override
            public void onSynchronizeError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onAddError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Synchronise les moyens de paiement avec le serveur
     */
    private void synchronize() {
        // Pulls the payment means from the server. Its result reaches onSynchronized or
        // onSynchronizeError on the handler.
        Synchronization.synchronize(Synchronization.PAYMENTMEANS, ctx, handler);
    }

    private ProgressDialog progressDialog;

    /**
     * Sends either an update (id > 0, with ID) or an insert (any other id). An entry failing
     * isValid() returns before the progress dialog is shown, so nothing happens on screen.
     */
    private void edit(PaymentMean paymentMean) {
        if (!paymentMean.isValid())
            return;

        // on configure la boite de dialogue et la requête (ajout ou mise à jour)
        ContentValues cv = new ContentValues();
        if (paymentMean.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();


            cv.put(Synchronization.ACTION, Synchronization.UPDATE);
            cv.put(Synchronization.ID, String.valueOf(paymentMean.getId()));

        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();


            cv.put(Synchronization.ACTION, Synchronization.ADD);
        }
        cv.put(Synchronization.TYPE, Synchronization.PAYMENTMEANS);
        cv.put("name_pm", paymentMean.getName());
        // The cash drawer flag travels as the string "1" or "0" under the key "money".
        cv.put("money", String.valueOf(paymentMean.canTriggerCashDrawer() ? 1 : 0));

        // Each value gets its own indexed key, so two values produce "valuesPm[0]" and
        // "valuesPm[1]"; an empty list adds no key.
        for (int i = 0; i < paymentMean.getValues().size(); i++) {
            cv.put("valuesPm[" + i + "]", String.valueOf(paymentMean.getValues().get(i)));
        }

        // Synchronization.ADD is passed as the operation for inserts and updates alike; only the
        // ACTION entry in cv tells them apart.
        Synchronization.operate(ctx, Synchronization.ADD, handler, cv);

    }

    /**
     * Asks for confirmation first. The Callable runs only when OK is chosen; it shows the progress
     * dialog and sends a DELETE carrying the entry id, whose result reaches onDeleted.
     */
    private void delete(final PaymentMean paymentMean) {
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), ctx, new Callable<Void>() {
            /**
             * Computes a result, or throws an exception if unable to do so.
             *
             * @return computed result
             * @throws Exception if unable to compute a result
             */
            @Override
            public Void call() throws Exception {
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();

                ContentValues cv = new ContentValues();

                cv.put(Synchronization.ACTION, Synchronization.DELETE);
                cv.put(Synchronization.TYPE, Synchronization.PAYMENTMEANS);
                cv.put(Synchronization.ID, String.valueOf(paymentMean.getId()));

                Synchronization.operate(ctx, Synchronization.DELETE, handler, cv);

                return null;
            }
        }, null);
    }

    /**
     * Stored entries toggle their favorite flag in the database, and list() reloads them so the
     * star shows the saved value. Built-in entries write the inverse to preferences, copy it back
     * into the item, then rebuild the list.
     */
    private void favorite(PaymentMean item) {
        if (item.getId() > 0)
            AppSingleton.getInstance().database.paymentMeanHelper.setFavoritePaymentMean(item.getId(), !item.isFavorite());
        // pour les moyens de paiement statiques, le favori est enregistré dans les préférences
        else {
            LocalPreferenceManager.getInstance(ctx).putBoolean("favorite_payment_" + item.getId(), !item.isFavorite());
            item.setFavorite(LocalPreferenceManager.getInstance(ctx).getBoolean("favorite_payment_" + item.getId(), true));
        }

        list();
    }
    /**
     * For stored entries, a server update is sent only when the checkbox differs from the current
     * flag, so rebinding a row with an unchanged value sends nothing. For built-in entries, the
     * item is updated and the list rebuilt only if putBoolean reports success.
     */
    private void cashDrawer(PaymentMean item, boolean check) {
        if (item.getId() > 0) {
            if (item.canTriggerCashDrawer() != check) {
                item.setTriggerCashDrawer(check);
                edit(item);
            }
        }
        // pour les moyens de paiement statiques, le choix est enregistré dans les préférences
        else {
            if (LocalPreferenceManager.getInstance(ctx).putBoolean("drawer_payment_" + item.getId(), check)) {
                item.setTriggerCashDrawer(LocalPreferenceManager.getInstance(ctx).getBoolean("drawer_payment_" + item.getId(), true));
                list();
            }
        }
    }

    /**
     * Acts only on negative ids. Stored entries are ignored, and their switch is locked on in
     * getView. Archived is stored as the inverse of enabled, so switching off archives the entry.
     */
    private void enable(PaymentMean item, boolean enable) {
        if (item.getId() < 0) {
            if (LocalPreferenceManager.getInstance(ctx).putBoolean("enable_payment_" + item.getId(), enable)) {
                item.setArchived(!LocalPreferenceManager.getInstance(ctx).getBoolean("enable_payment_" + item.getId(), true));

                list();
            }
        }
    }

    /**
     * Order matters here. The built-in entries are added first, the terminal entry is inserted at
     * index 0 ahead of them, and the database entries are appended last.
     */
    public void list() {

        items.clear();

        items.addAll(MovementConstant.getStatic(this, true, false, false));
        if (PrintService.ingenico.getDevice() != null)
            items.add(0, MovementConstant.INGENICO);
        items.addAll(AppSingleton.getInstance().database.paymentMeanHelper.get(false));


        adapter.notifyDataSetChanged();
    }

    /**
     * getItem returns null and getItemId returns 0, so every listener reads items.get(position)
     * directly instead of asking the adapter.
     */
    private class PaymentMeanLineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Row views are recycled, so each visibility, listener and checked state is set again on
         * every call. Otherwise a row would keep the asset row's config button or another row's
         * switch state.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Création d'un convertView si besoin
            if (view == null) {
                view = View.inflate(ctx, R.layout.adapter_item_payment_mean, null);
            }


            TextView title = view.findViewById(R.id.adapter_datas_title);
            CheckBox cashDrawer = view.findViewById(R.id.imageCashDrawer);
            ImageView favorite = view.findViewById(R.id.imageFavorite);
            ImageView image = view.findViewById(R.id.imageView1);

            Button config = view.findViewById(R.id.configBtn);
            Switch enable = view.findViewById(R.id.switchEnable);

            LinearLayout layoutOptions = view.findViewById(R.id.layoutOptions);


            enable.setVisibility(View.VISIBLE);

            config.setVisibility(View.GONE);



            if (image != null)
                image.setImageResource(items.get(position).getRessource());

            // A tap anywhere in this container toggles the favorite, not only on the star.
            view.findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    favorite(items.get(position));

                }
            });

            // These listeners are set before the setChecked calls further down, so a setChecked
            // that changes the state also runs enable() or cashDrawer() for this row.
            enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    enable(items.get(position), checked);
                }
            });

            cashDrawer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    cashDrawer(items.get(position), checked);
                }
            });


            title.setText(items.get(position).getName());



            // The cash drawer choice is offered only when the preference is on, and never for the
            // asset or client account entries.
            if(enableCashDrawer && items.get(position).getId() != MovementConstant.ASSET.getId() && items.get(position).getId() != MovementConstant.CLIENT_ACCOUNT.getId()){
                cashDrawer.setVisibility(View.VISIBLE);
                cashDrawer.setChecked(items.get(position).canTriggerCashDrawer());
            }
            else {
                cashDrawer.setVisibility(View.GONE);
            }

            if (items.get(position).isFavorite())

                favorite.setImageResource(R.drawable.ic_action_star);
            else
                favorite.setImageResource(R.drawable.ic_action_star_disabled);


            // Three cases. The asset row swaps the switch for a config button, which opens
            // AssetConfigDialog only when the licence allows asset management. Stored rows show
            // the switch locked on. Built-in rows get an editable switch that is on when the entry
            // is not archived.
            if (items.get(position).getId() == MovementConstant.ASSET.getId()) {
                enable.setVisibility(View.GONE);
                config.setVisibility(View.VISIBLE);
                config.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!LicenceManager.hasAssetManagement(ctx))
                            new LicenceRestrictedDialog(ctx, R.string.restricted_assets).show();
                        else {
                            new AssetConfigDialog(ctx) {
                                @Override
                                public void onValid() {

                                }
                            }.show();
                        }
                    }
                });
            }
            else if (items.get(position).getId() > 0){
                enable.setChecked(true);
                enable.setEnabled(false);
            }
            else {
                enable.setEnabled(true);
                enable.setChecked(!items.get(position).isArchived());
            }

            // INVISIBLE rather than GONE keeps the row's layout the same height while hiding the
            // options of an archived entry.
            if (items.get(position).isArchived()) {
                layoutOptions.setVisibility(View.INVISIBLE);
            }
            else {
                layoutOptions.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Add or edit form for one payment mean. A non-null entry switches it to edit mode and
     * pre-fills the name, the values joined with ";" and the cash drawer flag.
     */
    class PaymentMeanDialog extends MyDialog {
        protected AlertDialog dialog;

        protected PaymentMean paymentMean;

        protected boolean isEditing = false;

        protected EditText name;
        protected CheckBox check;
        protected EditText valuesEditText;

        public PaymentMeanDialog(PaymentMean paymentMean) {
            super(ctx, View.inflate(ctx, R.layout.payment_mean_dialog, null));
            this.paymentMean = paymentMean;

            if(paymentMean != null)
                isEditing = true;

            name = getView().findViewById(R.id.editText1);
            valuesEditText = getView().findViewById(R.id.valuesEditText);
            check = getView().findViewById(R.id.checkBox1);



            setNegativeListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            setPositiveListener(new View.OnClickListener() {
                public void onClick(View v) {
                    valid();
                }
            });

            valuesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // permet de valider avec le bouton entrer du clavier
                        valid();
                        return true;
                    }
                    return false;
                }
            });

            if(isEditing){
                name.setText(paymentMean.getName());
                valuesEditText.setText(Tools.implodeFloat(";", paymentMean.getValues()));
                check.setChecked(paymentMean.canTriggerCashDrawer());
            }
        }

        /**
         * Builds a new PaymentMean instead of changing the shown one. Its name is trimmed and
         * uppercased in the default locale, and it keeps the old id when editing. If parsing
         * throws, the exception is only printed and dismiss() is skipped, so the form stays open.
         */
        public void valid(){
            try {
                // on prend tous les éléments saisis et on enregistre le moyen de paiement

                final PaymentMean newPaymentMean;

                String name = this.name.getText().toString().trim().toUpperCase(Locale.getDefault());

                if(isEditing) {
                    newPaymentMean = new PaymentMean(paymentMean.getId(), name);
                }
                else {
                    // The id -1 makes edit() take its insert branch, since that branch is chosen
                    // by the id not being greater than 0.
                    newPaymentMean = new PaymentMean(-1, name);
                }

                newPaymentMean.setValues(Tools.explodeFloat(valuesEditText.getText().toString()));
                newPaymentMean.setTriggerCashDrawer(check.isChecked());

                // The form closes before edit() so the progress dialog appears over the list; an
                // invalid entry is then dropped silently with the form already gone.
                dismiss();

                edit(newPaymentMean);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
