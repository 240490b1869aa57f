/*
 * Reads a per-payment-mean cash-flow amount stored in local preferences as the raw long bits of a
 * double.
 */
package com.evvador.manager;

import android.content.Context;

import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceManager;

public class CashFlowManager {

    public static final String TAG = "CashFlowManager";

    private static final String CASH_FLOW_VALUE = "cash_flow_value";

    /**
     * Cash and money share the plain key, while any other id uses cash_flow_value_<id>; for
     * example, id 7 reads cash_flow_value_7. A missing key decodes to 0.0.
     */
    public static double get(Context context, long id){
        if(id == MovementConstant.CASH.getId() || id == MovementConstant.MONEY.getId())
            return Double.longBitsToDouble(
                    LocalPreferenceManager.getInstance(context)
                            .getLong(CASH_FLOW_VALUE, Double.doubleToLongBits(0))
            );
        else
            return Double.longBitsToDouble(
                    LocalPreferenceManager.getInstance(context)
                            .getLong(CASH_FLOW_VALUE+"_"+id, Double.doubleToLongBits(0))
            );
    }

}
