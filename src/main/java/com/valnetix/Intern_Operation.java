package com.valnetix;

/**
 * Internal action codes start at 1000, so they never collide with the NF525_Operation codes (20 to
 * 999) that share the same switch statements and columns.
 */
public class Intern_Operation {
    public static final int ORDER_EDIT = 1000;

    //****************** Gestion des articles.
    public final static int ITEM_REMOVE = 10001;
    public final static int ITEM_FREE = 10002;
    public final static int ITEM_CANCEL_FREE = 10003;
    public static final int ITEM_DISCOUNT = 10004;

    //****************** Gestion des services.
    public static final int ADD_ADVANCE_PAYMENT = 2000; //Ajout acompte
    public static final int CANCEL_ADVANCE_PAYMENT = 2002; // Annulation paiement en acompte
    public static final int PRINT_TICKET = 2003; // Impression ticket.
    public static final int ACCOUNT_CLIENT = 2005; //Compte client.
    public static final int SPLIT_NOTE = 2006;/// Séparer la note
    public static final int CASH_DRAWER = 2007;

    public static final int SERVICE_OPEN = 3000;
    public static final int SERVICE_CLOSE = 3001;

}
