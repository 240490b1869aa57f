package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Switch;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.multipos.MyMultiPOSManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** DisplayScreenManager's order, cash and home states, as a MultiPOS customer display receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class CustomerDisplayTest {

    @Test
    public void aMultiPosDisplayFollowsTheLineTheAmountDueAndTheReturnHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            onWifi(note);
            note.startActivity(new Intent(note, MultiPosActivity.class));
            MultiPosActivity multipos = (MultiPosActivity) host.follow(1);
            Switch server = multipos.findViewById(R.id.switchEnable);
            server.performClick();
            multipos.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
            host.follow(1);
            Display display = new Display(new URI("ws://127.0.0.1:" + MyMultiPOSManager.DEFAULT_PORT));
            try {
                assertTrue(display.connectBlocking(5, TimeUnit.SECONDS));
                display.send("{\"action\":\"register\",\"device\":\"display\",\"version\":\"2.1\"}");
                display.next(-1); // its theme
                multipos.finish();
                host.follow(1);

                Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
                JSONObject order = display.next(1);
                assertTrue(order.toString(), "Café".equals(order.getJSONObject("current").getString("name")));
                note.findViewById(R.id.chargeBtn).performClick();
                host.follow(1);
                JSONObject cash = display.next(3);
                assertTrue(cash.toString(), cash.getString("receive").startsWith("1.50"));
                host.current().findViewById(R.id.saveBtnAction).performClick(); // kept for later: the till goes home
                host.follow(2);
                display.next(2);
                assertEquals(HomeActivity.class, host.current().getClass());
            } finally {
                display.closeBlocking();
                MyMultiPOSManager.getInstance()._destroy();
            }
        }
    }

    private static void onWifi(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** A customer display: a WebSocket client keeping what the till sends. */
    private static class Display extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Display(URI uri) {
            super(uri);
        }

        /** The next message of the given mode (-1: any), skipping others. */
        JSONObject next(int mode) throws Exception {
            for (String m; (m = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                JSONObject json = new JSONObject(m);
                if (mode < 0 || json.optInt("mode", -1) == mode) {
                    return json;
                }
            }
            throw new AssertionError("no mode " + mode);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
