package com.evvador.datas;

/**
 * modèle Addition de Tva (pour addition de code Tva)
 */
public class CumulTvaCode {
    public long codeTva;
    public float nb;
    public double amount;

    public CumulTvaCode(float nb, long codeTva, double amount) {
        this.nb = nb;
        this.codeTva = codeTva;
        this.amount = amount;
    }
}
