package com.evvador.activities.datas;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.SaleMethod;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité de gestion des modes de vente : ajout, modification (options et archivage),
 * suppression et synchronisation avec le serveur.
 */
public class ItemSaleMethodActivity extends AppCompatActivity {

    protected static String TAG = "ItemSaleMethodActivity";
    private List<SaleMethod> items = new ArrayList<>();
    private Handler handler;
    private BaseAdapter adapter;
    private ProgressDialog progressDialog;
    private Activity ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.fragment_item_detail);

        // on applique la barre d'action
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        getSupportActionBar().setTitle(R.string.sale_methods);

        progressDialog = new ProgressDialog(ctx, null);

        ListView listView = findViewById(android.R.id.list);
        adapter = new SaleMethodLineAdapter();
        listView.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            listView.setNestedScrollingEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new SaleMethodDialog(items.get(position)).show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                delete(items.get(position));
                // Consumed, so the normal click does not also fire.
                return true;
            }
        });

        // on configure le bouton d'un nouveau mode de vente
        findViewById(R.id.btnItemAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaleMethodDialog(null).show();
            }
        });

        list();

        // Every add, update or delete is followed by a SALEMETHODS synchronization, and the list is
        // rebuilt from the database once it succeeds.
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
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            @Override
            public void onAddError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    AlertView.showAlert(getString(R.string.error), response.getString("message"), ctx, null);
                } catch (JSONException | NullPointerException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_synchronize:
                synchronize();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Synchronise les modes de vente avec le serveur
     */
    private void synchronize() {
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();
        Synchronization.synchronize(Synchronization.SALEMETHODS, ctx, handler);
    }

    /**
     * A positive id sends an UPDATE carrying that id, anything else an ADD. The flags travel as
     * "1" or "0" under the keys the server uses in its sale method lists.
     */
    private void edit(SaleMethod saleMethod) {
        ContentValues cv = new ContentValues();
        if (saleMethod.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            cv.put(Synchronization.ACTION, Synchronization.UPDATE);
            cv.put(Synchronization.ID, String.valueOf(saleMethod.getId()));
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            cv.put(Synchronization.ACTION, Synchronization.ADD);
        }
        progressDialog.show();

        cv.put(Synchronization.TYPE, Synchronization.SALEMETHODS);
        cv.put("name_sm", saleMethod.getName());
        cv.put(Synchronization.ARCHIVE, String.valueOf(saleMethod.isArchived() ? 1 : 0));
        cv.put("auto_open", String.valueOf(saleMethod.isAutoOpen() ? 1 : 0));
        cv.put("ticket_delivery", String.valueOf(saleMethod.isWaitingWhenCash() ? 1 : 0));
        cv.put("enable_order", String.valueOf(saleMethod.isEnableOrder() ? 1 : 0));
        cv.put("enable_shipping", String.valueOf(saleMethod.isEnableShipping() ? 1 : 0));
        cv.put("keyboard_info", String.valueOf(saleMethod.getKeyboardInfo()));

        Synchronization.operate(ctx, Synchronization.ADD, handler, cv);
    }

    private void delete(final SaleMethod saleMethod) {
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), ctx, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();

                ContentValues cv = new ContentValues();
                cv.put(Synchronization.ACTION, Synchronization.DELETE);
                cv.put(Synchronization.TYPE, Synchronization.SALEMETHODS);
                cv.put(Synchronization.ID, String.valueOf(saleMethod.getId()));

                Synchronization.operate(ctx, Synchronization.DELETE, handler, cv);
                return null;
            }
        }, null);
    }

    /**
     * Archived sale methods are listed too, so that they can be reactivated.
     */
    public void list() {
        items.clear();
        items.addAll(AppSingleton.getInstance().database.saleMethodHelper.getAll(-1, false));
        adapter.notifyDataSetChanged();
    }

    private class SaleMethodLineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(ctx, R.layout.adapter_two_lines_star, null);
            }
            SaleMethod saleMethod = items.get(position);

            TextView title = view.findViewById(R.id.adapter_datas_title);
            TextView subtitle = view.findViewById(R.id.adapter_datas_subtitle);
            ImageView image = view.findViewById(R.id.imageView1);

            title.setText(saleMethod.getName());
            image.setImageResource(R.drawable.ic_list_sale_method);
            // Archived rows are greyed and say so under the name.
            if (saleMethod.isArchived()) {
                title.setTextColor(getResources().getColor(R.color.grey));
                subtitle.setText(R.string.sale_method_archived);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                title.setTextColor(getResources().getColor(R.color.black));
                subtitle.setVisibility(View.GONE);
            }
            return view;
        }
    }

    private class SaleMethodDialog extends MyDialog {

        private SaleMethod saleMethod;
        private EditText name;
        private CheckBox autoOpen, waitingWhenCash, enableOrder, enableShipping, archive;

        /**
         * A null sale method opens an empty form for a new one.
         */
        SaleMethodDialog(SaleMethod saleMethod) {
            super(ctx, View.inflate(ctx, R.layout.sale_method_dialog, null));
            setTitle(R.string.sale_method);
            this.saleMethod = saleMethod;

            name = getView().findViewById(R.id.editText1);
            autoOpen = getView().findViewById(R.id.checkAutoOpen);
            waitingWhenCash = getView().findViewById(R.id.checkWaitingWhenCash);
            enableOrder = getView().findViewById(R.id.checkEnableOrder);
            enableShipping = getView().findViewById(R.id.checkEnableShipping);
            archive = getView().findViewById(R.id.checkArchive);

            if (saleMethod != null) {
                name.setText(saleMethod.getName());
                autoOpen.setChecked(saleMethod.isAutoOpen());
                waitingWhenCash.setChecked(saleMethod.isWaitingWhenCash());
                enableOrder.setChecked(saleMethod.isEnableOrder());
                enableShipping.setChecked(saleMethod.isEnableShipping());
                archive.setChecked(saleMethod.isArchived());
            } else {
                // A new sale method starts active.
                archive.setVisibility(View.GONE);
            }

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
        }

        /**
         * The name is trimmed and upper-cased like the other data screens; an empty name keeps
         * the dialog open. The keyboard link of an existing method is sent back unchanged.
         */
        private void valid() {
            String newName = name.getText().toString().trim().toUpperCase(Locale.getDefault());
            if (newName.isEmpty()) {
                name.setError(getString(R.string.error_field_required));
                return;
            }
            SaleMethod newSaleMethod = new SaleMethod(
                    saleMethod != null ? saleMethod.getId() : -1,
                    newName,
                    archive.isChecked(),
                    autoOpen.isChecked(),
                    waitingWhenCash.isChecked(),
                    saleMethod != null ? saleMethod.getKeyboardInfo() : -99L,
                    enableOrder.isChecked(),
                    enableShipping.isChecked());
            dismiss();
            edit(newSaleMethod);
        }
    }
}
