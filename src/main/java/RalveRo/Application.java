/*
 * Keeps one serial port for the application: getSerialPort1 opens /dev/ttyUSB0 at the given baud
 * rate with flags 0, stores it in the shared field and returns it, and closeSerialPort closes and
 * clears that stored port.
 */
package RalveRo;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Application extends android.app.Application {
	/////////////////////////////////////////////////////////////////////////
	// Declarations
	/////////////////////////////////////////////////////////////////////////
	private SerialPort mSerialPort = null;
	/////////////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////////////

	public SerialPort getSerialPort1(int BAUDRATE) throws SecurityException, IOException, InvalidParameterException {
		Log.i("Application", "getSerialPort1() " + BAUDRATE);
		String PATH = "/dev/ttyUSB0";
		mSerialPort = new SerialPort(new File(PATH), BAUDRATE, 0);
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			this.mSerialPort.close();
			// Clearing the field makes a second closeSerialPort call do nothing.
			this.mSerialPort = null;
		}
	}
}
