/*
 * Holds one payment or movement line: a payment mean, a unit amount and a quantity, plus dates, a
 * comment, and bank, client, currency and device references. Instances are built from explicit
 * values, copied from another instance, cloned, or rebuilt from an Android Parcel. The Parcel
 * constructor reads fields in the same order that writeToParcel writes them. The line total comes
 * from getSum, which both writeInternalJSON and writeJSON reuse. writeInternalJSON gives a short
 * display form with a formatted total and currency symbol, while writeJSON dumps the stored fields
 * under fixed key names.
 */
package com.evvador.datas.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvador.datas.MyCurrency;
import com.evvador.tools.Tools;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Movement implements Cloneable, Serializable, Parcelable {
    public static final String TAG = "Payment";
    /**
     * Lets Android rebuild Movement objects and arrays from a Parcel; createFromParcel hands the
     * Parcel to the Parcel constructor.
     */
    public static final Creator<Movement> CREATOR = new Creator<Movement>() {
        @Override
        public Movement createFromParcel(Parcel in) {
            return new Movement(in);
        }

        @Override
        public Movement[] newArray(int size) {
            return new Movement[size];
        }
    };

    public static final int ACTION_CASH = 1; // cash payment
    public static final int ACTION_MOVEMENT = 2; // just a movement, not a cash payment

    /**
     * -99 serves as the "not set" marker here and for type, client and orderId, as well as for the
     * numeric defaults in the main constructor.
     */
    private long id = -99;
    private int type = -99;
    private int quantity;
    private int action; // Movement::ACTION_CASH==1 Movement::ACTION_MOVEMENT=2
    private int codeDevice;
    private long bank;
    private long client = -99;
    private long log;
    /**
     * Public, and written by writeJSON as "id_order". Neither the Parcel constructor nor the copy
     * constructor sets it, so instances made that way hold -99.
     */
    public long orderId = -99;
    private int idCurrency;
    private double amount;
    private String nCurrency;
    private String document;
    private String date;
    private String comment;
    private String profitCenter;
    private String serviceDate;
    private PaymentMean paymentMean;
    private String codeOperation;

    public Movement(int action, int quantity, PaymentMean paymentMean, double amount, String date, String serviceDate, String comment, long log) {
        // Normalises the action: only 2 keeps ACTION_MOVEMENT, and any other value, such as 0 or
        // 5, becomes ACTION_CASH (1).
        this.action = action == Movement.ACTION_MOVEMENT ? Movement.ACTION_MOVEMENT : Movement.ACTION_CASH;
        this.quantity = quantity;
        this.date = date;
        this.serviceDate = serviceDate;
        this.paymentMean = paymentMean;
        this.amount = amount;
        this.comment = comment;
        this.log = log;
        // default values
        this.idCurrency = -99;
        this.codeDevice = -99;
        this.bank = -99;
        this.nCurrency = "";
        this.document = "";
        this.codeOperation = "Encaissement";
        this.profitCenter = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order or a type on
     * one side without the other would shift every later value.
     */
    public Movement(Parcel in) {
        this.id = in.readLong();
        this.type = in.readInt();
        this.quantity = in.readInt();
        this.action = in.readInt();
        this.codeDevice = in.readInt();
        this.bank = in.readLong();
        this.client = in.readLong();
        this.log = in.readLong();
        this.idCurrency = in.readInt();
        this.nCurrency = in.readString();
        this.document = in.readString();
        this.date = in.readString();
        this.comment = in.readString();
        this.profitCenter = in.readString();
        this.serviceDate = in.readString();
        // The PaymentMean class loader is passed so the nested Parcelable can be instantiated.
        this.paymentMean = in.readParcelable(PaymentMean.class.getClassLoader());
        this.codeOperation = in.readString();
        this.amount = in.readDouble();
    }

    /**
     * Copy constructor
     */
    public Movement(Movement movement) {
        // Applies the same action normalisation as the main constructor. id, type and orderId are
        // not copied and stay -99. paymentMean refers to the same object as the source's rather
        // than a copy.
        this.action = movement.getAction() == Movement.ACTION_MOVEMENT ? Movement.ACTION_MOVEMENT : Movement.ACTION_CASH;
        this.quantity = movement.getQuantity();
        this.date = movement.getDate();
        this.serviceDate = movement.getServiceDate();
        this.paymentMean = movement.getPaymentMean();
        this.amount = movement.getAmount();
        this.comment = movement.getComment();
        this.log = movement.getLog();
        this.bank = movement.getBank();
        this.idCurrency = movement.getIdCurrency();
        this.nCurrency = movement.getnCurrency();
        this.client = movement.getClient();
        this.codeDevice = movement.getCodeDevice();
        this.document = movement.getDocument();
        this.codeOperation = movement.getCodeOperation();
        this.profitCenter = movement.getProfitCenter();
    }

    public void setPaymentMean(PaymentMean paymentMean) {
        this.paymentMean = paymentMean;
    }

    public String getProfitCenter() {
        return profitCenter;
    }

    public void setProfitCenter(String profitCenter) {
        this.profitCenter = profitCenter;
    }

    public int getCodeDevice() {
        return codeDevice;
    }

    public void setCodeDevice(int codeDevice) {
        this.codeDevice = codeDevice;
    }

    public String getCodeOperation() {
        return codeOperation;
    }

    public void setCodeOperation(String codeOperation) {
        this.codeOperation = codeOperation;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    private int getIdCurrency() {
        return idCurrency;
    }

    public void setIdCurrency(int idCurrency) {
        this.idCurrency = idCurrency;
    }

    public String getnCurrency() {
        return nCurrency;
    }

    public void setnCurrency(String nCurrency) {
        this.nCurrency = nCurrency;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return this.type;
    }

    public String getTypeText() {
        switch (this.type) {
            case 1:
                return "";
            case 2:
                return "";
            default:
                return "";
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLog() {
        return log;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public String getDate() {
        return date;
    }

    public int getAction() {
        return action;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Line total: the unit amount times the quantity, passed to Tools.round with 2 decimals. For
     * an amount of 12.5 and a quantity of 3, the product is 37.5.
     */
    public double getSum() {
        return Tools.round(amount * quantity, 2);
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public PaymentMean getPaymentMean() {
        return paymentMean;
    }

    public long getBank() {
        return bank;
    }

    public void setBank(long id) {
        this.bank = id;
    }

    public long getClient() {
        return client;
    }

    public void setClient(long idClient) {
        this.client = idClient;
    }

    /**
     * Write a simple JSON
     */
    public JSONObject writeInternalJSON(Context context) throws JSONException {
        JSONObject object = new JSONObject();
        // Reads the payment mean's name, so paymentMean must be set before this is called.
        object.put("name", paymentMean.getName());
        object.put("quantity", quantity);
        // total_value is text: the formatted sum followed directly by the currency symbol, with no
        // separator between them.
        object.put("total_value", Tools.roundDecimals(context, getSum()) + MyCurrency.getSymbol(context));
        return object;
    }

    /**
     * Write a JSON object with all data
     */
    public JSONObject writeJSON() {
        JSONObject object = new JSONObject();

        // A JSONException is logged under TAG and not rethrown. The caller then gets the keys put
        // before the failure instead of an exception.
        try {
            // Stores only the payment mean's id and name, not the whole object.
            object.put("payment_mean", paymentMean.getId());
            object.put("name", paymentMean.getName());
            object.put("quantity", quantity);
            object.put("date", date);
            object.put("log", log);
            object.put("id", id);
            object.put("type", type);
            object.put("date_service", serviceDate);
            object.put("value", amount);
            object.put("total", getSum());
            object.put("comment", comment);
            // The bank reference is written under the key "associed".
            object.put("associed", bank);
            object.put("id_client", client);
            object.put("id_currency", idCurrency);
            object.put("n_currency", nCurrency);
            object.put("id_order", orderId);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        return object;
    }

    @Override
    public String toString() {
        // Renders the quantity, a space, then the payment mean name; a quantity of 3 and a mean
        // named X give "3 X". Needs paymentMean to be set.
        return quantity + " " + paymentMean.getName();
    }

    @Override
    public Movement clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. Unlike the copy constructor, it keeps id, type and
        // orderId, and shares the paymentMean and string references with the original.
        return (Movement) super.clone();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that the Parcel constructor reads back. orderId is
        // not written.
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.quantity);
        dest.writeInt(this.action);
        dest.writeInt(this.codeDevice);
        dest.writeLong(this.bank);
        dest.writeLong(this.client);
        dest.writeLong(this.log);
        dest.writeInt(this.idCurrency);
        dest.writeString(this.nCurrency);
        dest.writeString(this.document);
        dest.writeString(this.date);
        dest.writeString(this.comment);
        dest.writeString(this.profitCenter);
        dest.writeString(this.serviceDate);
        // The flags are passed on so PaymentMean writes itself under the same conditions as this
        // object.
        dest.writeParcelable(this.paymentMean, flags);
        dest.writeString(this.codeOperation);
        dest.writeDouble(this.amount);
    }
}
