package com.evvador.tools;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The icon font of the text icons (the fa_icon_* strings hold FontAwesome 4 code points), read
 * once from assets/fonts.
 */
public class FontManager {

    private static final String FONT_AWESOME = "fonts/fontawesome-webfont.ttf";
    private static Typeface fontAwesome;

    public static synchronized Typeface getFontAwesome(Context context) {
        if (fontAwesome == null) {
            fontAwesome = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_AWESOME);
        }
        return fontAwesome;
    }
}
