/*
 * Resolves a scanned reference to a cart: when noteHelper finds a positive cart id, its control
 * date is updated and onFinish receives the id; otherwise an alert titled with the reference says
 * it was not found.
 */
package com.evvador.utility;

import android.content.Context;

import com.evvador.R;
import com.evvador.dialogs.AlertView;

public abstract class ScanCartManager
{
    public static final String TAG = "ScanCartManager";

    private Context ctx;

    public ScanCartManager(Context context)
    {
        ctx = context;
    }

    public void execute(String reference)
    {
        long cartId = AppSingleton.getInstance().database.noteHelper.getCart(reference);

        // Zero or negative ids count as not found, and then onFinish is not called.
        if(cartId > 0)
        {
            AppSingleton.getInstance().database.noteHelper.updateControlDate(cartId);
            onFinish(cartId);
        }
        else
            AlertView.showAlert(reference, ctx.getString(R.string.reference_not_find), ctx, null);
    }

    public abstract void onFinish(long cartId);
}
