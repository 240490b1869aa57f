// Stand-in for the Citizen CSJ label library's PrinterConnection (not served by any registry):
// a raw byte link to the label printer over TCP, Bluetooth (serial profile) or USB (bulk OUT).
// The status is the last byte the printer sent back, if any; no status request is sent.
package com.norvazo.csjlabellib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.csjlabellib.exception.PrinterException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

class PrinterConnection {
    private static final int ERROR_CLASS_OPEN = 108;
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Closeable link;
    private InputStream in;
    private OutputStream out;
    private UsbDeviceConnection usb;
    private UsbEndpoint usbOut;
    private int status;
    private String lastError = "";

    int openTcp(String host, int port, int timeout) throws PrinterException {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            link = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            throw failed(e.toString());
        }
    }

    int openBluetooth(String address, boolean insecure, int timeout) throws PrinterException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw failed("no Bluetooth adapter");
        }
        try {
            BluetoothSocket socket = insecure
                    ? adapter.getRemoteDevice(address).createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)
                    : adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            link = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            throw failed(e.toString());
        }
    }

    /** Opens the given device, or the first one attached when device is null. */
    int openUsb(Context context, UsbDevice device) throws PrinterException {
        if (context == null) {
            throw failed("no context (setContext was not called)");
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (device == null && manager != null && !manager.getDeviceList().isEmpty()) {
            device = manager.getDeviceList().values().iterator().next();
        }
        if (device == null || device.getInterfaceCount() == 0) {
            throw failed("no USB printer");
        }
        UsbInterface intf = device.getInterface(0);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbOut = ep;
            }
        }
        usb = manager.openDevice(device);
        if (usb == null || usbOut == null || !usb.claimInterface(intf, true)) {
            close();
            throw failed("cannot open USB printer " + device.getDeviceName());
        }
        return 0;
    }

    int close() {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            lastError = e.toString();
        }
        if (usb != null) {
            usb.close();
        }
        link = null;
        in = null;
        out = null;
        usb = null;
        usbOut = null;
        return 0;
    }

    int send(byte[] data) throws PrinterException {
        try {
            if (out != null) {
                out.write(data);
                out.flush();
                return 0;
            }
            if (usb != null) {
                return usb.bulkTransfer(usbOut, data, data.length, 5000) < 0 ? 1102 : 0;
            }
            return 1002;
        } catch (IOException e) {
            lastError = e.toString();
            throw new PrinterException(ERROR_CLASS_OPEN, 0, lastError);
        }
    }

    /** Reads what the printer sent back since the last check; its last byte is the status. */
    int checkStatus() {
        if (link == null && usb == null) {
            return 1002;
        }
        try {
            while (in != null && in.available() > 0) {
                status = in.read() & 0xFF;
            }
            return 0;
        } catch (IOException e) {
            lastError = e.toString();
            return 1102;
        }
    }

    int getStatus() {
        return status;
    }

    int getLastErrorDetail(String[] detail) {
        detail[0] = lastError;
        return 0;
    }

    private PrinterException failed(String message) {
        lastError = message;
        return new PrinterException(ERROR_CLASS_OPEN, 0, message);
    }
}
