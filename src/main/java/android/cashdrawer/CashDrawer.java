package android.cashdrawer;

public class CashDrawer {
    private static final String TAG = "PosLabCashDrawer";
    static {
		/** loadLibrary: loads the shared library with the specified library name.
		 * The native methods declared below are provided by this library.
		 * */
		System.loadLibrary("cash_drawer");
	}
    public CashDrawer() throws SecurityException {
    }

    public void openCashDrawer() {
        open();
    }
    /**
     * @return status() == 0 ? "Opened" : "Closed"
     */
    public String getCashDrawerStatus() {
        // Only a status of 0 reads as "Opened"; any other value reads as "Closed".
        return status() == 0 ? "Opened" : "Closed";
    }

    /**
     * Provided by the cash_drawer library loaded in the static block.
     */
    private static native void open();

    public native int status();
}
