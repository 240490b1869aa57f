/*
 * Maps a numeric result code to a fixed English message, with 0 meaning success and the listed
 * four-digit codes describing connection, device, parameter and file failures.
 */
package com.evvador.printing.utility;

public class CitizenLabelConstant {

    public static String getErrorString(int errorCode) {
        // Codes are matched exactly. Any value not listed falls through to the default text, so
        // the method never returns null. That includes gaps in the ranges such as 1005, and
        // negative numbers.
        switch (errorCode){
            case 0:
                return "The operation has been done successfully";
            case 1001:
                return "The printer is already connected";
            case 1002:
                return "The printer is not connected";
            case 1003:
                return "Failed to connect to the printer";
            case 1004:
                return "Failed to confirm the model name after connecting to the printer";
            case 1006:
                return "No context is specified";
            case 1007:
                return "The Bluetooth device setting is invalid";
            case 1008:
                return "The Bluetooth device is not found";
            case 1101:
                return "The operation is not supported by the printer or an invalid parameter was used";
            case 1102:
                return "The printer is offline";
            case 1103:
                return "The file name does not exist";
            case 1104:
                return "The service could not perform the requested procedure";
            case 1105:
                return "The service has been timed out waiting for a response from the printer";
            case 1106:
                return "A printer could not be found for the printer search";
            case 1203:
                return "The file format is not supported";
            default:
                return "Unknow error";
        }
    }
}
