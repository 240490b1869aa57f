// Stand-in for the Citizen CSJ label library's PrinterSearcher (not served by any registry).
// No printer is discovered on the network (type 0) or over USB (type 3); for Bluetooth (types 1
// and 2) it lists the devices already paired with this one.
package com.norvazo.csjlabellib.port.search;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PrinterSearcher {
    private static SearchResult[] results = new SearchResult[0];
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public String[] search(int interfaceType, int timeout, int[] errCode) {
        List<SearchResult> found = new ArrayList<>();
        if (interfaceType == 1 || interfaceType == 2) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    SearchResult r = new SearchResult();
                    r.address = device.getAddress();
                    r.deviceName = device.getName() == null ? "" : device.getName();
                    found.add(r);
                }
            }
        }
        results = found.toArray(new SearchResult[0]);
        if (errCode != null) {
            errCode[0] = 0;
        }
        String[] addresses = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            addresses[i] = results[i].address;
        }
        return addresses;
    }

    public String[] searchSimple(int interfaceType, int timeout) {
        return search(interfaceType, timeout, null);
    }

    public static SearchResult[] getResults() {
        return results;
    }
}
