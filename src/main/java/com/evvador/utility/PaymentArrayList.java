/*
 * List of payment movements that can travel in a Parcel and report totals. The parcel layout is a
 * count followed by each Movement's own data, so the Parcel constructor and writeToParcel must
 * stay in step with how Movement reads and writes itself.
 */
package com.evvador.utility;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvador.datas.MyCurrency;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class PaymentArrayList extends ArrayList<Movement> implements Parcelable
{
    public static final String TAG = "PaymentArrayList";

    /**
     * PARCELABLE INITIALIZATION PART
     */
    public static final Parcelable.Creator<PaymentArrayList> CREATOR = new Parcelable.Creator<PaymentArrayList>() {
        public PaymentArrayList createFromParcel(Parcel source)
        {
            return new PaymentArrayList(source);
        }
        public PaymentArrayList[] newArray(int size)
        {
            return new PaymentArrayList[size];
        }
    };

    public PaymentArrayList()
    {
        super();
    }
    /**
     * Reads the count written by writeToParcel, then builds that many Movements from the same
     * parcel in order; a count of 0 gives an empty list.
     */
    public PaymentArrayList(Parcel in)
    {
        super();
        this.clear();
        int size = in.readInt();
        for(int i = 0; i < size; i++)
            this.add(new Movement(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        int size = this.size();
        dest.writeInt(size);
        for(int i = 0; i < size; i++)
            this.get(i).writeToParcel(dest, 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Inserts at index, shifting later entries; index must lie between 0 and size().
     */
    public void add(String name, int index, Movement movement)
    {
        super.add(index, movement);
    }

    /**
     * Removes and returns the entry at index, shifting later entries down.
     */
    public Movement remove(String name, int index)
    {
        return super.remove(index);
    }

    /**
     * True only for a movement whose payment mean has the ASSET id and whose amount is negative;
     * an ASSET movement with a positive amount does not count.
     */
    public boolean hasAsset()
    {
        for(Movement p : this)
        {
            if(p.getPaymentMean().getId() == MovementConstant.ASSET.getId() && p.getAmount() < 0.0)
                return true;
        }
        return false;
    }

    /**
     * Sums getSum() of movements whose payment mean id is a money payment and passes the sum to
     * Tools.round with 2 decimals; an empty list passes 0.0.
     */
    public double getMoneyPaymentsTotal()
    {
        double val = 0.0;
        for(Movement p : this)
        {
            if(PaymentMean.isMoneyPayment(p.getPaymentMean().getId()))
                val += p.getSum();
        }
        return Tools.round(val, 2);
    }
    public double getTotal()
    {
        double val = 0.0;
        for(Movement p : this)
            val += p.getSum();

        return Tools.round(val, 2);
    }

    /**
     * The currency symbol is appended directly after the formatted total, with no space.
     */
    public String getAmountText(Context context)
    {
        return Tools.roundDecimals(context, getTotal()) + MyCurrency.getSymbol(context);
    }
}
