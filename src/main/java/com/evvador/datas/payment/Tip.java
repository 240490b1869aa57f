/*
 * Holds a log id and a double amount, with no accessors.
 */
package com.evvador.datas.payment;

public class Tip {

    private long log;
    private double amount;

}
