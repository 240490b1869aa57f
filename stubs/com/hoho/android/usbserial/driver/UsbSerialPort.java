// Stand-in for usb-serial-for-android's UsbSerialPort (not served by any registry). A device:
// it moves raw bytes over the bulk IN/OUT endpoints of the device's first interface that has
// both; no line settings are sent.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    public UsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < mDevice.getInterfaceCount() && mInterface == null; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
                }
            }
            if (in != null && out != null) {
                if (!connection.claimInterface(intf, true)) {
                    throw new IOException("cannot claim interface " + i);
                }
                mInterface = intf;
                mReadEndpoint = in;
                mWriteEndpoint = out;
            }
        }
        if (mInterface == null) {
            throw new IOException("no bulk in/out interface on " + mDevice.getDeviceName());
        }
        mConnection = connection;
    }

    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("port not open");
        }
        mConnection.releaseInterface(mInterface);
        mConnection = null;
        mInterface = null;
    }

    /** Returns the number of bytes read, 0 when nothing came within timeoutMillis. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (mConnection == null) {
            throw new IOException("port not open");
        }
        int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(n, 0);
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (mConnection == null) {
            throw new IOException("port not open");
        }
        int n = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("write failed");
        }
        return n;
    }
}
