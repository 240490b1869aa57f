/*
 * Shows the multi-POS connection screen: the device's current IP, a switch that starts or stops
 * the shared MyMultiPOSManager singleton, and a list of its connections. The manager is
 * initialised with this activity before the switch, IP label and list read its state. updateIP and
 * refreshList marshal their view updates onto the UI thread, so they can be called from other
 * threads.
 */
package com.evvador.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.adapter.MultiPOSPocketAdapter;
import com.evvador.multipos.ListenerDevicesArrayList;
import com.evvador.multipos.MyMultiPOSManager;

public class MultiPosActivity extends MyAppCompatActivity {

    public static String TAG = "MultiPosActivity";
    private TextView multiPosIP;
    private ListView pocketListView;
    private Context mContext;
    private Switch switchEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multipos);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.application_icon);

        multiPosIP = findViewById(R.id.multiPosIP);
        pocketListView = findViewById(R.id.pocketListView);

        // Initialisation must come before the isStarted, currentIP and getConns reads below, which
        // all go through the same singleton.
        MyMultiPOSManager.getInstance()._initialize(this);
        switchEnable = findViewById(R.id.switchEnable);
        switchEnable.setChecked(MyMultiPOSManager.getInstance().isStarted());
        // Turning the switch on calls _connect and turning it off calls _destroy, so the switch
        // state follows each user toggle.
        switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    MyMultiPOSManager.getInstance()._connect();
                else if (MyMultiPOSManager.getInstance() != null) {
                    MyMultiPOSManager.getInstance()._destroy();
                }
            }
        });
        multiPosIP.setText(MyMultiPOSManager.getInstance().currentIP);
        refreshList(MyMultiPOSManager.getInstance().getConns());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The view may only be changed on the UI thread, so the new text is posted there rather than
     * set directly.
     */
    public void updateIP(String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                multiPosIP.setText(ip);
            }
        });
    }


    /**
     * A null list returns at once and leaves whatever adapter is already shown; otherwise a fresh
     * adapter over the given list replaces the old one on the UI thread.
     */
    public void refreshList(ListenerDevicesArrayList getConns) {
        if (getConns == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiPOSPocketAdapter adapter = new MultiPOSPocketAdapter(mContext, getConns);
                pocketListView.setAdapter(adapter);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back key; the method returns true for every item,
        // including ones it does not handle.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }

}
