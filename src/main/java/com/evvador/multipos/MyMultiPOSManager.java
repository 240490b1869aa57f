/*
 * Singleton that runs the multi-device WebSocket server on the Wi-Fi address and keeps the
 * activity's device list and shown address current. _initialize must come first, since it stores
 * the activity that every other method uses and wires the shared connection list to refresh that
 * activity. _connect checks Wi-Fi, then toggles the server on or off and registers a Wi-Fi state
 * receiver once. _destroy stops the server and unregisters that receiver.
 */
package com.evvador.multipos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.MultiPosActivity;
import com.evvador.multipos_api.MyWebSocketServer;

import java.io.IOException;
import java.net.UnknownHostException;

import org.java_websocket.drafts.Draft_6455;
import org.json.JSONObject;

public class MyMultiPOSManager {

    public static final String TAG = "MyMultiPOSManager";

    /**
     * DEFAULT_PORT is both the listening port and the port appended to the address shown to the
     * user.
     */
    public static final int
            DEFAULT_PORT = 9003,
            MODE_GET_THEME = 0,
            MODE_TAKE_NOTE = 1,
            MODE_HOME = 2,
            MODE_CASH = 3;

    public static int MAX_DEVICES = 5;

    private static MyMultiPOSManager mInstance;

    private MyWebSocketServer androidWebServer;
    private BroadcastReceiver broadcastReceiverNetworkState;

    /**
     * Tracks whether the server is running; _connect reads it to choose between starting and
     * stopping.
     */
    private boolean isStarted = false;

    private MultiPosActivity activity;
    public String currentIP = "";

    /**
     * The same list instance is handed to the server, so the adds and removes it makes drive the
     * activity refresh.
     */
    private ListenerDevicesArrayList conns;

    public boolean isStarted() {
        return isStarted;
    }

    private MyMultiPOSManager() {
        conns = new ListenerDevicesArrayList();

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized MyMultiPOSManager getInstance() {
        if (null == mInstance) {
            mInstance = new MyMultiPOSManager();
        }
        return mInstance;
    }

    public void _initialize(final MultiPosActivity activity) {
        this.activity = activity;

        conns.setOnChangeListener(null);

        // when an element is added or removed in conns, the user interface updated
        conns.setOnChangeListener(new ListenerDevicesArrayList.OnEventListener() {
            @Override
            public void onEvent() {
                Log.e(TAG, "setOnChangeListener is called");
                // Passes the live list itself, and the callback runs on whatever thread changed
                // the list.
                activity.refreshList(conns);
            }
        });
    }

    public void _connect() {
        Toast.makeText(activity, R.string.multipos_initializing, Toast.LENGTH_SHORT).show();

        // Without Wi-Fi only an error toast appears, yet the network receiver is still registered
        // below.
        if (!isConnectedInWifi()) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_internet_ok), Toast.LENGTH_LONG).show();
        }
        else
        if (!isStarted && startAndroidWebServer()) { // démarrage du web-socket
            isStarted = true;
        } else { // arrête du web-socket
            // When the server is already running, the same call stops it, so _connect acts as an
            // on/off switch.
            if (stopAndroidWebServer())
                isStarted = false;
        }

        initBroadcastReceiverNetworkStateChanged();
    }

    public ListenerDevicesArrayList getConns() {
        return conns;
    }

    /**
     * Does nothing until a server has been created by a start.
     */
    public void sendData(JSONObject data) {
        if (androidWebServer != null)
            androidWebServer.sendData(data);
    }

    private boolean startAndroidWebServer() {
        Log.e(TAG, "startAndroidWebServer");
        try {
            androidWebServer = new MyWebSocketServer(activity.getApplicationContext(), conns, DEFAULT_PORT, new Draft_6455());
            // Java-WebSocket checks for lost connections at this interval, in seconds.
            androidWebServer.setConnectionLostTimeout(5);
            androidWebServer.setReuseAddr(true); // the switch may start it again while the last port is in TIME_WAIT
            androidWebServer.start();
            return true;

        } catch (UnknownHostException e) {
            Log.e(TAG, "UnknownHostException");
        }

        return false;
    }

    // espion de l'etat réseaux.
    private void initBroadcastReceiverNetworkStateChanged() {
        // Registers only once, so repeated _connect calls do not add duplicate receivers.
        if (null != broadcastReceiverNetworkState)
            return;
        final IntentFilter filters = new IntentFilter();
        filters.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filters.addAction("android.net.wifi.STATE_CHANGE");
        broadcastReceiverNetworkState = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Each Wi-Fi state or connection change recomputes the address and pushes it to
                // the activity.
                activity.updateIP(getIp());
            }
        };
        activity.getApplicationContext().registerReceiver(broadcastReceiverNetworkState, filters);
    }

    /**
     * Returns "address:9003" when Wi-Fi has an address, else the error text; either result is also
     * kept in currentIP.
     */
    public String getIp() {

        final String accessIp = getIpAccess();
        if (null != accessIp) {
            currentIP = accessIp + ":" + DEFAULT_PORT;
        } else {
            currentIP = activity.getString(R.string.error_internet_ok);
        }

        return currentIP;
    }

    private String getIpAccess() {
        WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // WifiManager gives the IPv4 address as an int with the first octet in the lowest byte; 0
        // means no address.
        int ip = wifiInfo.getIpAddress();

        String ipString = null;
        if (ip != 0)
            ipString = String.format("%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
        return ipString;
    }

    private boolean isConnectedInWifi() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // Requires an active, available, connected network of type WIFI with the Wi-Fi radio on;
        // the null check covers having no active network.
        return mWifi != null && mWifi.isAvailable() && mWifi.isConnected() && wifiManager.isWifiEnabled() && mWifi.getTypeName().equals("WIFI");
    }

    private boolean stopAndroidWebServer() {
        Log.e(TAG, "stopAndroidWebServer");
        // Only stops a server this manager marked as started; if stop throws, it returns false and
        // isStarted stays true.
        if (isStarted && androidWebServer != null) {
            try {
                androidWebServer.stop();
                isStarted = false;
                return true;
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Clearing the receiver field afterwards lets a later _connect register it again.
     */
    public void _destroy() {
        Log.e(TAG, "_destroy");
        stopAndroidWebServer();

        if (null != broadcastReceiverNetworkState) {
            Toast.makeText(activity.getApplicationContext(), R.string.multipos_destroying, Toast.LENGTH_SHORT).show();
            activity.getApplicationContext().unregisterReceiver(broadcastReceiverNetworkState);
            broadcastReceiverNetworkState = null;

        }
    }
}
