/*
 * Stock management entry points. Static helpers read or write the stock preferences, and isEnabled
 * also requires the licence to include stock management. displayMenu offers stock actions when a
 * current stock model exists and otherwise goes straight to loading one. openStockScreen opens
 * EditStockActivity in a given mode, first asking through LogDialog for a user with the needed
 * permission when the current log lacks it.
 */
package com.evvador.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.evvador.R;
import com.evvador.activities.EditStockActivity;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.LoadStockDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.StateStockDialog;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;

public class StockUtility
{
    private static String TAG = "StockUtility";

    private Activity activity;

    /**
     * Both checks must pass: the licence and the stock_gestion preference, which defaults to
     * false.
     */
    public static boolean isEnabled(Context context)
    {
        return LicenceManager.hasStockMangement(context) && LocalPreferenceManager.getInstance(context).getBoolean("stock_gestion", false);
    }
    /**
     * Defaults to false when the preference has never been set.
     */
    public static boolean isAskEachService(Context context)
    {
        return LocalPreferenceManager.getInstance(context).getBoolean("stock_gestion_service", false);
    }
    /**
     * displayMenu passes this to StateStockDialog; setStateOnlyMinimum writes the same key.
     */
    public static boolean isStateOnlyMinimum(Context context)
    {
        return LocalPreferenceManager.getInstance(context).getBoolean("stock_gestion_state_only_minimum", false);
    }
    public static void setStateOnlyMinimum(Context context, boolean value)
    {
        LocalPreferenceManager.getInstance(context).putBoolean("stock_gestion_state_only_minimum", value);
    }

    public StockUtility(Activity act)
    {
        activity = act;
    }
    public void displayMenu()
    {
        ArrayList<String> data = new ArrayList<>();

        // Without a current stock model the four actions are not offered; the user is sent to
        // LoadStockDialog instead.
        if(AppSingleton.getInstance().database.stockModelHelper.hasCurrent())
        {
            data.add(activity.getString(R.string.state_stock));
            data.add(activity.getString(R.string.new_stock));
            data.add(activity.getString(R.string.stock_input));
            data.add(activity.getString(R.string.stock_output));

            // The order of data fixes the which index in the click handler below: 0 state, 1 new
            // stock, 2 input, 3 output.
            ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, data);

            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.gestion_stock)).setAdapter(adapter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Input and output open EditStockActivity in modes 1 and 2 with id
                            // -99, which openStockScreen leaves out of the intent because only
                            // positive ids are added.
                            if (which == 0)
                                new StateStockDialog(activity, StockUtility.isStateOnlyMinimum(activity)).display();
                            else if (which == 1)
                            {
                                // onValid is empty, so nothing further runs here once a stock is
                                // validated.
                                new LoadStockDialog(activity)
                                {
                                    @Override
                                    public void onValid() { }
                                };
                            }
                            else if (which == 2)
                                StockUtility.openStockScreen(activity, 1, -99);
                            else if (which == 3)
                                StockUtility.openStockScreen(activity, 2, -99);
                        }
                    }).show();
        }
        else // load a stock model
        {
            new LoadStockDialog(activity)
            {
                @Override
                public void onValid() { }
            };
        }
    }

    /**
     * mode selects the required permission: 1 needs MANAGE_INPUT_STOCK, 2 needs MANAGE_OUTPUT_STOCK,
     * and anything else needs MANAGE_EDIT_STOCK. id is passed only when positive.
     */
    public static void openStockScreen(Activity activity, int mode, long id)
    {
        Intent myIntent = new Intent(activity, EditStockActivity.class);
        myIntent.putExtra("EDIT_MODE", mode);

        if(id > 0) myIntent.putExtra("ID", id);

        // permission required for the chosen stock screen
        int typeLog = UserPermission.MANAGE_EDIT_STOCK;
        if(mode == 1)
            typeLog = UserPermission.MANAGE_INPUT_STOCK;
        else if(mode == 2)
            typeLog = UserPermission.MANAGE_OUTPUT_STOCK;

        Log.d(TAG, "openStockScreen " + typeLog);
        // When the current user log lacks the permission, the screen opens only after LogDialog
        // validates a user; cancelling just closes the dialog.
        if(!UserLogManager.getInstance().getLog().hasPermission(typeLog))
        {
            new LogDialog(activity, activity.getString(R.string.error_authorization_log), typeLog)
            {
                @Override
                public void onValid(UserLog log)
                {
                    dismiss();
                    // The intent built above is reused unchanged, so mode and id match the direct
                    // path.
                    activity.startActivity(myIntent);
                }
                @Override
                public void onCancel() { dismiss(); }
            }.show();
        }
        else
            activity.startActivity(myIntent);
    }
}
