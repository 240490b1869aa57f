// Stand-in for the Sunmi dual-screen library's DSFiles: only named in receive callbacks, which the
// stand-in screen never calls.
package sunmi.ds.data;

public class DSFiles {
}
