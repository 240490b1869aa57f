// Stand-in for the Ingenico PCL SDK's PclUtilities: finds the companions (terminals) the device
// can reach and keeps the activated one, by its Bluetooth address, serial device path or USB
// device name, in the pairing file of the app's files folder. Every bonded Bluetooth device, serial
// port and USB device counts as a companion. IP terminals are not discovered: no network search
// here.
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android_serialport_api.lib.SerialPort;

public class PclUtilities {

    private static final int SERIAL_BAUD_RATE = 115200;

    private final Context context;
    private final File pairingFile;

    public class BluetoothCompanion {

        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }
    }

    public class UsbCompanion {

        private final UsbDevice device;

        UsbCompanion(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getUsbDevice() {
            return device;
        }

        public String getName() {
            return device.getDeviceName();
        }

        public boolean isActivated() {
            return getName().equals(getActivatedCompanion());
        }
    }

    public class SerialPortCompanion {

        private final String path;

        SerialPortCompanion(String path) {
            this.path = path;
        }

        /**
         * Opens the port; null when it cannot be opened.
         */
        public SerialPort getSerialPortDevice() {
            try {
                return new SerialPort(new File(path), SERIAL_BAUD_RATE, 0);
            } catch (IOException | SecurityException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public class IpTerminal {
    }

    /**
     * @param packageName the app whose pairing this is
     * @param fileName    the pairing file, in the app's files folder
     */
    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context.getApplicationContext();
        this.pairingFile = new File(context.getFilesDir(), fileName);
    }

    /**
     * @return 0 once the companion is written to the pairing file, -1 when it cannot be written
     */
    public int ActivateCompanion(String companion) {
        try (Writer writer = new FileWriter(pairingFile)) {
            writer.write(companion);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public String getActivatedCompanion() {
        if (!pairingFile.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(pairingFile))) {
            String companion = reader.readLine();
            return companion == null || companion.isEmpty() ? null : companion;
        } catch (IOException e) {
            return null;
        }
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                companions.add(new BluetoothCompanion(device));
            }
        }
        return companions;
    }

    public Collection<IpTerminal> getIPTerminals() {
        return Collections.emptyList();
    }

    public Iterable<String> getSerialPortDevices() {
        List<String> devices = new ArrayList<>();
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("tty(S|USB|ACM|mxc)\\d+")) {
                    devices.add(file.getPath());
                }
            }
        }
        return devices;
    }

    public SerialPortCompanion getSerialPortCompanion(String device) {
        return device != null && new File(device).exists() ? new SerialPortCompanion(device) : null;
    }

    public Iterable<UsbDevice> getUsbDevices() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(manager.getDeviceList().values());
    }

    public Iterable<UsbCompanion> getUsbCompanions() {
        List<UsbCompanion> companions = new ArrayList<>();
        for (UsbDevice device : getUsbDevices()) {
            companions.add(new UsbCompanion(device));
        }
        return companions;
    }

    public UsbCompanion getUsbCompanion(UsbDevice device) {
        return new UsbCompanion(device);
    }

    public UsbSerialPort getUsbSerialPort(UsbDevice device) {
        return new UsbSerialPort(device);
    }
}
