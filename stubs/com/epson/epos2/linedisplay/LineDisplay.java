// Stand-in for the Epson ePOS2 SDK's LineDisplay, in place of an Epson customer display: nothing
// is reached over the network or Bluetooth. It keeps the queued text in a grid of rows, logs the
// rows on sendData and answers the listener with code 0 (done); a call out of order (send before
// connect) throws Epos2Exception.
package com.epson.epos2.linedisplay;

import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

public class LineDisplay {

    private static final String TAG = "LineDisplay";

    private final int model;
    private final List<StringBuilder> rows = new ArrayList<>();
    private int row;
    private ReceiveListener listener;
    private String target;

    public LineDisplay(int model, Context context) {
        this.model = model;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void addInitialize() {
        rows.clear();
        row = 0;
    }

    /**
     * Positions count from 1; only the row is kept, text is appended to it.
     */
    public void addSetCursorPosition(int x, int y) {
        row = y - 1;
    }

    public void addText(String text) {
        while (rows.size() <= row) {
            rows.add(new StringBuilder());
        }
        rows.get(row).append(text);
    }

    public void clearCommandBuffer() {
        rows.clear();
        row = 0;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (this.target != null) {
            throw new Epos2Exception("already connected to " + this.target);
        }
        this.target = target;
    }

    public void disconnect() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception("not connected");
        }
        target = null;
    }

    public String getStatus() {
        return "model " + model + (target == null ? ", not connected" : ", connected to " + target);
    }

    public void sendData() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception("not connected");
        }
        for (StringBuilder text : rows) {
            Log.i(TAG, target + " shows: " + text);
        }
        rows.clear();
        if (listener != null) {
            listener.onDispReceive(this, 0);
        }
    }
}
