// Stand-in for the Ingenico PCL SDK's BluetoothService, the relay between the terminal and the
// local PCL socket (127.0.0.1:5184, served by IpThread): started with the PACKAGE_NAME and
// FILE_NAME extras, it runs the link thread that fits the activated companion (Bluetooth address,
// serial device path, else USB) and carries the bytes both ways. The PCL engine that would start
// it and speak through the socket is not rebuilt, so the app itself never starts it.
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothService extends Service {

    private static final String TAG = "PCLSERVICELIB_2.2.02";
    /** Bytes read from the terminal, for the local socket. */
    private static final int MSG_FROM_DEVICE = 4944;
    /** Bytes read from the local socket, for the terminal. */
    private static final int MSG_FROM_IP = 4919;
    /** The local socket's client went away. */
    private static final int MSG_IP_CLOSED = 4920;

    static final Object mBtSocketLock = new Object();
    static final Object mIpOutStreamLock = new Object();
    /** Serial Port Profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    volatile boolean mBtConnected;
    CountDownLatch mLatch;
    IpThread mIpThread;
    IpTxThread mIpTxThread;
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    BluetoothAdapter mBtAdapter;
    String mBtRemoteAddress;
    PclUtilities mPclUtil;

    private BluetoothThread mBtThread;
    private UsbThread mUsbThread;
    private SerialPortThread mSerialPortThread;

    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FROM_DEVICE:
                    if (mIpThread != null) {
                        mIpThread.write((byte[]) msg.obj, msg.arg1);
                    }
                    break;
                case MSG_FROM_IP:
                    IpTxQueue.add(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
                    break;
                case MSG_IP_CLOSED:
                    PclService.PclLog.d(TAG, "BluetoothService: local client closed");
                    break;
            }
        }
    };

    /**
     * Sends what the local socket received on to the terminal.
     */
    class IpTxThread extends Thread {

        private final BlockingQueue<byte[]> queue;
        private volatile boolean running = true;

        IpTxThread(BlockingQueue<byte[]> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            mLatch.countDown();
            while (running) {
                try {
                    writeToDevice(queue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        void cancel() {
            running = false;
            interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mPclUtil == null && intent != null) {
            mPclUtil = new PclUtilities(this, intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("FILE_NAME"));
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            String companion = mPclUtil.getActivatedCompanion();
            if (getBluetoothAddress() != null) {
                mBtThread = new BluetoothThread(this);
                mBtThread.start();
            } else if (companion != null && companion.startsWith("/dev/tty")) {
                mSerialPortThread = new SerialPortThread(this);
                mSerialPortThread.start();
            } else {
                mUsbThread = new UsbThread(this);
                mUsbThread.start();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBtThread != null) {
            mBtThread.cancel();
        }
        if (mSerialPortThread != null) {
            mSerialPortThread.cancel();
        }
        if (mUsbThread != null) {
            mUsbThread.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The activated companion when it is a Bluetooth address, else null.
     */
    String getBluetoothAddress() {
        String companion = mPclUtil.getActivatedCompanion();
        return companion != null && BluetoothAdapter.checkBluetoothAddress(companion) ? companion : null;
    }

    private void writeToDevice(byte[] data) {
        if (mBtThread != null) {
            mBtThread.write(data, data.length);
        } else if (mSerialPortThread != null) {
            mSerialPortThread.write(data, data.length);
        } else if (mUsbThread != null) {
            mUsbThread.write(data, data.length);
        }
    }
}
