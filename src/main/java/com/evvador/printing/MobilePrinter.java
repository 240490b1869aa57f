/*
 * Holds one Wi-Fi printer connection. connect replaces any earlier WiFiService with a new one that
 * reports to the shared PrinterHandler, and that handler runs the caller's Runnable once the
 * connected state arrives. executeDirectIo stores the finalize flag on the handler, then writes
 * through the service's connected thread, dropping the data when not connected. getdots is a
 * separate static helper that turns a Bitmap into ESC * raster image commands.
 */
package com.evvador.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.evvador.printing.utility.Command;
import com.evvador.utility.AppSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;

public class MobilePrinter {
    public static final String TAG = "MobilePrinter";
    /**
     * Message codes that PrinterHandler.handleMessage switches on; they must match the codes sent
     * to the handler.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;
    static final int MESSAGE_PRINT_COMPLETE = 8;
    static final String DEVICE_NAME = "device_name";
    /**
     * Last target IP; PrinterHandler puts it in the audit record for an unavailable printer.
     */
    public String host;
    private PrinterHandler mPrinterHandler;
    private Connectivity mConnectivity;
    private Context context;
    private WiFiService mWifiService = null;

    MobilePrinter(final Context context){
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "Constructor is called");
        this.context = context;

        host = "";
        mPrinterHandler = new PrinterHandler(context, this);
        mConnectivity = Connectivity.CONNECT_NONE;
    }

    /**
     * Stops any earlier service before creating a new one and resets finalize, so an old socket or
     * flag does not carry into the new job. The connection completes later, and callable runs from
     * the handler.
     */
    public void connect(String targetIP, int printer_port, int timeout, Runnable callable) {
        host = targetIP;
        mConnectivity = Connectivity.CONNECT_NONE;
        mPrinterHandler.callable = callable;
        mPrinterHandler.setFinalize(false);
        if (mWifiService != null) {
            mWifiService.stop();
            mWifiService = null;
        }
        mWifiService = new WiFiService(context, mPrinterHandler);
        mConnectivity = Connectivity.CONNECT_WLAN;
        mWifiService.connect(targetIP, printer_port, timeout);
    }

    void disconnect(){
        AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "disconnect() is called");
        if (mWifiService != null) {
            mWifiService.stop();
            mWifiService = null;
        }
        mConnectivity = Connectivity.CONNECT_NONE;
    }

    public PrinterHandler getHandler(){
        return mPrinterHandler;
    }

    /**
     * Data is dropped silently unless the connectivity is WLAN and the service state is 2.
     */
    private void write(byte[] byteData) {
        if (byteData == null) {
            return;
        }
        switch (mConnectivity) {
            case CONNECT_WLAN:
                ConnectedThread r;
            synchronized (mWifiService){
                // 2 : connected state
                if (mWifiService.getState() != 2) {
                    return;
                }
                // Get the WiFiService.ConnectedThread object.
                r = mWifiService.getmConnectedThread();
            }
                // Perform the write unsynchronized
                r.write(byteData);
                break;
            case CONNECT_NONE:
            default:
                Log.e(TAG, "case CONNECT_NONE");
                break;
        }
    }

    /**
     * Null or empty data returns before finalize is touched, so an empty final chunk does not set
     * the flag. An exception from write is only logged.
     */
    void executeDirectIo(byte[] byteData, boolean finalize) {
        if(byteData == null || byteData.length == 0)
            return;
        mPrinterHandler.setFinalize(finalize);
        try{
            write(byteData);
        } catch(Exception e){
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Marks a pixel black when its luminance 0.299R+0.587G+0.114B is below 55, storing pixels row
     * by row at BitSet index y*width+x. For example, pure red gives about 76 and stays white.
     */
    public static ByteArrayOutputStream getdots(Bitmap bit)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitSet dots = new BitSet();
        if(bit == null)
            return baos;
        int width = bit.getWidth();
        int height = bit.getHeight();
        int color;
        int offset = 0;
        try
        {
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    color=bit.getPixel(x, y);
                    int R=Color.red(color);

                    int G=Color.green(color);

                    int B=Color.blue(color);

                    double gray=0.299*R+0.587*G+0.114*B;

                    if((int)gray < 55){
                        dots.set(offset);
                    }
                    offset++;
                }
            }
        }
        catch (Exception e)
        {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
        }
        try
        {
            baos.write(Command.SET_LINE_SPACING_0);
            baos.write(Command.ALIGNMENT_CENTER);
            // Each pass covers a band of 24 rows with mode 33. The width is sent as low byte then
            // high byte, so a width of 384 gives 128 and 1.
            for(int y = 0; y < bit.getHeight(); y += 24){
                byte[] sini = new byte[5];

                sini[0] = 0x1b;
                sini[1] = 0x2a;
                sini[2] = 33;
                sini[3] = (byte)(bit.getWidth() & 255);
                sini[4] = (byte)(bit.getWidth() >> 8 & 255);
                baos.write(sini);
                for(int x = 0; x < bit.getWidth(); x++){
                    for(int k = 0; k < 3; k++){
                        byte slice = 0;
                        for(int b = 0; b < 8; b++){
                            // Row (y/8+k)*8+b walks the band's 24 rows as three bytes of 8 rows,
                            // highest bit first; multiplying by width and adding x gives the
                            // BitSet index. Indexes at or past dots.length() count as white, which
                            // pads the last band.
                            int i = (y/8+k)*8+b;
                            i = i * bit.getWidth()+x;
                            boolean v = false;
                            if(i < dots.length())
                                v = dots.get(i);
                            slice = (byte)(slice | ((v ? 1:0) << 7-b));
                        }
                        ByteBuffer bb = ByteBuffer.allocate(1);
                        bb.put(slice);
                        baos.write(bb.array());
                    }

                }
                baos.write(Command.LINE_FEED);
            }
            baos.write(Command.SET_LINE_SPACING_24);
        }
        catch (IOException e)
        {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());

        }
        return baos;
    }

    private enum Connectivity {
        CONNECT_NONE,
        CONNECT_WLAN,
    }
}
