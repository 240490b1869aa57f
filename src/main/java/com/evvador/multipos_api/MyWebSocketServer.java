/*
 * Runs the WebSocket server that multipos devices connect to and routes their JSON text messages.
 * A "register" message attaches a DeviceMultipos to the socket, adds the socket to the shared
 * conns list and replies with the ThemeManager payload. Any other message goes to APIDispatcher
 * through decript; if that yields null, it goes to APIMultiposHandler through handOn. conns comes
 * from the constructor's caller: sendData broadcasts to it and onClose removes from it.
 */
package com.evvador.multipos_api;

import android.content.Context;
import android.util.Log;

import com.evvador.multipos.APIDispatcher;
import com.evvador.multipos.DeviceMultipos;
import com.evvador.multipos.ListenerDevicesArrayList;
import com.evvador.multipos.api.ThemeManager;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWebSocketServer extends WebSocketServer {

    /**
     * Holds only sockets that have sent "register"; onOpen adds nothing to it.
     */
    private ListenerDevicesArrayList conns;

    private static String TAG = "AutobahnServerTest";

    private Context ctx;

    /**
     * Sends the same JSON text to each registered socket. A socket that has disconnected is logged
     * and skipped, so the remaining sockets still receive the message.
     */
    public void sendData(JSONObject serverResponse){
        for (WebSocket s : conns) {
            try {
                s.send(serverResponse.toString());
            } catch (WebsocketNotConnectedException ex) {
                Log.e(TAG, "WebsocketNotConnectedException " + ex.getMessage());
            }
        }
    }

    public MyWebSocketServer(Context ctx, ListenerDevicesArrayList conns, int portNumber, Draft wsDraft) throws UnknownHostException {
        // Binds on every local interface at portNumber and accepts only the given draft.
        super(new InetSocketAddress(portNumber), Collections.singletonList(wsDraft));
        this.ctx = ctx;
        this.conns = conns;
    }

    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake clientHandshake) {
    }

    @Override
    public void onClose(WebSocket webSocket, int i, String s, boolean b) {
        conns.remove(webSocket);
    }

    @Override
    public void onError(WebSocket webSocket, Exception e){
        Log.e(TAG, "Error:" );
           e.printStackTrace();
    }

    @Override
    public void onStart(){
        Log.e(TAG, "Server started!" );
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        Log.e(TAG, "onMessage "+ message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A registration needs "device" and "version". If either is missing, the JSONException
            // is logged and the message falls through to the dispatcher below.
            if(jsonObject.getString("action").equals("register")){
                webSocket.setAttachment(new DeviceMultipos(jsonObject.getString("device"), jsonObject.getString("version")));
                conns.add(webSocket);
                webSocket.send(new ThemeManager(ctx).get().toString());
                return;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException "+ex.getMessage());
        }
        // Non-JSON text makes decript return null and handOn answer "{}", so every text message
        // gets some reply.
        JSONObject response = decript(webSocket, message);
        webSocket.send(response != null ? response.toString() : handOn(message));
    }

    /**
     * Requests the dispatcher does not answer go to APIMultiposHandler, the message's fields as
     * its parameters.
     */
    private String handOn(String message) {
        try {
            JSONObject request = new JSONObject(message);
            Map<String, String> params = new HashMap<>();
            // Copies every top-level field as a string; any JSONException here or in handleParams
            // answers "{}".
            for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, request.getString(key));
            }
            return APIMultiposHandler.handleParams(ctx, params);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException " + ex.getMessage());
            return new JSONObject().toString();
        }
    }

    public void onFragment(WebSocket webSocket, Framedata fragment) {
        Log.e(TAG, "received fragment: " + fragment);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteBuffer bytes) {
        Log.e(TAG, "onMessage blob");
        // Binary frames are echoed back to the sender unchanged.
        webSocket.send(bytes);
    }

    /**
     * A new APIDispatcher is built for each message. null is returned for unparsable text or when
     * the dispatcher has no answer, and onMessage then passes the request on to handOn.
     */
    private JSONObject decript(WebSocket webSocket, String request){
        JSONObject response = null;
        try {
            JSONObject jsonObject = new JSONObject(request);
            APIDispatcher dispatcher = new APIDispatcher(ctx);
            response = dispatcher.get(webSocket, jsonObject);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException "+ex.getMessage());
        }
        return response;
    }

}
