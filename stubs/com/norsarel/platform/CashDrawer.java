// Stand-in for the NCR platform library's CashDrawer (not served by any registry). A device:
// no drawer is driven here; fire() only records the request in the log.
package com.norsarel.platform;

import android.util.Log;

public class CashDrawer {
    private static final String TAG = "com.norsarel.platform.CashDrawer";
    private final int drawer;

    public CashDrawer(int drawer) {
        this.drawer = drawer;
    }

    public void fire() {
        Log.i(TAG, String.format("cash drawer %d fired", drawer));
    }
}
