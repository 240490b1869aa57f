// Stand-in for the remote back office of the point of sale (the hosts named in the app are
// placeholders for it): a small HTTP server on 127.0.0.1 that keeps accounts, points of sale,
// devices, the reference data the sync downloads and what the app uploads, in memory, seeded from
// stubs/backoffice/seed.json. The app reaches it through MyHttpConnection's "evvador.server"
// setting. Licence answers always refuse: every account is expired, on the basic licence.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: login/l_acc.php (login), login/c_acc.php (account creation), api.php (see Api),
 * api/upload_archive.php and api/upload_image.php (multipart uploads), login/login.php (the page
 * of the back-office screen) and ma/facture.php (the invoice page). Start it with
 * {@code BackOffice.start(port)} (0 takes a free port) or {@code main(port [seed])}.
 */
public class BackOffice {

    public static final String DEFAULT_SEED = "stubs/backoffice/seed.json";
    static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** One customer account of the back office and everything it holds. */
    static class Account {
        String login, mail, password, distributor, created, expiration;
        int activation, maxDevices;
        JSONObject info;
        /** Records per type, by id: the reference data, the uploads and the account's files. */
        final Map<String, Map<Long, JSONObject>> tables = new TreeMap<>();
        /** The last id given per type, so the id of a deleted record is never given again. */
        private final Map<String, Long> lastIds = new TreeMap<>();

        Map<Long, JSONObject> table(String type) {
            Map<Long, JSONObject> t = tables.get(type);
            if (t == null)
                tables.put(type, t = new TreeMap<>());
            return t;
        }

        long nextId(String type) {
            TreeMap<Long, JSONObject> t = (TreeMap<Long, JSONObject>) table(type);
            Long last = lastIds.get(type);
            return Math.max(last == null ? 0 : last, t.isEmpty() ? 0 : t.lastKey()) + 1;
        }

        JSONObject put(String type, JSONObject record) throws JSONException {
            long id = record.optLong("id", 0);
            if (id <= 0)
                record.put("id", id = nextId(type));
            Long last = lastIds.get(type);
            lastIds.put(type, Math.max(id, last == null ? 0 : last));
            table(type).put(id, record);
            return record;
        }

        JSONArray list(String type) {
            JSONArray array = new JSONArray();
            for (JSONObject o : table(type).values())
                array.put(o);
            return array;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    JSONArray countries, permissions;
    JSONObject newAccount;
    private final Api api = new Api(this);
    private HttpServer server;
    private ExecutorService executor;

    public static BackOffice start(int port) throws IOException {
        return start(port, System.getProperty("backoffice.seed", DEFAULT_SEED));
    }

    public static BackOffice start(int port, String seedPath) throws IOException {
        BackOffice backOffice = new BackOffice();
        try {
            backOffice.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedPath, e);
        }
        backOffice.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backOffice.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backoffice");
            t.setDaemon(true);
            return t;
        });
        backOffice.server.setExecutor(backOffice.executor);
        backOffice.server.createContext("/", backOffice::handle);
        backOffice.server.start();
        return backOffice;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for MyHttpConnection's "evvador.server" setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Lets another stand-in of this machine (the iPOS terminal) answer its paths on this server. */
    public void share(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackOffice backOffice = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : System.getProperty("backoffice.seed", DEFAULT_SEED));
        System.out.println("Back office on " + backOffice.getUrl());
    }

    private void seed(JSONObject seed) throws JSONException {
        countries = seed.getJSONArray("countries");
        permissions = seed.getJSONArray("permissions");
        newAccount = seed.getJSONObject("new_account");
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++)
            addAccount(list.getJSONObject(i));
    }

    /** Builds an account from its seed form: login, mail, password, info, tables, ... */
    Account addAccount(JSONObject a) throws JSONException {
        Account account = new Account();
        account.login = a.getString("login");
        account.mail = a.getString("mail");
        account.password = a.getString("password");
        account.distributor = a.optString("distributor_key");
        account.activation = a.optInt("activation", 0);
        account.created = a.optString("created", now());
        account.expiration = a.getString("expiration");
        account.maxDevices = a.optInt("max_devices", 1);
        account.info = new JSONObject(a.getJSONObject("info").toString());
        JSONObject tables = a.getJSONObject("tables");
        for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String type = it.next();
            JSONArray rows = tables.getJSONArray(type);
            for (int i = 0; i < rows.length(); i++)
                account.put(type, new JSONObject(rows.getJSONObject(i).toString()));
        }
        accounts.put(account.login, account);
        return account;
    }

    Account byMail(String mail) {
        for (Account a : accounts.values())
            if (a.mail.equalsIgnoreCase(mail.trim()))
                return a;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Object reply;
        try {
            byte[] body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (type != null && type.startsWith("multipart/form-data"))
                multipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), form, files);
            else
                form.putAll(form(new String(body, StandardCharsets.UTF_8)));
            synchronized (this) {
                if (path.endsWith("/l_acc.php"))
                    reply = login(form);
                else if (path.endsWith("/c_acc.php"))
                    reply = register(form);
                else if (path.endsWith("/api.php"))
                    reply = api.handle(form, host);
                else if (path.endsWith("/upload_archive.php") || path.endsWith("/upload_image.php"))
                    reply = upload(form, files, exchange.getRequestHeaders().getFirst("USER-KEY"));
                else if (path.endsWith("/login/login.php"))
                    reply = Pages.backOffice(this, form);
                else if (path.endsWith("/facture.php"))
                    reply = Pages.invoice(this, form);
                else
                    reply = null;
            }
        } catch (JSONException e) {
            reply = error(-1, "Bad request: " + e.getMessage());
        }
        byte[] out = (reply == null ? "Not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (reply instanceof JSONObject ? "application/json" : "text/html") + "; charset=utf-8");
        // The statistics chart page (an app asset, so of no origin) reads the replies too.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        Account a = byMail(get(form, "login_mail"));
        if (a == null || !a.password.equals(get(form, "login_password")))
            return error(-1, "Incorrect mail or password");
        // The licence of every account has run out: the app shows its expired-licence dialog.
        return ok().put("login", a.login).put("mail", a.mail).put("activation", a.activation).put("isExpired", 1);
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        String mail = get(form, "user_mail").trim(), password = get(form, "user_password");
        if (!mail.matches("[^@\\s]+@[^@\\s]+"))
            return error(-1, "Invalid mail address");
        if (password.length() < 4)
            return error(-1, "The password needs at least 4 characters");
        if (!password.equals(get(form, "user_confirmation_password")))
            return error(-1, "The passwords differ");
        if (byMail(mail) != null)
            return error(-1, "An account already uses " + mail);
        JSONObject seed = new JSONObject(newAccount.toString());
        String login = "acc" + (accounts.size() + 1);
        for (int n = 2; accounts.containsKey(login); n++)
            login = "acc" + (accounts.size() + n);
        Date created = new Date();
        seed.put("login", login).put("mail", mail).put("password", password).put("activation", 0)
                .put("distributor_key", get(form, "distributor_key")).put("created", format(created))
                // Already past: a new account starts expired, with no subscription.
                .put("expiration", format(new Date(created.getTime() - 86400000L)));
        seed.getJSONObject("info").put("mail", mail);
        Account a = addAccount(seed);
        return ok().put("login", a.login).put("mail", a.mail).put("html", "<html><body><h3>Account created</h3><p>"
                + Pages.escape(mail) + " can now sign in. Complete the shop information to go on.</p></body></html>");
    }

    /** Stores an uploaded file (an archive zip or a product picture) under the account. */
    private JSONObject upload(Map<String, String> form, Map<String, byte[]> files, String userKey) throws JSONException {
        Account a = accounts.get(userKey != null ? userKey : get(form, "LOGIN"));
        if (a == null || files.isEmpty())
            return error(-1, a == null ? "Unknown account" : "No file");
        Map.Entry<String, byte[]> file = files.entrySet().iterator().next();
        long id = a.nextId("files");
        String name = "files/" + a.login + "/" + id + "-" + file.getKey().replaceAll(".*[/\\\\]", "");
        a.put("files", new JSONObject().put("id", id).put("file", name).put("size", file.getValue().length)
                .put("date", now()).put("base64", Base64.getEncoder().encodeToString(file.getValue())));
        return ok().put("file", name);
    }

    // ---- small helpers shared with Api and Pages ----

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String get(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE, Locale.ROOT).format(date);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return form;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Splits a multipart body: parts with a filename go to files (by file name), others to form. */
    private static void multipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headers);
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (next < 0 || blank < 0 || blank > next)
                break;
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            int end = next - 2 >= blank + 4 ? next - 2 : next;
            byte[] content = java.util.Arrays.copyOfRange(body, blank + 4, end);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (filename != null)
                files.put(filename, content);
            else if (name != null)
                form.put(name, new String(content, StandardCharsets.UTF_8));
            start = next;
        }
    }

    private static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
