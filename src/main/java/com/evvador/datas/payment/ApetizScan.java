/*
 * Checks a scanned sequence for the "APZ" prefix.
 */
package com.evvador.datas.payment;

import android.util.Log;

public class ApetizScan {
    public static String TAG = "ApetizScan";

    private String sequence;
    private long id;
    
    public ApetizScan(String sequence) {
    	this.sequence = sequence;
    }

    /**
     * Returns the sequence unchanged when it starts with "APZ" and null otherwise; a sequence
     * shorter than three characters is logged and also gives null.
     */
    public String analyze() {
        String newSequence = null;
        try {
            String first3Chars = sequence.substring(0, 3);
            if (first3Chars.equals("APZ")){
                newSequence = sequence;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "IndexOutOfBoundsException "+e.getMessage());
        }
        return newSequence;
    }

}
