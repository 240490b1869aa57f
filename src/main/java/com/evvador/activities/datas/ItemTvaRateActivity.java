/*
 * Shows the tax rates stored in the local database and lets the user edit the name and percent of
 * each one; the add button of the shared layout is hidden and no delete path exists. A tap opens a
 * TvaRateDialog whose confirm button builds a new TvaRate with the same id and passes it to
 * update, which sends an UPDATE request through Synchronization.operate. Synchronization of
 * TVARATES is started from the options menu or after a successful add callback, and the
 * onSynchronized callback reloads the list from the database. Titles insert the label stored under
 * the "tax_title" preference into the tva_rates string.
 */
package com.evvador.activities.datas;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.TvaRate;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTvaRateActivity extends AppCompatActivity {

    protected BaseAdapter adapter;
    protected ListView list;
    protected ProgressDialog progressDialog;
    protected Handler handler;
    protected List<TvaRate> items = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        // The tax label from preferences is the format argument of the tva_rates string, so the
        // title follows whatever label is configured.
        getSupportActionBar().setTitle(getString(R.string.tva_rates, LocalPreferenceManager.getInstance(this).getString("tax_title","")));
        this.adapter = new TwoLineAdapter();
        progressDialog = new ProgressDialog(this, null);

        this.list = (ListView) findViewById(android.R.id.list);
        // Rates can only be edited here, so the add button in the shared layout is hidden.
        findViewById(R.id.btnItemAdd).setVisibility(View.GONE);

        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // A new dialog is created for each tap, filled with the rate at that position.
                new TvaRateDialog(items.get(position)).show();
            }
        });

        list.setAdapter(this.adapter);
        list();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setNestedScrollingEnabled exists on views only from API 21 onward, hence the version
            // check.
            this.list.setNestedScrollingEnabled(true);
        }

        this.handler = new Handler(new EditDataHandler(this, this.progressDialog) {
            @Override
            public void onAdded(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                synchronize();
            }
            @Override
            public void onSynchronized(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                list();
            }
            @Override
            public void onDeleted(JSONObject response) {

            }
            @Override
            public void onSynchronizeError(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ItemTvaRateActivity.this, null);
            }
            @Override
            public void onAddError(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    AlertView.showAlert(getString(R.string.error), response.getString("message"), ItemTvaRateActivity.this, null);
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ItemTvaRateActivity.this, null);
                }
            }

            @Override
            public void onShowMessage(int message) {

            }
        });
    }

    private class TvaRateDialog extends MyDialog {

        TvaRateDialog(final TvaRate tvaRate) {
            super(ItemTvaRateActivity.this, View.inflate(ItemTvaRateActivity.this, R.layout.tva_rate_dialog, null));
            setTitle(getString(R.string.tva_rates, LocalPreferenceManager.getInstance(getApplicationContext()).getString("tax_title","")));
            final EditText name = (EditText) this.getView().findViewById(R.id.editText1);
            name.setText(tvaRate.getName());
            final EditText rate = (EditText) this.getView().findViewById(R.id.editText2);
            rate.setText(String.valueOf(tvaRate.getPercent()));
            setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before parsing, so an input error is reported in a
                    // separate alert and the user must reopen the rate to try again.
                    dismiss();
                    try {
                        // The name is trimmed and upper-cased with the default locale, so " vat "
                        // is stored as "VAT".
                        String newName = name.getText().toString().trim().toUpperCase(Locale.getDefault());
                        // Float.valueOf throws on text such as "abc", an empty field or "12,5"
                        // with a comma; the catch below turns that into the retry error.
                        float newParcent = Float.valueOf(rate.getText().toString());
                        // The original id is kept so the update targets the same rate on the
                        // server.
                        update(new TvaRate(tvaRate.getId(), newName, newParcent));
                    } catch (Exception e) {
                        AlertView.showError(R.string.error_retry, ItemTvaRateActivity.this);
                    }
                }
            });
        }
    }

    public void synchronize(){
        // Shared by the options menu and the onAdded callback; the progress dialog stays up until
        // onSynchronized or onSynchronizeError dismisses it.
        this.progressDialog.show();
        this.progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        Synchronization.synchronize(Synchronization.TVARATES, this, this.handler);
    }

    public void update(TvaRate tvaRate){

        // Unlike the VAT group screen, an invalid rate is reported to the user, with the tax label
        // inserted into the message.
        if(!tvaRate.isValid()){
            AlertView.showAlert(getString(R.string.error), getString(R.string.error_invalid_rate, LocalPreferenceManager.getInstance(this).getString("tax_title", "")), this, null);
            return;
        }

        progressDialog.setTitle(getString(R.string.is_editing));
        progressDialog.show();

        ContentValues params = new ContentValues();

        params.put(Synchronization.ACTION, Synchronization.UPDATE);

        params.put(Synchronization.TYPE, Synchronization.TVARATES);
        params.put(Synchronization.ID, String.valueOf(tvaRate.getId()));
        // The rate is sent under the plain keys "name" and "rate", with the percent converted to
        // its decimal text.
        params.put("name", tvaRate.getName());
        params.put("rate", String.valueOf(tvaRate.getPercent()));

        Synchronization.operate(this, Synchronization.UPDATE, this.handler, params);
    }

    /**
     * Renders one row per rate with the name as title and the percent as subtitle; getItem and
     * getItemId return placeholders because rows are read from items by position.
     */
    private class TwoLineAdapter extends BaseAdapter {
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View v = convertView;
            if (v == null) {
                v = View.inflate(ItemTvaRateActivity.this, R.layout.adapter_two_lines_star, null);
            }

            TextView title = (TextView) v.findViewById(R.id.adapter_datas_title);
            TextView subtitle = (TextView) v.findViewById(R.id.adapter_datas_subtitle);

            ImageView iv = (ImageView) v.findViewById(R.id.imageView1);

            String titleText = ItemTvaRateActivity.this.items.get(i).getName();
            // The subtitle is the percent value with a % sign appended.
            String subtitleText = ItemTvaRateActivity.this.items.get(i).getPercent()+"%";
            title.setText(titleText);
            subtitle.setText(subtitleText);
            iv.setImageResource(R.drawable.ic_list_tva_rate);

            return v;
        }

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
    }

    /**
     * Refills the shared list in place and notifies the adapter, so positions used by the tap
     * listener match the rows shown.
     */
    public void list(){
        this.items.clear();
        List<TvaRate> r = AppSingleton.getInstance().database.tvaRateHelper.get();
        this.items.addAll(r);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow finishes the activity; both branches still fall through to the superclass
        // handler.
        if (id == android.R.id.home) {
            finish();
        }

        // The sync menu item pulls the rates from the server; the list reloads once the
        // synchronized callback fires.
        if(id == R.id.menu_synchronize){
            this.synchronize();
        }

        return super.onOptionsItemSelected(item);
    }
}
