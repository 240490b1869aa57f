// Stand-in for the Epson ePOS2 SDK's Epos2Exception: a line display call failed.
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public Epos2Exception(String message) {
        super(message);
    }
}
