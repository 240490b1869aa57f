/*
 * Holds a client group's loyalty settings: how much credit one point is worth, how far a client
 * may exceed credit, a discount and an overdraft flag. DEFAULT stands for having no group.
 */
package com.evvador.datas.clients;

import com.evvador.utility.AppSingleton;

import java.io.Serializable;

public class Group implements Serializable {
    private static final long serialVersionUID = -7541023977226806591L;
    private long id;
    private String name;
    private boolean enableOverdrawn;
    private int discount;
    private float pointValue;
    private float creditExcess;

    public static final String TAG = "Group";

    /**
     * Id 0 is the same group id that Client.getNameValuePair sends when a client has no group.
     */
    public static final Group DEFAULT = new Group(
            0L,
            "Aucun groupe client associé",
            1f,
            0f, 0f,
            0,
            false
    );

    public Group(long id, String name, float pointValue, float ignored, float creditExcess, int discount, boolean enableOverdrawn) {
        this.id = id;
        this.name = name;
        this.enableOverdrawn = enableOverdrawn;
        this.discount = discount;
        this.pointValue = pointValue;
        this.creditExcess = creditExcess;
    }

    public String getName() {
        return name;
    }

    public int getDiscount() {
        return discount;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPointValue() {
        return pointValue;
    }

    public float getCreditExcess() {
        // Writes a debug log entry through the database helper on every call, so each
        // Client.isSoldOut check with a group logs once.
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "getCreditExcess is called = " + creditExcess);
        return creditExcess;
    }

    public String toString() {
        return name;
    }
}
