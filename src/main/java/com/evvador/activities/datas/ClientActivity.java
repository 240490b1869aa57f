/*
 * Lists clients in two tabs, people and entities, each shown by its own ClientListFragment, which
 * reads the shared search filter and modes through the public getters. The intent extras set the
 * modes. When any extras are present the screen runs in ticket mode, and a client that is picked,
 * created or found by barcode is returned to the caller through _executeReturnClient. Adding and
 * editing go to EditClientActivity. Deleting and synchronizing go to the server, and their results
 * come back as messages to one Handler built over an EditDataHandler, whose callbacks dismiss the
 * progress dialog and reload the lists. A credit button, shown only under two conditions, starts
 * an accounts balance task for a chosen date.
 */
package com.evvador.activities.datas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SearchView;

import com.evvador.R;
import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.AccountsBalanceTask;
import com.evvador.datas.clients.Client;
import com.evvador.datas.clients.Group;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.fragments.ClientListFragment;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._ClientSync;
import com.evvador.manager.RequestCodeManager;
import com.evvador.manager.ScannerManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts & clients list
 */
public class ClientActivity extends MyAppCompatActivity implements BarcodeHandlerInterface {

    public static final String TAG = "ClientActivity";
    private ArrayList<Group> groups;
    protected Callable<Void> callable = null;
    protected Message msg = null;
    /**
     * Created in setUpViewPager; the handler callbacks reset both of them, while reset() only
     * refreshes the visible one.
     */
    private ClientListFragment peopleListFragment, entityListFragment;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    protected Context ctx;
    protected ScannerManager scanner;

    protected ProgressDialog progressDialog;

    /**
     * These three flags come only from the intent extras read in onCreate and are then passed on
     * to EditClientActivity or read by the fragments.
     */
    private boolean instantEdit = false;
    private boolean ticketMode = false;
    private boolean onlineOnly = false;

    private FloatingActionButton addClient;
    private Button creditBtn;

    Bundle b;

    /**
     * Built at the end of onCreate; synchronize and _executeOnlineDelete pass it on, so the server
     * results reach the callbacks defined there.
     */
    private Handler handler;
    private String barCode = null;
    /**
     * Holds the trimmed, upper-cased search text; it stays null until the first query event.
     */
    protected String filter;
    /**
     * Holds 0 for the people tab and 1 for the entity tab, following the order in which
     * setUpViewPager adds them; it is also sent to the editor as TYPE.
     */
    private int currentTabSelected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);


        ctx = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.clients);
        getSupportActionBar().setIcon(R.drawable.application_icon);

         addClient = findViewById(R.id.addClient);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        creditBtn = findViewById(R.id.creditBtn);

        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));
        groups  = AppSingleton.getInstance().database.clientGroupHelper.get();

        // The credit button needs both a ticket printer and the credit payment preference, stored
        // under "enable_payment_" followed by the movement id; if either is missing, the button is
        // hidden.
        if(AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)
                && LocalPreferenceManager.getInstance(ctx).getBoolean("enable_payment_"+MovementConstant.CREDIT_CLIENT.getId(), false)) {

            creditBtn.setVisibility(View.VISIBLE);

            creditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new DatePickerDialog(ClientActivity.this, getString(R.string.reference_date)) {

                        @Override
                        public void onValid() {
                            this.dismiss();
                            new AccountsBalanceTask(ClientActivity.this.ctx, getDateString(), -99L).execute();
                        }
                    }.show();


                }
            });
        }else {
            creditBtn.setVisibility(View.GONE);
        }

        b = getIntent().getExtras();
        // Any extras at all switch on ticketMode, whichever keys they hold, so every caller that
        // passes extras gets the chosen client back in onActivityResult.
        if(b != null) {
            this.instantEdit = b.getBoolean("instant_edit");
            this.ticketMode = true;


            this.barCode = b.getString("product_barcode");

            if(b.containsKey("CLIENT") && b.getLong("CLIENT") > 0) {
                AppSingleton.getInstance().database.clientHelper.getByID(b.getLong("CLIENT"));
            }

            if(b.getBoolean("ONLINE_ONLY")) {
                onlineOnly = true;
            }
        }

        // The pager must have its adapter before setupWithViewPager, so that the tabs take their
        // titles from getPageTitle.
        setUpViewPager();
        tabLayout.setupWithViewPager(viewPager);

        scanner = new ScannerManager();


        // In instant edit mode the add button is hidden. Otherwise a tap passes -99L, which fails
        // the id > 0 test in _executeEditClient, so the editor opens with no CLIENT extra.
        if(instantEdit) {
            addClient.setVisibility(View.GONE);
        }else {
            addClient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _executeEditClient(-99L);
                }
            });

        }
        // The Handler is created on the UI thread, so the callbacks below run there even when a
        // message is sent from the synchronize thread.
        handler = new Handler(new EditDataHandler(this, progressDialog) {
            @Override
            public void onSynchronized(JSONObject message) {
                if (ClientActivity.this.progressDialog.isShowing()) {
                    ClientActivity.this.progressDialog.dismiss();
                }
                peopleListFragment.reset();
                entityListFragment.reset();
            }

            @Override
            public void onSynchronizeError(JSONObject message) {
                if (ClientActivity.this.progressDialog.isShowing()) {
                    ClientActivity.this.progressDialog.dismiss();
                }
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ClientActivity.this.ctx, null);
            }

            @Override
            public void onAdded(JSONObject json) {
            }

            @Override
            public void onShowMessage(int resId) {
                ClientActivity.this.progressDialog.setTitle(ClientActivity.this.ctx.getString(resId));
            }

            @Override
            public void onDeleted(JSONObject result) {
                if (ClientActivity.this.progressDialog.isShowing()) {
                    ClientActivity.this.progressDialog.dismiss();
                }
                try {
                    // The row is removed from the local database first. Both lists are then
                    // reloaded from it.
                    if(AppSingleton.getInstance().database.clientHelper.remove(result.getLong("id"))) {
                        peopleListFragment.reset();
                        entityListFragment.reset();

                    }
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ClientActivity.this.ctx, null);

                }
            }

            @Override
            public void onAddError(JSONObject result) {
                if (ClientActivity.this.progressDialog.isShowing()) {
                    ClientActivity.this.progressDialog.dismiss();
                }
                try {
                    // Shows the server's own "message"; if that key is missing, the generic retry
                    // text is shown instead.
                    AlertView.showAlert(getString(R.string.error), result.getString("message"), ClientActivity.this.ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ClientActivity.this.ctx, null);

                }
            }
        });

    }

    public String getFilter() {
        return filter;
    }

    public boolean isTicketMode() {
        return ticketMode;
    }

    public boolean isInstantEdit() {
        return instantEdit;
    }

    /**
     * Only the fragment of the visible tab reloads; any other tab index does nothing.
     */
    public void reset() {

        if(currentTabSelected == 0) {
            peopleListFragment.reset();
        }else if(currentTabSelected == 1) {
            entityListFragment.reset();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    private void setUpViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The string array must hold at least two titles, since indexes 0 and 1 are read below.
        String[] titles = getResources().getStringArray(R.array.FilterClient);

        peopleListFragment = new ClientListFragment();
        Bundle b = new Bundle();
        // TYPE tells each fragment which client category to list.
        b.putInt("TYPE", Client.CATEGORY_PERSON);
        peopleListFragment.setArguments(b);
        adapter.addFragment(peopleListFragment, titles[0]);


        entityListFragment = new ClientListFragment();
        b = new Bundle();
        b.putInt("TYPE", Client.CATEGORY_ENTITY);
        entityListFragment.setArguments(b);
        adapter.addFragment(entityListFragment, titles[1]);

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentTabSelected = i;
                // Switching tabs reloads the newly shown list, so it picks up the current filter.
                reset();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


    /**
     * Keeps each fragment and its title at the same index in two parallel lists, which addFragment
     * fills together; the tab order is the order of the addFragment calls.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public void _executeOnlineDelete(final long id) {
        // The delete is sent only after the user confirms. Its outcome arrives in onDeleted or
        // onSynchronizeError, which dismiss the dialog shown here.
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), this.ctx, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ContentValues params = new ContentValues();
                params.put(Synchronization.ACTION, Synchronization.DELETE);
                params.put(Synchronization.TYPE, _ClientSync.CLIENTS);
                params.put("id", String.valueOf(id));
                progressDialog.setTitle(ClientActivity.this.getString(R.string.is_removing));
                progressDialog.show();
                Synchronization.operate(ctx, Synchronization.DELETE, handler, params);
                return null;
            }
        }, null);
    }


    /**
     * Passes the barcode only when one came in the extras, and the client id only when it is
     * positive, so non-positive ids open the editor without a client.
     */
    public void _executeEditClient(long id) {
        Intent i = new Intent(ClientActivity.this, EditClientActivity.class);
        if(this.barCode != null) {
            i.putExtra("product_barcode", this.barCode);
        }
        i.putExtra("TYPE", currentTabSelected);
        i.putExtra("TICKET_MODE", this.ticketMode);
        i.putExtra("ONLINE_ONLY", this.onlineOnly);
        if(id > 0) {
            i.putExtra("CLIENT", id);
        }
        // Request code PICK_CLIENT_REQUEST is what onActivityResult checks for.
        startActivityForResult(i, RequestCodeManager.PICK_CLIENT_REQUEST);
    }

    /**
     * Returns the id to the caller with result code 9866 and closes this screen.
     */
    public void _executeReturnClient(long id){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CLIENT",id);
        setResult(9866,returnIntent);
        finish();//finishing activity
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_list_client, menu);
        SearchView searchView = (SearchView) menu
                .findItem(R.id.menu_search)
                .getActionView();
        // A submitted query always reloads, and it returns false so the SearchView keeps its
        // default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                filter = s.trim().toUpperCase(Locale.getDefault());
                reset();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filter = s.trim().toUpperCase(Locale.getDefault());
                // Typing reloads only when the raw text is longer than two characters or empty,
                // but the filter is always updated. For example, "ab" stores "AB" without a
                // reload, while "abc" reloads with "ABC". Two spaces store "" without a reload,
                // since the length is checked before trimming.
                if(s.length() > 2) {
                    reset();
                }else if( s.length() == 0) {
                    reset();
                }

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_synchronize:
                synchronize();
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return true;
    }

    /**
     * The dialog is shown before the network work starts on a separate thread. The outcome comes
     * back through the handler.
     */
    public void synchronize(){
        progressDialog.show();
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        new Thread() {
            @Override
            public void run() {
                try {
                    _ClientSync.execute(ctx, new MyHttpConnection(ctx), handler, true);
                } catch (Exception e) {
                    // Any exception from the sync is sent to the handler as a message instead of
                    // ending the thread.
                    handler.sendMessage(handler.obtainMessage(50, null));
                }
            }
        }.start();
    }

    @Override
    public void _handleBarCode(String barcode) {

        // A known barcode returns its client at once. An unknown one opens the editor with the
        // barcode filled in, and the result comes back through onActivityResult.
        Client client = AppSingleton.getInstance().database.clientHelper.getReference(barcode);

        if(client != null) {
            _executeReturnClient(client.getId());
        }else {
            Intent i = new Intent(ctx, EditClientActivity.class);
            i.putExtra("product_barcode", barcode);
            i.putExtra("TYPE", currentTabSelected);
            startActivityForResult(i, RequestCodeManager.PICK_CLIENT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed up only in ticket mode. A missing CLIENT extra is sent on as -1.
        if(requestCode == RequestCodeManager.PICK_CLIENT_REQUEST && ticketMode && data != null) {
            _executeReturnClient(data.getLongExtra("CLIENT", -1));
        }
    }
    

}
