/*
 * Runs a sale or a refund on the device in the background while a progress dialog is shown, then
 * routes the reply by its status field. AUTHORIZED goes to the subclass's onPay or onRefund, and
 * NOT_AUTHORIZED shows a toast. Any other status, a parse error or no reply shows an error alert.
 * Both tasks share the outer Context for the dialog, the HTTP call and the messages, and each pay
 * or refund call starts its own task, so two calls in a row send two requests.
 */
package com.evvador.ingenico;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IngenicoIPOSPaymentManager {
  private Context context;

  public IngenicoIPOSPaymentManager(Context context){
    this.context = context;
  }

  /**
   * The total is sent as totalTTC; for example, pay(12.5) posts a body with totalTTC 12.5 and
   * saleRef 12345.
   */
  public void pay(double total){
    SendPaymentTask sendPaymentTask = new SendPaymentTask(total);
    sendPaymentTask.execute();
  }

  /**
   * Called on the UI thread only for an AUTHORIZED payment; a JSONException it throws is caught
   * and shown as the retry error.
   */
  public abstract void onPay(JSONObject jsonObject) throws JSONException;

  public void refund(String IDTransaction){
    SendRefundTask sendRefundTask = new SendRefundTask(IDTransaction);
    sendRefundTask.execute();
  }

  /**
   * Called only for an AUTHORIZED refund, with the same catch as onPay.
   */
  public abstract void onRefund(JSONObject jsonObject) throws JSONException;

  private class SendPaymentTask extends AsyncTask<String, Void, JSONObject> {

    private ProgressDialog progressDialog;
    private double value;

    public SendPaymentTask(double value) {
      this.value = value;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(context, context.getString(R.string.transaction_in_process));
      progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      try {

        JSONObject transactionObject = new JSONObject();

        transactionObject.put("totalTTC", value);
        transactionObject.put("saleRef", 12345);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, transactionObject.toString());

        return new MyHttpConnection(context).launchURLRequestUNSAFE(IngenicoIPOS.getDeviceAPISendPayment(context), body, "POST");
      } catch (JSONException e) {
        // JSONObject.put throws here only for a non-finite double such as NaN, and returning null
        // makes onPostExecute show the connection error.
        return null;
      }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      super.onPostExecute(jsonObject);
      // Dismissed before any outcome is handled, so the dialog closes on every path, including
      // errors.
      progressDialog.dismiss();

      if (jsonObject != null) {
        try {
          // getString throws when status is absent, which lands in the catch and shows the retry
          // error; the comparison is case-sensitive.
          if (jsonObject.getString("status").equals("NOT_AUTHORIZED")) {
            Toast.makeText(context, R.string.transaction_ko, Toast.LENGTH_LONG).show();
          } else if (jsonObject.getString("status").equals("AUTHORIZED")) {
            onPay(jsonObject);
          } else {
            AlertView.showError(R.string.error_retry, context);
          }
        } catch (JSONException e) {
          AlertView.showError(R.string.error_retry, context);
        }
      } else {
        AlertView.showError(R.string.error_connecting_to_terminal, context);
      }

    }
  }

  private class SendRefundTask extends AsyncTask<String, Void, JSONObject> {

    private ProgressDialog progressDialog;
    private String IDTransaction;

    public SendRefundTask(String IDTransaction) {
      this.IDTransaction = IDTransaction;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(context, context.getString(R.string.transaction_in_process));
      progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
      // The body is null, so only the path built from IDTransaction tells one refund from another.
      return new MyHttpConnection(context).launchURLRequestUNSAFE(IngenicoIPOS.getDeviceAPISendRefund(context, IDTransaction), null, "POST");
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      super.onPostExecute(jsonObject);
      progressDialog.dismiss();

      if (jsonObject != null) {
        try {
          if (jsonObject.getString("status").equals("NOT_AUTHORIZED")) {
            Toast.makeText(context, R.string.transaction_ko, Toast.LENGTH_LONG).show();
          } else if (jsonObject.getString("status").equals("AUTHORIZED")) {
            onRefund(jsonObject);
          } else {
            AlertView.showError(R.string.error_retry, context);
          }
        } catch (JSONException e) {
          AlertView.showError(R.string.error_retry, context);
        }
      } else {
        AlertView.showError(R.string.error_connecting_to_terminal, context);
      }

    }
  }
}
