/*
 * Turns the stored licence level into feature switches and numeric limits. Each check reads the
 * "licence_level" preference again, passing premium as the fallback when the key is absent.
 * Premium-only features compare against premium. The other features are enabled for any stored
 * value except basic, and that includes unrecognised strings. The two limit methods map the three
 * known levels to fixed numbers and return 0 for anything else.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.preferences.LocalPreferenceManager;

public class LicenceManager {

    public static final String LICENCE_BASIC = "basic";
    public static final String LICENCE_STANDARD = "standard";
    public static final String LICENCE_PREMIUM = "premium";

    /**
     * Only an exact "premium" value enables this. The next three checks follow the same rule.
     */
    public static boolean hasAssetManagement(Context context) {
        return getCurrentLicence(context).equals(LICENCE_PREMIUM);
    }

    public static boolean hasAdvancePaymentManagement(Context context) {
        return getCurrentLicence(context).equals(LICENCE_PREMIUM);
    }

    public static boolean hasCreditManagement(Context context) {
        return getCurrentLicence(context).equals(LICENCE_PREMIUM);
    }

    public static boolean hasStockMangement(Context context) {
        return getCurrentLicence(context).equals(LICENCE_PREMIUM);
    }

    /**
     * This is true for standard, for premium and for any unknown level string. Only "basic"
     * disables it, and the five checks below follow the same rule.
     */
    public static boolean hasBackOfficeManagement(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    public static boolean hasCashFlowManagement(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    public static boolean hasPrepareManagement(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    public static boolean hasIngenicoManagement(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    public static boolean hasStatisticAccess(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    public static boolean hasSplitNoteManagement(Context context) {
        return !getCurrentLicence(context).equals(LICENCE_BASIC);
    }

    /**
     * Maps basic to 1 printer, standard to 2 and premium to 5. An unknown level string falls
     * through the switch and gives 0.
     */
    public static int getPrintersMax(Context context) {
        switch(getCurrentLicence(context)) {
            case LICENCE_BASIC:
                return 1;

            case LICENCE_STANDARD:
                return 2;

            case LICENCE_PREMIUM:
                return 5;
        }

        return 0;
    }

    /**
     * For example, a stored "standard" gives 500, and an unknown level gives 0.
     */
    public static int getTicketsMax(Context context) {
        switch(getCurrentLicence(context)) {
            case LICENCE_BASIC:
                return 200;

            case LICENCE_STANDARD:
                return 500;

            case LICENCE_PREMIUM:
                return 10000;
        }

        return 0;
    }

    public static String getCurrentLicence(Context context) {
        // A switch on a String calls equals, so callers depend on this returning a non-null value.
        return LocalPreferenceManager.getInstance(context).getString("licence_level", LICENCE_PREMIUM);
    }
}
