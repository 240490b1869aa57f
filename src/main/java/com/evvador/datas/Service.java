/*
 * Represents one numbered service with its date strings, opening and closing cash amounts, and
 * open and end-of-day flags. The constructor parses the date string once into a Calendar. getLabel
 * formats that Calendar as a localized long date and picks a one-line or two-line layout from the
 * app-wide tablet flag. writeJSON exports only the id, number and date, so the cash amounts and
 * flags are not part of that JSON.
 */
package com.evvador.datas;

import android.content.Context;
import android.util.Log;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Serializable {

    public static final String TAG = "Service";
    public static final int ID_UNKNOW = -99;
    protected long id;
    protected String date;
    protected String dateOpened;
    protected int number ;
    /**
     * Set only by the constructor. It stays null when the date is null or the text "null", and it
     * keeps the current time if parsing fails. setDate changes date but not this field.
     */
    protected Calendar calendar;

    protected double cashFlowBegin;
    protected double cashFlowEnd;

    protected boolean endOfDay = false;

    /**
     * Si le service est ouvert ou non
     */
    protected boolean opened;

    /**
     * Static and not final, so changing it affects the parsing of every Service constructed
     * afterwards.
     */
    public static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    public Service(long id, String date, int number, String dateOpened, boolean opened, double cashFlowBegin, double cashFlowEnd, boolean endOfDay) {
        this.id = id;
        this.date = date;
        this.dateOpened = dateOpened;
        this.endOfDay = endOfDay;
        this.number = number;
        this.cashFlowBegin = cashFlowBegin;
        this.cashFlowEnd = cashFlowEnd;
        this.opened = opened;

        // The literal text "null" is handled like a missing date, and in that case no Calendar is
        // created.
        if(date != null && !date.equals("null")) {
            calendar = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_DATE_PATTERN, Locale.getDefault());
            try {
                // On a ParseException the failure is only logged, and calendar keeps the current
                // time that Calendar.getInstance gave it.
                calendar.setTime(simpleDateFormat.parse(date));
            } catch (ParseException e) {
                Log.e(TAG, "ParseException", e);
            }
        }
    }

    public boolean isEndOfDay() {
        return endOfDay;
    }

    public void setEndOfDay(boolean endOfDay) {
        this.endOfDay = endOfDay;
    }

    public double getCashFlowEnd() {
        return cashFlowEnd;
    }

    public void setCashFlowEnd(double cashFlowEnd) {
        this.cashFlowEnd = cashFlowEnd;
    }

    public double getCashFlowBegin() {
        return cashFlowBegin;
    }

    public void setCashFlowBegin(double cashFlowBegin) {
        this.cashFlowBegin = cashFlowBegin;
    }

    public boolean isOpened() {
        return opened;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Starts from the "last service" string, or the "service" string when opened, then appends the
     * number and the long date. For example, number 3 on a tablet gives "<text> : 3 - <long
     * date>", while a phone puts the date on a second line. Calendar must be non-null, otherwise
     * calendar.getTime throws NullPointerException.
     */
    public String getLabel(Context context) {
        String str = context.getString(R.string.last_service);
        if(opened) {
            str = context.getString(R.string.service);
        }

        if(AppSingleton.getInstance().isTablet) {
            str += " : " + number + " - " + SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(calendar.getTime());
        } else {
            str += " : " + number + "\n" + SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(calendar.getTime());
        }
        return str;
    }

    public long getId() {
        return id;
    }

    public void setId(long position) {
        this.id = position;
    }
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateOpened() {
        return dateOpened;
    }

    public void setDateOpened(String dateOpened) {
        this.dateOpened = dateOpened;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber( int number) {
        this.number = number;
    }

    /**
     * Any exception is only logged, so a partly filled object can come back. With org.json,
     * putting a null date leaves no "date" key.
     */
    public JSONObject writeJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", id);
            result.put("number", number);
            result.put("date", date);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException", e);
        } catch (Exception e) {
            Log.e(TAG,"Exception", e);
        }

        return result;
    }

    @Override
    public String toString() {
        // For example, id 5 with number 2 on an open service gives "5 <date> n°2 opened".
        return id + " " + date + " n°" + number + (opened?" opened":"");
    }
}
