/*
 * String keys, each equal to its own name, shared by the code that stores values under them and
 * the code that reads them back, so both sides use one spelling.
 */
package com.evvador.manager;

public class BundleExtraManager {

    /**
     * Changing a string value is safe only if every writer and reader goes through these
     * constants.
     */
    public static final String NOTE = "NOTE";
    public static final String ID = "ID";
    public static final String CLIENT = "CLIENT";
    public static final String URL = "URL";
    public static final String TYPE = "TYPE";
    public static final String CONTENT = "CONTENT";
    public static final String COPY_MODE = "COPY_MODE";

    public static final String EDIT_MODE = "EDIT_MODE";

    public static final String SPLIT_MODE = "SPLIT_MODE";
    public static final String TICKET_MODE = "TICKET_MODE";

    public static final String CREDIT = "CREDIT";

    public static final String SALE_METHOD = "SALE_METHOD";
    public static final String AMOUNT = "AMOUNT";
    public static final String PAYMENTS = "PAYMENTS";

    public static final String ORDER_JSON = "ORDER_JSON";

    public static final String ONLINE_ONLY = "ONLINE_ONLY";

    // Payment in advance
    public static final String ADVANCE_PAYMENT = "ADVANCE_PAYMENT";
}
