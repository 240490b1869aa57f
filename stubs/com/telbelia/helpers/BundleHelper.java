// Stand-in for the AEVI SDK's BundleHelper: typed reads and writes of a Bundle under enum-named
// keys. Amounts are kept as plain decimal strings, enum values by their names.
package com.telbelia.helpers;

import android.content.Intent;
import android.os.Bundle;

import com.telbelia.payment.AeviRequestDataMissingException;

import java.math.BigDecimal;

public final class BundleHelper {

    private BundleHelper() {
    }

    public static String getString(Bundle bundle, Enum<?> key) {
        return bundle.getString(key.name());
    }

    public static String getString(Bundle bundle, Enum<?> key, String defaultValue) {
        return bundle.getString(key.name(), defaultValue);
    }

    public static void putString(Bundle bundle, Enum<?> key, String value) {
        bundle.putString(key.name(), value);
    }

    /**
     * Reads an enum stored by name; a missing or blank value gives defaultValue.
     */
    public static <T extends Enum<T>> T get(Bundle bundle, Enum<?> key, Class<T> type, T defaultValue) {
        String name = bundle.getString(key.name());
        return StringUtils.isBlank(name) ? defaultValue : Enum.valueOf(type, name);
    }

    public static BigDecimal getAmount(Bundle bundle, Enum<?> key) {
        String amount = bundle.getString(key.name());
        return amount == null ? null : new BigDecimal(amount);
    }

    public static void putAmount(Bundle bundle, Enum<?> key, BigDecimal amount) {
        bundle.putString(key.name(), amount.toPlainString());
    }

    /**
     * Never null: a missing array reads as an empty one.
     */
    public static String[] getStringArray(Bundle bundle, Enum<?> key) {
        String[] values = bundle.getStringArray(key.name());
        return values == null ? new String[0] : values;
    }

    public static boolean contains(Bundle bundle, Enum<?> key) {
        return bundle.containsKey(key.name());
    }

    public static Bundle bundleFromIntent(Intent intent, String key) throws AeviRequestDataMissingException {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(key);
        if (bundle == null) {
            throw new AeviRequestDataMissingException("No data found in intent for " + key);
        }
        return bundle;
    }
}
