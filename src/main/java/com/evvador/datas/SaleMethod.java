/*
 * Holds one sale method's settings: an id, a display name, and flags for archiving, auto-opening,
 * waiting when paid in cash, orders and shipping, plus a keyboard info number. Instances are built
 * either from values or from a JSON object, and the JSON integer flags count as true only when
 * they equal 1. toString returns the name, so the name is what appears wherever the object is
 * rendered as text.
 */
package com.evvador.datas;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleMethod implements Serializable {

    protected long id;
    protected String name;

    protected boolean enableOrder;
    protected boolean enableShipping;

    protected boolean autoOpen;

    protected boolean waitingWhenCash;

    protected long keyboardInfo;

    protected boolean archived = false;

    /**
     * The first parameter is stored as the id despite being called position. Every other argument
     * maps one-to-one onto the field of the same name.
     */
    public SaleMethod(long position, String name, boolean archived, boolean autoOpen, boolean waitingWhenCash, long keyboardInfo, boolean enableOrder, boolean enableShipping) {
        this.id = position;
        this.name = name;
        this.archived = archived;
        this.autoOpen = autoOpen;
        this.keyboardInfo = keyboardInfo;
        this.enableOrder = enableOrder;
        this.enableShipping = enableShipping;
        this.waitingWhenCash = waitingWhenCash;
    }

    public boolean isEnableShipping() {
        return enableShipping;
    }

    public boolean isEnableOrder() {
        return enableOrder;
    }

    public SaleMethod(long id, String name) {
        // A method built from only an id and a name gets every flag false and keyboard info -99.
        this(id, name, false, false, false, -99L, false, false);
    }

    public SaleMethod(JSONObject jsonObject) throws JSONException {
        // Reads eight keys, and any missing key or non-numeric value throws JSONException. The
        // waiting-when-cash flag comes from the "ticket_delivery" key. Each flag is true only for
        // exactly 1, so values such as 2 or -1 give false.
        this(jsonObject.getLong("id"), jsonObject.getString("name"), jsonObject.getInt("archive") == 1, jsonObject.getInt("auto_open") == 1, jsonObject.getInt("ticket_delivery") == 1, jsonObject.getLong("keyboard_info"), jsonObject.getInt("enable_order") == 1, jsonObject.getInt("enable_shipping") == 1);
    }

    public boolean isWaitingWhenCash() {
        return waitingWhenCash;
    }

    public void setWaitingWhenCash(boolean waitingWhenCash) {
        this.waitingWhenCash = waitingWhenCash;
    }

    public long getKeyboardInfo() {
        return keyboardInfo;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
