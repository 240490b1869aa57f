package com.evvador.printing;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.net.Socket;

/**
 * Manages the TCP connection to a network printer: ConnectThread opens the socket, ConnectedThread
 * writes to it. Every change is posted to the PrinterHandler (what=1 state, 4 device name, 5 toast).
 */
public class WiFiService {
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    final PrinterHandler mHandler;
    ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    WiFiService(Context context, PrinterHandler handler) {
        mHandler = handler;
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MobilePrinter.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    ConnectedThread getmConnectedThread() {
        return mConnectedThread;
    }

    synchronized void connect(String host, int port, int timeout) {
        cancelThreads();
        mConnectThread = new ConnectThread(this, host, port, timeout);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    synchronized void connected(Socket socket) {
        cancelThreads();
        mConnectedThread = new ConnectedThread(this, socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(MobilePrinter.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MobilePrinter.DEVICE_NAME, String.valueOf(socket.getInetAddress()));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    void connectionFailed(String reason) {
        synchronized (this) {
            mConnectThread = null;
            setState(STATE_NONE);
        }
        Message msg = mHandler.obtainMessage(MobilePrinter.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", reason);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }
}
