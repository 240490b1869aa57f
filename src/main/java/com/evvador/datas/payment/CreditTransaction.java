/*
 * Bundles a credit payment for a client: the total, the invoice ids being credited and the payment
 * movements, and serialises them for sending. writeJSON emits type 4, the ids joined by commas,
 * the client's cloud id and each movement's JSON.
 */
package com.evvador.datas.payment;

import android.text.TextUtils;
import android.util.Log;

import com.evvador.datas.clients.Client;
import com.evvador.utility.PaymentArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditTransaction {

    private double amount;
    private String[] lines; // liste des identfiants de factures que l'on veut créditer
    // list de l'ensemble des paiements, contenants des mouvements (espèce, CB, chèque, apetiz)
    private PaymentArrayList payments;
    private Client client;

    public CreditTransaction(Client client, double amount, String[] lines, PaymentArrayList payments) {
        this.payments = payments;
        this.client = client;
        this.lines = lines;
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public String[] getLines() {
        return lines;
    }

    public PaymentArrayList getPayments() {
        return payments;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client mClient) {
        this.client = mClient;
    }

    /**
     * Example: lines {"12","15"} give id_list "12,15", and an empty array gives an empty string. A
     * JSONException is logged and the partial object is still returned, and every call logs the
     * finished JSON at error level.
     */
    public JSONObject writeJSON() {
        JSONObject jCredit = new JSONObject();

        try {
            jCredit.put("totalTTC", amount);
            jCredit.put("type", 4);
            String ids = TextUtils.join(",", lines);
            jCredit.put("id_list", ids);
            jCredit.put("client_id", client.getCloudId());
            // les mouvements competables
            JSONArray mJSONArray = new JSONArray();
            for (Movement mMovement : payments) {
                mJSONArray.put(mMovement.writeJSON());
            }
            jCredit.put("movements", mJSONArray);

        } catch (JSONException e) {
            Log.e("writeJSON", "JSONException", e);
        }
        Log.e("writeJSON", jCredit.toString());
        return jCredit;
    }
}
