/*
 * Hosts two swipeable tabs, user profiles first and users second, and adds a toolbar, a print menu
 * and a floating add button. The add button calls the add dialog of the fragment on the current
 * page. The page index is matched to a fragment by the order the fragments are added to the pager
 * adapter. synchronize() runs a user sync on a worker thread and reports back through the shared
 * handler. The handler's callbacks close the shared progress dialog or show an error alert.
 */
package com.evvador.activities.datas;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._UserLogSync;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUserActivity extends AppCompatActivity {
    public static final String TAG = "ItemUserActivity";
    /**
     * Shared by synchronize(), which shows it, and the handler callbacks, which retitle or dismiss
     * it.
     */
    protected ProgressDialog progressDialog;
    private FloatingActionButton btnUserAdd;
    private ItemUserFragment itemUserFragment;
    private ItemProfileFragment itemProfileFragment;
    /**
     * Tab titles, in the same order as the fragments added to the adapter; the adapter also uses
     * its length as the page count.
     */
    private String[] tabs;
    private TabsPagerAdapter mAdapter;
    private ViewPager viewPager;
    private TabLayout titleIndicator;
    private Handler handler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_user_detail);
        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabs = new String[]{getString(R.string.user_profiles), getString(R.string.users)};
        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));

        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        titleIndicator = (TabLayout) findViewById(R.id.titles);
        // Pager swipes move the tab indicator, and the tab listener set below moves the pager, so
        // both stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(titleIndicator));
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        itemUserFragment = new ItemUserFragment();
        itemProfileFragment = new ItemProfileFragment();
        // Adding order fixes the page indexes: profiles at 0 and users at 1, which the add-button
        // check relies on.
        mAdapter.addFragment(itemProfileFragment, getString(R.string.user_profiles));
        mAdapter.addFragment(itemUserFragment, getString(R.string.users));

        viewPager.setAdapter(mAdapter);

        btnUserAdd = (FloatingActionButton) findViewById(R.id.btnItemAdd);
        btnUserAdd.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Page 0 holds the profile fragment because it was added first.
                 if(viewPager.getCurrentItem() == 0){
                     itemProfileFragment.openDialog();

                 }else{
                     itemUserFragment.openDialog();
                 }
             }
        });

        titleIndicator.setupWithViewPager(viewPager);
        titleIndicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        // Created on the main thread in onCreate, so messages posted from the worker thread in
        // synchronize() are handled on the UI thread. The overrides below receive the results.
        handler = new Handler(new EditDataHandler(ItemUserActivity.this, progressDialog) {

            @Override
            public void onSynchronized(JSONObject jsonObject) {
                // Each dismiss is guarded so a dialog that is already closed is left alone.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSynchronizeError(JSONObject jsonObject) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertView.showAlert(getString(R.string.error),getString(R.string.error_synchronize),ItemUserActivity.this,null);
            }

            @Override
            public void onDeleted(JSONObject jsonObject) {
            }

            @Override
            public void onShowMessage(int message) {
                // The argument is a string resource id, shown as the progress title while the sync
                // runs.
                progressDialog.setTitle(getString(message));
            }

            @Override
            public void onAdded(JSONObject log) {

            }

            @Override
            public void onAddError(JSONObject jsonObject) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try{
                    // Shows the server's text from the "message" key. If that key is absent,
                    // getString throws and the generic retry text is shown instead.
                    AlertView.showAlert(getString(R.string.error),jsonObject.getString("message"),ItemUserActivity.this,null);
                }catch( JSONException e){
                    AlertView.showAlert(getString(R.string.error),getString(R.string.error_retry),ItemUserActivity.this,null);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when a ticket printer is configured. Returning true still
        // displays the menu, which is then empty.
        if(AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)){
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_users, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The up arrow closes this activity.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_mode_print:
                AppSingleton.getInstance().printService.printUsers();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called after onCreate, since it uses progressDialog and handler.
     */
    public void synchronize(){
            progressDialog.show();
            progressDialog.setTitle(getString(R.string.synchronization_in_progress));
            new Thread() {
                public void run() {
                    try {
                        // Runs off the main thread because it performs network work. Results and
                        // failures come back only as handler messages.
                        _UserLogSync.get(ItemUserActivity.this, new MyHttpConnection(ItemUserActivity.this), handler, true);
                    } catch (Exception ex) {
                        // 50: synchronization error
                        handler.sendMessage(handler.obtainMessage(50, null));
                    }
                }
            }.start();
    }

    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<Fragment>();
        private final List<String> mFragmentTitleList = new ArrayList<String>();
        private TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return mFragmentList.get(index);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from tabs, and the modulo keeps the index in range. For example,
            // position 1 with 2 tabs gives tabs[1], the users title.
            int max = tabs.length;
            return tabs[position % max];
        }

        @Override
        public int getCount() {
            // Two pages, one for each fragment added in onCreate.
            return tabs.length;
        }
    }
}
