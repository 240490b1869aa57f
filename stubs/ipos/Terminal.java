// Stand-in for the iPOS card terminal's HTTPS API, the parts that the app calls through
// MyHttpConnection.launchURLRequestUNSAFE (the evvador.server setting points them here):
// - payments: POST /api/payments/process/sale with {"totalTTC":..} and POST
//   /api/payments/{id}/refund. It keeps the sales it took: a positive total is authorised and gets
//   an id (answered as "_id", as the app reads it), a refund is authorised once for a known sale.
//   No card is read.
// - GET /api/system: what the terminal is (IngenicoIPOSDialog's check).
// - its customer display: PUT /api/devices/display/template/{name} keeps the template, POST
//   /api/devices/display shows a {"template":..,"data":..} message on a known template.
// - its printer: POST /api/devices/printer/ prints a Base64 ticket, /api/devices/printer/test
//   a test line, POST /api/devices/cashdrawer opens the drawer.
// It is a small HTTP server on 127.0.0.1, or answers on the back office stand-in's server (on),
// since the setting sends every request to one address.
package ipos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backoffice.BackOffice;

public final class Terminal implements AutoCloseable {
    private static final Pattern REFUND = Pattern.compile("^/api/payments/([^/]+)/refund$");
    private static final String TEMPLATE = "/api/devices/display/template/";

    private final HttpServer server;
    private final BackOffice backOffice;
    /** Sales taken, by id: the amount, or null once refunded. */
    private final Map<String, Double> sales = new HashMap<>();
    private final Map<String, String> templates = new HashMap<>();
    private final List<JSONObject> shown = new ArrayList<>();
    private final StringBuilder paper = new StringBuilder();

    private Terminal(HttpServer server, BackOffice backOffice) {
        this.server = server;
        this.backOffice = backOffice;
        for (String path : new String[]{"/api/payments/", "/api/system", "/api/devices/"}) {
            if (server != null) {
                server.createContext(path, this::handle);
            } else {
                backOffice.share(path, this::handle);
            }
        }
        if (server != null) {
            server.start();
        }
    }

    public static Terminal start() throws IOException {
        return new Terminal(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), null);
    }

    /** The terminal answering on the back office's server, at its address. */
    public static Terminal on(BackOffice backOffice) {
        return new Terminal(null, backOffice);
    }

    /** The value to give the evvador.server setting. */
    public String getUrl() {
        return server == null ? backOffice.getUrl() : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data of each message its display showed, in order. */
    public synchronized List<JSONObject> shown() {
        return new ArrayList<>(shown);
    }

    /** Whether the sale of that id was refunded. */
    public synchronized boolean refunded(String id) {
        return sales.containsKey(id) && sales.get(id) == null;
    }

    /** What its printer printed (ISO-8859-1). */
    public synchronized String printed() {
        return paper.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            Matcher refund = REFUND.matcher(path);
            synchronized (this) {
                if (path.equals("/api/payments/process/sale")) {
                    double total = new JSONObject(body).optDouble("totalTTC", 0);
                    if (total > 0) {
                        String id = String.valueOf(sales.size() + 1);
                        sales.put(id, total);
                        answer.put("status", "AUTHORIZED").put("_id", id).put("amount", total);
                    } else {
                        answer.put("status", "NOT_AUTHORIZED");
                    }
                } else if (refund.matches()) {
                    if (sales.get(refund.group(1)) != null) {
                        answer.put("status", "AUTHORIZED").put("_id", refund.group(1)).put("amount", sales.put(refund.group(1), null));
                    } else {
                        answer.put("status", "NOT_AUTHORIZED");
                    }
                } else if (path.equals("/api/system")) {
                    answer.put("serialNumber", "0000000001").put("partNumber", "IPOS-STAND-IN").put("systemVersion", "1.0")
                            .put("systemTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                } else if (path.startsWith(TEMPLATE)) {
                    templates.put(path.substring(TEMPLATE.length()), body);
                } else if (path.equals("/api/devices/display")) {
                    JSONObject message = new JSONObject(body);
                    if (!templates.containsKey(message.getString("template"))) {
                        throw new IllegalArgumentException("unknown template");
                    }
                    shown.add(message.getJSONObject("data"));
                } else if (path.equals("/api/devices/printer/test")) {
                    paper.append("TEST\n");
                } else if (path.equals("/api/devices/printer/")) {
                    paper.append(new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.ISO_8859_1));
                } else if (!path.equals("/api/devices/cashdrawer")) { // no drawer is attached

                    throw new IllegalArgumentException(path);
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
