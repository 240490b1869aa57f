/*
 * Reuses the order dialog layout to list the order JSON's "scans" entries, each shown as two
 * lines: date_text and n_point_of_sale. It is read-only, with the positive button hidden and the
 * negative button dismissing it. Unlike the abstract order dialogs, it can be created directly.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvador.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderScanDialog extends MyDialog{
    public static final String TAG = "OrderDialog";

    private ListView listViewLevels;

    protected Activity activity;
    private JSONObject order;

    public OrderScanDialog(Activity ctx, JSONObject order){
        super(ctx, View.inflate(ctx, R.layout.dialog_order, null));

        this.activity = ctx;
        this.order = order;

        this.listViewLevels = (ListView) getView().findViewById(R.id.listViewLevels);

        try{
            ArrayList<String> array = new ArrayList<>();

            // A missing "scans" key or entry field throws JSONException, which is only logged.
            JSONArray jsonArray = order.getJSONArray("scans");

            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                array.add(jsonObject.getString("date_text") + "\n"
                        + jsonObject.getString("n_point_of_sale")
                );

                // The adapter is reset after each row, so scans read before a failing entry stay
                // visible.
                listViewLevels.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_activated_1, array));
            }
        }catch(JSONException e){
            Log.e(TAG, "JSONException " + e.getMessage());
        }catch(Exception e){
            Log.e(TAG, "Exception " + e.getMessage());
        }

        setPositiveVisibility(View.GONE);
        setNegativeListener(view -> dismiss());
    }
}
