/*
 * Identifies one permission by numeric id, with an optional name and description; the int
 * constants are the ids that UserLog.hasPermission and UserProfile.hasPermission compare against.
 * Permissions parsed from JSON carry only an id, so their name and description are empty strings.
 */
package com.evvador.datas.logs;

public class UserPermission {
    public static final String TAG = "Permission";

    public static final int MANAGE_DATAS = 1;
    public static final int MANAGE_STATISTICS = 2;
    public static final int MANAGE_SETTINGS = 3;
    public static final int MANAGE_FLASH = 4;
    public static final int MANAGE_TILL = 5;
    public static final int MANAGE_FREE = 6;
    public static final int MANAGE_DISCOUNT = 7;
    public static final int MANAGE_NOTES = 8;
    public static final int MANAGE_REVERSAL = 9;
    public static final int MANAGE_CANCEL = 10;
    public static final int MANAGE_LOGOUT = 11;
    public static final int MANAGE_HISTORY = 12;
    public static final int MANAGE_PRICE = 13;
    public static final int MANAGE_MOVEMENTS = 14;
    public static final int MANAGE_CASHFLOW = 15;
    public static final int MANAGE_BACKOFFICE = 16;
    public static final int MANAGE_EXPIRED_ASSET = 17;
    public static final int MANAGE_TRACING_VIEW = 18;
    public static final int MANAGE_CANCEL_PRODUCTS = 19;
    public static final int MANAGE_EDIT_STOCK = 20;
    public static final int MANAGE_STATE_STOCK = 21;
    public static final int MANAGE_INPUT_STOCK = 22;
    public static final int MANAGE_OUTPUT_STOCK = 23;
    /**
     * Stands apart from the 1 to 23 sequence but is matched like any other id, and the SUPER_ADMIN
     * account passes it too.
     */
    public static final int MANAGE_FILE_SYSTEM = 999;

    public long id;
    public String name, description;

    /**
     * Used by the JSON parsers, where only an id is known; the empty strings keep getName and
     * toString from returning null.
     */
    public UserPermission(long id) {
        this.id = id;

        this.name = "";
        this.description = "";
    }

    public UserPermission(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the description, so a permission built from an id alone displays as an empty string.
     */
    @Override
    public String toString() {
        return description;
    }

}
