/*
 * Drives a USB Bixolon printer. The constructor finds the device by vendor and product id, asks
 * for USB permission, and connects a BixolonPrinter whose messages arrive on mMessageHandler. The
 * handler keeps the volatile mConnected flag in step with connection state messages. Both run()
 * and onClickPrintTest() act only while that flag is true. run() is meant for its own thread,
 * where it cycles through status, thermistor and id queries one second apart until interrupted;
 * the test page prints from an AsyncTask, off the caller's thread.
 */
package com.evvador.utility;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.printer.BixolonPrinter;

import java.util.HashMap;
import java.util.Iterator;

public class NCRPRinter implements Runnable
{
    private Context ctx;
    private UsbDevice ncrDevice;
    private final String TAG = "PrinterTest";
    private BixolonPrinter mBxlPrinter;
    private final int PRODUCT_ID_SPP_100 = 59;
    private final int VENDOR_ID_BIXILON = 5380;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Written by the handler on the thread that created it and read by the polling thread in
     * run(), hence volatile, so each loop pass sees the latest value.
     */
    private volatile boolean mConnected = false;
    /**
     * Created by a field initializer, so it exists before the constructor hands it to
     * BixolonPrinter and binds to the Looper of the thread constructing this object; that thread
     * must have a Looper or the no-argument Handler constructor throws.
     */
    private Handler mMessageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg == null)
            {
                Log.e(TAG, "Null msg value passed into handler");
                return;
            }
            // In the cases below, what 1 carries a connection state in arg1, and what 2 carries a
            // status reply in arg1 with status bits in arg2; other codes are ignored.
            switch (msg.what)
            {
                // state change
                case 1:
                    // Only arg1 2 marks the printer connected; 1 and 0 clear the flag, and any
                    // other value leaves it as it was.
                    switch (msg.arg1)
                    {
                        case 2:
                            mConnected = true;
                            break;
                        case 1:
                            mConnected = false;
                            break;
                        case 0:
                            mConnected = false;
                            break;
                    }
                    break;

                // status read
                case 2:
                    switch (msg.arg1)
                    {
                        case 2:
                            StringBuffer status = new StringBuffer();
                            status.append("Status: ");
                            // arg2 0 reads as NORMAL; otherwise each test below appends its label,
                            // and the two-bit masks need both bits set, so arg2 12 appends
                            // COVER_OPEN, PAPER_FED and PAPER_NEAR_END, while arg2 96 appends
                            // ERROR_OCCURRED, PAPER_EMPTY and PRINTING_STOPPED.
                            if (msg.arg2 == 0)
                                status.append("NORMAL ");
                            else
                            {
                                if ((msg.arg2 & 4) == 4)
                                    status.append("COVER_OPEN ");
                                if ((msg.arg2 & 0x40) == 64)
                                    status.append("ERROR_OCCURRED ");
                                if ((msg.arg2 & 8) == 8)
                                    status.append("PAPER_FED ");
                                if ((msg.arg2 & 0xc) == 12)
                                    status.append("PAPER_NEAR_END ");
                                if ((msg.arg2 & 0x60) == 96)
                                    status.append("PAPER_EMPTY ");
                                if ((msg.arg2 & 0x20) == 32)
                                    status.append("PRINTING_STOPPED ");
                            }
                            break;
                    }
                    break;
            }
        }
    };

    public NCRPRinter(Context c)
    {
        ctx = c;
        // getUsbDevice registers the permission receiver, requests permission and returns the
        // first matching device, or null when none is attached.
        ncrDevice = getUsbDevice(VENDOR_ID_BIXILON, PRODUCT_ID_SPP_100);
        // mMessageHandler is passed here; its state messages are what set and clear mConnected.
        mBxlPrinter = new BixolonPrinter(ctx, mMessageHandler, null);
        mBxlPrinter.connect(ncrDevice);
    }

    /**
     * Never returns on its own: an interrupt during any of the three one-second sleeps ends it, so
     * a full cycle while connected takes about three seconds.
     */
    @Override
    public void run()
    {
        // While disconnected the loop only re-reads mConnected, so polling resumes as soon as the
        // handler sets it.
        while (true)
        {
            if (mConnected)
            {
                mBxlPrinter.getStatus();
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                    return;
                }

                mBxlPrinter.getTphThermistorStatus();
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    return;
                }

                mBxlPrinter.getPrinterId(65);
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    /**
     * Does nothing while disconnected; each call builds a new task because an AsyncTask instance
     * can be executed only once.
     */
    public void onClickPrintTest()
    {
        if (mConnected)
        {
            PrintTestPageAsyncTask task = new PrintTestPageAsyncTask();
            task.execute();
        }
    }

    /**
     * Registers mUsbReceiver for the permission broadcast on every call, then scans attached
     * devices and returns the first whose product and vendor ids both match, after sending it a
     * permission request; if none match it returns null without requesting anything.
     */
    public UsbDevice getUsbDevice(int vendorId, int productId)
    {
        UsbManager mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        ctx.registerReceiver(mUsbReceiver, filter);

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;

        while (deviceIterator.hasNext())
        {
            device = deviceIterator.next();
            if (productId == device.getProductId() && vendorId == device.getVendorId())
            {
                mUsbManager.requestPermission(device, mPermissionIntent);
                return device;
            }
        }

        return null;
    }

    public UsbDevice getUsbDevice() { return ncrDevice; }
    public BixolonPrinter getDevice()
    {
        return mBxlPrinter;
    }
    /**
     * Receives the answer to the request sent by getUsbDevice, matched by the
     * ACTION_USB_PERMISSION action; the grant flag defaults to false when absent.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean UsbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
            }
        }
    };

    /**
     * Prints the fixed test pattern off the UI thread, one printText call per line; the lifecycle
     * overrides only delegate to AsyncTask.
     */
    private class PrintTestPageAsyncTask extends AsyncTask<Object, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Object... arg0)
        {
            PrintString("\n");
            PrintString(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");
            // A ruler: after a leading space the digits number thirty columns, so the printed
            // width can be checked against it.
            PrintString(" 123456789012345678901234567890\n");
            PrintString(" ABCDEFGHIJKLMNOPQRSTUVWXYZ####\n");
            PrintString(" abcdefghijklmnopqrstuvwxyz####\n");
            PrintString("                               \n");
            PrintString("    N    N    CCCCC   RRRRR    \n");
            PrintString("    N N  N   C        R   R    \n");
            PrintString("    N  N N   C        RRRRR    \n");
            PrintString("    N   NN   C        R  R     \n");
            PrintString("    N    N    CCCCC   R   R    \n");
            PrintString("                               \n");
            PrintString(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");


            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }

        private void PrintString(String textToPrint)
        {
            mBxlPrinter.printText(textToPrint, 0, 0, 0, false);
        }
    }
}
