// Stand-in for the NCR platform library's CancelableFileReader (not served by any registry):
// blocking reads from a device file that another thread can cancel (closing the file ends the
// pending read).
package com.norsarel.platform.internal;

import com.norsarel.platform.PlatformException;

import java.io.FileInputStream;
import java.io.IOException;

public class CancelableFileReader {
    private FileInputStream in;
    private volatile boolean cancelled;

    public void open(String path) throws PlatformException {
        try {
            in = new FileInputStream(path);
            cancelled = false;
        } catch (IOException e) {
            throw new PlatformException(String.format("failed to open %s : %s", path, e.getMessage()), e);
        }
    }

    public int read(byte[] buffer) throws PlatformException {
        if (in == null) {
            throw new PlatformException("reader is not open");
        }
        try {
            int n = in.read(buffer);
            if (cancelled) {
                throw new PlatformException("read cancelled");
            }
            if (n < 0) {
                throw new PlatformException("end of file");
            }
            return n;
        } catch (IOException e) {
            throw new PlatformException(cancelled ? "read cancelled" : "read failed : " + e.getMessage(), e);
        }
    }

    public void cancelRead() throws PlatformException {
        cancelled = true;
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            throw new PlatformException("cancel failed : " + e.getMessage(), e);
        }
    }

    public boolean close() {
        try {
            if (in != null) {
                in.close();
            }
            in = null;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isOpen() {
        return in != null;
    }
}
