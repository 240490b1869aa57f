/*
 * Opens a WebSocket to a local address, passed through MyHttpConnection.redirect, and hands every
 * barcode the listener reports to the subclass's onReceivedBarcode on the activity's UI thread.
 * Call launch before stop, since stop closes the socket that launch created.
 */
package com.evvador.ingenico;

import android.app.Activity;
import android.util.Log;

import com.evvador.http.EchoWebSocketListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public abstract class BarcodeIngenicoUTility {
  protected static String TAG = "BarcodeIngenicoUTility";

  private OkHttpClient client;
  private WebSocket ws;
  private Activity activity;

  public BarcodeIngenicoUTility(Activity activity){
    this.activity = activity;
  }

  public void launch(){
    Log.e(TAG, "launch is called");
    client = new OkHttpClient();
    Request request = new Request.Builder().url(com.evvador.http.MyHttpConnection.redirect("ws://192.168.99.1:8181"))
        .header("Sec-WebSocket-Protocol", "v10.stomp")
        .build();
    EchoWebSocketListener listener = new EchoWebSocketListener() {
      @Override
      public void onReceived(final String barcode) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onReceivedBarcode(barcode);
          }
        });
      }
    };
    ws = client.newWebSocket(request, listener);
    client.dispatcher().executorService().shutdown();
  }

  public void stop(){
    Log.e(TAG, "stop is called");
    // Code 1000 is the WebSocket normal-closure status; calling stop before launch throws
    // NullPointerException because ws is still null.
    ws.close(1000, null);
  }

  public abstract void onReceivedBarcode(String barcode);
}
