// Stand-in for the SecureHead card reader SDK's SecureHeadUsbHidMsg (not served by any
// registry): the callbacks that SecureHeadUsbHid and UsbController deliver to the app.
package com.zallatia.usbhid.securehead.sdk;

public interface SecureHeadUsbHidMsg {
    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgCommandResult(int commandId, byte[] result);

    void onReceiveMsgFailureInfo(int error);

    void onReceiveMsgCommandTimeout();

    void onReceiveMsgCardData(byte[] cardData);

    void onReceiveMsgSwipeTimeout();
}
