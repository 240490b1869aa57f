/*
 * Constructing a CashBox writes the character "0" to the inherited serial output stream and then
 * calls destroy(). Any IOException or NullPointerException is only printed.
 */
package valvoLio;

import java.io.IOException;

public class CashBox extends SerialPortActivity1 {
    public static final String TAG = "CashBox";
    public CashBox() {
        //cash box 打開所需要的代碼
        try {
            mOutputStream.write("0".getBytes());

            destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }


    }

}
