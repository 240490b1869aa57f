package com.evvador.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evvador.R;
import com.evvador.dialogs.FilterDialog;
import com.evvador.fragments.RepartitionFragment;
import com.evvador.fragments.SummaryFragment;
import com.evvador.fragments.TopProductFragment;

/**
 * Statistics of the period stored in "statistic_from" / "statistic_to", one tab per view: summary,
 * best-selling products and repartition charts. The filter menu changes the period.
 */
public class StatisticActivity extends AppCompatActivity {

    public static final String TAG = "StatisticActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);
        // SummaryFragment puts the period returned by the server in the subtitle.
        getSupportActionBar().setTitle(R.string.statistics);

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new StatisticPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_filter, Menu.NONE, R.string.menu_title_filter)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_filter:
                filter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * FilterDialog stores the chosen period in the preferences. Each page fetches its data when
     * its view is created, so the activity is recreated to load the new period.
     */
    private void filter() {
        new FilterDialog(this) {
            @Override
            public void onValid() {
                recreate();
            }

            @Override
            public void dismiss() {
                // The two calendars were added to the activity when the dialog was inflated. They
                // are removed so that the next filter dialog can place them again.
                FragmentManager fragmentManager = getSupportFragmentManager();
                for (int id : new int[]{R.id.datePicker_from, R.id.datePicker_to}) {
                    Fragment calendar = fragmentManager.findFragmentById(id);
                    if (calendar != null) {
                        fragmentManager.beginTransaction().remove(calendar).commit();
                    }
                }
                super.dismiss();
            }
        }.show();
    }

    /**
     * Pages are made on demand by position; after a recreation the fragment manager gives back the
     * restored ones.
     */
    private class StatisticPagerAdapter extends FragmentPagerAdapter {

        private final int[] titles = {R.string.statistic_summary, R.string.statistic_top_products, R.string.statistic_repartition};

        private StatisticPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SummaryFragment();
                case 1:
                    return new TopProductFragment();
                default:
                    return new RepartitionFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
