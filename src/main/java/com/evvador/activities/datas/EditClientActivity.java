/*
 * Hosts a tabbed editor for creating or editing one client and returns the saved client's local id
 * to the caller. onCreate reads the intent extras and wires the listeners. onStart loads the
 * stored client and builds the tabs once from the licence and preferences. Saving takes the form
 * from the general tab, sends it to the server, and stores the reply in the local database. In
 * ticket mode without online-only, a missing error reply instead saves the client locally. Either
 * path ends in _executeReturnClient, which sets the result and closes the screen.
 */
package com.evvador.activities.datas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.ViewGroup;
import android.widget.Button;

import com.evvador.R;
import com.evvador.activities.AdvancePaymentActivity;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.fragments.EditClientAddressesFragment;
import com.evvador.fragments.EditClientAdvancePaymentFragment;
import com.evvador.fragments.EditClientCreditFragment;
import com.evvador.fragments.EditClientGeneralFragment;
import com.evvador.fragments.EditClientHistoryFragment;
import com.evvador.fragments.EditClientStatisticFragment;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EditClientActivity extends MyAppCompatActivity
{
    public static final String TAG = "EditClientActivity";

    // UI
    private Button doAdvancePaymentBtn;
    protected FloatingActionButton floatingButton;
    private ProgressDialog progressDialog;
    private Handler handler;
    private Context context;
    private EditClientAddressesFragment editClientAddressesFragment;
    private EditClientHistoryFragment editClientHistoryFragment;
    private EditClientCreditFragment editClientCreditFragment;
    private EditClientGeneralFragment editClientGeneralFragment;
    private EditClientAdvancePaymentFragment editClientAdvancePaymentFragment;
    private EditClientStatisticFragment editClientStatisticFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // DATAS
    private long idClientToEdit;
    /**
     * Null for a new client or when no stored row matches idClientToEdit; set in initialize, which
     * onStart runs before the tabs are built.
     */
    private Client clientToEdit;
    /**
     * Kept in a field so that onAddError can hand the same form data to the local save after the
     * online attempt.
     */
    private Client newClient;
    /**
     * Both flags are set only from intent extras in onCreate and only matter in onAddError, which
     * falls back to a local save when ticketMode is true and onlineOnly is false.
     */
    private boolean ticketMode = false;
    private boolean onlineOnly = false;
    private String barcode;


    private ViewPagerAdapter adapter;


    /**
     * Builds the tabs from the current client, licence and preferences. Tab order is the order of
     * the addFragment calls.
     */
    private void setUpViewPager(ViewPager viewPager) {

        // The other tabs receive the client's local id, or -1 when there is no client, while the
        // general tab gets the raw intent extras.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Bundle bundle = new Bundle();
        bundle.putLong("CLIENT", clientToEdit != null ? clientToEdit.getId() : -1L);
        bundle.putString("product_barcode", barcode);

        editClientGeneralFragment = new EditClientGeneralFragment();
        editClientGeneralFragment.setArguments(getIntent().getExtras());
        adapter.addFragment(editClientGeneralFragment, getString(R.string.general));

        editClientAddressesFragment = new EditClientAddressesFragment();
        // Addresses appear only with the order_gestion preference on and a client that already has
        // a cloud id, so a new client never gets this tab.
        if (LocalPreferenceManager.getInstance(this).getBoolean("order_gestion", false)) {
            if (clientToEdit != null && clientToEdit.getCloudId() > 0) {
                // The addresses tab is keyed by the cloud id, not the local id
                Bundle addressesBundle = new Bundle();
                addressesBundle.putLong("CLIENT", clientToEdit.getCloudId());
                editClientAddressesFragment.setArguments(addressesBundle);
                adapter.addFragment(editClientAddressesFragment, getString(R.string.addresses));

            }
        }

        // The account and credit tabs each need a cloud id, the matching licence check, and the
        // enable_payment_ preference for that movement type.
        if (clientToEdit != null && clientToEdit.getCloudId() > 0) {
            if (LicenceManager.hasAdvancePaymentManagement(context) && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_"+ MovementConstant.CLIENT_ACCOUNT.getId(), false)) {
                editClientAdvancePaymentFragment = new EditClientAdvancePaymentFragment();
                editClientAdvancePaymentFragment.setArguments(bundle);
                adapter.addFragment(editClientAdvancePaymentFragment, getString(R.string.client_account));
            }

            if (LicenceManager.hasCreditManagement(context) && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_"+ MovementConstant.CREDIT_CLIENT.getId(), false)) {
                editClientCreditFragment = new EditClientCreditFragment();
                editClientCreditFragment.setArguments(bundle);
                adapter.addFragment(editClientCreditFragment, getString(R.string.client_credit));
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the floating button in step with its click handler: a check icon to save
                // on the general tab, an add icon on the addresses tab, hidden on the other tabs.
                if (adapter.getItem(position) instanceof EditClientGeneralFragment) {
                    floatingButton.setVisibility(View.VISIBLE);
                    floatingButton.setImageResource(R.drawable.ic_action_check_light);
                } else if (adapter.getItem(position) instanceof EditClientAddressesFragment) {
                    floatingButton.setVisibility(View.VISIBLE);
                    floatingButton.setImageResource(R.drawable.ic_action_new);
                } else {
                    floatingButton.setVisibility(View.GONE);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }





    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_client);

        /* Initialize Context */
        context = this;

        /* initialize Toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Initialize UI */
        floatingButton = (FloatingActionButton) findViewById(R.id.addClient);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        doAdvancePaymentBtn = (Button) findViewById(R.id.doAdvancePaymentBtn);
        progressDialog = new ProgressDialog(this, null);


        /* Datas */
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Left at Client.UNDEFINED_ID when the extra is missing; initialize loads a stored
            // client only for ids above zero.
            this.idClientToEdit = extras.getLong("CLIENT", Client.UNDEFINED_ID);
            this.barcode = extras.getString("product_barcode");

            if (extras.getBoolean("TICKET_MODE"))
                this.ticketMode = true;

            if (extras.getBoolean("ONLINE_ONLY"))
                this.onlineOnly = true;
        }

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dispatches on the visible tab's fragment type, matching the icons set in
                // onPageSelected: save the form, or open a blank address editor by passing null.
                if (adapter.getItem(viewPager.getCurrentItem()) instanceof EditClientGeneralFragment) {
                    _executeEditClient();
                } else if (adapter.getItem(viewPager.getCurrentItem()) instanceof EditClientAddressesFragment) {
                    editClientAddressesFragment.editAddress(null);
                }
            }
        });

        this.doAdvancePaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent  intent = new Intent(EditClientActivity.this, AdvancePaymentActivity.class);
                // clientToEdit is not null here, because initialize makes this button visible only
                // for a stored client with a cloud id.
                intent.putExtra("CLIENT", clientToEdit.getId());
                startActivity(intent);
            }
        });

        this.handler = new Handler(new EditDataHandler(this, progressDialog, true)
        {
            @Override
            public void onAdded(JSONObject m)
            {
                // Every reply path closes the progress dialog that _executeOnlineEdit opened
                // before it shows a result.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                try
                {
                    // The server's "client" object is stored as a new local row, and the returned
                    // local id is what goes back to the caller. Addresses are keyed by the reply's
                    // top-level "id". Any failure while parsing or inserting shows a retry error
                    // and keeps the screen open.
                    long idClient = AppSingleton.getInstance().database.clientHelper.insert(new Client(m.getJSONObject("client")));
                    if (m.has("addresses")) {
                        AppSingleton.getInstance().database.clientAddresseHelper.insert(m.getJSONArray("addresses"), m.getLong("id"));
                    }
                    _executeReturnClient(idClient);
                }
                catch (Exception e)
                {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), EditClientActivity.this, null);
                }
            }

            @Override
            public void onAddError(JSONObject m)
            {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // A null reply leads to a local save only in ticket mode without online-only.
                // Otherwise the server's "message" is shown. A null reply in any other mode throws
                // inside the try and ends up as the generic synchronize error.
                if(m == null && ticketMode && !onlineOnly)
                    _executeLocalEdit(newClient);
                else
                {
                    try
                    {
                        AlertView.showAlert(getString(R.string.error), m.getString("message"), EditClientActivity.this, null);
                    }
                    catch (Exception e)
                    {
                        AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), EditClientActivity.this, null);
                    }
                }
            }

            @Override
            public void onDeleted(JSONObject m) {}

            @Override
            public void onSynchronized(JSONObject m) {}

            @Override
            public void onSynchronizeError(JSONObject m) {}

            @Override
            public void onShowMessage(int code)
            {

            }
        });
    }


    


    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may hand back a restored fragment instead of the one in the list.
            Object item = super.instantiateItem(container, position);
            if (item instanceof EditClientGeneralFragment) {
                editClientGeneralFragment = (EditClientGeneralFragment) item;
            } else if (item instanceof EditClientAddressesFragment) {
                editClientAddressesFragment = (EditClientAddressesFragment) item;
            }
            return item;
        }

        /**
         * Titles are stored in a parallel list, so both lists share one index per tab and
         * getPageTitle relies on that.
         */
        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * EXECUTE LOCAL METHOD : Edit client offline mode
     * @param client customer
     */
    private void _executeLocalEdit(Client client) {
        // isValid returns null when the client is valid and otherwise a message, which is shown in
        // a dialog without saving.
        String isClientInvalid = client.isValid(this);
        if(isClientInvalid == null) {
            client.setLastUpdate(Tools.now());

            long id;
            // Inserts when editing nothing or when the update affects no row. For example, if a
            // stored client's update returns 0, a new row is inserted and its id is written back
            // into the client.
            if ((clientToEdit == null) || AppSingleton.getInstance().database.clientHelper.update(client) <= 0) {

                id = AppSingleton.getInstance().database.clientHelper.insert(client);
                client.setId(id);
            } else {
                id = client.getId();
            }

            // A non-positive id from the insert is treated as a failure, and the screen stays open
            // with a retry error.
            if (id > 0) {
                _executeReturnClient(id);
            } else {
                AlertView.showError(R.string.error_retry, this);
            }
        }
        else {
            new MyAlertDialog(R.string.error, isClientInvalid, this, null).show();
        }
    }

    /**
     * EXECUTE ONLINE METHOD : Edit client
     * @param client customer
     */
    @SuppressWarnings("ConstantConditions")
    private void _executeOnlineEdit(Client client)
    {
        ContentValues postData = client.getNameValuePair(this);
        // Every request carries callback=1 in addition to the client's own fields.
        postData.put("callback", "1");

        // Only the dialog title depends on whether the client has a local id. Both cases send the
        // same Synchronization.ADD request, and the reply arrives in the handler built in
        // onCreate.
        if(client.getId() > 0) {
            progressDialog.setTitle(this.getString(R.string.is_editing));
            progressDialog.show();
        }
        else {
            progressDialog.setTitle(this.getString(R.string.adding_in_progress));
            progressDialog.show();
        }

        Synchronization.operate(this, Synchronization.ADD, this.handler, postData);
    }

    /**
     * Loads the client to edit and sets up the toolbar titles and the advance payment button
     */
    public void initialize() {
        // Runs on every onStart, so the client is reloaded from the database and the titles and
        // account subtitle reflect changes made in screens opened from here, such as the advance
        // payment screen.
        if(idClientToEdit > 0)
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(idClientToEdit);

        // Hidden first, then shown only for a stored client with a cloud id and client-account
        // payments enabled. This does not check the licence, unlike the account tab.
        this.doAdvancePaymentBtn.setVisibility(View.GONE);
        if(clientToEdit != null) {
            this.getSupportActionBar().setTitle(clientToEdit.toString().toUpperCase(Locale.getDefault()));
            if(clientToEdit.getCloudId() > 0
                    && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_" + MovementConstant.CLIENT_ACCOUNT.getId(), false)) {
                getSupportActionBar().setSubtitle(clientToEdit.getAccountText(this));
                this.doAdvancePaymentBtn.setVisibility(View.VISIBLE);
            }
        }
        else
            this.getSupportActionBar().setTitle(getString(R.string.new_client).toUpperCase(Locale.getDefault()));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // initialize must run before setUpViewPager because the tab set depends on clientToEdit.
        initialize();

        // The tabs are built once: the pager keeps its first fragments by tag on a later onStart.
        if (adapter == null) {
            setUpViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    public void _executeEditClient()
    {
        // Reads whatever fragment instance the adapter last bound to the general tab, so that tab
        // must have been instantiated by the pager.
        newClient = editClientGeneralFragment.getClient();

        // Copies the id, cloud id and credit amount from the stored record, none of which are
        // taken from the form. A client with no stored record keeps the form's values, so
        // _executeOnlineEdit sees no positive id and shows the adding title.
        if (clientToEdit != null) {
            newClient.setId(clientToEdit.getId());
            newClient.setCloudId(clientToEdit.getCloudId());
            newClient.setCreditAmount(clientToEdit.getCreditAmount());
        }

        _executeOnlineEdit(newClient);
    }


    public void _executeReturnClient(long idClient)
    {
        // The caller receives result code 9866 with the local id under "CLIENT". The online path
        // passes the id of the row inserted from the reply, and the local path passes the updated
        // or inserted row's id.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CLIENT", idClient);
        setResult(9866, returnIntent);
        // Finishing through onBackPressed keeps the result set just above.
        onBackPressed();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
		{
			// The toolbar's up arrow behaves like the back key. A result is set only on the save
			// paths.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any item, so only the home arrow handled above has an
        // action.
        return true;
    }
}
