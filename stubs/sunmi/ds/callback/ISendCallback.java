// Stand-in for the Sunmi dual-screen library's ISendCallback: the fate of one packet sent.
package sunmi.ds.callback;

public interface ISendCallback {

    void onSendSuccess(long taskId);

    void onSendFail(int errorCode, String errorDescription);

    void onSendProcess(long totalBytes, long sentBytes);
}
