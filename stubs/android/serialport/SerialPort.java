// Stand-in for the serial port library android.serialport.SerialPort (served as
// com.licheedev:android-serialport, but it loads a native library, so a stand-in is used). A
// device: it opens the device file for writing as it is; baud rate, data bits, parity, stop bits
// and flags are not applied (that needs the native termios call).
package android.serialport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort {
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int dataBits, int parity, int stopBits, int flags)
            throws SecurityException, IOException {
        if (device.exists() && !device.canWrite()) {
            throw new SecurityException("no write access to " + device);
        }
        mFileOutputStream = new FileOutputStream(device);
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }
}
