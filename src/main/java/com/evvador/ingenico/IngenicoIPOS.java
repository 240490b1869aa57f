/*
 * Builds the endpoint URLs of the device at a fixed base address and fires one-shot background
 * POSTs against it: a ticket as plain text for printing, a cash drawer request, and JSON for the
 * display. Each public action creates a fresh AsyncTask that runs
 * MyHttpConnection.launchURLRequestUNSAFE in doInBackground, and the action returns at once, so
 * callers never see the device's reply; only the display task logs it. DeviceAPISystem maps a
 * system response onto four string fields.
 */
package com.evvador.ingenico;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvador.http.MyHttpConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IngenicoIPOS {
  public static final String TAG = "IngenicoIPOS";

  /**
   * The Context argument is ignored, and every URL helper below only forwards its Context here, so
   * all paths hang off this one base.
   */
  public static String getBaseURL(Context context){
    return "https://192.168.99.1:4040";
  }

  public static String getDeviceAPISystem(Context context){
    return getBaseURL(context) + "/api/system";
  }
  /**
   * IDTransaction is appended as is; for example, "42" gives /api/payments/42/refund on the base
   * address.
   */
  public static String getDeviceAPISendRefund(Context context, String IDTransaction){
    return getBaseURL(context) + "/api/payments/" + IDTransaction + "/refund";
  }
  public static String getDeviceAPISendPayment(Context context){
    return getBaseURL(context) + "/api/payments/process/sale";
  }
  public static String getDeviceAPITemplatePut(Context context, String name){
    return getBaseURL(context) + "/api/devices/display/template/" + name;
  }
  public static String getDeviceAPITemplateSend(Context context){
    return getBaseURL(context) + "/api/devices/display";
  }
  public static String getDeviceAPIPrinterTest(Context context){
    return getBaseURL(context) + "/api/devices/printer/test";
  }
  public static String getDeviceAPIPrinterText(Context context){
    // Unlike the other paths, this one ends with a slash, and PrintTicketTask posts the ticket
    // text to exactly this URL.
    return getBaseURL(context) + "/api/devices/printer/";
  }
  public static String getDeviceAPICashDrawer(Context context){
    return getBaseURL(context) + "/api/devices/cashdrawer";
  }

  /**
   * Returns before printing happens, and the task's onPostExecute drops whatever reply or null
   * comes back.
   */
  public static void printTicket(Context context, String ticket){
    Log.e(TAG, "printTicket is called");

    PrintTicketTask printTicketTask = new PrintTicketTask(context, ticket);
    printTicketTask.execute();
  }

  public static void cashDrawer(Context context){
    CashDrawerTask cashDrawerTask = new CashDrawerTask(context);
    cashDrawerTask.execute();
  }

  /**
   * Wraps the caller's object, so {"a":1} becomes {"template":"display","data":{"a":1}}, then
   * posts the serialized string in the background.
   */
  public static void sendToDisplay(Context context, JSONObject object) throws JSONException {
    JSONObject message = new JSONObject();
    message.put("template", "display");
    message.put("data", object);

    SendDisplayTask sendDisplayTask = new SendDisplayTask(context, message.toString());
    sendDisplayTask.execute();
  }

  private static class PrintTicketTask extends AsyncTask<String, Void, JSONObject> {

    private Context ctx;
    private String data;

    public PrintTicketTask(Context ctx, String data) {
      this.ctx = ctx;
      this.data = data;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      // The body is labelled text/plain, so the ticket string goes out as raw text.
      MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
      RequestBody body = RequestBody.create(JSON, data);

      return new MyHttpConnection(ctx).launchURLRequestUNSAFE(getDeviceAPIPrinterText(ctx), body, "POST");
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      super.onPostExecute(jsonObject);
    }


  }

  private static class CashDrawerTask extends AsyncTask<String, Void, JSONObject> {

    private Context ctx;

    public CashDrawerTask(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      return new MyHttpConnection(ctx).launchURLRequestUNSAFE(getDeviceAPICashDrawer(ctx), null, "POST");
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      super.onPostExecute(jsonObject);
    }


  }


  private static class SendDisplayTask extends AsyncTask<String, Void, JSONObject> {

    private Context ctx;
    private String data;

    public SendDisplayTask(Context ctx, String data) {
      this.ctx = ctx;
      this.data = data;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      Log.e(TAG, "SendDisplayTask doInBackground " + data);
      MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      RequestBody body = RequestBody.create(JSON, data);

      return new MyHttpConnection(ctx).launchURLRequestUNSAFE(getDeviceAPITemplateSend(ctx), body, "POST");
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      // A null result is only logged, because nothing else waits on this task.
      if(jsonObject == null){
        Log.e(TAG, "SendDisplayTask onPostExecute NULL");
      }else{
        Log.e(TAG, "SendDisplayTask onPostExecute " + jsonObject.toString());
      }

      super.onPostExecute(jsonObject);
    }


  }

  public static class DeviceAPISystem{
    public String serialNumber;
    public String partNumber;
    public String systemVersion;
    public String systemTime;

    /**
     * getString throws JSONException if any of the four keys is missing, so a partial response
     * yields no object.
     */
    public DeviceAPISystem(JSONObject object) throws JSONException {
      this.serialNumber = object.getString("serialNumber");
      this.partNumber = object.getString("partNumber");
      this.systemVersion = object.getString("systemVersion");
      this.systemTime = object.getString("systemTime");
    }
  }
}
