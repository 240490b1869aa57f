/*
 * Opens a TCP connection to the given host on port 5050, sends one length-prefixed command, then
 * collects text replies until a read fails or the client is stopped, and passes the collected text
 * to the callback. Progress is posted to the supplied Handler as integer codes: CONNECTING before
 * the socket opens, SENDING after each write, ERROR on failure and SENT once the socket is closed.
 * run blocks on network I/O and must run before sendMessage can write, because it creates the
 * output stream. stopClient clears a flag that the read loop checks between reads.
 */
package com.evvador.utility;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TCPClient {
    private static final String TAG = "TCPClient";
    private MessageCallback listener = null;
    /**
     * Volatile so that a stopClient call from another thread is seen by the loop in run.
     */
    private volatile boolean mRun = false;
    private String command;
    private String ipNumber;
    DataOutputStream out;
    DataInputStream in;
    private String incomingMessage;
    private final Handler mHandler;

    /**
     * Posted as empty Message what values, so the Handler tells the states apart by these numbers.
     */
    private static final int CONNECTING = 2;
    private static final int SENDING = 3;
    private static final int ERROR = 4;
    private static final int SENT = 5;

    public TCPClient(Handler handler, String command, String ip, MessageCallback listener) {
        this.listener = listener;
        this.ipNumber = ip;
        this.command = command;
        this.mHandler = handler;
    }

    /**
     * Does nothing until run has opened out; an I/O error is only printed, and SENDING is still
     * posted afterwards.
     */
    public void sendMessage(final String message) {
        if (out != null) {
            try {

                // 4-byte length prefix followed by the message payload
                ByteArrayOutputStream message_bytes = new ByteArrayOutputStream();
                int lenght = message.getBytes("UTF-8").length;
                // ByteBuffer writes big-endian by default, so a 5-byte message is preceded by the
                // bytes 00 00 00 05.
                message_bytes.write(ByteBuffer.allocate(4).putInt(lenght).array());
                message_bytes.write(message.getBytes());
                out.write(message_bytes.toByteArray());

                out.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(SENDING);
        }
    }

    /**
     * Only clears the flag; a read already blocked keeps waiting until data arrives or the timeout
     * fires.
     */
    public void stopClient() {
        mRun = false;
    }

    /**
     * Reads single characters from the reader until end of stream and keeps the low byte of each;
     * returns null if a read throws.
     */
    public byte[] getPicture(BufferedReader in) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];
        try {
            while ((nRead = in.read()) != -1) {
                buffer.write(nRead);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] bytes = buffer.toByteArray();

        return bytes;
    }

    public void run() {
        mRun = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(ipNumber);
            mHandler.sendEmptyMessage(CONNECTING);
            Socket socket = new Socket(serverAddr, 5050);
            socket.setSoTimeout(10000);

            try {
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());
                sendMessage(command);
                byte[] buffer = new byte[1000];
                int red;
                String finalMessage = "";
                while (mRun) {
                    try {

                        // The loop exits normally only after stopClient. Otherwise it ends when a
                        // read throws, including after 10 seconds without data, and then posts
                        // ERROR before the finally block posts SENT.
                        red = in.read(buffer);
                        // At end of stream read returns -1, the String constructor then throws,
                        // and the second catch posts ERROR.
                        finalMessage += new String(buffer, 0, red);

                    } catch (IOException e2) {
                        mHandler.sendEmptyMessage(ERROR);
                        break;
                    } catch (Exception e3) {
                        mHandler.sendEmptyMessage(ERROR);
                        break;
                    }

                }
                // Runs on the thread that called run, with whatever text had arrived, possibly
                // empty, even after an error.
                if (listener != null) {
                    listener.callbackMessageReceiver(finalMessage);
                }
            } catch (IOException e) {
                mHandler.sendEmptyMessage(ERROR);
            } catch (Exception e) {
                mHandler.sendEmptyMessage(ERROR);
            } finally {
                // Posts SENT on every path through the inner try, so a read failure produces ERROR
                // followed by SENT.
                out.flush();
                out.close();
                in.close();
                socket.close();
                mHandler.sendEmptyMessage(SENT);

            }
        } catch (Exception e) {
            // Covers failures of the host lookup and the connect, where SENT is not posted.
            mHandler.sendEmptyMessage(ERROR);
        }


    }

    public interface MessageCallback {
        void callbackMessageReceiver(String message);
    }
}
