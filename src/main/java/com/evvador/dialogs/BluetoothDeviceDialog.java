/*
 * Lets the user pick one already paired Bluetooth device from the activity's adapter and hands it
 * to onValid. Device names and MAC addresses fill a list whose positions match a parallel vector
 * of devices. Tapping a row closes the dialog and passes on the matching device. The positive
 * button is hidden and the negative one only closes the dialog.
 */
package com.evvador.dialogs;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.activities.DeviceActivity;

import java.util.Set;
import java.util.Vector;

public abstract class BluetoothDeviceDialog extends MyDialog {

    public static final String TAG = BluetoothDeviceDialog.class.getSimpleName();

    public BluetoothDeviceDialog(final DeviceActivity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_bt_choose, null));
        setTitle(R.string.select_bluetooth_device);

        ListView devices = getView().findViewById(R.id.bt_devices);
        devices.setEmptyView(getView().findViewById(R.id.emptyList));
        final Vector<BluetoothDevice> remoteDevices = new Vector<>();
        // Rows are added in the same order as remoteDevices, so a row's position is also the index
        // of its device.
        final ArrayAdapter<String> list=new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        devices.setAdapter(list);

        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
                dismiss();
                onValid(remoteDevices.get(arg2));
            }
        });

        setPositiveVisibility(View.GONE);
        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Get a set of currently paired devices and append to 'pairedDevices'
        Set<BluetoothDevice> pairedDevices = activity.mBluetoothAdapter.getBondedDevices();
        // Add previosuly paired devices to the array
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                remoteDevices.add(device);
                list.add(device.getName() + " - " + device.getAddress());
            }
        }

    }

    public abstract void onValid(BluetoothDevice device);
}
