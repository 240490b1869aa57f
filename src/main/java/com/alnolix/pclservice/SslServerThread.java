/*
 * Runs a TLS server that forwards a client's data to a local TCP port. run() loads a PKCS12 key
 * pair from an app asset named in SslObject and binds the SSL server socket on m_sslPort, retrying
 * while the port is busy. It then accepts one client at a time, exposing the client streams as
 * m_os and m_is. For each client it starts an SslToIpBridgeThread to m_tcpPort, passing itself,
 * and copies bytes from the client into the bridge's output stream. setSocketRunning(false) ends
 * every loop within its socket timeout, after which all sockets and streams are closed.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * IP <-> SSL bridge
 *
 */
public class SslServerThread extends Thread
{
    /**
     * Used only to open the keystore asset.
     */
    Context m_context;

    private SslObject m_sslObject;

    /**
     * Built by initSslContext; createSslServerSocket needs it, so it must run first.
     */
    private SSLServerSocketFactory m_factory;

    /**
     * Listening port, also printed in every log line to tell instances apart.
     */
    int m_sslPort;
    private int m_tcpPort;

    /**
     * Only one accepted client is held at a time; each accept replaces m_sslSocket.
     */
    SSLServerSocket m_sslServerSocket = null;
    SSLSocket m_sslSocket = null;

    /**
     * Public streams of the current client, reachable by the bridge thread through the reference
     * it is given.
     */
    public DataOutputStream m_os;
    public DataInputStream m_is;

    /**
     * Volatile so a stop from another thread reaches the loops in run; the 1 s accept timeout and
     * 5 s read timeout bound how long that takes.
     */
    private volatile Boolean m_socketRunning = true;

    /**
     * CONSTRUCTOR
     *
     * @param context the application context
     * @param sslObject the SSL settings (keystore asset file name and password)
     * @param sslPort the port number for the SSL server socket
     * @param tcpPort the port number for the bridged TCP socket
     */
    public SslServerThread(Context context, SslObject sslObject, int sslPort, int tcpPort) {
        m_context = context;
        m_sslObject = sslObject;
        m_factory = null;
        m_sslPort = sslPort;
        m_tcpPort = tcpPort;
    }

    /**
     * clean all
     */
    private void clean()
    {
        closeStreams();
        closeSocket();

        try
        {
            if(m_sslServerSocket != null)
            {
                PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));

                m_sslServerSocket.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) IOException", m_sslPort) +
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Closes the current client socket and logs any failure instead of throwing.
     */
    private void closeSocket()
    {
        try
        {
            if(m_sslSocket != null)
            {
                PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) CLOSE sslSocket", m_sslPort));

                m_sslSocket.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) IOException: ", m_sslPort) +
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Each stream is closed in its own try so a failure on the output stream still lets the input
     * stream close.
     */
    private void closeStreams()
    {
        try
        {
            if(m_os != null)
            {
                PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) CLOSE os", m_sslPort));

                m_os.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) IOException: ", m_sslPort) +
                    Log.getStackTraceString(e));
        }

        try
        {
            if(m_is != null)
            {
                PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) CLOSE is", m_sslPort));

                m_is.close();
            }
        }
        catch (IOException e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) IOException", m_sslPort) +
                    Log.getStackTraceString(e));
        }
    }

    /**
     * Create a SSL Server Socket.
     *
     * @return true if successful, false otherwise
     */
    private boolean createSslServerSocket()
    {
        // Retries only on BindException, once a second while running, e.g. while the port is still
        // held; any other exception gives up at once, and a stop during retries also returns
        // false.
        while(m_socketRunning)
        {
            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) CREATE sslServerSocket", m_sslPort));

            try
            {

                // Reuse is enabled before bind, and the 1 s timeout makes accept return each
                // second so run can recheck the stop flag.
                m_sslServerSocket = (SSLServerSocket)m_factory.createServerSocket();
                m_sslServerSocket.setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2"});
                m_sslServerSocket.setReuseAddress(true);
                m_sslServerSocket.setSoTimeout(1000);
                m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));

                return true;
            }
            catch(BindException bindError)
            {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                            String.format("(%d) createSslServerSocket BindException: ", m_sslPort) +
                            Log.getStackTraceString(bindError));

                try
                {
                    // The failed socket is closed so the next attempt starts with a fresh one.
                    if (m_sslServerSocket != null)
                    {
                        m_sslServerSocket.close();
                    }
                }
                catch (IOException e)
                {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                            String.format("(%d) IOException: ", m_sslPort) +
                            Log.getStackTraceString(e));
                }

                // We make a pause of 1000 ms and redo the loop with a new attempt to bind the
                // server port
                try
                {
                    sleep(1000);
                }
                catch (InterruptedException ignored) {}
            }
            catch (Exception e)
            {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) createSslServerSocket Exception: ", m_sslPort) +
                        Log.getStackTraceString(e));
                return false;
            }
        }

        return false;
    }

    /**
     * Initializes the SSLContext variable used later to create the SSLServerSocket.
     */
    private boolean initSslContext()
    {
        // The nested finally blocks close the asset stream and then its descriptor even when
        // loading fails; the same password unlocks the store and the key, and any exception
        // returns false, which stops run.
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance
                    (KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Open the PKCS12 keystore from the assets
            AssetFileDescriptor fd = m_context.getAssets().openFd(m_sslObject.getFilename());
            try
            {
                FileInputStream in = fd.createInputStream();
                try
                {
                    // Load certificate-pair for server
                    keyStore.load(in, m_sslObject.getPassword().toCharArray());
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                fd.close();
            }

            keyManagerFactory.init(keyStore, m_sslObject.getPassword().toCharArray());
            context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

            m_factory = context.getServerSocketFactory();

            return true;
        }
        catch (Exception e)
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) initSslContext Exception: ", m_sslPort) +
                    Log.getStackTraceString(e));
        }

        return false;
    }

    public Boolean getSocketRunning()
    {
        return m_socketRunning;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                String.format("(%d) START THREAD", m_sslPort));

        // A failed context setup is treated as final and nothing was opened, so run returns
        // without cleaning.
        if (!initSslContext())
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) STOP due to unrecoverable error", m_sslPort));
            return;
        }
        if (!createSslServerSocket())
        {
            PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) STOP due to unrecoverable error", m_sslPort));
            // clean() closes whatever server socket a failed bind attempt left behind.
            clean();
            return;
        }

        SslToIpBridgeThread bridgeThread;

        while (m_socketRunning)
        {
            try
            {
                // Blocks for at most 1 s; a timeout just rechecks the stop flag.
                m_sslSocket = (SSLSocket)m_sslServerSocket.accept();
            }
            catch(SocketTimeoutException socketTimeoutException)
            {
                // normal case
                continue;
            }
            catch (Exception e)
            {
                // Any other accept failure ends the accept loop and the thread.
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) Exception: ", m_sslPort) +
                        Log.getStackTraceString(e));
                break;
            }

            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) ACCEPTED", m_sslPort));

            // wrap ssl-socket in DataInput/OutputStream
            try
            {
                // A 5 s read timeout keeps the copy loop from blocking forever, so it can recheck
                // the flag and whether the bridge is alive.
                m_sslSocket.setSoTimeout(5000);
                m_os = new DataOutputStream(m_sslSocket.getOutputStream());
                m_is = new DataInputStream(m_sslSocket.getInputStream());
            }
            catch (Exception e)
            {
                PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                        String.format("(%d) Exception: ", m_sslPort) +
                        Log.getStackTraceString(e));
                // On failure the client is dropped and the thread waits 1 s before accepting the
                // next one.
                closeStreams();
                closeSocket();

                try
                {
                    sleep(1000);
                }
                catch(InterruptedException e2)
                {
                    Log.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                            String.format("(%d) Exception", m_sslPort), e2);
                }

                continue;
            }

            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));

            // A new bridge is made for each client and is handed this object so it can reach the
            // client's streams.
            bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
            bridgeThread.start();

            // Copying stops when the thread is stopped or the bridge thread ends; then the outer
            // loop accepts the next client.
            while (m_socketRunning && m_sslSocket != null && bridgeThread.isAlive())
            {
                byte[] readBuffer = new byte[1024];
                int num = 0;

                try
                {
                    num = m_is.read(readBuffer);

                    // A negative count means the client closed its end; throwing sends it to the
                    // shared cleanup below.
                    if(num < 0)
                    {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, num));

                        throw new Exception();
                    }

                    // Bytes are dropped while the bridge has no output stream, and zero-length
                    // reads are skipped.
                    if (bridgeThread.m_os != null && num > 0)
                    {
                        bridgeThread.m_os.write(readBuffer, 0, num);
                    }
                }
                catch (SocketTimeoutException e2)
                {
                    // normal case
                    continue;
                }
                catch (Exception e)
                {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                            String.format("(%d) Exception: ", m_sslPort) +
                            Log.getStackTraceString(e));
                    try
                    {
                        if (bridgeThread.m_is != null)
                        {
                            bridgeThread.m_is.close();
                        }
                    }
                    catch (Exception e1)
                    {
                        PclService.PclLog.e("PCLSERVICELIB_2.2.02", getClass().getName() +
                                String.format("(%d) Exception: ", m_sslPort) +
                                Log.getStackTraceString(e1));
                    }

                    PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                            String.format("(%d) INTERRUPT bridgeThread", m_sslPort));

                    bridgeThread.interrupt();
                    closeStreams();
                    closeSocket();
                    break;
                }
            }
            PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                    String.format("(%d) STOP BRIDGE", m_sslPort));
        }

        // Reached when stopped or after an accept error; releases the last client and the server
        // socket.
        clean();

        PclService.PclLog.d("PCLSERVICELIB_2.2.02", getClass().getName() +
                String.format("(%d) STOP THREAD", m_sslPort));
    }

    /**
     * Passing false ends the accept and copy loops within their timeouts; the field starts as
     * true.
     */
    public void setSocketRunning(Boolean sc) {
        m_socketRunning = sc;
    }
}
