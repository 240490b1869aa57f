/*
 * Reads the default country id from local preferences under the "country" key, falling back to the
 * FRANCE constant, 79, when nothing is stored.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;

public class Country {

    public static final int FRANCE = 79;

    public static final String PREFERENCE_ID = "country";
    public static final String PREFERENCE_NAME = "country_name";

    public static int getDefaultCountry(Context context) {
        return LocalPreferenceManager.getInstance(context).getInteger(Country.PREFERENCE_ID, Country.FRANCE);
    }


}
