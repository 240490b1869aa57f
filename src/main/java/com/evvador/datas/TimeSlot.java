/*
 * A named time range whose begin and end are kept as raw strings. The text getters prefix a fixed
 * calendar day, parse the result with DateFormatter's date-time pattern, and format only the hour
 * part for display. Either getter falls back to "00:00" when the combined string does not parse.
 */
package com.evvador.datas;

import com.evvador.tools.DateFormatter;

import java.text.ParseException;
import java.util.Date;

public class TimeSlot {

    private long id;
    private String name;
    private String hourBegin;
    private String  hourEnd;

    public TimeSlot(long id, String name, String hourBegin, String hourEnd) {
        this.id = id;
        this.name = name;
        this.hourBegin = hourBegin;
        this.hourEnd = hourEnd;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHourBegin(String hourBegin) {
        this.hourBegin = hourBegin;
    }

    public void setHourEnd(String hourEnd) {
        this.hourEnd = hourEnd;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHourBegin() {
        return hourBegin;
    }

    public String getHourEnd() {
        return hourEnd;
    }

    /**
     * hourBegin must match the time part of DateFormatter.DATETIME. The prefixed day is arbitrary
     * and is dropped by HOUR_SHORT.
     */
    public String getHourBeginText() {
        Date mDate = null;
        try {
            mDate = DateFormatter.parse(DateFormatter.DATETIME, "2017-01-01 "+hourBegin);
            return DateFormatter.format(DateFormatter.HOUR_SHORT, mDate);
        } catch (ParseException e) {
        }
        return "00:00";
    }

    /**
     * Works the same way for hourEnd and independently of the begin, so an end earlier than the
     * begin is not checked.
     */
    public String getHourEndText() {
        Date mDate = null;
        try {
            mDate = DateFormatter.parse(DateFormatter.DATETIME, "2017-01-01 "+hourEnd);
            return DateFormatter.format(DateFormatter.HOUR_SHORT, mDate);
        } catch (ParseException e) {
        }
        return "00:00";
    }

    @Override
    public String toString() {
        return name;
    }
}
