/*
 * Wraps one configured printer (a MyPrinter record) and routes connect, send and disconnect calls
 * to the transport chosen by its model and its connection string. The transports are the Bluetooth
 * driver, a Wi-Fi socket through MobilePrinter, the Albert printer, NCR, the SUNMI service, serial
 * ports, USB host bulk transfer or the Ingenico iPOS terminal. mConnect opens the transport and
 * then runs the caller's Runnable, which for Wi-Fi and USB happens only after an asynchronous
 * open, so sending can start from that Runnable. sendBytes relies on the stream, connection or
 * driver state that mConnect left behind. For iPOS it gathers bytes in a list that init() must
 * have created first.
 */
package com.evvador.printing;

import RalveRo.RS232;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;
import android.serialport.SerialPort;
import android.util.Log;
import android.widget.Toast;

import com.norvazo.sdk.labelprint.LabelPrinter;
import com.evvador.R;
import com.evvador.activities.SplashActivity;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.OrderPrepare;
import com.evvador.dialogs.AlertView;
import com.evvador.epson.EpsonDisplay2;
import com.evvador.ingenico.IngenicoIPOS;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyUSBManager;
import com.sunmi.SunmiPOSService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("deprecation")
public class DevicePrinter implements Cloneable {
    public static final String TAG = "DevicePrinter";
    public static final double COEFF = 2;
    public MyPrinter device;
    protected Context context;
    public OutputStream mOutputStream;
    public LabelPrinter labelPrinter;
    protected DevicePrinter object;
    public MobilePrinter wfPrinter;
    public AlbertPrinter albertPrinter;
    /**
     * Open USB connection from mConnect's USB_Host branch; it is null until then, and sendBytes
     * skips USB writes while it is null.
     */
    private UsbDeviceConnection usbStream;
    /**
     * Interface 0 of the USB device, claimed on usbStream; its endpoint 0 receives every USB bulk
     * write.
     */
    private UsbInterface intf;
    public BluetoothPrintDriver btPrintDriver;
    public EpsonDisplay2 epsonDisplay;
    private List<OrderPrepare> cancellations, preparations;
    /**
     * Bytes for the iPOS terminal gathered across sendBytes calls; only init() creates it, so it
     * is null before that.
     */
    private List<Byte> bytesArray;
    /**
     * Finds attached USB devices by address; mConnect replaces it with a fresh instance when it
     * has to ask for USB permission.
     */
    private MyUSBManager usbManager;

    /** Enum */
    public enum ConnectionMode {
        WiFi_Ethernet,
        Bluetooth,
        Poslab_COM1,
        Poslab_COM2,
        Freescale_COM1,
        USB_Host,
        NCR_Printer,
        SUNMI_Printer,
        SUNMI_COM_Printer,
        Albert_Printer,
        IPOS_Ingenico,
        Select_Connection
    }
    public enum DeviceModel { Default, Epson_TM_M30, Citizen_Label }
    public enum DeviceType { Ticket, Prepare, Ingenico }
    public enum DeviceFields {name, width, address, mode, rubrics, types, permConn, model, baudrate}

    /**
     * Must run before any iPOS sendBytes call, because that branch appends to bytesArray; calling
     * it again discards the bytes gathered so far.
     */
    public void init() {
        bytesArray = new ArrayList<>();
    }

    /**
     * The Bluetooth, Wi-Fi and Albert helpers are created for every printer whatever its mode;
     * only the Epson M30 model also gets a display helper bound to the application context.
     */
    public DevicePrinter(Context context, MyPrinter devicePrinter, MyUSBManager usbManager) {
        this.device = devicePrinter;
        this.context = context;
        this.usbManager = usbManager;
        this.btPrintDriver = new BluetoothPrintDriver(context);
        this.wfPrinter = new MobilePrinter(context);
        albertPrinter = new AlbertPrinter(context, devicePrinter.address);

        // INITIALISATION MODEL : EPSON M30
        if (devicePrinter.model.equals(DeviceModel.Epson_TM_M30.toString())) {
            epsonDisplay = new EpsonDisplay2(context.getApplicationContext(), devicePrinter.address, devicePrinter.connection);

        }
    }

    /**
     * Shallow copy from Object.clone: the copy shares the same drivers, streams and lists as this
     * instance.
     */
    @Override
    public DevicePrinter clone() throws CloneNotSupportedException {
        return (DevicePrinter) super.clone();
    }

    public List<OrderPrepare> getCancellations() {
        return cancellations;
    }

    public void setCancellations(List<OrderPrepare> cancellations) {
        this.cancellations = cancellations;
    }

    public List<OrderPrepare> getPreparations() {
        return preparations;
    }

    public void setPreparations(List<OrderPrepare> preparations) {
        this.preparations = preparations;
    }

    /**
     * Picks the transport in the same order as mConnect: the Citizen label model first, then
     * Bluetooth, then the connection string. The serial, USB, SUNMI and iPOS modes reach no
     * branch, and the NCR branch does nothing.
     */
    public void disconnect() {
        if(context.getResources().getBoolean(R.bool.debug_mode)) {
            Log.e(TAG, "disconnect is called");
            Log.e(TAG, "device = " + device.connection);
        }
        if(device.model.equals(DeviceModel.Citizen_Label.toString())) {
            if(labelPrinter != null) {
                labelPrinter.disconnect();
            }
        }
        else if (device.isBluetoothDevice()) {
            btPrintDriver.ClearData();
            btPrintDriver.close();
        } else if (device.connection.equals(ConnectionMode.WiFi_Ethernet.toString())) {
            wfPrinter.disconnect();
        } else if (device.connection.equals(ConnectionMode.Albert_Printer.toString())) {
            if(albertPrinter != null)
                albertPrinter.disconnect();
        } else if (device.connection.equals(ConnectionMode.NCR_Printer.toString())) {

        }
    }

    // execute DirectIo with params for Ingenico
    public void sendBytes(byte[] data) {
        // Non-final chunk: for iPOS it is only buffered, and for Wi-Fi and NCR the flag passed on
        // is false.
        sendBytes(data, false);
    }

    /**
     * finalize marks the last chunk of a job. For iPOS it sends everything buffered, for Wi-Fi and
     * NCR it is passed on to the driver, and the other modes ignore it.
     */
    public void sendBytes(byte[] data, boolean finalize) {
        if(device.connection.equals(ConnectionMode.IPOS_Ingenico.toString())) {
            for(byte b : data)
                bytesArray.add(b);
            if(finalize) {
                // Copies the boxed Byte list into a primitive array. For example, buffered calls
                // of 10, 20 and 5 bytes give one 35-byte array, sent as a single Base64 string
                // with no line breaks.
                byte[] tab = new byte[bytesArray.size()];
                int i=0;
                for(Byte b : bytesArray) {
                    tab[i] = b;
                    i++;
                }
                IngenicoIPOS.printTicket(context, android.util.Base64.encodeToString(tab, android.util.Base64.NO_WRAP));
            }
        } else {
            if (device.isBluetoothDevice()) {
                btPrintDriver.ImportData(data, data.length);
                // A failed send reopens the printer and resends this chunk once. ClearData runs
                // either way, so the driver holds one chunk at a time.
                if(!btPrintDriver.excute()) {
                    if(btPrintDriver.OpenPrinter(device.address)) {
                        btPrintDriver.ClearData();
                        btPrintDriver.ImportData(data, data.length);
                        btPrintDriver.excute();
                    }
                }
                btPrintDriver.ClearData();
            } else if (device.connection.equals(ConnectionMode.WiFi_Ethernet.toString())) {
                // MobilePrinter drops the data unless its Wi-Fi service is connected, and it
                // stores finalize on its handler.
                wfPrinter.executeDirectIo(data, finalize);
            } else if (device.connection.equals(ConnectionMode.NCR_Printer.toString())) {
                // NCR output goes through the device held in SplashActivity.NCRPRinter, which must
                // already exist when this runs.
                SplashActivity.NCRPRinter.getDevice().executeDirectIo(data, finalize);
            } else if (device.connection.equals(ConnectionMode.SUNMI_Printer.toString())) {
                try {
                    // Raw bytes go to the SUNMI print service; a RemoteException is only logged,
                    // and the chunk is lost.
                    SunmiPOSService.getInstance().getWoyouService().sendRAWData(data, null);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException " + e.getMessage());
                }
            } else if (device.connection.equals(ConnectionMode.Albert_Printer.toString())) {
                // Below KitKat the Albert chunk is skipped without any log.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    albertPrinter.print(data);
            } else if (device.connection.equals(ConnectionMode.Poslab_COM1.toString())
                    || device.connection.equals(ConnectionMode.Poslab_COM2.toString())
                    || device.connection.equals(ConnectionMode.Freescale_COM1.toString())
                    || device.connection.equals(ConnectionMode.SUNMI_COM_Printer.toString())) {
                try {
                    // mOutputStream is set by mConnect's serial branches; if it is null or the
                    // write fails, the exception is swallowed and the chunk is dropped.
                    mOutputStream.write(data);
                } catch (IOException | NullPointerException e) {}
            } else if (usbStream != null && device.connection.equals(ConnectionMode.USB_Host.toString())) {
                // Bulk transfer to the first endpoint of the claimed interface with timeout 0,
                // which waits without limit; the usbStream check stops writes made before a USB
                // connection exists.
                usbStream.bulkTransfer(intf.getEndpoint(0), data, data.length, 0);
            }
        }
    }

    /**
     * Asks the label printer for its status. A nonzero printerCheck result is shown as an error;
     * otherwise each status flag becomes one line of value, tab and label in a dialog.
     */
    private void statusCitizenLabel(LabelPrinter labelPrinter) {
        int result = labelPrinter.printerCheck();
        if(result != 0) {
            AlertView.showAlert("ERRROR", "Send Error : " + Integer.toString(result), context, null);
        } else {
            String message = "";
            message += Integer.toString(labelPrinter.getCommandInterpreterInAction())+":\tCommand interpreter in action\r\n";
            message += Integer.toString(labelPrinter.getPaperError())+":\tPaper error\r\n";
            message += Integer.toString(labelPrinter.getRibbonEnd())+":\tRibbon end\r\n";
            message += Integer.toString(labelPrinter.getBatchProcessing())+":\tBatch processing\r\n";
            message += Integer.toString(labelPrinter.getPrinting())+":\tPrinting\r\n";
            message += Integer.toString(labelPrinter.getPause())+":\tPause\r\n";
            message += Integer.toString(labelPrinter.getWaitingForPeeling())+":\tWaiting for peeling\r\n";
            AlertView.showAlert("Status data", message, context, null);
        }
    }

    /**
     * Closes the stream of an earlier serial connection, so connecting again does not leave it open.
     */
    private void closeOutputStream() {
        if(mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException " + e.getMessage());
            }
            // Cleared so that, if the reopen fails, sendBytes finds null rather than a closed
            // stream.
            mOutputStream = null;
        }
    }

    /** CONNECTION */

    public void mConnect(final Runnable callable) {

        // Without an address and a connection string nothing is opened and callable does not run.
        // Otherwise each branch opens its transport and runs callable when the link is ready; the
        // Albert, NCR, SUNMI and iPOS branches run it straight away.
        if (device.address == null || device.connection == null) return;

        if(device.model.equals(DeviceModel.Citizen_Label.toString())) {
            // Each call replaces the LabelPrinter. For Citizen label printers only the Wi-Fi
            // connection opens a link and runs callable.
            labelPrinter = new LabelPrinter();
            if (device.connection.equals(ConnectionMode.Bluetooth.toString()))
            {
                Log.e(TAG, "Citizen_Label connect Bluetooth " + device.address);
            }
            else if (device.connection.equals(ConnectionMode.WiFi_Ethernet.toString()))
            {
                Log.e(TAG, "Citizen_Label connect WiFi_Ethernet " + device.address);
                labelPrinter.disconnect();
                // A result of 0 means connected; any other value is reported by toast, and
                // callable is not run.
                int result = labelPrinter.connect(0, device.address);
                if(result == 0) {
                    if(callable != null)
                        callable.run();
                } else {
                    Log.e(TAG, "Connect or Printer Error " + device.address);
                    Toast.makeText(context, device.name + " : " + context.getString(R.string.error_connexion), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (device.isBluetoothDevice())
        {
            // Disconnecting first closes and empties the driver before reopening it; a failed open
            // disconnects again and shows a toast.
            disconnect();
            if(!btPrintDriver.OpenPrinter(device.address)) {
                disconnect();
                Toast.makeText(context, device.name + " : "+ context.getString(R.string.error_connexion), Toast.LENGTH_LONG).show();
            } else {
                if(callable != null)
                    callable.run();
            }
        }
        else if (device.connection.equals(ConnectionMode.WiFi_Ethernet.toString()))
            wfPrinter.connect(device.address, 9100, 6000, callable);
        else if(device.connection.equals(ConnectionMode.Albert_Printer.toString())) {
            // callable runs whatever albertPrinter.connect did, since no result is checked.
            albertPrinter.connect();
            if(callable != null)
                callable.run();
        }
        else if (device.connection.equals(ConnectionMode.USB_Host.toString()) && device.model.equals(DeviceModel.Default.toString()))
        {
            // Runs on a new thread, so mConnect returns before the device is open, and callable
            // runs on that thread, not on the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(usbManager != null) {
                        UsbDevice usb_device = usbManager.search(device.address);
                        if (usb_device != null) {
                            UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            if(!mgr.hasPermission(usb_device)) {
                                // Ask for the USB permission, then retry the connection once granted
                                usbManager = new MyUSBManager(context);
                                // Stored for the permission receiver to call; it repeats mConnect
                                // with the same callable, which then takes the open branch if
                                // permission was granted.
                                usbManager.callable = new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        mConnect(callable);
                                        return null;
                                    }
                                };
                                // The intent and the filter use the same action string, so the
                                // receiver registered here gets the answer to the permission
                                // request.
                                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                                IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
                                context.registerReceiver(usbManager.mUsbReceiver, filter);
                                usbManager.service.requestPermission(usb_device, permissionIntent);
                            } else {
                                // Releases any earlier USB connection before opening, so
                                // reconnecting does not hold two connections to the device.
                                if(usbStream != null) {
                                    usbStream.releaseInterface(intf);
                                    usbStream.close();
                                    usbStream = null;
                                }
                                // Always the device's first interface; sendBytes writes to its
                                // endpoint 0.
                                intf = usb_device.getInterface(0);
                                usbStream = mgr.openDevice(usb_device);
                                if(usbStream != null) {
                                    // Only a successful claim is logged, and callable runs even
                                    // when the claim fails; a null callable throws inside the try
                                    // and is logged as an exception.
                                    if(usbStream.claimInterface(intf, true)) {
                                        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "USB Connected : " + device.address);
                                    }
                                    try {
                                        callable.run();
                                    } catch(Exception e) {
                                        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "Exception " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }).start();
        }
        else if (device.connection.equals(ConnectionMode.Poslab_COM1.toString())
                || device.connection.equals(ConnectionMode.Poslab_COM2.toString()))
        {
            try {
                closeOutputStream();
                // Opens the port file named by device.address at the stored baud rate after
                // closing any earlier stream; on any exception the error is logged and callable
                // does not run.
                mOutputStream = new SerialPort(new File(device.address), device.baudrate, 8, 0, 1, 0).getOutputStream();
                callable.run();
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException " + e.getMessage());
            } catch(Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
            }
        }
        else if (device.connection.equals(ConnectionMode.SUNMI_COM_Printer.toString()))
        {
            try {
                closeOutputStream();
                // Same as the Poslab branch except that the third constructor argument is 4
                // instead of 8.
                SerialPort serialPort = new SerialPort(new File(device.address), device.baudrate, 4, 0, 1, 0);
                mOutputStream = serialPort.getOutputStream();
                callable.run();
            } catch(SecurityException e) {
                Log.e(TAG, "SecurityException " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
            }
        }
        else if (device.connection.equals(ConnectionMode.Freescale_COM1.toString()))
        {
            try {
                closeOutputStream();
                // The RS232 port takes only the baud rate, so device.address is not used here;
                // errors go to the database log and not to Logcat.
                mOutputStream = new RS232(device.baudrate).mOutputStream;
                callable.run();
            } catch (SecurityException e) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "SecurityException " + e.getMessage());
            }  catch (Exception e) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "Exception " + e.getMessage());
            }
        }
        else if (device.connection.equals(ConnectionMode.NCR_Printer.toString())) {
            // No connection step is needed for NCR, SUNMI or the iPOS terminal, so callable runs immediately.
            if(callable != null)
                callable.run();
        }
        else if (device.connection.equals(ConnectionMode.SUNMI_Printer.toString())
                || device.connection.equals(ConnectionMode.IPOS_Ingenico.toString()))
        {
            if(callable != null)
                callable.run();
        }
    }

}
