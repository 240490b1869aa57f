// Stand-in for the Sunmi dual-screen library's DSData: only named in receive callbacks, which the
// stand-in screen never calls.
package sunmi.ds.data;

public class DSData {
}
