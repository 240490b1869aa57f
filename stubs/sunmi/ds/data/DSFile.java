// Stand-in for the Sunmi dual-screen library's DSFile: only named in receive callbacks, which the
// stand-in screen never calls.
package sunmi.ds.data;

public class DSFile {
}
