/*
 * Gives the product grid's column count: tablets use the stored grid_product_size, while phones
 * always use 2.
 */
package com.evvador.preferences;

import android.content.Context;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

public class GridSizeSettings {
    public static int MIN_COLUMN = 3;
    public static int MAX_COLUMN = 8;

    public static int getColumns(Context ctx){
        // The stored text is parsed as an int; the grid_items resource default applies when the
        // value is unset or blank.
        return AppSingleton.getInstance().isTablet ? Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.GRID_PRODUCT_SIZE, String.valueOf(ctx.getResources().getInteger(R.integer.grid_items)))) : 2;
    }
}
