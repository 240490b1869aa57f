// Stand-in for a network ticket or kitchen printer with its cash drawer: the device that
// DevicePrinter's WiFi_Ethernet mode reaches with raw ESC/POS bytes on TCP port 9100. It is a small
// TCP server on a loopback address of this machine that accepts the app's connections and keeps
// the bytes received on each one, in order; it prints nothing and answers nothing.
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class NetworkPrinter implements AutoCloseable {
    /** The port the app connects to (DevicePrinter.mConnect). */
    public static final int PORT = 9100;

    private final ServerSocket server;
    private final List<ByteArrayOutputStream> connections = new ArrayList<>();

    private NetworkPrinter(ServerSocket server) {
        this.server = server;
        Thread accept = new Thread(this::accept, "NetworkPrinter " + getAddress());
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Listens on port 9100 of the first free loopback address (127.0.0.1, 127.0.0.2, ...), so that
     * several printers, or several test runs on one machine, each have their own address.
     */
    public static NetworkPrinter start() throws IOException {
        for (int host = 1; ; host++) {
            ServerSocket socket = new ServerSocket();
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) host}), PORT));
                return new NetworkPrinter(socket);
            } catch (IOException e) {
                socket.close();
                if (host == 254) {
                    throw e;
                }
            }
        }
    }

    /** The address to give the app as the printer's address. */
    public String getAddress() {
        return server.getInetAddress().getHostAddress();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                synchronized (connections) {
                    connections.add(bytes);
                }
                Thread reader = new Thread(() -> read(socket, bytes), "NetworkPrinter connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void read(Socket socket, ByteArrayOutputStream bytes) {
        byte[] buffer = new byte[4096];
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (connections) {
                    bytes.write(buffer, 0, n);
                    connections.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    /** The bytes received on each connection, oldest first. */
    public List<byte[]> jobs() {
        List<byte[]> jobs = new ArrayList<>();
        synchronized (connections) {
            for (ByteArrayOutputStream bytes : connections) {
                jobs.add(bytes.toByteArray());
            }
        }
        return jobs;
    }

    /** Every byte received so far, as text (ESC/POS sends plain ASCII text between its commands). */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (byte[] job : jobs()) {
            text.append(new String(job, StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    /** Waits until the received text holds the given piece, or the time runs out; returns whether it does. */
    public boolean await(String piece, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (connections) {
            while (!text().contains(piece) && System.currentTimeMillis() < end) {
                connections.wait(50);
            }
        }
        return text().contains(piece);
    }

    /** Forgets what was received. */
    public void clear() {
        synchronized (connections) {
            connections.clear();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
