/*
 * Parses a 24-character voucher barcode into numeric fields. From those fields it maps the
 * transmitter digit to a payment mean, checks the vintage digit against the current date, and
 * checks the control key. analyze must run first, because until then every field is 0. In that
 * state getType falls to its default, isValid compares 0 with 0 % 97 and returns true, and
 * isExpired works from vintage 0.
 */
package com.evvador.datas;

import android.util.Log;

import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TicketScan {
    /**
     * The only barcode length analyze accepts.
     */
    protected int DEFAULT_LENGTH = 24;

    public static final String TAG = "TicketScan";

    protected long titleNumber;
    protected int cryptKey;
    protected double value;
    protected int transmitter;
    protected int controlKey;
    protected int familyCode;
    protected int product;
    protected int millesime;

    protected String barCode;

    public TicketScan(String barCode) {
        this.barCode = barCode;
    }

    @Override
    public String toString() {
        return titleNumber + "/" + cryptKey + "/" + value + "/" + transmitter + "/" + controlKey + "/" + familyCode + "/" + product + "/" + millesime;
    }

    /**
     * Transmitters 1 and 4 both give CHEQUE_DEJEUNER and 3 gives CHEQUE_TABLE. Transmitter 2, and
     * any other value including 0 before analyze, gives TICKET_RESTAURANT.
     */
    public PaymentMean getType(){
        switch(transmitter) {
            case 1:
                return MovementConstant.CHEQUE_DEJEUNER;
            case 2:
                return MovementConstant.TICKET_RESTAURANT;
            case 3:
                return MovementConstant.CHEQUE_TABLE;
            case 4:
                return MovementConstant.CHEQUE_DEJEUNER;
            default:
                return MovementConstant.TICKET_RESTAURANT;
        }
    }

    /**
     * Returns false without touching any field when the length is not 24. A non-digit in a parsed
     * slice throws, and the exception is logged before returning false. Fields parsed before the
     * bad slice keep their new values.
     */
    public boolean analyze(){
        boolean result = false;

        try {
            if(barCode.length() == DEFAULT_LENGTH) {
                titleNumber = Long.valueOf(barCode.substring(0, 9)); //1 au 9
                cryptKey = Integer.valueOf(barCode.substring(9, 11)); //10 au 11
                // Characters 12 to 15 give the value in hundredths, so "0750" gives 750.0, which
                // getAmount turns into 7.5. Index 11 is not read.
                value = Double.valueOf(barCode.substring(12, 16 )); //13 au 16
                transmitter = Integer.parseInt(""+barCode.charAt(16)); //17
                controlKey = Integer.valueOf(barCode.substring(17, 19)); //18 au 19
                familyCode = Integer.valueOf(barCode.substring(20, 23)); //21 au 23
                product = Integer.parseInt(""+barCode.charAt(22)); //23
                millesime = Integer.parseInt(""+barCode.charAt(23)); //24

                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return result;
    }

    public boolean isExpired(){
        Boolean isExpired = true;

        try {
            // Joins the first three digits of the current year with the vintage digit, so the
            // year's last digit is replaced by millesime. For example, vintage 5 gives a year
            // ending in 5.
            Integer yearOfExpirationdate = (Integer.parseInt("" + String.valueOf(Tools.getYear()).substring(0, 3) + millesime)); //First three digits of the current year followed by the vintage digit

            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            Date nowAsDate = Calendar.getInstance().getTime();

            // The voucher is valid strictly after 1 December of the year before and strictly
            // before 31 January of the year after. Any exception leaves the result true, meaning
            // expired.
            Date januaryFirstDate = dateParser.parse((yearOfExpirationdate - 1)+"/12/01"); //Put in the format from the intermediate string
            Date RestoJanuaryFirstDate = dateParser.parse((yearOfExpirationdate + 1)+"/01/31"); //Put in the format from the intermediate string
            if(nowAsDate.compareTo(januaryFirstDate) > 0) { //today is after December 1st of the previous year
                if(nowAsDate.compareTo( RestoJanuaryFirstDate) < 0) { //today is before January 31st of the following year
                    isExpired = false;
                }
            }
        } catch (Exception e) {
        }

        return isExpired;
    }

    public boolean isValid() {
        // Sums every parsed field except controlKey and reduces the sum mod 97. For example, a sum
        // of 200 gives 200 % 97 = 6, so controlKey must be 6.
        double _titleNumber = (double) titleNumber + (double) cryptKey + value + transmitter + familyCode + product + millesime;

        _titleNumber = _titleNumber % 97;

        return (controlKey == _titleNumber);
    }

    public double getValue() {
        return value;
    }

    public double getAmount() {
        return value/100;
    }

}
