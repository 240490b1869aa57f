// Stand-in for the thermal printer SDK's PrinterBase (not served by any registry): the state
// and port that MobilePrinter and PosPrinter share. The port is a plain byte link over the
// streams it is given; nothing in this app opens one, so isConnect() stays false until a
// PortManager is set. Operations a printer class does not override are refused.
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class PrinterBase {
    protected PortManager mPortManager;
    protected int mPortType;
    protected int mSendTimeout;
    protected int mReceiveTimeout;
    protected int mSendLength;
    protected byte[] mReceiveData = new byte[0];
    protected int mReceiveOffset;
    protected int mCodePage;
    protected int mInternationalCharacter;
    protected boolean mChangeCodePage = true;
    protected boolean mChangeInternationalCharacter = true;
    protected boolean mChangeSelectImageLsbMsb = true;

    public PrinterBase(int portType, int sendTimeout, int receiveTimeout, int length) {
        mPortType = portType;
        mSendTimeout = sendTimeout;
        mReceiveTimeout = receiveTimeout;
        mSendLength = length;
    }

    public abstract void initializePrinter() throws PrinterException;

    public abstract byte[] getTextBinaryData(String text) throws PrinterException;

    protected abstract void analyzeReceiveData(int[] response, int command) throws PrinterException;

    protected abstract boolean checkImageFileSize(int command, int width, int height);

    public byte[] getPrinterCommand(int commandId, int value1, int value2, int value3, int value4) {
        return null;
    }

    protected void analyzeReceiveData(ArrayList<String> response, int command) throws PrinterException {
        throw unsupported();
    }

    public void registerLogo(String logoPath, int logoId) throws PrinterException {
        throw unsupported();
    }

    public void unregisterLogo(int logoId) throws PrinterException {
        throw unsupported();
    }

    public void resetPrinter() throws PrinterException {
        throw unsupported();
    }

    protected int countStyleNum(File file) throws PrinterException {
        return FileUtil.countStyleNum(file);
    }

    protected boolean checkLogoId(int logoId1, int logoId2) {
        return false;
    }

    protected boolean checkStyleSheetNum(int styleSheetNum) {
        return false;
    }

    protected boolean isConnect() {
        return mPortManager != null;
    }

    /** Drops what the printer sent and was not read yet. */
    protected void deleteReceiveData() throws PrinterException {
        mReceiveOffset = 0;
        if (mPortManager != null) {
            mPortManager.reset(0);
        }
    }

    private static PrinterException unsupported() {
        return new PrinterException(-1, "Not supported by this printer.");
    }

    /** A byte link to the printer over an input and an output stream. */
    protected static class PortManager {
        private final InputStream in;
        private final OutputStream out;
        private final int length;

        public PortManager(InputStream in, OutputStream out, int length) {
            this.in = in;
            this.out = out;
            this.length = length;
        }

        public void send(byte[] data, int timeout) throws PrinterException {
            send(data, 0, data.length, timeout);
        }

        /** Writes count bytes from offset, in pieces of at most length bytes when length > 0. */
        public void send(byte[] data, int offset, int count, int timeout) throws PrinterException {
            try {
                int end = offset + count;
                while (offset < end) {
                    int n = length > 0 ? Math.min(length, end - offset) : end - offset;
                    out.write(data, offset, n);
                    offset += n;
                }
                out.flush();
            } catch (IOException e) {
                throw new PrinterException(-12, "Port closed.");
            }
        }

        /** Returns what has arrived, waiting up to timeout ms for the first byte. */
        public byte[] receive(int timeout) throws PrinterException {
            long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
            try {
                while (in.available() == 0) {
                    if (System.currentTimeMillis() >= deadline) {
                        throw new PrinterException(-13, "Receive timeout.");
                    }
                    Thread.sleep(10);
                }
                byte[] data = new byte[in.available()];
                int n = in.read(data);
                return n == data.length ? data : java.util.Arrays.copyOf(data, Math.max(n, 0));
            } catch (IOException e) {
                throw new PrinterException(-12, "Port closed.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PrinterException(-13, "Receive interrupted.");
            }
        }

        /** Drops the bytes waiting to be read. */
        public void reset(int timeout) throws PrinterException {
            try {
                while (in.available() > 0) {
                    in.skip(in.available());
                }
            } catch (IOException e) {
                throw new PrinterException(-12, "Port closed.");
            }
        }
    }
}
