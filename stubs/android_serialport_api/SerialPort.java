// Stand-in for the serial port library android_serialport_api.SerialPort (JNI, not served by
// any registry). A device: it opens the device file for reading and writing as it is; the baud
// rate and flags are not applied (that needs the native termios call).
// Setting: with the system property serialport.dir (SERIAL_PORTS) set, a port's device is taken
// from that folder under its own name: what is written is appended to that file, and the device
// there sends nothing (a read waits).
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class SerialPort {
    public static final String SERIAL_PORTS = "serialport.dir";

    private final InputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String ports = System.getProperty(SERIAL_PORTS);
        if (ports != null) {
            mFileOutputStream = new FileOutputStream(new File(ports, device.getName()), true);
            mFileInputStream = new PipedInputStream(new PipedOutputStream());
            return;
        }
        if (device.exists() && (!device.canRead() || !device.canWrite())) {
            throw new SecurityException("no read/write access to " + device);
        }
        mFileInputStream = new FileInputStream(device);
        try {
            mFileOutputStream = new FileOutputStream(device);
        } catch (IOException e) {
            mFileInputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
