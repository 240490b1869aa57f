// Stand-in for the FreeScale POS sample's SerialPortActivity1 (vendor sample code) that RS232
// extends: opens the serial port through RalveRo.Application at the given baud rate. If the port
// cannot be opened, the error is logged and mOutputStream stays null.
package RalveRo;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortActivity1 {
    private final Application mApplication = new Application();
    public OutputStream mOutputStream;

    public SerialPortActivity1(int BAUDRATE) {
        try {
            mOutputStream = mApplication.getSerialPort1(BAUDRATE).getOutputStream();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            Log.e("SerialPortActivity1", "cannot open the serial port: " + e);
        }
    }

    public void destroy() {
        mApplication.closeSerialPort();
        mOutputStream = null;
    }
}
