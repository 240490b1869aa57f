package com.evvador.datas;

/**
 * Kind of a manual cash movement, stored in the TYPE column of nf_payments. The automatic bank
 * deposit of CheckCashFlowDialog writes 0, the bank type.
 */
public class MovementType {

    public static final int MOVEMENT_BANK = 0;
    public static final int MOVEMENT_PROVIDER = 1;
    public static final int MOVEMENT_DEFAULT = 2;

    private int id;
    private String label;

    public MovementType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    /**
     * Label shown by the type spinner.
     */
    @Override
    public String toString() {
        return label;
    }
}
