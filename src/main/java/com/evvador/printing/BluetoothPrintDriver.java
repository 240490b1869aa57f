/*
 * Drives a Bluetooth printer over a serial RFCOMM link. OpenPrinter connects to a device address,
 * ImportData queues raw command bytes in a 1 MiB buffer, excute sends the queue in one write and
 * flush, and close tears the link down. OpenPrinter must succeed before excute can send anything.
 * Failures leave a reason in ErrorMessage, and some also show a toast.
 */
package com.evvador.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public class BluetoothPrintDriver {

    public final static int Code128_B = 0x2DC;


    private Context context;

    /**
     * Blocks the calling thread for about 2.2 seconds because of the waits inside SPPClose.
     */
    public void close(){
        SPPClose();
    }

    private BluetoothAdapter myBluetoothAdapter;
    private BluetoothDevice myDevice;

    BluetoothPrintDriver(Context ctx){
        this.context = ctx;
    }

    public static final String ERROR_DEFAULT = "No_Error_Message";
    /**
     * Holds the last failure reason; it is set on errors while opening and is not reset to the
     * default here.
     */
    private String ErrorMessage = ERROR_DEFAULT;

    private OutputStream myOutStream = null;
    private InputStream myInStream = null;
    private BluetoothSocket mySocket = null;

    /**
     * Count of queued bytes in mCmdBuffer, which is also the next write position.
     */
    private int mIndex = 0;
    private byte[] mCmdBuffer = new byte[1024*1024];

    /**
     * Expects a Bluetooth hardware address; getRemoteDevice throws IllegalArgumentException for a
     * malformed one, which is caught below. Returns true only once the socket is connected and
     * both streams are open.
     */
    boolean OpenPrinter(String device) {
        if (device.isEmpty()) {
            ErrorMessage = "There is no available printer";
            Toast.makeText(context, ErrorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null) {
            ErrorMessage = "Bluetooth system error";
            Toast.makeText(context, ErrorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            myDevice = myBluetoothAdapter.getRemoteDevice(device);

            if(myDevice == null) {
                ErrorMessage = "Read Bluetooth device error";
                Toast.makeText(context, ErrorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }

            // SPPOpen shows no toast, so its failure reason is only stored in ErrorMessage.
            boolean bool = SPPOpen(myBluetoothAdapter, myDevice);
            if (!bool) {
                return false;
            }

        } catch (IllegalArgumentException e) {
            Toast.makeText(context, "IllegalArgumentException", Toast.LENGTH_SHORT).show();
            Log.e("OpenPrinter", e.getMessage());
            return false;
        }

        return true;
    }

    private boolean SPPOpen(BluetoothAdapter myBluetoothAdapter, BluetoothDevice myDevice) {
        boolean isOpened;

        this.myBluetoothAdapter = myBluetoothAdapter;
        this.myDevice = myDevice;

        if (!this.myBluetoothAdapter.isEnabled()) {
            ErrorMessage = "Bluetooth adapter is off";
            return false;
        }

        try {
            // Reflection reaches the hidden createRfcommSocket(int) to use RFCOMM channel 1
            // directly instead of a service UUID lookup; all five reflection failures map to the
            // same port error.
            mySocket = (BluetoothSocket) myDevice.getClass().getMethod(
                    "createRfcommSocket", new Class[] { int.class }).invoke(
                    myDevice, 1);
        } catch (SecurityException e1) {
            mySocket = null;
            ErrorMessage = "Bluetooth port error";
            return false;
        } catch (NoSuchMethodException e1) {
            mySocket = null;
            ErrorMessage = "Bluetooth port error";
            return false;
        } catch (IllegalArgumentException e) {
            mySocket = null;
            ErrorMessage = "Bluetooth port error";
            return false;
        } catch (IllegalAccessException e) {
            mySocket = null;
            ErrorMessage = "Bluetooth port error";
            return false;
        } catch (InvocationTargetException e) {
            mySocket = null;
            ErrorMessage = "Bluetooth port error";
            return false;
        }

        try {
            // Blocks until connected or failed; on failure the socket is closed and the exception
            // text becomes the error message.
            mySocket.connect();
        } catch (IOException e) {
            ErrorMessage = e.getLocalizedMessage();
            try {
                mySocket.close();
            } catch (IOException e2) {
            }
            mySocket = null;
            return false;
        }

        // isOpened stays true only if both streams are obtained; if either fails, SPPClose
        // releases everything.
        try {
            myOutStream = mySocket.getOutputStream();
            isOpened = true;
        } catch (IOException e) {
            myOutStream = null;
            isOpened = false;
        }

        try {
            myInStream = mySocket.getInputStream();
        } catch (IOException e) {
            myInStream = null;
            isOpened = false;
        }

        if (!isOpened) {
            SPPClose();
            return false;
        }

        else {
            return true;
        }
    }

    /**
     * Waits 2 seconds before and 0.2 seconds after closing, ignoring interrupts and close errors.
     * Each reference is nulled, so a repeat call only repeats the waits. Always returns true.
     */
    private boolean SPPClose() {

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        if (myOutStream != null) {
            try {
                myOutStream.flush();
            } catch (IOException e) {
            }
            try {
                myOutStream.close();
            } catch (IOException e) {
            }
            myOutStream = null;
        }

        if (myInStream != null) {
            try {
                myInStream.close();
            } catch (IOException e) {
            }
            myInStream = null;
        }

        if (mySocket != null) {
            try {
                mySocket.close();

            } catch (IOException e) {
            }
            mySocket = null;
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        return true;
    }


    /**
     * Appends the first size bytes of buffer. mIndex plus size must stay within 1048576, otherwise
     * an ArrayIndexOutOfBoundsException is thrown after the bytes that fit were copied. Example:
     * 10 bytes then 20 bytes leave mIndex at 30.
     */
    public void ImportData(byte[] buffer, int size) {
        int i;
        for(i=0; i<size; i++) {
            mCmdBuffer[mIndex++] = buffer[i];
        }
    }

    /**
     * Discards queued bytes without sending them.
     */
    public void ClearData() {
        mIndex = 0;

    }

    /**
     * Returns false both when nothing is queued and when writing fails. On failure mIndex is kept,
     * so the next call resends the same bytes. The NullPointerException case covers a printer that
     * was never opened or is already closed.
     */
    public boolean excute() {
        if(mIndex > 0) {

            try {
                myOutStream.write(mCmdBuffer, 0, mIndex);
                myOutStream.flush();
                mIndex = 0;
                return true;
            }catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

}
