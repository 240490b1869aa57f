/*
 * Fetches a client's credit history from the remote API and shows it in a RecyclerView. The
 * constructor takes the adapter already attached to that view. onPreExecute builds the request
 * parameters and empties the list, doInBackground sends the request off the main thread, and
 * onPostExecute puts the nested list into the adapter or shows an error toast. The adapter is
 * refreshed in every case, so after a failure an empty list is what stays visible.
 */
package com.evvador.asynctask;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.CreditRecyclerAdapter;
import com.evvador.datas.clients.Client;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientCreditTask extends AsyncTask<JSONObject, Void, JSONObject> {

    public static final String TAG = "GetClientCreditTask";

    private CreditRecyclerAdapter adapter;
    private Activity activity;
    private ContentValues nvps;
    private Client client;
    private RecyclerView historyRecyclerView;

    public GetClientCreditTask(Activity a, Client client, RecyclerView historyRecyclerView) {
        activity = a;
        this.client = client;
        this.historyRecyclerView = historyRecyclerView;
        // The cast requires the RecyclerView to hold a CreditRecyclerAdapter before the task is
        // built, and the task fills that same adapter.
        adapter = ((CreditRecyclerAdapter)historyRecyclerView.getAdapter());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        nvps = new ContentValues();
        nvps.put("LOGIN", AppSingleton.getInstance().login);
        nvps.put("action", "get");
        nvps.put("type", "credits");
        nvps.put("client", String.valueOf(this.client.getCloudId()));

        // Clearing here keeps the previous client's credits off screen while the request runs.
        adapter.setList(new JSONArray());
    }

    @Override
    protected JSONObject doInBackground(JSONObject... email) {
        // The varargs argument is not read; all request data comes from nvps built in
        // onPreExecute.
        return new MyHttpConnection(activity).launchURLRequest("https://www.pos-service.example/api.php", nvps);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if(result != null) {

            try {
                // The response nests the credits as result.list[0].list. An empty outer list
                // leaves the adapter empty, and a missing key raises JSONException, which shows
                // the retry toast.
                if(result.getJSONArray("list").length() != 0) {
                    adapter.setList(result.getJSONArray("list").getJSONObject(0).getJSONArray("list"));
                }
            } catch (JSONException error) {
                Toast.makeText(activity, activity.getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "JSONException : "+error.getMessage());
            }
        } else {
            // A null result is reported as a connection problem.
            Toast.makeText(activity, activity.getString(R.string.error_internet_ok), Toast.LENGTH_SHORT).show();
        }

        adapter.notifyDataSetChanged();
    }

}
