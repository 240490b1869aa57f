/*
 * Bridges a plugged serial-port companion to the BluetoothService threads. run() loops through
 * five phases: it waits for an activated companion name and then for a plugged device path that
 * prefixes it, and opens the port through PclUtilities. It then starts IpThread and IpTxThread and
 * polls the port, handing each chunk read to the service's update handler. Other threads send data
 * through write(), which shares mSerialPortLock with closeSerialPort(). cancel() stops the loop
 * from outside, and any read failure sends the loop back to phase 1 while the thread is still
 * running.
 */
package com.alnolix.pclservice;

import android.os.Message;

import android_serialport_api.lib.SerialPort;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class SerialPortThread extends Thread {

    /* SERIALPORT */
    private static final String TAG = "PCLSERVICELIB_2.2.02";
    /**
     * Static, so it is shared by every instance; write and closeSerialPort both hold it, so a
     * write sees either the open device or null, never one half-closed.
     */
    static final Object mSerialPortLock = new Object();
    /**
     * Device path picked in phase 2 and used by connect(); closeSerialPort resets it to null.
     */
    private String mFileDevice = null;
    private PclUtilities.SerialPortCompanion mSerialPortCompanion = null;
    private SerialPort mSerialPortDevice;

    /**
     * Set by connect() and cleared by closeSerialPort(); the phase 5 read loop runs only while it
     * is true.
     */
    private boolean mSerialPortConnected;
    /**
     * Set true when run starts and false only by cancel(); every wait loop in run rechecks it.
     */
    private boolean mThreadRunning;

    private String mActivatedCompanion;

    private final BluetoothService bluetoothService;

    public SerialPortThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * Asks PclUtilities for the companion bound to mFileDevice; a null answer means failure, and
     * run then waits one second and starts again from phase 1.
     */
    private boolean connect() {
        boolean res = false;
        mSerialPortConnected = false;
        mSerialPortCompanion = bluetoothService.mPclUtil.getSerialPortCompanion(mFileDevice);
        if (mSerialPortCompanion != null) {
            PclService.PclLog.d(TAG, "SerialPortThread: connection sucess to " + mSerialPortCompanion.toString());
            mSerialPortDevice = mSerialPortCompanion.getSerialPortDevice();
            res = true;
            mSerialPortConnected = true;
        }
        return res;
    }

    private void manageConnectedSocket() {
        // await below returns only after two countDown calls on this latch; the two helper threads
        // are started in between.
        bluetoothService.mLatch = new CountDownLatch(2);

        // receiving SerialPort data thread started
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();

        // sending IP data thread started
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        try {
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            // An interrupt here is only printed and the method goes on as if the threads were
            // running.
            e.printStackTrace();
        }
        PclService.PclLog.d(TAG, "SerialPortThread: manageConnectedSocket Threads running");
    }

    /**
     * Cancels the transmit thread before the receive thread, skipping any that is null or already
     * finished.
     */
    private void manageDisconnectedSocket() {
        if ((bluetoothService.mIpTxThread != null) && (bluetoothService.mIpTxThread.isAlive()))
            bluetoothService.mIpTxThread.cancel();
        if ((bluetoothService.mIpThread != null) && (bluetoothService.mIpThread.isAlive()))
            bluetoothService.mIpThread.cancel();
    }

    /**
     * The flag is cleared first so no loop starts a new phase, the port is closed so a pending
     * read fails, and the interrupt wakes any sleep; the sleeps in phases 1 and 2 swallow it, and
     * their loop conditions then see the cleared flag.
     */
    void cancel() {
        PclService.PclLog.d(TAG, "SerialPortThread: Cancelling...");
        mThreadRunning = false;
        closeSerialPort();
        this.interrupt();
    }

    /**
     * Device, companion and path are cleared under the lock so write() cannot use a device being
     * closed; clearing mSerialPortConnected ends the phase 5 loop.
     */
    public void closeSerialPort() {
        PclService.PclLog.w(TAG, "SerialPortThread: closeSerialPort");
        synchronized (mSerialPortLock) {
            if (mSerialPortDevice != null) {
                mSerialPortDevice.close();
                mSerialPortDevice = null;
            }
            mSerialPortCompanion = null;
            mFileDevice = null;
        }
        mSerialPortConnected = false;
    }

    @Override
    public void run() {
        PclService.PclLog.d(TAG, "SerialPortThread: Started");
        int len = 0;
        Boolean threadIsAlive = false;
        mThreadRunning = true;

        while(mThreadRunning) {

            // Phase 1 - Wait for an activated companion to be present
            do {
                // Polled once a second until a name is returned or the thread is cancelled.
                mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
                if (mActivatedCompanion == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while ((mThreadRunning) && (mActivatedCompanion == null));  // loop until an activated companion is defined or the thread ends

            // carry on only if the thread has not been canceled
            if (mThreadRunning == true) {
                PclService.PclLog.i(TAG, "SerialPortThread: Activated companion = " + mActivatedCompanion);
            } else {
                break; // exit forever
            }

            // Phase 2 - get the Companion correspondent FileDevice
            boolean companionConnected = false;

            // A device matches when the activated companion string starts with its path, e.g.
            // device "A" matches companion "AB"; the first match in list order wins and the list
            // is fetched again on each one-second retry.
            do {
                // Look for Activated Companion
                for (String fileDevice : bluetoothService.mPclUtil.getSerialPortDevices()) {
                    if (mActivatedCompanion.startsWith(fileDevice)) {
                        mFileDevice = fileDevice;
                        companionConnected = true;
                        break;
                    }
                }

                // Activated companion not found, wait and loop
                if (companionConnected == false) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while ((mThreadRunning) && (!companionConnected));

            // carry on only if the thread has not been canceled
            if (mThreadRunning == true) {
                // the Activated Companion has been found in the list of plugged Companions
                PclService.PclLog.w(TAG, "SerialPortThread: Activated companion is plugged!");
            } else {
                break; // exit forever
            }

            // Phase 3 - connect to the Companion correspondent FileDevice
            if (! connect()){
                PclService.PclLog.e(TAG, "SerialPortThread: connect failed!");
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(TAG, "SerialPortThread: Interrupted");
                    break;
                }
                continue;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Phase 4 - If the thread is still running, create and start the TX/RX Threads
            if (mThreadRunning) {
                manageConnectedSocket();
            } else {
                PclService.PclLog.d(TAG, "SerialPortThread: Cancelled");
            }

            // One buffer reused for every read, so a single read returns at most 8192 bytes.
            byte[] buffer = new byte[8192];
            // Phase 5 - data catching in a loop
            while (mThreadRunning && mSerialPortConnected) {
                Arrays.fill(buffer, (byte) 0);
                try {
                    // Read data from the SerialPort
                    String logMessage = "SerialPortThread: read %d bytes";
                    // Reading only what available() reports keeps read from blocking; with nothing
                    // pending the loop sleeps 50 ms and polls again.
                    len = mSerialPortDevice.getInputStream().available();
                    if (len > 0) {
                        len = mSerialPortDevice.getInputStream().read(buffer, 0, len);
                        PclService.PclLog.d(TAG, logMessage, len);
                    }
                    else{
                        Thread.sleep(50);
                        continue;
                    }
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "SerialPortThread: read IOException (serial port closed)");
                    closeSerialPort();
                    manageDisconnectedSocket();
                    break;
                } catch (NullPointerException e) {
                    PclService.PclLog.d(TAG, "SerialPortThread: read NullPointerException (serial port closed)");
                    closeSerialPort();
                    manageDisconnectedSocket();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    closeSerialPort();
                    manageDisconnectedSocket();
                    break;
                }

                // Pass the received data to the update handler
                if (len > 0) {
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944,
                            len, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }

            // Reached when the port is disconnected or the thread is cancelled; the outer loop
            // then either ends or waits for a companion again.
            PclService.PclLog.w(TAG, "SerialPortThread: After Running && Connected");

        }

        // close the serial port
        closeSerialPort();

        // cancel the threads related to this socket
        manageDisconnectedSocket();

        // end
        PclService.PclLog.d(TAG, "SerialPortThread: Ended");
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     * @param len The number of bytes to write
     */
    public void write(byte[] buffer, int len) {
        // With no open device the NullPointerException is caught, so writes made while
        // disconnected are dropped; write errors are only logged and never reported to the caller.
        synchronized (mSerialPortLock) {
            try {
                mSerialPortDevice.getOutputStream().write(buffer, 0, len);
                PclService.PclLog.d(TAG, "SerialPortThread: write %d bytes", len);
            } catch (IOException e) {
                PclService.PclLog.w(TAG, "SerialPortThread: write IOException (stream closed)");
            } catch (NullPointerException e) {
                PclService.PclLog.w(TAG, "SerialPortThread: write NullPointerException (stream closed)");
            }
        }
    }
}
