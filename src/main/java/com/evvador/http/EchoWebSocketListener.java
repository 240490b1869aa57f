package com.evvador.http;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The barcode stream of the payment terminal: a STOMP 1.0 session ("v10.stomp") over the web
 * socket. On open it connects and subscribes to DESTINATION; the body of each MESSAGE frame is a
 * scanned code, handed to onReceived.
 */
public abstract class EchoWebSocketListener extends WebSocketListener {
    private static final String TAG = "EchoWebSocketListener";
    public static final String DESTINATION = "/topic/barcode";

    public abstract void onReceived(String barcode);

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        webSocket.send("CONNECT\naccept-version:1.0\n\n\u0000");
        webSocket.send("SUBSCRIBE\nid:0\ndestination:" + DESTINATION + "\nack:auto\n\n\u0000");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // A frame is: command line, header lines, an empty line, then the body up to NUL.
        String frame = text.replace("\r\n", "\n").replaceFirst("^\n+", "");
        int body = frame.indexOf("\n\n");
        if (!frame.startsWith("MESSAGE\n") || body < 0)
            return;
        String barcode = frame.substring(body + 2).replace("\u0000", "").trim();
        if (!barcode.isEmpty())
            onReceived(barcode);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e(TAG, "onFailure", t);
    }
}
