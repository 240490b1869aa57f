/*
 * Running count and summed amount of free items, changed directly through its public fields.
 */
package com.evvador.datas;

public class CumulFree {

    public int quantity;
    public double amount;

    public CumulFree(int quantity, double amount) {
        this.quantity = quantity;
        this.amount = amount;

    }

}
