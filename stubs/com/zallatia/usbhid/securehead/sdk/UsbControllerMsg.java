// Stand-in for the SecureHead card reader SDK's UsbControllerMsg (not served by any registry):
// USB attach/detach callbacks from UsbController to SecureHeadUsbHid.
package com.zallatia.usbhid.securehead.sdk;

public interface UsbControllerMsg {
    void onDeviceAttached();

    void onDeviceDetached();

    void onDeviceNotFound();
}
