/*
 * Reads the user's currency, stored as an integer code under "user_currency" with the euro code as
 * the default. It maps that code to a list of banknote values, a display symbol, a number of
 * decimals and a currency code string. Every method reads the preference again, so a change made
 * in the settings applies on the next call. Codes with no case of their own fall back separately
 * in each method: to the default note list, to "€", to 2 decimals and to "EUR".
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;

public class MyCurrency {

    public static final String POINTS = "P";

    public static final int LIVRE_EGYPTIENNE = 14;
    public static final int DINAR_ALGERIEN = 13;
    public static final int DINAR_TUNISIEN = 15;

    private static final int FRANC_CFA = 9;
    public static final int FRANC_CONGOLAIS = 17;
    public static final int FRANC_COMORIEN = 18;
    public static final int FRANC_GUINEEN = 16;

    private static final int EURO = 1;
    private static final int DOLLAR = 2;
    private static final int POUND = 3;
    private static final int FRANC_SUISSE = 4;
    private static final int INDIA_ROUPIE = 5;
    private static final int INDONESIA_ROUPIE = 6;
    private static final int AUSTRALIAN_DOLLAR = 7;
    private static final int CANADIAN_DOLLAR = 8;
    private static final int DIRHAM = 10;
    private static final int FRANC_PACIFIQUE = 11;
    private static final int ARIARY_MALGACHE = 12;

    public static final String PREFERENCE_ID = "user_currency";

    public static int getDefaultCurrency(Context context) {
        // Returns the stored integer code, or EURO (1) when none is stored.
        return LocalPreferenceManager.getInstance(context).getInteger(PREFERENCE_ID, EURO);
    }

    /**
     * Builds a new ascending list on each call. Currencies without their own case, such as DOLLAR,
     * DIRHAM or DINAR_TUNISIEN, get the default 5, 10, 20, 50 and 100.
     */
    public static ArrayList<Float> getValues(Context context) {

        ArrayList<Float> tab = new ArrayList<>();

        switch (getDefaultCurrency(context)) {
            case EURO:
                tab.add(5.f);
                tab.add(10.f);
                tab.add(20.f);
                tab.add(50.f);
                tab.add(100.f);
                tab.add(200.f);
                tab.add(500.f);
                break;

            case POUND:
                tab.add(5.f);
                tab.add(10.f);
                tab.add(20.f);
                tab.add(50.f);
                tab.add(100.f);
                break;

            case FRANC_SUISSE:
                tab.add(10.f);
                tab.add(20.f);
                tab.add(50.f);
                tab.add(100.f);
                tab.add(200.f);
                tab.add(1000.f);
                break;

            // For example, code 9 (FRANC_CFA) yields the five values from 500 to 10000.
            case FRANC_CFA:
                tab.add(500.f);
                tab.add(1000.f);
                tab.add(2000.f);
                tab.add(5000.f);
                tab.add(10000.f);
                break;

            case FRANC_PACIFIQUE:
                tab.add(50.f);
                tab.add(100.f);
                tab.add(500.f);
                tab.add(1000.f);
                tab.add(5000.f);
                tab.add(10000.f);
                break;

            case ARIARY_MALGACHE:
                tab.add(100.f);
                tab.add(200.f);
                tab.add(500.f);
                tab.add(1000.f);
                tab.add(2000.f);
                tab.add(5000.f);
                tab.add(10000.f);
                break;

            case FRANC_CONGOLAIS:
                tab.add(50.f);
                tab.add(100.f);
                tab.add(200.f);
                tab.add(500.f);
                tab.add(1000.f);
                tab.add(5000.f);
                tab.add(10000.f);
                tab.add(20000.f);
                break;

            case FRANC_COMORIEN:
                tab.add(500.f);
                tab.add(1000.f);
                tab.add(2000.f);
                tab.add(5000.f);
                tab.add(10000.f);
                break;
            default:
                tab.add(5.f);
                tab.add(10.f);
                tab.add(20.f);
                tab.add(50.f);
                tab.add(100.f);
                break;
        }

        return tab;
    }

    /**
     * Symbols are not unique. DOLLAR, AUSTRALIAN_DOLLAR and CANADIAN_DOLLAR all give "$", and
     * FRANC_CONGOLAIS and FRANC_COMORIEN both give "FC", so getISO4217 is what tells these
     * currencies apart.
     */
    public static String getSymbol(Context context) {
        switch (getDefaultCurrency(context)) {
            case EURO:
                return "€";
            case DOLLAR:
                return "$";
            case POUND:
                return "£";
            case FRANC_SUISSE:
                return "CHF";
            case INDIA_ROUPIE:
                return  "₹";

            case INDONESIA_ROUPIE:
                return  "Rp";

            case AUSTRALIAN_DOLLAR:
                return "$";

            case CANADIAN_DOLLAR:
                return "$";

            case FRANC_CFA:
                return "CFA";

            case DIRHAM:
                return "MA";

            case FRANC_PACIFIQUE:
                return "XPF";

            case LIVRE_EGYPTIENNE:
                return "£E";

            case DINAR_ALGERIEN:
                return "د.ج";

            case ARIARY_MALGACHE:
                return "Ar";

            case DINAR_TUNISIEN:
                return "DT";

            case FRANC_CONGOLAIS:
                return "FC";

            case FRANC_COMORIEN:
                return "FC";

            case FRANC_GUINEEN:
                return "GNF";
        }

        // Reached only when the stored code matches none of the cases above.
        return "€";
    }

    /**
     * Returns 2 for the first group and 0 for the second. LIVRE_EGYPTIENNE, DINAR_ALGERIEN and
     * DINAR_TUNISIEN are in neither group, so they reach the final return and get 2.
     */
    public static int getDecimals(Context context) {
        switch (getDefaultCurrency(context)) {
            case EURO:
            case DOLLAR:
            case DIRHAM:
            case POUND:
            case FRANC_SUISSE:
            case AUSTRALIAN_DOLLAR:
            case CANADIAN_DOLLAR:
                return 2;

            case FRANC_CFA:
            case FRANC_PACIFIQUE:
            case INDIA_ROUPIE:
            case INDONESIA_ROUPIE:
            case FRANC_GUINEEN:
            case FRANC_CONGOLAIS:
            case FRANC_COMORIEN:
            case ARIARY_MALGACHE:
                return 0;
        }

        return 2;
    }

    /**
     * Each known code maps to its own string. For example, code 18 (FRANC_COMORIEN) gives "KMF"
     * even though its symbol is shared.
     */
    public static String getISO4217(Context context) {
        switch (getDefaultCurrency(context)) {
            case EURO:
                return "EUR";

            case DOLLAR:
                return "USD";

            case POUND:
                return "GBP";

            case FRANC_SUISSE:
                return "CHF";

            case INDIA_ROUPIE:
                return  "INR";

            case INDONESIA_ROUPIE:
                return  "IDR";

            case DIRHAM:
                return "MAD";

            case AUSTRALIAN_DOLLAR:
                return "AUD";

            case CANADIAN_DOLLAR:
                return "CAD";

            case FRANC_CFA:
                return "CFA";

            case FRANC_PACIFIQUE:
                return "XPF";

            case LIVRE_EGYPTIENNE:
                return "EGP";

            case DINAR_ALGERIEN:
                return "DZD";

            case ARIARY_MALGACHE:
                return "MGA";

            case DINAR_TUNISIEN:
                return "TND";

            case FRANC_CONGOLAIS:
                return "CDF";

            case FRANC_COMORIEN:
                return "KMF";

            case FRANC_GUINEEN:
                return "GNF";
        }

        return "EUR";
    }
}
