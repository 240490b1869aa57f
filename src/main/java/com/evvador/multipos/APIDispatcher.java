/*
 * Dispatches a client's JSON request by its "type" field; only "theme" is handled, and any other
 * type returns null.
 */
package com.evvador.multipos;

import android.content.Context;

import com.evvador.multipos.api.ThemeManager;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

public class APIDispatcher {

    private static String TAG = "APIDispatcher";
    private Context ctx;

    public APIDispatcher(Context ctx) {
        this.ctx = ctx;
    }

    public JSONObject get(WebSocket ws, JSONObject data) throws JSONException {
        final String type = data.getString("type");
        switch (type) {
            case "theme":
                // Tags the socket with device and version first; a missing field throws
                // JSONException before ThemeManager runs.
                ws.setAttachment(new DeviceMultipos(data.getString("device"), data.getString("version")));
                return new ThemeManager(ctx).execute(data);
            default:
                return null;
        }
    }
}
