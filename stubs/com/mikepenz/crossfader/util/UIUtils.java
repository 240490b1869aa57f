// Stand-in for the Crossfader library's UIUtils (com.mikepenz:crossfader, not served by the
// registry).
package com.mikepenz.crossfader.util;

import android.content.Context;

public class UIUtils {
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
