package com.valnetix;

import android.content.Context;

import com.tactilpad.R;

/**
 * NF525 event codes, grouped by topic rather than by value. The values are stored in the
 * "operation" column, so changing one alters how existing rows are read and labelled.
 */
public class NF525_Operation {

    // Clôtures
    public static final int AUDIT_ARCHIVE_PERIOD = 20; // clôture périodique
    public static final int AUDIT_ARCHIVE_EXERCICE = 30; // clôture annuelle
    public static final int AUDIT_TERMINAL_CLOSE= 40; // arrêt du pos
    public static final int AUDIT_CLOSE_PERIOD = 50; // clôture périodique
    public static final int AUDIT_CLOSE_EXERCICE = 60; // clôture annuelle


    // Compteur
    public static final int AUDIT_INTEGRITY_DEFAULT = 90; // defaut integrite compteur cumuls

    // Connexion
    public static final int AUDIT_TERMINAL_START = 80; // démarrage pos

    /**
     * Declared after 80 on purpose; only distinctness of the values matters, not their order.
     */
    public static final int AUDIT_OFFLINE_MODE = 70; // défaut connexion internet
    public static final int AUDIT_ONLINE_MODE = 120; // retour connexion
    public static final int AUDIT_USER_HABILITATION = 130; // connexion / deconnexion profil utilisateur
    public static final int AUDIT_MAINTENANCE = 240; //  maintenance


    // Données

    public static final int AUDIT_DATA_EXPORT = 110; // exportation données
    public static final int AUDIT_DATA_IMPORT = 140; // importation données
    public static final int AUDIT_EXTERNAL_DATA = 210; // données externes

    // Copie
    public static final int AUDIT_RESET = 200;// retour réinitilisation des donnees
    public static final int AUDIT_RESTORE = 220;// retour restauration des donnees
    public static final int AUDIT_SAVE = 230;// Sauvegarde des données


    // Impression
    public static final int AUDIT_UNVAILABLE_PRINTER = 150; // défaut d'impression
    public static final int AUDIT_CASH_OVERFLOW = 170; //débordement caisse
    public static final int AUDIT_REVERSE_TICKET = 190;  // ticket avoir

    // Comptabilité
    public static final int AUDIT_ACCOUNTANT_WRITING = 160; // passation écriture comptable
    public static final int AUDIT_ACCOUNTANT_TRANSFERT = 180; // transfert données comptables
    public static final int AUDIT_EXCHANGE_ACCOUNTANT = 290;

    // Fonctions
    public static final int AUDIT_SPECIAL_FUNCTION = 100; // fonction spéciale sauvegarde/importation/exportation
    /**
     * Highest NF525 code. It must stay below Intern_Operation.ORDER_EDIT (1000) so the two code
     * sets never overlap in shared switches.
     */
    public static final int AUDIT_EDITOR_FUNCTION = 999; // fonction spéciale propre à l'éditeur

    // Initialisation
    public static final int AUDIT_SOFTWARE_VERSION = 250; // version du logiciel
    public static final int AUDIT_INITILIZATION_DATA = 260; // initialisation des données

    /**
     * Has no label in getStringFromAction, so it maps to "Undefined".
     */
    public static final int AUDIT_CHANGE_EXERCICE = 400;

    // Fiscal
    public static final int AUDIT_FISCAL_CONTROL = 280;// controle fiscal
    public static final int AUDIT_EVOLUTION_CONFORMITY = 270;// controle conformité evolution

    public static final int AUDIT_PREFERENCE_EDIT = 300; // modification des paramètres
    public static final int AUDIT_REMOVE_JUSTIFICATIVE = 310; //suppression justificative


    /**
     * Maps an internal or NF525 code to a localized title, which getJsonLine stores as the line's
     * "title". 290, 400, 280, 270 and 310 have no case here and fall to "Undefined".
     */
    public static String getStringFromAction(Context context, int action) {
        switch (action) {
            //****************** Interne.
            case (Intern_Operation.SERVICE_OPEN): return context.getString(R.string.opening_service);
            case (Intern_Operation.SERVICE_CLOSE): return context.getString(R.string.closing_service);
            case (Intern_Operation.ORDER_EDIT): return context.getString(R.string.open_order);
            case (Intern_Operation.SPLIT_NOTE): return context.getString(R.string.split_note);

            //****************** Tracage des articles.
            case (Intern_Operation.ITEM_REMOVE): return context.getString(R.string.removing);
            case (Intern_Operation.ITEM_FREE): return context.getString(R.string.free);
            case (Intern_Operation.ITEM_CANCEL_FREE): return context.getString(R.string.cancel_free);
            case (Intern_Operation.ITEM_DISCOUNT): return context.getString(R.string.discount);

            //****************** Réglement.
            case (Intern_Operation.ADD_ADVANCE_PAYMENT): return context.getString(R.string.client_account);
            case (Intern_Operation.CANCEL_ADVANCE_PAYMENT): return context.getString(R.string.audit_remove_advance_payment);
            case (Intern_Operation.ACCOUNT_CLIENT): return context.getString(R.string.client_account);
            case (Intern_Operation.CASH_DRAWER): return context.getString(R.string.cash_drawer);


            //****************** Tracage de la réglementation.
            case (NF525_Operation.AUDIT_TERMINAL_CLOSE): return context.getString(R.string.audit_terminal_close); // arrêt du pos
            case (NF525_Operation.AUDIT_TERMINAL_START): return context.getString(R.string.audit_terminal_start); // démarrage pos
            case (NF525_Operation.AUDIT_OFFLINE_MODE): return context.getString(R.string.audit_offline_mode); // défaut connexion internet
            case (NF525_Operation.AUDIT_ONLINE_MODE): return context.getString(R.string.audit_online_mode); // retour connexion
            case (NF525_Operation.AUDIT_INTEGRITY_DEFAULT): return context.getString(R.string.audit_integrity_default); // defaut integrite compteur cumuls
            case (NF525_Operation.AUDIT_CASH_OVERFLOW): return context.getString(R.string.audit_cash_overflow); //débordement caisse
            case (NF525_Operation.AUDIT_USER_HABILITATION): return context.getString(R.string.audit_user_habilitation); // connexion / deconnexion profil utilisateur
            case (NF525_Operation.AUDIT_ARCHIVE_PERIOD): return context.getString(R.string.audit_archive_period); // clôture périodique et de l'exercice
            case (NF525_Operation.AUDIT_ARCHIVE_EXERCICE): return context.getString(R.string.audit_archive_exercice); // clôture annuelle

            case (NF525_Operation.AUDIT_SOFTWARE_VERSION): return context.getString(R.string.audit_software_version); // version du logiciel
            case (NF525_Operation.AUDIT_INITILIZATION_DATA): return context.getString(R.string.audit_initialization_data); // initialisation des données

            case (NF525_Operation.AUDIT_CLOSE_PERIOD): return context.getString(R.string.audit_close_period); //clôture périodique
            case (NF525_Operation.AUDIT_CLOSE_EXERCICE): return context.getString(R.string.audit_close_exercice); // clôture de l'exercice
            case (NF525_Operation.AUDIT_MAINTENANCE): return context.getString(R.string.audit_maintenance); // maintenance

            case (NF525_Operation.AUDIT_DATA_EXPORT): return context.getString(R.string.audit_data_export); // exportation données
            case (NF525_Operation.AUDIT_DATA_IMPORT): return context.getString(R.string.audit_data_import); // importation données
            case (NF525_Operation.AUDIT_UNVAILABLE_PRINTER): return context.getString(R.string.audit_unvailable_printer); // défaut d'impression

            case (NF525_Operation.AUDIT_ACCOUNTANT_WRITING): return context.getString(R.string.audit_accountant_writing); // passation écriture comptable
            case (NF525_Operation.AUDIT_ACCOUNTANT_TRANSFERT): return context.getString(R.string.audit_accountant_transfert); // transfert données comptables
            case (NF525_Operation.AUDIT_SPECIAL_FUNCTION): return context.getString(R.string.audit_special_function); // fonction spéciale
            case (NF525_Operation.AUDIT_EDITOR_FUNCTION): return context.getString(R.string.audit_editor_function); // fonction spéciale éditeur
            case (NF525_Operation.AUDIT_PREFERENCE_EDIT): return context.getString(R.string.settings_change);

            case (NF525_Operation.AUDIT_RESET): return context.getString(R.string.audit_reset); // retour réinitilisation des données
            case (NF525_Operation.AUDIT_REVERSE_TICKET): return context.getString(R.string.audit_reverse_ticket); // ticket avoir
            case (NF525_Operation.AUDIT_RESTORE): return context.getString(R.string.audit_restore); // retour restauration des donnees
            case (NF525_Operation.AUDIT_SAVE): return context.getString(R.string.audit_save); // sauvegarde des donnees
            case (NF525_Operation.AUDIT_EXTERNAL_DATA): return context.getString(R.string.audit_external_data); // retour données externes
            // An internal code placed among the NF525 cases. Case order does not matter, because
            // every value is distinct.
            case Intern_Operation.PRINT_TICKET: return context.getString(R.string.duplicata);

            // Not localized, and stored as-is in the title when reached through getJsonLine.
            default: return "Undefined";
        }
    }
}
