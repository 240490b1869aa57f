/*
 * Maps numeric error codes to French messages for display. The defined codes are 2 and 100 to 119
 * without 103, 105 and 106, and they are not declared in numeric order. getErrorText returns the
 * generic text "Error" for any code it does not list.
 */
package com.evvador.datas.payment;

public class Apetiz {

    public static final int ERR_ARGUMENT_NULL_EXCEPTION = 100;
    public static final int ERR_UNABLE_TO_CREATE_PAYMENT = 2;
    public static final int ERR_TOKEN_INVALID_FORMAT = 104;
    public static final int ERR_TOKEN_INVALID_SIGNATURE = 107;
    public static final int ERR_TOKEN_USER_NOT_FOUND = 108;
    public static final int ERR_TOKEN_USER_NOT_ACTIVE = 109;
    public static final int ERR_TOKEN_USER_IN_OPPOSITION = 110;
    public static final int ERR_TOKEN_USER_INSUFFICIENT_BALANCE = 111;
    public static final int ERR_TOKEN_USER_MAX_ALLOWED_LIMIT = 112;
    public static final int ERR_CASHING_POINT_NOT_FOUND = 113;
    public static final int ERR_CASHING_POINT_NOT_ACTIVE = 114;
    public static final int ERR_CASHING_POINT_IN_OPPOSITION = 115;
    public static final int ERR_CASHING_POINT_CERTIFICATE_REVOKED = 116;
    public static final int ERR_CASHING_POINT_OWNER_NOT_FOUND = 117;
    public static final int ERR_CASHING_POINT_OWNER_NOT_ACTIVE = 118;
    public static final int ERR_CASHING_POINT_OWNER_IN_OPPOSITION = 119;
    public static final int ERR_AMOUNT_MIN_ALLOWED_LIMIT = 101;
    public static final int ERR_AMOUNT_MAX_ALLOWED_LIMIT = 102;

    /**
     * Each listed code has its own message, covering a missing argument, failure to create the
     * payment, a token with an invalid format or signature, and a holder who is not found, not
     * active, in opposition, short of balance or at their limit. Other codes cover a cashing point
     * or its owner not found, not active or in opposition, a revoked cashing point certificate,
     * and amounts outside the allowed range. Example: 111 gives the insufficient-balance text and
     * 3 gives "Error".
     */
    public static String getErrorText(int errNum) {
        String errTxt;
        switch (errNum) {
            case ERR_ARGUMENT_NULL_EXCEPTION:
                errTxt = "Argument manquant à l’appel";
                break;
            case ERR_UNABLE_TO_CREATE_PAYMENT:
                errTxt = "Une erreur est survenue lors de la création du paiement";
                break;
            case ERR_TOKEN_INVALID_FORMAT:
                errTxt = "Format du token invalide";
                break;
            case ERR_TOKEN_INVALID_SIGNATURE:
                errTxt = "Signature du token invalide";
                break;
            case ERR_TOKEN_USER_NOT_FOUND:
                errTxt = "Utilisateur (porteur) introuvable";
                break;
            case ERR_TOKEN_USER_NOT_ACTIVE:
                errTxt = "Utilisateur (porteur) non activé";
                break;
            case ERR_TOKEN_USER_IN_OPPOSITION:
                errTxt = "Utilisateur (porteur) en opposition";
                break;
            case ERR_TOKEN_USER_INSUFFICIENT_BALANCE:
                errTxt = "Solde utilisateur (porteur) insuffisant";
                break;
            case ERR_TOKEN_USER_MAX_ALLOWED_LIMIT:
                errTxt = "Plafond utilisateur (porteur) atteint";
                break;
            case ERR_CASHING_POINT_NOT_FOUND:
                errTxt = "Point d’encaissement introuvable";
                break;
            case ERR_CASHING_POINT_NOT_ACTIVE:
                errTxt = "Point d’encaissement non activé";
                break;
            case ERR_CASHING_POINT_IN_OPPOSITION:
                errTxt = "Point d’encaissement en opposition";
                break;
            case ERR_CASHING_POINT_CERTIFICATE_REVOKED:
                errTxt = "Certificat du point d’encaissement révoqué";
                break;
            case ERR_CASHING_POINT_OWNER_NOT_FOUND:
                errTxt = "Propriétaire du point d’encaissement introuvable";
                break;
            case ERR_CASHING_POINT_OWNER_NOT_ACTIVE:
                errTxt = "Propriétaire du point d’encaissement non activé";
                break;
            case ERR_CASHING_POINT_OWNER_IN_OPPOSITION:
                errTxt = "Propriétaire du point d’encaissement en opposition";
                break;
            // The limit messages carry fixed values of 0 and 250 euros in their text, so a changed
            // limit must also be edited here.
            case ERR_AMOUNT_MIN_ALLOWED_LIMIT:
                errTxt = "Le montant de l’opération est inférieur à la limite min (= 0 €)";
                break;
            case ERR_AMOUNT_MAX_ALLOWED_LIMIT:
                errTxt = "Le montant de l’opération est supérieur à la limite max (= 250 €)";
                break;
            default:
                errTxt = "Error";
        }
        return errTxt;
    }

}
