package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MultiPosActivityTest {

    @Test
    public void aDisplayRegistersGetsItsThemeAndTheTillAnswersItsRequests() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            MultiPosActivity screen = serve(host);
            String address = ((TextView) screen.findViewById(R.id.multiPosIP)).getText().toString();
            assertEquals("127.0.0.1:" + MyMultiPOSManager.DEFAULT_PORT, address);

            Display display = new Display(new URI("ws://" + address));
            try {
                assertTrue(display.connectBlocking(5, TimeUnit.SECONDS));
                JSONObject theme = display.ask("{\"action\":\"register\",\"device\":\"display\",\"version\":\"2.1\"}");
                assertEquals(screen.getString(R.string.app_name), theme.getString("app_name"));
                until(host, () -> host.texts().contains("2.1"));
                assertTrue(host.texts().toString(), host.texts().contains(screen.getString(R.string.customer_display)) && host.texts().contains("2.1"));
                assertEquals(1, ((ListView) screen.findViewById(R.id.pocketListView)).getAdapter().getCount());
                assertEquals(theme.getString("theme_color"), display.ask("{\"type\":\"theme\",\"action\":\"get\",\"device\":\"display\",\"version\":\"2.1\"}").getString("theme_color"));

                // Requests that the dispatcher does not answer go on to APIMultiposHandler.
                String device = "\"action\":\"register\",\"type\":\"device\",\"manufacturer\":\"Sunmi\",\"model\":\"T2\",\"serial\":\"S1\",\"point_of_sale\":";
                assertEquals(1, display.ask("{" + device + "\"1\"}").getInt("code"));
                assertEquals(-1, display.ask("{" + device + "\"2\"}").getInt("code"));
                assertEquals(0, display.ask("{\"action\":\"get\",\"type\":\"notes\"}").getJSONArray("list").length());
            } finally {
                screen.findViewById(R.id.switchEnable).performClick(); // off
            }
            assertTrue(display.closed.await(5, TimeUnit.SECONDS));
            assertFalse(MyMultiPOSManager.getInstance().isStarted());
            // Home stops it again when it is destroyed.
            MyMultiPOSManager.getInstance()._destroy();
        }
    }

    /**
     * The MultiPOS screen with its server switched on, on a Wi-Fi network at 127.0.0.1 (the account has
     * no MultiPOS option, so the job starts behind lMultipos's check).
     */
    static MultiPosActivity serve(Host host) throws Exception {
        onWifi(host.current());
        host.current().startActivity(new Intent(host.current(), MultiPosActivity.class));
        MultiPosActivity screen = (MultiPosActivity) host.follow(1);
        screen.findViewById(R.id.switchEnable).performClick();
        screen.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        host.follow(1);
        // the web socket server starts listening on its own thread, then logs it
        until(host, () -> ShadowLog.getLogsForTag("AutobahnServerTest").stream().anyMatch(log -> log.msg.equals("Server started!")));
        return screen;
    }

    /** The device is on a Wi-Fi network at 127.0.0.1, as the system reports it. */
    private static void onWifi(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** A customer display on the shop's network: a WebSocket client keeping what the till sends. */
    static class Display extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);

        Display(URI uri) {
            super(uri);
        }

        /** Sends the message and waits for the answer. */
        JSONObject ask(String message) throws Exception {
            send(message);
            String answer = received.poll(5, TimeUnit.SECONDS);
            assertTrue("no answer to " + message, answer != null);
            return new JSONObject(answer);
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
            closed.countDown();
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
