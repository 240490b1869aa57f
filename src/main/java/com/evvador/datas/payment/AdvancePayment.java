/*
 * Represents a client paying onto their account credit in advance: a list of payment movements,
 * the client's local and cloud ids, the credit before the operation, and its dates. The amount is
 * the sum of the movements, and the new credit is the old credit plus that sum. create stores each
 * movement, then the operation, then raises the client's local credit and prints a receipt. It
 * stops early when the client has no cloud id or there are no movements. reverse builds a
 * counter-operation with negated movements, and writeJSON serialises the record together with its
 * movements.
 */
package com.evvador.datas.payment;

import android.app.Activity;
import android.util.Log;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.manager.ServiceManager;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.PaymentArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancePayment {

    public static final String TAG = "AdvancePayment";

    /**
     * -99 marks an unset id; the constructor puts it in idCloud and idCancelled.
     */
    private long id, idCloud, idCancelled, idClient, idCloudClient;
    private PaymentArrayList payments;
    /**
     * Credit held before this operation; a reversal takes the client's credit at the time it is
     * built.
     */
    private double oldCredit; // avant de changer le solde
    private String date, serviceDate;
    private boolean isCancelled, isSynchronized;

    public AdvancePayment(long id, long idClient, long idCloudClient, double credit, String serviceDate, String date, boolean isSynchronized, PaymentArrayList payments) {
        this.payments = payments;
        this.idCloudClient = idCloudClient;
        this.idClient = idClient;
        this.id = id;
        this.oldCredit = credit;
        this.date = date;
        this.serviceDate = serviceDate;
        this.isSynchronized = isSynchronized;
        // No cloud id and no cancelled operation yet; setIdCancelled later links a reversal to the
        // operation it undoes.
        this.idCancelled = -99;
        this.idCloud = -99;
        this.isCancelled = false;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public long getIdCloud() {
        return idCloud;
    }

    public void setIdCloud(long idCloud) {
        this.idCloud = idCloud;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean val) {
        this.isCancelled = val;
    }

    public long getIdCancelled() {
        return idCancelled;
    }

    public void setIdCancelled(long idAvance) {
        this.idCancelled = idAvance;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public long getIdClient() {
        return idClient;
    }

    public long getIdCloudClient() {
        return idCloudClient;
    }

    /**
     * Adds up getSum over the movements, so an empty list gives 0.
     */
    public double getAmount() {
        double total = 0;
        for (Movement movement : payments) {
            total += movement.getSum();
        }
        return total;
    }

    public double getOldCredit() {
        return oldCredit;
    }

    /**
     * Example: an old credit of 20 with movements summing to 15 and 5 gives 40.
     */
    public double getNewCredit() {
        return oldCredit + getAmount();
    }

    public String getDate() {
        return date;
    }

    public PaymentArrayList getPayments() {
        return payments;
    }

    public void setPayments(PaymentArrayList payments) {
        this.payments = payments;
    }

    /**
     * client_id carries the cloud client id, not the local one. service_date is left out when
     * null, comment is always empty, and value is recomputed from the movements. A JSONException
     * is logged and the partly filled object is still returned.
     */
    public JSONObject writeJSON() {
        JSONObject jAvancePayment = new JSONObject();

        try {
            jAvancePayment.put("id", id);
            jAvancePayment.put("cloud_id", idCloud);
            jAvancePayment.put("client_id", idCloudClient);
            jAvancePayment.put("date", date);
            if (serviceDate != null) {
                jAvancePayment.put("service_date", serviceDate);
            }
            jAvancePayment.put("comment", "");
            jAvancePayment.put("old_credit", oldCredit);
            jAvancePayment.put("value", getAmount());
            // les mouvements competables
            JSONArray mJSONArray = new JSONArray();
            for (Movement mMovement : payments) {
                mJSONArray.put(mMovement.writeJSON());
            }
            jAvancePayment.put("movements", mJSONArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
        return jAvancePayment;
    }

    /**
     * The reversal takes the given client's current credit as its old credit, plus the current
     * service date and the present time, and points back to this operation through idCancelled.
     * Each movement is cloned and its amount negated, so 30 becomes -30. A movement whose clone
     * fails is logged and left out of the reversal.
     */
    public AdvancePayment reverse(Client mClient) {
        AdvancePayment mReverse = new AdvancePayment(-99, mClient.getId(), mClient.getCloudId(), mClient.getCreditAmount(), ServiceManager.getInstance().getCurrent().getDate(), Tools.now(), false, new PaymentArrayList());
        mReverse.setIdCancelled(this.id);
        for (Movement movement : payments) {
            try {
                Movement mMvt = movement.clone();
                mMvt.setAmount(-movement.getAmount());
                mReverse.getPayments().add(mMvt);
            } catch (CloneNotSupportedException e) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "CloneNotSupportedException : " + e.getMessage());
            }
        }
        return mReverse;
    }

    /**
     * Returns false without touching the database when the client's cloud id is not positive or
     * there are no movements. It also returns false when inserting the operation yields no
     * positive id, and by then the movements have already been inserted.
     */
    public static boolean create(Activity context, AdvancePayment mAvancePayment) {
        // si le client n'a pas d'identifiant cloud (identifiant principal)
        if (mAvancePayment.getIdCloudClient() <= 0) {
            return false;
        }
        if (mAvancePayment.getPayments().isEmpty()) {
            return false;
        }
        // on insere les paiements dans la base de donnée
        for (Movement mMovement : mAvancePayment.getPayments()) {
            // Appends the client-account label to each payment mean's name before the movement is
            // inserted; the new row id is stored back in the movement.
            mMovement.getPaymentMean().setName(mMovement.getPaymentMean().getName() + " - " + context.getString(R.string.client_account));
            mMovement.setId(AppSingleton.getInstance().database.paymentHelper.insert(context, -99, mMovement, true));
        }
        // insertion de l'opération dans la base de donnée
        mAvancePayment.setId(AppSingleton.getInstance().database.advancePaymentHelper.insert(context, mAvancePayment));
        // Credit is added and the receipt printed only once the operation is stored with a
        // positive id; updateCredit gets the local client id and the summed amount.
        if (mAvancePayment.getId() > 0) {
            // on ajoute le crédit au client se trouvant localement en base de donnée
            AppSingleton.getInstance().database.clientHelper.updateCredit(mAvancePayment.getIdClient(), mAvancePayment.getAmount());
            // on l'imprime
            AppSingleton.getInstance().printService.execute(PrintService.ADVANCE_PAYMENT, mAvancePayment, true);
            return true;
        }
        return false;

    }

}
