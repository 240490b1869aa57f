/*
 * Static helpers that convert byte arrays to and from hex text, compute an XOR checksum over a
 * message, and choose between external storage and the app's private files directory.
 */
package com.zallatia.usbhid.securehead.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Common {
    /**
     * Converts only the first len bytes. For example, {0x0A, (byte)0xFF} with len 2 gives "0aff"
     * (Integer.toHexString produces lowercase). A len of 0 or less returns null, and a len beyond
     * data.length throws.
     */
    public static String getHexStringFromBytes(byte[] data, int len)
    {
        if(len <= 0)
            return null;
        StringBuffer sb = new StringBuffer();
        String temp;
        int index = 0;
        while( index < len ) {
            // The mask stops negative bytes from sign-extending, so 0xFF becomes "ff" rather than
            // "ffffffff".
            temp = Integer.toHexString(0xFF & data[index]);
            if(temp.length() == 1) temp = "0" + temp;
            sb.append(temp);
            index++;
        }
        return sb.toString();
    }
 
    /**
     * Reverses getHexStringFromBytes: "0aff" gives {0x0A, (byte)0xFF}. Odd-length input returns
     * null, and so does any non-hex pair, after its stack trace is printed.
     */
    public static byte[] getBytesFromHexString(String sHex)
    {
        byte    data[];
 
        if(1 == (sHex.length() % 2)) return null;
 
        data = new byte[sHex.length() / 2];
        try
        {
            for(int i = 0; i < sHex.length() / 2; i++)
            {
                data[i] = (byte) Integer.parseInt(sHex.substring(i * 2, (i + 1) * 2), 16);
            }
        }catch (Exception e){
        	e.printStackTrace();
        	return null;
        }
 
        return data;
    }
 
    /**
     * XORs every byte together; for example, {0x02, 0x03} gives 0x01. A null message returns 0,
     * while an empty array throws when msg[0] is read.
     */
    public static byte getLRC(byte[] msg)
    {
        if(null == msg) return 0;
 
        byte lrc = msg[0];
        for(int i = 1; i < msg.length; i++)
        {
            lrc ^= msg[i];
        }
 
        return lrc;
    }

    /**
     * Returns the external storage root when it is mounted, and otherwise the app's private files
     * directory.
     */
    public static File getDir_externalOrSandbox(Context context){
    	if(isStorageExist()){
    		return Environment.getExternalStorageDirectory();
    	}
    	return context.getFilesDir();
    }

    public static boolean isStorageExist(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
 
    /**
     * Returns null whenever external storage is not mounted.
     */
    public static String getSDRootFilePath(){
    	String sdcardPath = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                                  .equals(Environment.MEDIA_MOUNTED);
        if(sdCardExist)   
        { 
        		sdcardPath = Environment.getExternalStorageDirectory().toString();
        } 
        return sdcardPath;
    }
}
