// Stand-in for the serial port library android_serialport_api.lib.SerialPort (JNI, not served
// by any registry), as the Ingenico SerialPortThread uses it: the same device-file port as
// android_serialport_api.SerialPort.
package android_serialport_api.lib;

import java.io.File;
import java.io.IOException;

public class SerialPort extends android_serialport_api.SerialPort {
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        super(device, baudrate, flags);
    }
}
