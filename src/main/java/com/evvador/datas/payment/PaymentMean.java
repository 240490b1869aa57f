/*
 * Models one payment method, such as cash, for the app. It can be built from a server JSON object,
 * from plain values, or rebuilt from a Parcel. Only id and name pass through a parcel, so a
 * parcelled copy keeps Java defaults for its other fields: values null, flags false, ressource 0.
 * Archived and favorite are also exposed as 1/0 ints, matching the int flags read from JSON.
 */
package com.evvador.datas.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvador.R;
import com.evvador.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMean implements Serializable, Cloneable, Parcelable {

    private long id;

    private String name;

    private ArrayList<Float> values;
    public boolean selected = false;

    private int ressource;

    private boolean triggerCashDrawer = false;

    private boolean favorite;
    private boolean archived;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match getFromParcel, which reads a long and then a string.
        dest.writeLong(id);
        dest.writeString(name);
    }

    public void getFromParcel(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
    }

    /**
     * A quick interface we apply on your object that will later
     * be calling the writeToParcel() and getFromParcel() methods to write and read from
     * the message
     */
    public static final Parcelable.Creator<PaymentMean> CREATOR
            = new Parcelable.Creator<PaymentMean>() {
        public PaymentMean createFromParcel(Parcel in) {
            return new PaymentMean(in);
        }

        public PaymentMean[] newArray(int size) {
            return new PaymentMean[size];
        }
    };

    public PaymentMean(Parcel in) {
        getFromParcel(in);
    }

    /**
     * Every non-parcel constructor ends here, so each of them sets ressource to the payment-mean
     * list icon.
     */
    public PaymentMean(long id, String name, boolean favorite, boolean archived, boolean triggerCashDrawer, ArrayList<Float> values) {
        this.id = id;
        this.name = name;
        this.favorite = favorite;
        this.triggerCashDrawer = triggerCashDrawer;
        this.archived = archived;
        this.values = values;
        ressource = R.drawable.ic_list_payment_mean;
    }

    /**
     * A payment mean read from JSON is never a favorite. The "archive" and "cash_drawer" ints
     * count as true only when they equal 1, so 2 gives false. The "values" array is joined into
     * one ';'-separated string and passed to Tools.explodeFloat to rebuild the float list.
     */
    public PaymentMean(JSONObject value) throws JSONException {
        this(value.getLong("id"), value.getString("name"),
                false,
                value.getInt("archive") == 1,
                value.getInt("cash_drawer") == 1,
                Tools.explodeFloat(value.getJSONArray("values").join(";")));
    }

    public PaymentMean(long id, String name) {
        this(id, name, false);
    }

    public PaymentMean(long id, String name, boolean favourite) {
        // Starts with an empty values list rather than null, and sets archived and
        // triggerCashDrawer to false.
        this(id, name, favourite, false, false, new ArrayList<>());
    }

    public boolean canTriggerCashDrawer() {
        return triggerCashDrawer;
    }

    public void setTriggerCashDrawer(boolean triggerCashDrawer) {
        this.triggerCashDrawer = triggerCashDrawer;
    }

    public ArrayList<Float> getValues() {
        return values;
    }

    public void setValues(ArrayList<Float> values) {
        this.values = values;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Int form of archived, the same 1/0 encoding the JSON constructor reads from "archive".
     */
    public int getArchived() {
        if(archived)
            return 1;
        return 0;
    }

    public int getRessource() {
        return ressource;
    }

    public void setRessource(int ressource) {
        this.ressource = ressource;
    }

    public int getFavorite() {
        return (favorite) ? 1 : 0;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This overloads equals(Object) rather than overriding it, so collections and hashing still
     * use identity. Two means are matched only by name, so different ids with the same name
     * compare equal.
     */
    public boolean equals(PaymentMean mean) {
        return this.name.equals(mean.getName());
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isValid() {
        // A means counts as valid only when its name has at least one character.
        return !name.isEmpty();
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * True only when the id equals the id of MovementConstant.CASH.
     */
    public static boolean isMoneyPayment(long id) {
        return id == (MovementConstant.CASH.getId());
    }

    @Override
    public PaymentMean clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the same values list. If
            // cloning fails, the same instance is returned.
            return (PaymentMean) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
