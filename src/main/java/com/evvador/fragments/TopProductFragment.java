/*
 * Shows product sales grouped by rubric for the stored date range and lets the user print them.
 * onCreateView starts a single TopProductRequestTask, which posts the request and keeps the
 * PRODUCTS part of the reply with its period added. For each rubric, the task adds one section
 * built by getSection, and getSection fills that section with one getRow line per product. The
 * print button sends the kept object to the print service once a reply has been parsed.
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
import org.json.JSONException;
import org.json.JSONObject;

public class TopProductFragment extends Fragment {
    public static final String TAG = "TopProductFragment";

    private LinearLayout topProductLayout;
    private FloatingActionButton floatingActionButton;
    private ProgressDialog progressDialog;
    /**
     * Holds the PRODUCTS sub-object of the response and its period, which is what gets printed.
     */
    private JSONObject jsonObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_product_view, container, false);

        topProductLayout = view.findViewById(R.id.TopProductLayout);
        floatingActionButton = view.findViewById(R.id.printBtn);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // jsonObject is null until a reply has been parsed, so a click before then does
                // nothing.
                if (jsonObject != null) {
                    AppSingleton.getInstance().printService.statistic(jsonObject);
                }

            }
        });

        progressDialog = new ProgressDialog(getActivity(), getString(R.string.is_handling));

        // The data is fetched once per view creation, and no method here triggers a new request.
        TopProductRequestTask topProductRequestTask = new TopProductRequestTask();
        topProductRequestTask.execute();

        return view;
    }

    /**
     * Builds one rubric block with its name and value, plus a row per product. A missing key
     * throws JSONException to the caller, so sections added before it remain.
     */
    public View getSection(JSONObject jsonObject) throws JSONException {
        View row = View.inflate(getActivity(), R.layout.top_product_rubric, null);
        TextView rubricName = row.findViewById(R.id.RubricName);
        TextView rubricTotal = row.findViewById(R.id.RubricTotal);
        LinearLayout rubricLayout = row.findViewById(R.id.RubricLayout);

        rubricName.setText(jsonObject.getString("name"));
        rubricTotal.setText(jsonObject.getString("value"));

        JSONArray products = jsonObject.getJSONArray(Synchronization.PRODUCTS);

        for (int i = 0; i < products.length(); ++i) {
            JSONObject product = products.getJSONObject(i);
            rubricLayout.addView(getRow(product.getInt("quantity"), product.getString("name"), product.getString("value")));
        }

        return row;
    }

    /**
     * Unlike the summary rows, these show the quantity column, filled with the product count as
     * text.
     */
    public View getRow(int quantity, String name, String total) {
        View row = View.inflate(getActivity(), R.layout.adapter_summary, null);
        TextView paymentQuantity = row.findViewById(R.id.adapter_payment_quantity);
        TextView paymentName = row.findViewById(R.id.adapter_payment_name);
        TextView paymentTotal = row.findViewById(R.id.adapter_payment_total);

        paymentQuantity.setText(String.valueOf(quantity));
        paymentName.setText(name);
        paymentTotal.setText(total);

        return row;
    }

    private class TopProductRequestTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            topProductLayout.removeAllViews();
            // The layout is cleared before the dialog opens. onPostExecute dismisses the dialog
            // before parsing, so it closes even when parsing fails.
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Integer... args) {
            MyHttpConnection httpConnection = new MyHttpConnection(getContext());
            ContentValues param = new ContentValues();
            // The parameters match the summary requests: login, the prefix defaulting to 1, and
            // from/to falling back to the start of the month and today, here with type products.
            param.put("LOGIN", AppSingleton.getInstance().login);
            param.put("action", "repartition");
            param.put("type", "products");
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
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            progressDialog.dismiss();

            try {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(jsonObject.getString("period"));
                // The qualifier is needed because the parameter shadows the field. The field is
                // stored before the rubrics are read, so printing works even if section building
                // fails. The printed report reads the period beside the rubrics.
                TopProductFragment.this.jsonObject = jsonObject.getJSONObject(Synchronization.PRODUCTS).put("period", jsonObject.getString("period"));
                // Each entry of the RUBRICS array is one rubric object, which getSection turns
                // into a section. The array is read from the same object that the print button
                // sends.
                JSONArray products = TopProductFragment.this.jsonObject.getJSONArray(Synchronization.RUBRICS);

                for (int i = 0; i < products.length(); ++i) {
                    JSONObject product = products.getJSONObject(i);
                    topProductLayout.addView(getSection(product));
                }
            } catch (JSONException e) {
                // This catches errors from getSection and from reading the reply. Other failures,
                // such as a null reply or a missing action bar, reach the next catch, and in both
                // cases the sections already added stay on screen.
                Log.e(TAG, "JSONException", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }
}
