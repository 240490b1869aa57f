// Stand-in for the FreeScale POS sample's SerialPortActivity1 (vendor code not in the first
// commit) that CashBox extends: opens the machine's serial port (RalveRo.Application,
// /dev/ttyUSB0) at 9600 baud. If the port cannot be opened, the error is logged and
// mOutputStream stays null.
package valvoLio;

import android.util.Log;

import RalveRo.Application;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortActivity1 {
    private final Application mApplication = new Application();
    protected OutputStream mOutputStream;

    public SerialPortActivity1() {
        try {
            mOutputStream = mApplication.getSerialPort1(9600).getOutputStream();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            Log.e("SerialPortActivity1", "cannot open the serial port: " + e);
        }
    }

    protected void destroy() {
        mApplication.closeSerialPort();
        mOutputStream = null;
    }
}
