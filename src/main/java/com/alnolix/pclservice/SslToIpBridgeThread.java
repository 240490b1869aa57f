/*
 * Forwards bytes in one direction, from a local TCP port into the output stream of an
 * SslServerThread. The thread connects to the local host on the given port, retrying each second
 * while the ssl server reports it is running, then copies each chunk it reads into the ssl
 * server's output stream. End of stream, a missing ssl output stream or any I/O error leads to the
 * same cleanup: its own streams, the ssl server's input stream and ssl socket, and the local
 * socket are closed. It reads the ssl server's fields directly, so that object must be set up
 * before this thread starts.
 */
package com.alnolix.pclservice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SslToIpBridgeThread extends Thread {
    
    /**
     * Port on the local host to connect to; the ssl port appears only in log lines.
     */
    private int m_port;
    public SslServerThread m_sslServerThread;
    /**
     * Streams on the local socket, null until the connection succeeds, which is why the finally
     * block tests them before closing.
     */
    public DataInputStream m_is;
    public DataOutputStream m_os;
    
    /**
     * Constructor
     * 
     * @param port the ip (terminal) port
     * @param sslServerThread the SslServerThread object
     */
    public SslToIpBridgeThread(int port, SslServerThread sslServerThread) {
        m_port = port;
        m_sslServerThread = sslServerThread;
    }

    /**
     * Bridges datas between ssl and ip
     */
    @Override
    public void run() {
        // Null means not yet connected; the retry loop and the final close both depend on this.
        Socket ipSocket = null;
        
        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) START THREAD", m_sslServerThread.m_sslPort, m_port));
        try {
            // Retries the ip connection every second while the ssl server is running
            while ((m_sslServerThread.getSocketRunning()) && (ipSocket == null)) {
                try {
                    ipSocket = new Socket(InetAddress.getLocalHost(), m_port);
                    PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) CONNECTED", m_sslServerThread.m_sslPort, m_port));
                }
                catch (IOException e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(e));
                    try {
                        // sleep is static, so this pauses the current thread; an interrupt is
                        // swallowed and the loop keeps retrying until the running flag turns
                        // false.
                        this.sleep(1000);
                    }
                    catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
            
            if (ipSocket == null) {
                // Thrown so the catch and finally handle an abandoned connect exactly like a
                // failed bridge.
                throw new IOException();    // the ssl server stopped before the ip side connected
            }
            m_is = new DataInputStream(ipSocket.getInputStream());
            m_os = new DataOutputStream(ipSocket.getOutputStream());
            // While the ssl server is running keep bridging...
            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) START BRIDGE", m_sslServerThread.m_sslPort, m_port));
            // The running flag is only checked between reads; a read that is blocked does not
            // notice the flag, so the loop also ends when the read returns or the socket is
            // closed.
            while  ( (m_sslServerThread.getSocketRunning()) && (ipSocket != null) ) {
                // A new buffer is used on each pass, and only the first len bytes are sent; a
                // 300-byte read writes bytes 0 to 299.
                byte[] bytes = new byte[1024];
                // Blocks until data arrives; returns -1 at end of stream, which the next test
                // treats as a stop.
                int len = m_is.read(bytes);
                
                // If the ssl output stream is not set, the chunk just read is dropped and the
                // bridge stops instead of waiting.
                if ((m_sslServerThread.m_os == null) || (len <= 0)) {
                    if (m_sslServerThread.m_os == null) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null", m_sslServerThread.m_sslPort, m_port));
                    }
                    else {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", m_sslServerThread.m_sslPort, m_port, len));
                    }
                    throw new IOException();    // stops the bridge
                }
                else {
                    // Sends the message to the client (ssl)
                    m_sslServerThread.m_os.write(bytes, 0, len);
                }
            }
            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) STOP BRIDGE", m_sslServerThread.m_sslPort, m_port));
        } 
        catch (IOException ex) {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(ex));
        }
        finally {
            try {
                if (m_is != null) {
                    m_is.close();
                }
            }
            catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(e));
            }
            try {
                if (m_os != null) {
                    m_os.close();
                }
            }
            catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(e));
            }
            // The ssl side is closed even when only the local side failed, so either end stopping
            // ends both.
            try {
                // Closes the input stream (ssl side)
                if (m_sslServerThread.m_is != null) {
                    m_sslServerThread.m_is.close();
                }
                // Closes the ssl socket
                if (m_sslServerThread.m_sslSocket != null) {
                    m_sslServerThread.m_sslSocket.close();
                }
            }
            catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(e));
            }
            try {
                if (ipSocket != null) {
                    ipSocket.close();   // Closes the ip connection (ip side)
                }
                PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) Socket closed", m_sslServerThread.m_sslPort, m_port));
            }
            catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) Exception:", m_sslServerThread.m_sslPort, m_port) + android.util.Log.getStackTraceString(e));
            }
        }
        // Reached after cleanup on the normal path and after any IOException; an unchecked
        // exception skips this log line.
        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d<->%d) STOP THREAD", m_sslServerThread.m_sslPort, m_port));
    } // run() end
}
