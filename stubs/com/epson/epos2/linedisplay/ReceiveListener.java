// Stand-in for the Epson ePOS2 SDK's ReceiveListener: told the result code of data sent to a line display.
package com.epson.epos2.linedisplay;

public interface ReceiveListener {

    void onDispReceive(LineDisplay lineDisplay, int code);
}
