// Stand-in for the Sunmi dual-screen library's DSKernel, in place of the link to the customer
// screen: no second screen is attached here. It reports itself connected once initialised, logs
// each text it is sent as what the screen would show and answers the packet's callback with a
// task id; the stand-in screen sends nothing back.
package sunmi.ds;

import android.content.Context;
import android.util.Log;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {

    private static final String TAG = "DSKernel";

    private IConnectionCallback connectionCallback;
    private long lastTaskId;

    private DSKernel() {
    }

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    /**
     * The package that a packet for the customer screen is addressed to.
     */
    public static String getDSDPackageName() {
        return DSKernel.class.getPackage().getName();
    }

    public void init(Context context, IConnectionCallback callback) {
        connectionCallback = callback;
        callback.onConnected(IConnectionCallback.ConnState.CONNECTED);
    }

    public void addReceiveCallback(IReceiveCallback callback) {
        // The stand-in screen never sends anything back.
    }

    public void sendData(DataPacket packet) {
        Log.i(TAG, "screen " + packet.getReceiverPackage() + " shows " + packet.getText());
        if (packet.getCallback() != null) {
            packet.getCallback().onSendSuccess(++lastTaskId);
        }
    }

    public void onDestroy() {
        if (connectionCallback != null) {
            connectionCallback.onDisConnect();
            connectionCallback = null;
        }
    }
}
