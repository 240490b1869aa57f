// Stand-in for the payment side of the iPOS card terminal's HTTPS API, the part that
// IngenicoIPOSPaymentManager calls through MyHttpConnection.launchURLRequestUNSAFE (the
// evvador.server setting points it here): POST /api/payments/process/sale with {"totalTTC":..}
// and POST /api/payments/{id}/refund. It is a small HTTP server on 127.0.0.1 that keeps the sales
// it took: a positive total is authorised and gets an id, a refund is authorised once for a known
// sale. No card is read.
package ipos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Terminal implements AutoCloseable {
    private static final Pattern REFUND = Pattern.compile("^/api/payments/([^/]+)/refund$");

    private final HttpServer server;
    /** Sales taken, by id: the amount, or null once refunded. */
    private final Map<String, Double> sales = new HashMap<>();

    private Terminal(HttpServer server) {
        this.server = server;
        server.createContext("/api/payments/", this::handle);
        server.start();
    }

    public static Terminal start() throws IOException {
        return new Terminal(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /** The value to give the evvador.server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            Matcher refund = REFUND.matcher(path);
            synchronized (sales) {
                if (path.equals("/api/payments/process/sale")) {
                    double total = new JSONObject(body).optDouble("totalTTC", 0);
                    if (total > 0) {
                        String id = String.valueOf(sales.size() + 1);
                        sales.put(id, total);
                        answer.put("status", "AUTHORIZED").put("id", id).put("amount", total);
                    } else {
                        answer.put("status", "NOT_AUTHORIZED");
                    }
                } else if (refund.matches() && sales.get(refund.group(1)) != null) {
                    answer.put("status", "AUTHORIZED").put("id", refund.group(1)).put("amount", sales.put(refund.group(1), null));
                } else {
                    answer.put("status", "NOT_AUTHORIZED");
                }
            }
        } catch (Exception e) {
            answer = new JSONObject();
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
        server.stop(0);
    }
}
