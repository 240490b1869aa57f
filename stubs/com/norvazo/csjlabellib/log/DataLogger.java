// Stand-in for the Citizen CSJ label library's DataLogger (not served by any registry): writes
// what was sent to the printer to the Android log.
package com.norvazo.csjlabellib.log;

import android.util.Log;

public class DataLogger {
    private final String tag;

    public DataLogger(String tag) {
        this.tag = tag;
    }

    public void write(byte[] data) {
        if (data == null) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        Log.v(tag, "sent " + data.length + " bytes: " + hex);
    }
}
