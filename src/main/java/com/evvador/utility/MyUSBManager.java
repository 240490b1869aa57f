/*
 * Lists attached USB devices and runs a callback once USB permission is granted. The constructor
 * takes one snapshot of the device map and builds two lists in the same order: the devices and
 * their "vendorId/productId" labels. search finds a device in that snapshot by label. mUsbReceiver
 * reacts to permission broadcasts by calling callable.
 */
package com.evvador.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class MyUSBManager {
    public static final String TAG = "MyUSBManager";
    /**
     * Filled once at construction; devices attached later are absent until a new instance is made.
     */
    public HashMap<String, UsbDevice> hashmap;
    public ArrayList<UsbDevice> arrayListDevice;
    /**
     * Holds labels at the same index as arrayListDevice; vendor 1234 with product 5678 is labelled
     * "1234/5678", in decimal.
     */
    public ArrayList<String> arrayListName;
    public UsbManager service;

    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Must be set before a permission grant arrives, since the receiver calls it.
     */
    public Callable<Void> callable ;

    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); //Get the usb device
                    // A missing extra counts as denied, so the callback runs only on an explicit
                    // grant.
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission) {
                        try {
                            // Any exception from the callback is logged, including the one
                            // thrown when callable was never set.
                            callable.call();
                        } catch (Exception e) {
                            Log.e(TAG, "USB permission callback failed", e);
                        }
                    }
                }
            }
        }
    };

    public MyUSBManager(Context ctx) {
        service = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        hashmap = service.getDeviceList();
        arrayListDevice = new ArrayList<>();
        arrayListName = new ArrayList<>();
        Iterator<UsbDevice> deviceIterator = hashmap.values().iterator();
        while (deviceIterator.hasNext())
        {
            UsbDevice usbdevice = deviceIterator.next();
            arrayListDevice.add(usbdevice);
            arrayListName.add(usbdevice.getVendorId() + "/" + usbdevice.getProductId());
        }
    }

    public UsbDevice search(String id) {
        for (UsbDevice usbDevice : hashmap.values()) {
            // id must be non-null; the method returns the first match in map iteration order, or
            // null.
            if(id.equals(usbDevice.getVendorId() + "/" + usbDevice.getProductId())) {
                return usbDevice;
            }
        }
        return null;
    }
}
