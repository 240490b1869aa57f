/*
 * Sets up a screen with a top toolbar that shows up navigation and the application icon, and looks
 * up the RecyclerView meant for time slots; no adapter is attached here. It inflates the orders
 * menu.
 */
package com.evvador.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.evvador.R;

public class TimeSlotActivity extends MyAppCompatActivity {
    protected static String TAG = "TimeSlotActivity";

    private  RecyclerView listViewtimeSlots;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_slot);
        mContext = this;
        Toolbar toolbar_top = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar_top);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setIcon(R.drawable.application_icon);

        listViewtimeSlots = (RecyclerView) findViewById(R.id.listViewtimeSlots);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_orders, menu);

        return true;
    }

    /**
     * Takes a raw item id rather than a MenuItem. The home id triggers back navigation, and the
     * method returns true for every id.
     */
    public boolean onOptionsItemSelected(int itemId) {
        if (itemId == android.R.id.home) {
            this.onBackPressed();
        }
        return true;
    }
}
