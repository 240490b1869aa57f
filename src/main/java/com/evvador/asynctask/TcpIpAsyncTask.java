/*
 * Creates a TCP client on a background thread with a fixed XML payment request, a fixed host and a
 * Handler, and runs it there. doInBackground builds the TCPClient with the handler, the payload
 * and an empty message callback, then calls run on that same thread. onPostExecute stops the
 * client when one is passed in and then sends an empty message to the handler.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.evvador.utility.TCPClient;

public class TcpIpAsyncTask extends AsyncTask<String, String, TCPClient> {

    private static final String TAG = "ShutdownAsyncTask";
    private static final String COMMAND = "TEST";
    private Handler mHandler;
    private Context ctx;
    /**
     * A fixed request payload, passed to the TCPClient constructor together with the host.
     */
    private String test = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SaleToPOIRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"EpasSaleToPOIMessages.xsd\"><MessageHeader MessageClass=\"Service\" MessageCategory=\"Payment\" MessageType=\"Request\" ServiceID=\"643\" SaleID=\"SaleTermA\" POIID=\"POITerm1\"/><PaymentRequest><SaleData><SaleTransactionID TransactionID=\"581\" TimeStamp=\"2009-07-31T10:42:34.1+01:00\"/></SaleData><PaymentTransaction><AmountsReq Currency=\"EUR\" RequestedAmount=\"38.52\"/><TransactionConditions LoyaltyHandling=\"Forbidden\"/><SaleItem ItemID=\"1\" ProductCode=\"673\" EanUpc=\"84116369\" ItemAmount=\"2.30\"><Quantity>2</Quantity><UnitPrice>1.15</UnitPrice></SaleItem><SaleItem ItemID=\"2\" ProductCode=\"101\" ItemAmount=\"33.22\"><UnitOfMeasure>Litre</UnitOfMeasure><Quantity>38.23</Quantity><UnitPrice>0.869</UnitPrice></SaleItem></PaymentTransaction><PaymentData PaymentType=\"Normal\"/></PaymentRequest></SaleToPOIRequest>";
    private TCPClient tcpClient;

    public TcpIpAsyncTask(Context ctx, Handler mHandler) {
        this.mHandler = mHandler;
        this.ctx = ctx;
    }

    @Override
    protected TCPClient doInBackground(String... params) {

        // we create a TCPClient object
        try {
            // The callback body is empty, so messages delivered to it are not acted on here.
            tcpClient = new TCPClient(mHandler, test, "203.0.113.51", new TCPClient.MessageCallback() {
                @Override
                public void callbackMessageReceiver(String message) {
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // run executes on the background thread, so a blocking connection does not hold up the UI,
        // and onPostExecute only follows once run returns.
        tcpClient.run();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(TCPClient tcpClient) {
        super.onPostExecute(tcpClient);
        if (tcpClient != null) {
            tcpClient.stopClient();
        }
        // The handler receives message code 5 on the main thread after run has returned, whatever
        // the outcome.
        mHandler.sendEmptyMessage(5);
    }
}
