// Stand-in for the Sunmi dual-screen library's UPacketFactory: builds the packet that shows a text.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public final class UPacketFactory {

    private UPacketFactory() {
    }

    public static DataPacket buildShowText(String receiverPackage, String json, ISendCallback callback) {
        return new DataPacket(receiverPackage, json, callback);
    }
}
