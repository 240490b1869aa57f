/*
 * Defines the built-in payment means as shared static PaymentMean instances with fixed negative
 * ids, loads their display names, icons and per-device settings, and builds the lists offered by
 * different payment screens. initializeStatic fills in names, icons and the drawer, favorite and
 * enabled preferences, so it has to run before the list builders, whose filtering reads isArchived
 * and isFavorite from these same objects. Each list builder passes candidates through
 * launchStaticFilter in a fixed order and adds the voucher means only when the default country is
 * France. getStaticPaymentMean maps a stored id back to the shared instance, or to a new
 * unconfigured one when no constant matches.
 */
package com.evvador.datas.payment;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.Country;
import com.evvador.datas.MyCurrency;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Locale;

public class MovementConstant {
    /**
     * These fields are public, static and not final, so every screen shares one mutable object per
     * built-in mean; a setter call anywhere, including the preference loads in initializeStatic,
     * changes what every later list and lookup returns. Each id is distinct from the others and is
     * also the suffix of that mean's preference keys.
     */
    public static PaymentMean CASH = new PaymentMean(-9, "");
    public static PaymentMean MONEY = new PaymentMean(-10, ""); // rendu monnaie
    public static PaymentMean TICKET_RESTAURANT = new PaymentMean(-11, ""); // ticket restaurant
    public static PaymentMean INGENICO = new PaymentMean(-12, ""); // INGENICO
    public static PaymentMean MOBO = new PaymentMean(-34, ""); // MOBO
    public static PaymentMean CHEQUE_DEJEUNER = new PaymentMean(-22, ""); // Cheque Dejeuner
    public static PaymentMean CHEQUE_VACANCES = new PaymentMean(-23, ""); // Cheque Vacances
    public static PaymentMean CHEQUE_TABLE = new PaymentMean(-24, ""); // Cheque Table
    public static PaymentMean CHEQUE_INTERFLORA = new PaymentMean(-35, ""); // Cheque Interflora
    public static PaymentMean PASS_RESTAURANT = new PaymentMean(-25, ""); // Pass Restaurant
    public static PaymentMean DINERS_CLUB = new PaymentMean(-26, ""); // DINERS CLUB
    public static PaymentMean TRANSFER = new PaymentMean(-27, ""); // virement
    public static PaymentMean AMERICAN_EXPRESS = new PaymentMean(-28, ""); // AMERICAN EXPRESS

    public static PaymentMean CREDIT_CLIENT = new PaymentMean(-30, ""); // Client Credit
    public static PaymentMean ONLINE = new PaymentMean(-13, ""); // Online
    public static PaymentMean CLIENT_ACCOUNT = new PaymentMean(-15, ""); // Compte client
    public static PaymentMean DEPOSIT = new PaymentMean(-16, ""); // Acompte
    public static PaymentMean CREDIT_CARD = new PaymentMean(-18, ""); // Credit card
    public static PaymentMean CHECK = new PaymentMean(-19, ""); // Cheque
    public static PaymentMean ASSET = new PaymentMean(-20, ""); // Asset
    public static PaymentMean OVER_PAYMENT = new PaymentMean(-21, ""); // Over payment
    public static PaymentMean APETIZ = new PaymentMean(-31, ""); // APETIZ
    public static PaymentMean SMONEY_CME = new PaymentMean(-32, "SMONEY_CME");
    public static PaymentMean APETIZ_TRD = new PaymentMean(-33, "APETIZ_TRD");

    public static PaymentMean CONVERGENCE_PAY = new PaymentMean(-36, "CONVERGENCE_PAY");
    public static PaymentMean AEVI_PAYMENT = new PaymentMean(-29, "");

    /**
     * Appends paymentMean to list when it passes the filter chosen by the two flags and returns
     * whether it did. With both flags false, nothing is filtered and the mean is always added.
     * With both flags true, it is added only if it is not archived and is a favorite. With
     * pmIsActive true and pmIsFavorite false, it is added if it is not archived. pmIsActive false
     * with pmIsFavorite true matches no branch, so nothing is added. Example: CHECK archived,
     * pmIsActive true, pmIsFavorite false gives false and the list is unchanged.
     */
    public static boolean launchStaticFilter(ArrayList<PaymentMean> list, PaymentMean paymentMean, boolean pmIsActive, boolean pmIsFavorite) {
        if(!pmIsActive && !pmIsFavorite) {
            list.add(paymentMean);
            return true;
        } else  if(pmIsActive && pmIsFavorite && !paymentMean.isArchived() && paymentMean.isFavorite()) {
            list.add(paymentMean);
            return true;
        } else if(pmIsActive && !pmIsFavorite && !paymentMean.isArchived()) {
            list.add(paymentMean);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the means offered for an advance payment: only enabled built-ins, since every call
     * passes pmIsActive true and pmIsFavorite false, in the order cash, card, check, the two card
     * networks, transfer, then the France-only vouchers. The list is new on each call, so callers
     * may modify it.
     */
    public static ArrayList<PaymentMean> getStaticforAdvancePayment (Context context) {
        ArrayList<PaymentMean> firstTab = new ArrayList<>();
        launchStaticFilter(firstTab, CASH, true, false);
        launchStaticFilter(firstTab, CREDIT_CARD, true, false);
        launchStaticFilter(firstTab, CHECK, true, false);

        launchStaticFilter(firstTab, AMERICAN_EXPRESS, true, false);
        launchStaticFilter(firstTab, DINERS_CLUB, true, false);
        launchStaticFilter(firstTab, TRANSFER, true, false);

        // country-specific vouchers
        if(Country.getDefaultCountry(context)==Country.FRANCE) {
            launchStaticFilter(firstTab, TICKET_RESTAURANT, true, false);
            launchStaticFilter(firstTab, CHEQUE_DEJEUNER, true, false);
            launchStaticFilter(firstTab, CHEQUE_VACANCES, true, false);
            launchStaticFilter(firstTab, CHEQUE_TABLE, true, false);
            launchStaticFilter(firstTab, PASS_RESTAURANT, true, false);
            launchStaticFilter(firstTab, CHEQUE_INTERFLORA, true, false);
        }
        // The means returned by the database helper are appended after all built-ins without
        // passing through launchStaticFilter, so this method does not drop any of them for being
        // archived or non-favorite.
        firstTab.addAll(AppSingleton.getInstance().database.paymentMeanHelper.get(false));
        return firstTab;
    }

    /**
     * Same enabled-only filtering as the advance-payment list, but without transfer and without
     * the database means, so outgoing cash flows can only use these built-in means.
     */
    public static ArrayList<PaymentMean> getStaticforOutputCashflow (Context context) {
        ArrayList<PaymentMean> firstTab = new ArrayList<>();
        launchStaticFilter(firstTab, CASH, true, false);
        launchStaticFilter(firstTab, CREDIT_CARD, true, false);
        launchStaticFilter(firstTab, CHECK, true, false);

        launchStaticFilter(firstTab, AMERICAN_EXPRESS, true, false);
        launchStaticFilter(firstTab, DINERS_CLUB, true, false);

        if(Country.getDefaultCountry(context)==Country.FRANCE) {
            launchStaticFilter(firstTab, TICKET_RESTAURANT, true, false);
            launchStaticFilter(firstTab, CHEQUE_DEJEUNER, true, false);
            launchStaticFilter(firstTab, CHEQUE_VACANCES, true, false);
            launchStaticFilter(firstTab, CHEQUE_TABLE, true, false);
            launchStaticFilter(firstTab, PASS_RESTAURANT, true, false);
            launchStaticFilter(firstTab, CHEQUE_INTERFLORA, true, false);
        }
        return firstTab;
    }

    /**
     * General list builder whose filter depends on the caller's flags, as described at
     * launchStaticFilter; for example pmIsActive true and pmIsFavorite true gives only enabled
     * favorites. mustAccount decides whether the client account and client credit means are
     * candidates at all, while the asset mean is always a candidate. The insertion order here is
     * the order callers receive.
     */
    public static ArrayList<PaymentMean> getStatic (Context context, boolean mustAccount, boolean pmIsActive, boolean pmIsFavorite) {
        ArrayList<PaymentMean> firstTab = new ArrayList<>();
        launchStaticFilter(firstTab, CASH, pmIsActive, pmIsFavorite);
        launchStaticFilter(firstTab, CREDIT_CARD, pmIsActive, pmIsFavorite);
        launchStaticFilter(firstTab, CHECK, pmIsActive, pmIsFavorite);

        // Without mustAccount, client account and client credit are never added, even when both
        // filter flags are false.
        if (mustAccount) {
            launchStaticFilter(firstTab, CLIENT_ACCOUNT, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, CREDIT_CLIENT, pmIsActive, pmIsFavorite);
        }
        launchStaticFilter(firstTab, ASSET, pmIsActive, pmIsFavorite);

        launchStaticFilter(firstTab, AMERICAN_EXPRESS, pmIsActive, pmIsFavorite);
        launchStaticFilter(firstTab, DINERS_CLUB, pmIsActive, pmIsFavorite);
        launchStaticFilter(firstTab, TRANSFER, pmIsActive, pmIsFavorite);

        if(Country.getDefaultCountry(context)==Country.FRANCE) {
            launchStaticFilter(firstTab, TICKET_RESTAURANT, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, CHEQUE_DEJEUNER, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, CHEQUE_VACANCES, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, CHEQUE_TABLE, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, PASS_RESTAURANT, pmIsActive, pmIsFavorite);
            launchStaticFilter(firstTab, CHEQUE_INTERFLORA, pmIsActive, pmIsFavorite);
        }
        return firstTab;
    }

    /**
     * Must run before any list builder or lookup result is shown, because it sets the names, icons
     * and the favorite, drawer and archived state those read. Names are localized strings
     * upper-cased with the default locale. Each setting is read from LocalPreferenceManager under
     * a key made of a prefix and the mean's id; archived is the negation of the enable preference,
     * so the default passed for a missing enable key decides whether a mean starts active. Calling
     * it again reloads the current preference values into the same shared objects.
     */
    public static void initializeStatic (Context context) {
        CASH.setName(context.getString(R.string.payment_mean_cash).toUpperCase(Locale.getDefault()));
        CASH.setRessource(R.drawable.ic_pm_cash);
        // Only cash receives currency values, loaded from MyCurrency for this context.
        CASH.setValues(MyCurrency.getValues(context));
        CASH.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CASH.getId(), true));
        CASH.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CASH.getId(), true));
        // Cash, credit card and check default to enabled and favorite when no preference is
        // stored, so they appear in the active lists from the start.
        CASH.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CASH.getId(), true));

        CREDIT_CARD.setName(context.getString(R.string.payment_mean_credit_card).toUpperCase(Locale.getDefault()));
        CREDIT_CARD.setRessource(R.drawable.ic_pm_credit_card);
        CREDIT_CARD.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CREDIT_CARD.getId(), true));
        CREDIT_CARD.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CREDIT_CARD.getId(), true));
        CREDIT_CARD.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CREDIT_CARD.getId(), true));

        CHECK.setName(context.getString(R.string.payment_mean_check).toUpperCase(Locale.getDefault()));
        CHECK.setRessource(R.drawable.ic_pm_check);
        CHECK.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CHECK.getId(), true));
        CHECK.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CHECK.getId(), true));
        CHECK.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CHECK.getId(), true));

        TICKET_RESTAURANT.setName(context.getString(R.string.lunch_ticket).toUpperCase(Locale.getDefault()));
        TICKET_RESTAURANT.setRessource(R.drawable.ic_pm_lunch);
        TICKET_RESTAURANT.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+TICKET_RESTAURANT.getId(), true));
        // The vouchers from here on default to non-favorite and, through the false enable default,
        // to archived, so they stay out of the active lists until the enable preference is set to
        // true.
        TICKET_RESTAURANT.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+TICKET_RESTAURANT.getId(), false));
        TICKET_RESTAURANT.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+TICKET_RESTAURANT.getId(), false));

        CHEQUE_DEJEUNER.setName(context.getString(R.string.cheque_dejeuner).toUpperCase(Locale.getDefault()));
        CHEQUE_DEJEUNER.setRessource(R.drawable.ic_pm_cheque_dejeuner);
        CHEQUE_DEJEUNER.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CHEQUE_DEJEUNER.getId(), true));
        CHEQUE_DEJEUNER.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CHEQUE_DEJEUNER.getId(), false));
        CHEQUE_DEJEUNER.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CHEQUE_DEJEUNER.getId(), false));

        CHEQUE_VACANCES.setName(context.getString(R.string.cheque_vacances).toUpperCase(Locale.getDefault()));
        CHEQUE_VACANCES.setRessource(R.drawable.ic_pm_cheque_vacances);
        CHEQUE_VACANCES.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CHEQUE_VACANCES.getId(), true));
        CHEQUE_VACANCES.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CHEQUE_VACANCES.getId(), false));
        CHEQUE_VACANCES.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CHEQUE_VACANCES.getId(), false));

        CHEQUE_INTERFLORA.setName(context.getString(R.string.cheque_interflora).toUpperCase(Locale.getDefault()));
        CHEQUE_INTERFLORA.setRessource(R.drawable.ic_pm_cheque_interflora);
        CHEQUE_INTERFLORA.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CHEQUE_INTERFLORA.getId(), true));
        CHEQUE_INTERFLORA.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CHEQUE_INTERFLORA.getId(), false));
        CHEQUE_INTERFLORA.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CHEQUE_INTERFLORA.getId(), false));

        CHEQUE_TABLE.setName(context.getString(R.string.cheque_table).toUpperCase(Locale.getDefault()));
        CHEQUE_TABLE.setRessource(R.drawable.ic_pm_cheque_table);
        CHEQUE_TABLE.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CHEQUE_TABLE.getId(), true));
        CHEQUE_TABLE.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CHEQUE_TABLE.getId(), false));
        CHEQUE_TABLE.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CHEQUE_TABLE.getId(), false));

        PASS_RESTAURANT.setName(context.getString(R.string.pass_restaurant).toUpperCase(Locale.getDefault()));
        PASS_RESTAURANT.setRessource(R.drawable.ic_pm_cheque_restaurant);
        PASS_RESTAURANT.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+PASS_RESTAURANT.getId(), true));
        PASS_RESTAURANT.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+PASS_RESTAURANT.getId(), false));
        PASS_RESTAURANT.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+PASS_RESTAURANT.getId(), false));

        // The two card networks use fixed names that are not taken from resources, so they read
        // the same in every language.
        DINERS_CLUB.setName("DINERS CLUB");
        DINERS_CLUB.setRessource(R.drawable.ic_pm_diners);
        DINERS_CLUB.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+DINERS_CLUB.getId(), true));
        DINERS_CLUB.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+DINERS_CLUB.getId(), false));
        DINERS_CLUB.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+DINERS_CLUB.getId(), false));

        AMERICAN_EXPRESS.setName("AMERICAN EXPRESS");
        AMERICAN_EXPRESS.setRessource(R.drawable.ic_pm_amex);
        AMERICAN_EXPRESS.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+AMERICAN_EXPRESS.getId(), true));
        AMERICAN_EXPRESS.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+AMERICAN_EXPRESS.getId(), false));
        AMERICAN_EXPRESS.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+AMERICAN_EXPRESS.getId(), false));

        TRANSFER.setName(context.getString(R.string.transfer).toUpperCase(Locale.getDefault()));
        TRANSFER.setRessource(R.drawable.ic_pm_virement);
        // Transfer defaults to not triggering the cash drawer, unlike the means above whose drawer
        // default is true.
        TRANSFER.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+TRANSFER.getId(), false));
        TRANSFER.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+TRANSFER.getId(), false));
        TRANSFER.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+TRANSFER.getId(), false));

        MOBO.setName(context.getString(R.string.payment_mobo).toUpperCase(Locale.getDefault()));
        // The three terminal-type means below share one icon and read only the favorite
        // preference, with a true default; their drawer and archived state are not set here.
        MOBO.setRessource(R.drawable.ic_pm_ingenico);
        MOBO.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+MOBO.getId(), true));

        INGENICO.setName(context.getString(R.string.payment_terminal).toUpperCase(Locale.getDefault()));
        INGENICO.setRessource(R.drawable.ic_pm_ingenico);
        INGENICO.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+INGENICO.getId(), true));

        AEVI_PAYMENT.setName(context.getString(R.string.payment_albert).toUpperCase(Locale.getDefault()));
        AEVI_PAYMENT.setRessource(R.drawable.ic_pm_ingenico);
        AEVI_PAYMENT.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+AEVI_PAYMENT.getId(), true));

        // Only the icon is set here, so this mean keeps the name given to its constructor.
        CONVERGENCE_PAY.setRessource(R.drawable.ic_pm_ingenico);

        APETIZ.setName(context.getString(R.string.payment_apetiz).toUpperCase(Locale.getDefault()));
        APETIZ.setRessource(R.drawable.ic_pm_apetiz);
        APETIZ.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+APETIZ.getId(), true));

        // Over payment, change, online and deposit get a name and at most an icon, with no
        // preference read, so their favorite, drawer and archived state are left as constructed.
        OVER_PAYMENT.setName(context.getString(R.string.over_payment).toUpperCase(Locale.getDefault()));

        MONEY.setName(context.getString(R.string.change).toUpperCase(Locale.getDefault()));
        MONEY.setRessource(R.drawable.ic_pm_money);

        CLIENT_ACCOUNT.setName(context.getString(R.string.client_account).toUpperCase(Locale.getDefault()));
        CLIENT_ACCOUNT.setRessource(R.drawable.ic_pm_client);
        // Client account and client credit default to no drawer, non-favorite and archived;
        // getStatic also needs mustAccount to list them.
        CLIENT_ACCOUNT.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CLIENT_ACCOUNT.getId(), false));
        CLIENT_ACCOUNT.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CLIENT_ACCOUNT.getId(), false));
        CLIENT_ACCOUNT.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CLIENT_ACCOUNT.getId(), false));

        CREDIT_CLIENT.setName(context.getString(R.string.client_credit).toUpperCase(Locale.getDefault()));
        CREDIT_CLIENT.setRessource(R.drawable.ic_pm_client);
        CREDIT_CLIENT.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+CREDIT_CLIENT.getId(), false));
        CREDIT_CLIENT.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+CREDIT_CLIENT.getId(), false));
        CREDIT_CLIENT.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+CREDIT_CLIENT.getId(), false));

        ONLINE.setName(context.getString(R.string.online_payment).toUpperCase(Locale.getDefault()));

        ASSET.setName(context.getString(R.string.asset).toUpperCase(Locale.getDefault()));
        ASSET.setRessource(R.drawable.ic_pm_asset);
        ASSET.setTriggerCashDrawer(LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_"+ASSET.getId(), false));
        ASSET.setFavorite(LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_"+ASSET.getId(), false));
        // Asset defaults to enabled, with a true enable default, but to non-favorite and no
        // drawer, so it appears in active lists but not in favorite-only ones.
        ASSET.setArchived(!LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_"+ASSET.getId(), true));

        DEPOSIT.setName(context.getString(R.string.deposit).toUpperCase(Locale.getDefault()));
    }

    /**
     * Resolves a stored payment id by comparing it with each shared constant's id in turn and
     * returns the first match, so callers get the object configured by initializeStatic. Only the
     * constants tested in this chain can be returned; any other id, including the ids of constants
     * not tested here, falls through to a new PaymentMean built with that id and an empty string,
     * which carries none of the names, icons or settings loaded above and is a different object on
     * every call.
     */
    public static PaymentMean getStaticPaymentMean(long paymentId) {
        if(paymentId == CASH.getId()) return CASH;
        else if(paymentId == CREDIT_CARD.getId()) return CREDIT_CARD;
        else if(paymentId == CHECK.getId()) return CHECK;
        else if(paymentId == TICKET_RESTAURANT.getId()) return TICKET_RESTAURANT;
        else if(paymentId == CHEQUE_DEJEUNER.getId()) return CHEQUE_DEJEUNER;
        else if(paymentId == CHEQUE_TABLE.getId()) return CHEQUE_TABLE;
        else if(paymentId == CHEQUE_VACANCES.getId()) return CHEQUE_VACANCES;
        else if(paymentId == CHEQUE_INTERFLORA.getId()) return CHEQUE_INTERFLORA;
        else if(paymentId == PASS_RESTAURANT.getId()) return PASS_RESTAURANT;
        else if(paymentId == MONEY.getId()) return MONEY;
        else if(paymentId == OVER_PAYMENT.getId()) return OVER_PAYMENT;
        else if(paymentId == ASSET.getId()) return ASSET;
        else if(paymentId == ONLINE.getId()) return ONLINE;
        else if(paymentId == DEPOSIT.getId()) return DEPOSIT;
        else if(paymentId == CREDIT_CLIENT.getId()) return CREDIT_CLIENT;
        else if(paymentId == CLIENT_ACCOUNT.getId()) return CLIENT_ACCOUNT;
        else if(paymentId == ASSET.getId()) return ASSET;
        else if(paymentId == TRANSFER.getId()) return TRANSFER;
        else if(paymentId == DINERS_CLUB.getId()) return DINERS_CLUB;
        else if(paymentId == AMERICAN_EXPRESS.getId()) return AMERICAN_EXPRESS;
        else if(paymentId == INGENICO.getId()) return INGENICO;
        else if(paymentId == AEVI_PAYMENT.getId()) return AEVI_PAYMENT;
        else return new PaymentMean(paymentId, "");
    }
}
