/*
 * Prints an accounts-credit statement from a JSONObject. It prints a header, the client reference,
 * the point-of-sale code and the reference date. Then it prints one block per entry of "list" with
 * that entry's client, total and address, optionally followed by the entry's own documents, and
 * ends with the overall total. All output goes through the formatting calls inherited from
 * PrinterManager, on the printer given to the constructor.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceManager extends PrinterManager {

    public static final String TAG = "AccountBalanceManager";

    public AccountBalanceManager(Context _ctx, DevicePrinter printer) {
        super(_ctx, printer);

        // init() runs on the printer once, right after construction and before any print call on
        // this manager.
        this.printer.init();

    }

    public void print(JSONObject data) {

        header(null);

        lineFeed();
        boldOn();
        mediumSize();
        text(ctx.getString(R.string.accounts_credits));
        lineFeed();
        // Every JSON read sits in this one try block, so a missing or mistyped key stops the rest
        // of the body at that point. The exception is only logged, and the trailing feeds and cut
        // below still run.
        try {
            text(data.getString("reference_client"));
            lineFeed();
            lineFeed();
            standardSize();

            // The point-of-sale code is the stored integer preference "prefix", or 1 when none is
            // stored.
            text(ctx.getString(R.string.code_pos) + " : " + LocalPreferenceManager.getInstance(ctx).getInteger("prefix", 1));
            lineFeed();
            text(ctx.getString(R.string.reference_date)+" : "+data.getString("reference_date"));
            lineFeed();

            boldOff();
            horizontalLine();
            lineFeed();

            JSONArray list = data.getJSONArray("list");
            for(int i=0;i<list.length();i++) {
                JSONObject cur = list.getJSONObject(i);
                boldOn();
                text(cur.getString("client"));
                lineFeed();
                text(ctx.getString(R.string.total)+" "+cur.getString("value"));
                lineFeed();
                boldOff();
                text(cur.getString("address"));
                lineFeed();
                lineFeed();

                // filter_client is read from the outer object, so the choice is the same for every
                // entry. Above zero, each entry must carry its own "list" of documents, and they
                // are printed. At zero or below, the nested lists are never read.
                if(data.getInt("filter_client")>0) {

                    JSONArray sons = cur.getJSONArray("list");
                    for(int j=0;j<sons.length();j++) {
                        JSONObject son = sons.getJSONObject(j);
                        boldOn();
                        text(son.getString("date_text") + " / " + son.getString("n_document"));
                        lineFeed();
                        text(ctx.getString(R.string.client_credit)+" : "+son.getString("value"));
                        lineFeed();
                        boldOff();
                        text(ctx.getString(R.string.total_ttc) + " : " + son.getString("total_ttc_value") + " / " + ctx.getString(R.string.total_ht) + " : " + son.getString("total_ht_value"));
                        lineFeed();
                        lineFeed();
                    }
                }

                horizontalLine();

            }

            mediumSize();
            alignRight();
            text(ctx.getString(R.string.total)+" "+data.getString("value"));
            lineFeed();
            alignLeft();

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        cut(true);

    }

}
