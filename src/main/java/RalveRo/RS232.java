/*
 * Writes text out through the serial output stream inherited from SerialPortActivity1, which is
 * built with the given baud rate.
 */
package RalveRo;

import java.io.IOException;
import java.math.BigInteger;

public class RS232 extends SerialPortActivity1 {
    public static final String TAG = "RS232";
    public RS232(int BAUDRATE) {
        super(BAUDRATE);
    }

    public void write(String content){
        //LCM所需要的代碼
        byte[] clear = new BigInteger("0C", 16).toByteArray();

        try {
            mOutputStream.write(clear);
            mOutputStream.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
