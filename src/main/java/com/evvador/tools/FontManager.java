package com.evvador.tools;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

/**
 * The icon font of the text icons, taken from the Iconics FontAwesome typeface library that the
 * drawer icons already use.
 */
public class FontManager {

    public static Typeface getFontAwesome(Context context) {
        return new FontAwesome().getTypeface(context);
    }
}
