/*
 * Shows a sales summary for a date range in three parts: payment means, tax rates, and totals with
 * sale methods. onCreateView binds the views and calls refresh(), which starts three AsyncTasks.
 * Each task clears its own layout, posts a request with the login, prefix and from/to range from
 * preferences, and fills rows from the JSON reply on the UI thread. Each reply is also stored in a
 * field so that print() can pass the last payloads received to the print service. Only the
 * payment-means task shows and dismisses the progress dialog.
 */
package com.evvador.fragments;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryFragment extends Fragment {
    public static final String TAG = "SummaryFragment";

    private LinearLayout paymentMeanLayout, tvaRateLayout, saleMethodLayout;
    private TextView paymentMeanTotal, tvaRateTotal, saleMethodTotal, invoiceNumber, averageValue;
    private FloatingActionButton floatingActionButton;
    private ProgressDialog progressDialog;
    /**
     * Payloads kept for print(); each one stays null until its task's onPostExecute has parsed up
     * to its assignment, and a later refresh replaces it only when a new reply gets that far.
     */
    private JSONObject gObject, pmObject, trObject, rObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView is called");
        View view = inflater.inflate(R.layout.summary_view, container, false);

        paymentMeanLayout = view.findViewById(R.id.PaymentMeanSummary);
        tvaRateLayout = view.findViewById(R.id.TvaRateSummary);
        saleMethodLayout = view.findViewById(R.id.SaleMethodSummary);

        floatingActionButton = view.findViewById(R.id.printBtn);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });

        TextView tvaTextView = view.findViewById(R.id.TvaRateTitle);
        // The tax title from preferences fills the argument of the tva_rates string, and it falls
        // back to an empty string when the key is unset.
        tvaTextView.setText(getString(
                R.string.tva_rates,
                LocalPreferenceManager.getInstance(getActivity()).getString("tax_title", "")
        ));

        paymentMeanTotal = view.findViewById(R.id.PaymentMeanTotal);
        tvaRateTotal = view.findViewById(R.id.TvaRateTotal);
        saleMethodTotal = view.findViewById(R.id.SaleMethodTotal);
        invoiceNumber = view.findViewById(R.id.InvoiceNumber);
        averageValue = view.findViewById(R.id.AverageValue);

        // The dialog must exist before refresh() runs, because PaymentMeanRequestTask.onPreExecute
        // shows it at once.
        this.progressDialog = new ProgressDialog(getActivity(), getString(R.string.is_handling));

        // Runs on every view creation, so each time the view is recreated the data is fetched
        // again.
        refresh();

        return view;
    }

    /**
     * Passes the stored payloads as they are; any task that has not yet parsed its reply
     * contributes null.
     */
    public void print() {
        AppSingleton.getInstance().printService.statistic(
                gObject,
                pmObject,
                trObject,
                rObject
        );
    }

    /**
     * The three requests are independent and each fills only its own layout. Each task calls
     * removeAllViews in onPreExecute, so calling refresh again replaces the rows instead of
     * appending to them.
     */
    public void refresh() {
        PaymentMeanRequestTask paymentMeanRequestTask = new PaymentMeanRequestTask();
        paymentMeanRequestTask.execute();

        TvaRateRequestTask tvaRateRequestTask = new TvaRateRequestTask();
        tvaRateRequestTask.execute();

        TotalRequestTask totalRequestTask = new TotalRequestTask();
        totalRequestTask.execute();
    }

    /**
     * Builds a name/value row from the shared adapter_summary layout; the quantity column is
     * hidden because these sums carry no count.
     */
    public View getRow(String name, String total) {
        View row = View.inflate(getActivity(), R.layout.adapter_summary, null);
        TextView paymentQuantity = row.findViewById(R.id.adapter_payment_quantity);
        TextView paymentName = row.findViewById(R.id.adapter_payment_name);
        TextView paymentTotal = row.findViewById(R.id.adapter_payment_total);

        paymentQuantity.setVisibility(View.GONE);
        paymentName.setText(name);
        paymentTotal.setText(total);

        return row;
    }

    public class PaymentMeanRequestTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Only this task drives the dialog, so the dialog hides when the payment-means reply
            // arrives, whatever the state of the other two requests.
            progressDialog.show();
            super.onPreExecute();
            paymentMeanLayout.removeAllViews();
        }

        @Override
        protected JSONObject doInBackground(Integer... args) {
            MyHttpConnection httpConnection = new MyHttpConnection(getContext());
            ContentValues param = new ContentValues();
            param.put("LOGIN", AppSingleton.getInstance().login);
            param.put("action", "repartition");
            param.put("type", Synchronization.PAYMENTMEANS);
            // The prefix defaults to 1 and is sent as a string; from and to fall back to
            // Tools.beginningMonth() and Tools.today() when no range is stored. The other two
            // tasks build the same parameters with a different action and type.
            param.put("prefix", String.valueOf(
                    LocalPreferenceManager.getInstance(getActivity()).getInteger("prefix", 1)
            ));
            param.put("from", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_from",
                    Tools.beginningMonth()
            ));
            param.put("to", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_to",
                    Tools.today()
            ));

            // Runs on the background thread; AsyncTask passes the returned object to onPostExecute
            // on the UI thread.
            return httpConnection.launchURLRequest("https://www.pos-backend.example/api.php", param);
        }

        @Override
        protected void onPostExecute(JSONObject adjson) {
            super.onPostExecute(adjson);
            progressDialog.dismiss();

            try {
                // The data sits under the PAYMENTMEANS key. A null reply or a missing key throws,
                // the exception is printed, and any rows already added stay on screen.
                JSONObject data = adjson.getJSONObject(Synchronization.PAYMENTMEANS);
                pmObject = data;
                JSONArray repartition = data.getJSONArray("repartition");
                JSONArray repartitionF = data.getJSONArray("repartition_f");

                for (int i = 0; i < repartition.length(); ++i) {
                    JSONObject jsonObject = repartition.getJSONObject(i);
                    paymentMeanLayout.addView(getRow(jsonObject.getString("name"), jsonObject.getString("value")));

                    // isNull is true both for an absent key and for a JSON null. The money and net
                    // rows therefore appear only when an entry carries money, and they are placed
                    // right after that entry: for an entry A with money, the rows are A, money,
                    // net.
                    if (!jsonObject.isNull("money")) {
                        JSONObject mMoney = jsonObject.getJSONObject("money");
                        JSONObject mNet = jsonObject.getJSONObject("net");

                        paymentMeanLayout.addView(getRow(mMoney.getString("name"), mMoney.getString("value")));
                        paymentMeanLayout.addView(getRow(mNet.getString("name"), mNet.getString("value")));
                    }
                }

                // The repartition_f rows come after every repartition row and its money and net
                // rows.
                for (int i = 0; i < repartitionF.length(); ++i) {
                    JSONObject f = repartitionF.getJSONObject(i);
                    paymentMeanLayout.addView(getRow(f.getString("name"), f.getString("value")));
                }

                paymentMeanTotal.setText(data.getString("value"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class TvaRateRequestTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvaRateLayout.removeAllViews();
        }

        @Override
        protected JSONObject doInBackground(Integer... args) {
            MyHttpConnection httpConnection = new MyHttpConnection(getContext());
            ContentValues param = new ContentValues();
            param.put("LOGIN", AppSingleton.getInstance().login);
            param.put("action", "repartition");
            param.put("type", "note_taxes");
            param.put("from", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_from",
                    Tools.beginningMonth()
            ));
            param.put("to", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_to",
                    Tools.today()
            ));
            param.put("prefix", String.valueOf(
                    LocalPreferenceManager.getInstance(getActivity()).getInteger("prefix", 1)
            ));

            return httpConnection.launchURLRequest("https://www.pos-backend.example/api.php", param);
        }

        @Override
        protected void onPostExecute(JSONObject adjson) {
            super.onPostExecute(adjson);

            try {
                trObject = adjson;
                // Unlike the payment-means reply, this one is read at the top level, with no
                // wrapping key.
                JSONArray repartition = adjson.getJSONArray("repartition");

                for (int i = 0; i < repartition.length(); ++i) {
                    JSONObject jsonObject = repartition.getJSONObject(i);
                    // Each row shows the rate label n_tva with its total_tva_value. The section
                    // total below comes from total_ttc_value.
                    tvaRateLayout.addView(getRow(jsonObject.getString("n_tva"), jsonObject.getString("total_tva_value")));
                }

                tvaRateTotal.setText(adjson.getString("total_ttc_value"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class TotalRequestTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            saleMethodLayout.removeAllViews();
        }

        @Override
        protected JSONObject doInBackground(Integer... args) {
            MyHttpConnection httpConnection = new MyHttpConnection(getContext());
            ContentValues param = new ContentValues();
            param.put("LOGIN", AppSingleton.getInstance().login);
            param.put("action", "get");
            param.put("type", "data_repartition");
            param.put("from", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_from",
                    Tools.beginningMonth()
            ));
            param.put("to", LocalPreferenceManager.getInstance(getActivity()).getString(
                    "statistic_to",
                    Tools.today()
            ));
            param.put("prefix", String.valueOf(
                    LocalPreferenceManager.getInstance(getActivity()).getInteger("prefix", 1)
            ));

            return httpConnection.launchURLRequest("https://www.pos-backend.example/api.php", param);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(result.getString("period"));
                gObject = result;
                // getInt throws if n_tickets is not numeric, which leaves the average, the total
                // and the sale-method rows unset.
                invoiceNumber.setText(result.getInt("n_tickets") + " " + getActivity().getString(R.string.invoices));
                averageValue.setText(getActivity().getString(R.string.average) + " : " + result.getString("average_value") + " / " + getActivity().getString(R.string.invoice));
                JSONArray jsonArray = result.getJSONArray("sale_methods");
                // The total is set before the rows are added, so a bad sale-method entry leaves
                // the total shown above a partial list.
                saleMethodTotal.setText(result.getString("total_ttc_value"));

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    saleMethodLayout.addView(getRow(jsonObject.getString("name"), jsonObject.getString("total_ttc_value")));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }
}
