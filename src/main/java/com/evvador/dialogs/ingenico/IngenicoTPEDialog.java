/*
 * Lets the user pick a Bluetooth payment terminal from the devices PrintService.ingenico reports.
 * load fills a spinner with a placeholder at position 0 and then one entry per device, in the same
 * order as remoteDevices. It preselects the terminal that is already set up, matched by address.
 * save maps the spinner position back into remoteDevices and builds a MyPrinter with Bluetooth
 * settings. It adds the Ticket type when the checkbox is ticked. The dialog only holds the result,
 * which callers read through getIngenicoDevice.
 */
package com.evvador.dialogs.ingenico;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.MyPrinter;
import com.evvador.dialogs.MyDialog;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

public class IngenicoTPEDialog extends MyDialog {

    public static final String TAG = "IngenicoTPEDialog";


    protected Spinner ingenicoSpinner;
    protected ArrayAdapter<String> ingenicoAdapter;
    /**
     * Holds the spinner entries without the placeholder, so spinner position p matches
     * remoteDevices.get(p - 1).
     */
    protected Vector<BluetoothDevice> remoteDevices;

    /**
     * Null means no terminal is chosen.
     */
    protected MyPrinter ingenico;
    protected CheckBox ingenicoCheckBox;
    protected Activity activity;

    public IngenicoTPEDialog(final Activity activity) {
        // The neutral and negative buttons both read "back", and only the negative one gets a
        // listener here.
        super(activity, View.inflate(activity, R.layout.dialog_ingenico_tpe, null), R.string.valid, R.string.back, R.string.back);
        this.setTitle(activity.getString(R.string.payment_terminal));
        this.activity = activity;
        this.remoteDevices = new Vector<>();
        ingenicoCheckBox = getView().findViewById(R.id.ingenicoCheckBox);
        ingenicoSpinner = getView().findViewById(R.id.ingenicoSpinner);

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                dismiss();
            }
        });

        load();
    }

    /**
     * Rebuilds the selection from the current spinner and checkbox state.
     */
    private void save() {
        ArrayList<String> typesBluetooth = new ArrayList<>();
        typesBluetooth.add(DevicePrinter.DeviceType.Ingenico.toString());



        // The Ingenico type is always present; Ticket is added only when the checkbox is ticked.
        if (ingenicoCheckBox.isChecked()) {
            typesBluetooth.add(DevicePrinter.DeviceType.Ticket.toString());
        }

        // Position 0 is the "select a terminal" placeholder
        int positionSelected = ingenicoSpinner.getSelectedItemPosition();
        // Choosing the placeholder clears any terminal set by load or by the setter.
        if (positionSelected == 0) {
            this.ingenico = null;
        } else {
            // The pre-decrement maps the spinner position to a list index: position 2 selects
            // remoteDevices.get(1), the second device.
            this.ingenico = new MyPrinter(
                    "Ingenico",
                    DevicePrinter.ConnectionMode.Bluetooth.toString(),
                    typesBluetooth, new ArrayList<Long>(), remoteDevices.get(--positionSelected).getAddress(), 60, 19200);
        }
    }

    /**
     * Fills the spinner and restores the terminal that is already set up, if one of the listed
     * devices has its address.
     */
    private void load() {
        ArrayList<String> typesBluetooth = new ArrayList<>();
        typesBluetooth.add(DevicePrinter.DeviceType.Ingenico.toString());

        this.ingenicoAdapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_dropdown_item);
        this.ingenicoAdapter.add(activity.getString(R.string.select_payment_terminal));
        int indexSelected = -1;
        // Starts at 1 because the placeholder takes adapter position 0; indexSelected stays -1
        // when nothing matches, leaving the placeholder selected.
        int index = 1;

        // This local set shadows the field; the loop copies its devices into the field in
        // iteration order.
        Set<BluetoothDevice> remoteDevices = PrintService.ingenico.getDevices();
        // With a null set the spinner shows only the placeholder.
        if (remoteDevices != null) {
            for (BluetoothDevice currentDevice: remoteDevices) {
                this.remoteDevices.add(currentDevice);
                this.ingenicoAdapter.add(currentDevice.getName() + " - " + currentDevice.getAddress());
                if (PrintService.ingenico.getDevice() != null) {
                    if (PrintService.ingenico.getDevice().address.equals(currentDevice.getAddress())) {
                        indexSelected = index;
                        this.ingenico = new MyPrinter(
                                "Ingenico",
                                DevicePrinter.ConnectionMode.Bluetooth.toString(),
                                typesBluetooth, new ArrayList<Long>(), PrintService.ingenico.getDevice().address, 60, 19200);
                        // The checkbox mirrors whether the stored terminal already carries the
                        // Ticket type.
                        ingenicoCheckBox.setChecked(PrintService.ingenico.getDevice().isType(DevicePrinter.DeviceType.Ticket));
                    }
                }
                index++;
            }
        }

        this.ingenicoSpinner.setAdapter(this.ingenicoAdapter);

        // With three devices and the stored one listed third, indexSelected is 3, which is the
        // third device after the placeholder.
        if (indexSelected >= 0) {
            this.ingenicoSpinner.setSelection(indexSelected);
        }
    }

    /**
     * Replaces the selection directly; a later Valid press overwrites it through save.
     */
    public void setIngenicoDevice(MyPrinter ingenicoDevice) {
        this.ingenico = ingenicoDevice;
    }

    public MyPrinter getIngenicoDevice() {
        return this.ingenico;
    }
}
