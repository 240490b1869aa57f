// Stand-in for the Citizen label SDK's LabelPrinter (not served by any registry): the public
// face of CitizenLabelPrinter that DevicePrinter, StickerManager and TestManager use.
package com.norvazo.sdk.labelprint;

import com.norvazo.csjlabellib.printer.CitizenLabelPrinter;

public class LabelPrinter extends CitizenLabelPrinter {

    /** interfaceType 0 = TCP (port 9100), 1/2 = Bluetooth, 3 = USB; 0 means connected. */
    public int connect(int interfaceType, String address) {
        return connectLib(interfaceType, address);
    }

    @Override
    public int disconnect() {
        return super.disconnect();
    }
}
