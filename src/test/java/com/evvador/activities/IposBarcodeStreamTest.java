package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.http.EchoWebSocketListener;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceManager;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The iPOS terminal's barcode stream (BarcodeIngenicoUTility, EchoWebSocketListener) feeding the note screen's _handleBarCode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class IposBarcodeStreamTest {

    @Test
    public void aCodeScannedOnTheTerminalAddsItsProductToTheNote() throws Exception {
        try (Shop shop = Shop.open(); Stomp terminal = new Stomp()) {
            Host host = Till.openNote(shop, "Alex Martin");
            host.current().onBackPressed(); // the empty note is dropped, back home
            host.follow(1);
            LocalPreferenceManager.getInstance(host.current()).putBoolean("ingenico_ipos_enable", true);
            System.setProperty(MyHttpConnection.SERVER_PROPERTY, "ws://127.0.0.1:" + terminal.getPort()); // the terminal's address
            ViewGroup buttons = host.current().findViewById(R.id.smButtonsLayout);
            buttons.getChildAt(0).findViewById(R.id.btn).performClick(); // a new note: its screen opens the stream in onStart
            TakeNoteActivity note = (TakeNoteActivity) host.follow(2);
            assertTrue(terminal.subscribed.await(5, TimeUnit.SECONDS));

            terminal.scan("3760000000017"); // the Café's barcode
            until(host, () -> !note.getTicket().getDetails().isEmpty());
            assertEquals(1.50, note.getTicket().getTotalTTC(), 0.001);
            LocalPreferenceManager.getInstance(note).putBoolean("ingenico_ipos_enable", false);
        }
    }

    /** The terminal's STOMP 1.0 web socket: answers CONNECT, keeps the subscribers of the barcode topic and sends them each scan. */
    private static class Stomp extends WebSocketServer implements AutoCloseable {
        final Set<WebSocket> subscribers = ConcurrentHashMap.newKeySet();
        final CountDownLatch subscribed = new CountDownLatch(1), started = new CountDownLatch(1);

        Stomp() throws InterruptedException {
            super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("v10.stomp")))));
            setReuseAddr(true);
            start();
            started.await(5, TimeUnit.SECONDS);
        }

        void scan(String code) {
            for (WebSocket s : subscribers) {
                s.send("MESSAGE\ndestination:" + EchoWebSocketListener.DESTINATION + "\nmessage-id:1\n\n" + code + "\u0000");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String frame) {
            if (frame.startsWith("CONNECT\n")) {
                conn.send("CONNECTED\nversion:1.0\n\n\u0000");
            } else if (frame.startsWith("SUBSCRIBE\n") && frame.contains("destination:" + EchoWebSocketListener.DESTINATION + "\n")) {
                subscribers.add(conn);
                subscribed.countDown();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscribers.remove(conn);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void close() throws InterruptedException {
            stop(1000);
        }
    }
}
