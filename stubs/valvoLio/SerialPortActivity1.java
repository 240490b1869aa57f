// Stand-in for the FreeScale POS sample's SerialPortActivity1 (vendor sample code) that CashBox
// extends: RalveRo's SerialPortActivity1 on the machine's serial port (RalveRo.Application,
// /dev/ttyUSB0) at 9600 baud. If the port cannot be opened, the error is logged and mOutputStream
// stays null.
package valvoLio;

public class SerialPortActivity1 extends RalveRo.SerialPortActivity1 {

    public SerialPortActivity1() {
        super(9600);
    }
}
