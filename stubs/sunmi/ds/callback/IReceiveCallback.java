// Stand-in for the Sunmi dual-screen library's IReceiveCallback: what the customer screen sends back.
package sunmi.ds.callback;

import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;

public interface IReceiveCallback {

    void onReceiveCMD(DSData data);

    void onReceiveData(DSData data);

    void onReceiveFile(DSFile file);

    void onReceiveFiles(DSFiles files);
}
