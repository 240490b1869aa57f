// Stand-in for the Sunmi dual-screen library's IConnectionCallback: told when the customer screen
// link comes up or goes down.
package sunmi.ds.callback;

public interface IConnectionCallback {

    enum ConnState {
        CONNECTED
    }

    void onConnected(ConnState connState);

    void onDisConnect();
}
