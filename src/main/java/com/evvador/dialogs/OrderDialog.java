/*
 * Displays the order JSON's "level_history" as a read-only list in which each entry becomes a
 * three-line row: name, date_text and comment. The positive button is hidden, and the negative
 * button only dismisses the dialog. onValid is left to subclasses and is never called here.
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

public abstract class OrderDialog extends MyDialog{
    public static final String TAG = "OrderDialog";

    private ListView listViewLevels;

    protected Activity activity;
    private JSONObject order;

    public OrderDialog(Activity ctx, JSONObject order){
        super(ctx, View.inflate(ctx, R.layout.dialog_order, null));

        this.activity = ctx;
        this.order = order;

        this.listViewLevels = (ListView) getView().findViewById(R.id.listViewLevels);

        try{
            ArrayList<String> array = new ArrayList<>();

            // A missing "level_history" key or a missing field in an entry throws JSONException,
            // which is logged and leaves the list as built up to that point.
            JSONArray jsonArray = order.getJSONArray("level_history");

            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                array.add(jsonObject.getString("name") + "\n"
                                + jsonObject.getString("date_text") + "\n"
                                + jsonObject.getString("comment")
                        );

                // The adapter is reset after every added row, so entries read before a failing one
                // are still shown.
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

    public abstract void onValid();
}
