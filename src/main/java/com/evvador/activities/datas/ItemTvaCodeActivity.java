/*
 * Lists the VAT groups stored in the local database and lets the user add, edit or delete them
 * through a TvaCodeDialog and a long-press context menu. Add and update check the group, show the
 * progress dialog and send a ContentValues request through Synchronization.operate with the shared
 * handler; delete sends its request only from the callable given to a confirmation alert. The
 * EditDataHandler callbacks dismiss the progress dialog, and after an add or delete they start a
 * TVACODES synchronization whose success calls list() to reload the rows. The items list is shared
 * by the adapter, both click paths and list(), which refills it in place so positions stay aligned
 * with the rows shown.
 */
package com.evvador.activities.datas;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.VATGroup;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TvaCodeDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;
import com.materialdesign.views.ButtonFloat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTvaCodeActivity extends AppCompatActivity{

    private static String TAG = "ItemTvaCodeActivity";
    private ProgressDialog progressDialog;
    private TvaCodeDialog tvaCodeMenu;
    /**
     * Backs the adapter and is indexed by list position in the tap and context-menu handlers, so
     * it must hold the same order as the rows on screen.
     */
    private List<VATGroup> items = new ArrayList<>();
    private Handler handler;
    /**
     * Menu titles kept as String objects so onContextItemSelected can match the chosen item
     * against these exact instances.
     */
    private String[] selection;
    private ItemTvaCodeActivity.TvaCodeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_payments_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        getSupportActionBar().setTitle(R.string.tva_codes);

        final ListView list= (ListView) findViewById(android.R.id.list);
        final ButtonFloat btnAdd = (ButtonFloat) findViewById(R.id.btnItemAdd);

        // The dialog reports its result through these two overrides, which forward to add or
        // update so the request uses this activity's handler and progress dialog.
        tvaCodeMenu = new TvaCodeDialog(this) {
            @Override
            public void onAdd(VATGroup tvaCode) {
                add(tvaCode);
            }

            @Override
            public void onUpdate(VATGroup tvaCode) {
                update(tvaCode);
            }
        };

        this.adapter = new TvaCodeAdapter();
        items = new ArrayList<>();


        selection = new String[]{getString(R.string.edit), getString(R.string.delete), getString(R.string.cancel)};

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passing null instead of an existing entry opens the dialog without a group to
                // edit.
                tvaCodeMenu.show(null);
            }
        });
        progressDialog = new ProgressDialog(this, null);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps on archived groups are ignored; any other group opens the dialog filled
                // with that entry.
                if(!items.get(position).isArchived())
                    tvaCodeMenu.show(items.get(position));
            }
        });

        list.setAdapter(this.adapter);
        // Registering the list makes a long press call onCreateContextMenu, with the row position
        // available in onContextItemSelected.
        registerForContextMenu(list);

        list();

        // Created after the listeners, but those only fire on user input after onCreate returns,
        // so add, update and delete always find a handler.
        this.handler = new Handler(new EditDataHandler(this, progressDialog) {
            @Override
            public void onAdded(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                if(tvaCodeMenu != null)
                    tvaCodeMenu.dismiss();
                // After a successful add the dialog is closed and the server list is synchronized
                // again; onSynchronized then reloads the rows from the database.
                Synchronization.synchronize(Synchronization.TVACODES, ItemTvaCodeActivity.this, handler);
            }
            @Override
            public void onSynchronized(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                list();
            }
            @Override
            public void onDeleted(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                Synchronization.synchronize(Synchronization.TVACODES, ItemTvaCodeActivity.this, handler);
            }
            @Override
            public void onSynchronizeError(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ItemTvaCodeActivity.this, null);
            }
            @Override
            public void onAddError(JSONObject response) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // Shows the server's message; if the response has no "message" key getString
                    // throws JSONException and a generic retry alert is shown instead.
                    AlertView.showAlert(getString(R.string.error), response.getString("message"), ItemTvaCodeActivity.this, null);
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ItemTvaCodeActivity.this, null);
                }
            }
            @Override
            public void onShowMessage(int message) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void update(VATGroup tvaCode){

        // An invalid group returns silently: no progress dialog and no request.
        if(!tvaCode.isValid())
            return;

        this.progressDialog.setTitle(getString(R.string.is_editing));
        this.progressDialog.show();

        ContentValues params = new ContentValues();
        params.put(Synchronization.ACTION, Synchronization.UPDATE);
        params.put(Synchronization.TYPE, Synchronization.TVACODES);
        // The ID entry is what separates this request from add, which sends the same name_tc,
        // r1_tc, r2_tc, p1_tc and p2_tc fields without it.
        params.put(Synchronization.ID, String.valueOf(tvaCode.getId()));
        params.put("name_tc", tvaCode.getName());
        params.put("r1_tc", String.valueOf(tvaCode.getIdTva1()));
        params.put("r2_tc", String.valueOf(tvaCode.getIdTva2()));
        params.put("p1_tc", String.valueOf(tvaCode.getPercentTva1()));
        params.put("p2_tc", String.valueOf(tvaCode.getPercentTva2()));
        Synchronization.operate(this, Synchronization.UPDATE, this.handler, params);
    }

    private void add(VATGroup tvaCode){
        if(!tvaCode.isValid())
            return;

        this.progressDialog.setTitle(getString(R.string.adding_in_progress));
        this.progressDialog.show();


        ContentValues params = new ContentValues();
        params.put(Synchronization.ACTION, Synchronization.ADD);
        params.put(Synchronization.TYPE, Synchronization.TVACODES);
        params.put("name_tc", tvaCode.getName());
        params.put("r1_tc", String.valueOf(tvaCode.getIdTva1()));
        params.put("r2_tc", String.valueOf(tvaCode.getIdTva2()));
        params.put("p1_tc", String.valueOf(tvaCode.getPercentTva1()));
        params.put("p2_tc", String.valueOf(tvaCode.getPercentTva2()));
        Synchronization.operate(this, Synchronization.ADD, this.handler, params);
    }

    private void delete(final VATGroup tvaCode){

        // The progress dialog and the DELETE request are built inside the callable handed to the
        // confirmation alert, so nothing is sent until that callable runs.
        AlertView.confirmAlert(R.string.ok, R.string.cancel, null, getString(R.string.confirm_delete), this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ItemTvaCodeActivity.this.progressDialog.setTitle(getString(R.string.is_removing));
                ItemTvaCodeActivity.this.progressDialog.show();
                ContentValues params = new ContentValues();
                params.put(Synchronization.ACTION, Synchronization.DELETE);
                params.put(Synchronization.TYPE, Synchronization.TVACODES);
                params.put(Synchronization.ID, String.valueOf(tvaCode.getId()));
                Synchronization.operate(ItemTvaCodeActivity.this, Synchronization.DELETE, handler, params);
                return null;
            }
        }, null);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Item ids 0, 1 and 2 follow the order of selection, but the handler below matches on
        // title rather than id.
        menu.add(0, 0, 0, this.selection[0]);
        menu.add(0, 1, 1, this.selection[1]);
        menu.add(0, 2, 2, this.selection[2]);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Titles are compared by reference against the strings passed to menu.add; choosing cancel
        // matches neither branch and does nothing.
        if (item.getTitle() == selection[0]) {
            tvaCodeMenu.show(this.items.get(info.position));
        } else if (item.getTitle() == selection[1]) {
            delete(this.items.get(info.position));
        }
        // Returning false lets normal context-menu processing go on after the edit or delete has
        // been started.
        return false;
    }

    /**
     * Renders one row per VAT group; getItem and getItemId return placeholders because every
     * caller reads items by position directly.
     */
    private class TvaCodeAdapter extends BaseAdapter {

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View v = convertView;
            if (v == null) {
                // A new row view is inflated only when no recycled view is supplied; a reused one
                // has its icon and title overwritten below.
                v = View.inflate(ItemTvaCodeActivity.this, R.layout.adapter_two_lines_star, null);
            }
            TextView title = (TextView) v.findViewById(R.id.adapter_datas_title);
            TextView subtitle = (TextView) v.findViewById(R.id.adapter_datas_subtitle);

            ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
            iv.setImageResource(R.drawable.ic_list_tva_code);
            title.setText(items.get(i).getName());
            // Only the group name is displayed, so the second line of the shared two-line layout
            // is hidden.
            subtitle.setVisibility(View.GONE);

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
     * Clears and refills the existing list object instead of replacing it, then notifies the
     * adapter so the rows are redrawn from the fresh database contents.
     */
    public void list(){
        this.items.clear();
        List<VATGroup> r = AppSingleton.getInstance().database.tvaCodeHelper.get();
        this.items.addAll(r);
        this.adapter.notifyDataSetChanged();
    }
}
