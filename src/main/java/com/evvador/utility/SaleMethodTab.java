/*
 * Holds no state; its constructor accepts a HomeActivity and does nothing with it.
 */
package com.evvador.utility;

import com.evvador.activities.HomeActivity;

public class SaleMethodTab
{

    public SaleMethodTab(HomeActivity context)
    {
    }
}
