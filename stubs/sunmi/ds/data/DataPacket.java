// Stand-in for the Sunmi dual-screen library's DataPacket: a text for the customer screen app and
// the callback told how sending it went.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {

    private final String receiverPackage;
    private final String text;
    private final ISendCallback callback;

    DataPacket(String receiverPackage, String text, ISendCallback callback) {
        this.receiverPackage = receiverPackage;
        this.text = text;
        this.callback = callback;
    }

    public String getReceiverPackage() {
        return receiverPackage;
    }

    public String getText() {
        return text;
    }

    public ISendCallback getCallback() {
        return callback;
    }
}
