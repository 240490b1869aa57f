package com.evvador.printing;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Holds a connection with a remote device and handles outgoing transmissions.
 */
class ConnectedThread extends Thread {
    private static final String TAG = "ConnectedThread";

    private final Socket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private WiFiService service;

    ConnectedThread(WiFiService service, Socket socket) {
        // If the streams cannot be obtained they stay null; write() then only logs the resulting
        // exception.
        this.service = service;
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the socket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("WiFiService", "temp sockets not created", e);
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    /**
     * Intentionally empty: nothing is read, and writes run on the caller's thread through write().
     */
    public void run() {
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    void write(byte[] buffer) {
        try {
            mmOutStream.write(buffer);

            // 8: finalize message, 3: write message
            if(service.mHandler.isFinalize()) {
                service.mHandler.obtainMessage(8, -1, -1, buffer).sendToTarget();
            }
            else {
                // Share the sent message with the UI activity
                service.mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();

            }
        } catch (IOException e) {
            Log.e(TAG, "IOException during write", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception during write", e);
        }
    }

    void cancel() {
        try {
            // Flushes pending output before both directions are shut down and the socket is
            // closed.
            mmOutStream.flush();
            mmSocket.shutdownInput();
            mmSocket.shutdownOutput();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        } finally {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
