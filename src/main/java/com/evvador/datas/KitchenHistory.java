/*
 * Holds one kitchen history entry: an id, an integer type, an address, the id of the related note,
 * a uuid and a timestamp. All fields are set once in the constructor and exposed only through
 * getters. A static date format with the pattern "yyyy-MM-dd HH:mm:ss" is provided for callers to
 * format or parse such dates.
 */
package com.evvador.datas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KitchenHistory {

    private long id;
    private int type;
    private String address;
    private long idNote;
    private String uuid;
    private Date date;
    /**
     * A single SimpleDateFormat instance is shared by every caller of this class, and it uses the
     * device's default locale.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public KitchenHistory(long id, int type, String address, long idNote, String uuid, Date date) {
        this.id = id;
        this.type = type;
        this.address = address;
        this.idNote = idNote;
        this.uuid = uuid;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public long getIdNote() {
        return idNote;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getDate() {
        return date;
    }
}
