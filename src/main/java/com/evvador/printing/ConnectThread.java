/*
 * Opens a TCP connection to a host and port on its own thread and, on success, hands the socket to
 * WiFiService while clearing the service's mConnectThread. Lookup, connect and argument failures
 * are reported through connectionFailed. cancel, called from another thread, marks the thread
 * cancelled and closes the socket, which also stops a handoff that has not happened yet.
 */
package com.evvador.printing;

import com.evvador.utility.AppSingleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

class ConnectThread extends Thread {
    public static final String TAG = "ConnectThread";

    private final Socket mmSocket;
    private final String mmHost;
    private final int mmPort;
    private final WiFiService service;
    /**
     * Milliseconds passed to Socket.connect; 0 means wait without limit, and a negative value ends
     * in the IllegalArgumentException branch.
     */
    private int mmTimeout;
    /**
     * Volatile because cancel() sets it from another thread while run() reads it.
     */
    private volatile boolean mmCancelled;

    ConnectThread(WiFiService service, String host, int port, int timeout) {
        this.service = service;
        mmHost = host;
        mmPort = port;
        mmTimeout = timeout;
        mmSocket = new Socket();
    }

    public void run() {
        setName("ConnectThread" + mmHost);

        try {
            // The name lookup happens here, before and outside the connect timeout.
            SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(mmHost) , mmPort);
            mmSocket.connect(socketAddress, mmTimeout);
        } catch (UnknownHostException e) {
            service.connectionFailed("The address lookup fails");
            return;
        } catch (IOException e) {
            try {
                mmSocket.close();
            } catch (IOException e2) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"unable to close() " + mmSocket.getInetAddress() + " socket during connection failure");
            }
            // A connect aborted by cancel() is not reported: the service has moved on.
            if (!mmCancelled)
                service.connectionFailed("The socket is already connected or an error occurs while connecting");
            return;
        } catch (IllegalArgumentException e) {
            service.connectionFailed("The given SocketAddress is invalid or not supported or the timeout value is negative");
            return;
        }

        // Reset the ConnectThread because we're done
        synchronized (service) {
            if (mmCancelled)
                return;
            service.mConnectThread = null;

            // Start the connected thread
            service.connected(mmSocket);
        }
    }

    void cancel() {
        mmCancelled = true;
        try {
            if(mmSocket != null && !mmSocket.isClosed()) {
                try {
                    if (mmSocket.isConnected()) {
                        mmSocket.shutdownOutput();
                        mmSocket.shutdownInput();
                    }
                } finally {
                    // Closing also aborts a connect that is still pending on the run thread.
                    mmSocket.close();
                }
            }
        } catch (IOException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"close() of connect " + mmSocket.getInetAddress() + " socket failed");
        }
    }
}
