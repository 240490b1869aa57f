// Stand-in for the back office's api.php (see BackOffice): form POSTs with LOGIN, action and type.
// Reference data is kept as the records the app reads back; uploads are stored and feed the
// orders, client credit, statistics and support answers.
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backoffice.BackOffice.error;
import static backoffice.BackOffice.get;
import static backoffice.BackOffice.now;
import static backoffice.BackOffice.ok;

class Api {

    // Payment means of the app (MovementConstant) that the back office gives a meaning to.
    static final long CASH = -9, MONEY = -10, CLIENT_ACCOUNT = -15, ASSET = -20, CREDIT_CLIENT = -30;

    /** A new record of each type starts as this, so it carries every key the app reads. */
    private static final String TEMPLATES = "{"
            + "tvarates:{name:'',rate:'0'},"
            + "tvacodes:{name:'',id_tva1:0,id_tva2:0,p_tva1:'100',p_tva2:'0',archive:0},"
            + "rubrics:{name:'',s_name:'',tva_code:0,archive:0,hexadecimal:'#9E9E9E',decimals:0,excluded:0},"
            + "salemethods:{name:'',archive:0,auto_open:0,ticket_delivery:0,keyboard_info:0,enable_order:0,enable_shipping:0},"
            + "paymentmeans:{name:'',archive:0,cash_drawer:0,values:[]},"
            + "infosNote:{name:'',is_numeric:0,is_average:0,archive:0,sale_methods:[]},"
            + "products:{name:'',s_name:'',order_name:'',rubric:0,archive:0,free_price:0,barcodeString:'',prestation_quantity:0,"
            + "prestation_display:0,minimum_stock:0,external_id:'',product_type:0,account_id:0,description:'',prices:[],categories:[]},"
            + "categories:{name:'',max_quantity:1,type:1,compulsory:0,options:[]},"
            + "clients:{civility:0,category:0,supplier:0,firstname:'',lastname:'',society:'',mail:'',mail2:'',phone:'',phone2:'',"
            + "address:'',postal:'',city:'',reference:'',group:0,description:'',siret:'',tva_number:'',naf:'',birthday:'',send_by:0,"
            + "last_update:'',credit_amount:0,points:0},"
            + "clients_addresses:{id_client:0,denomination:'',address:'',postal:'',city:'',country:'',professional:0,comment:''},"
            + "groups:{name:'',discount:0,enable_overdrawn:0,point_value:'1',point_excess:'0',credit_excess:'0'},"
            + "profiles:{name:'',is_default:0,ask_password:0,permissions:[]},"
            + "logs:{firstname:'',lastname:'',password:'',reference:'',is_default:0,profile_id:0},"
            + "orderlevels:{name:'',hexadecimal:'#9E9E9E'},"
            + "timeslots:{name:'',hour_begin:'00:00:00',hour_end:'00:00:00'},"
            + "stock_service:{name:'',date:'',details:[]}}";

    /** Form field (as the screens send it) > record key; a bare name is the same on both sides. */
    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put("tvarates", new String[]{"name", "rate"});
        FIELDS.put("tvacodes", new String[]{"name_tc>name", "r1_tc>id_tva1", "r2_tc>id_tva2", "p1_tc>p_tva1", "p2_tc>p_tva2", "archive"});
        FIELDS.put("rubrics", new String[]{"name_ru>name", "name_a_ru>s_name", "tva_ru>tva_code", "excluded", "decimals", "hexadecimal", "archive"});
        FIELDS.put("salemethods", new String[]{"name_sm>name", "name", "archive", "auto_open", "ticket_delivery", "keyboard_info", "enable_order", "enable_shipping"});
        FIELDS.put("paymentmeans", new String[]{"name_pm>name", "money>cash_drawer", "archive"});
        FIELDS.put("infosNote", new String[]{"i_name>name", "i_numeric>is_numeric", "i_average>is_average", "archive"});
        FIELDS.put("products", new String[]{"name_l_pro>name", "name_a_pro>s_name", "order_name", "form_r_pro>rubric", "minimum_stock",
                "account_id", "free_price", "archive", "description", "external_id"});
        FIELDS.put("categories", new String[]{"name", "max-quantity>max_quantity", "compulsory"});
        FIELDS.put("clients", new String[]{"civility", "category", "group", "firstname", "lastname", "society", "mail", "mail_2>mail2",
                "description", "phone", "phone_2>phone2", "reference", "address", "postal", "city", "supplier", "send_by", "siret", "tva_number", "naf"});
        FIELDS.put("clients_addresses", new String[]{"id_client", "address_denomination>denomination", "address_address>address",
                "address_postal>postal", "address_city>city", "address_country>country", "address_comment>comment", "is_professionnal>professional"});
        FIELDS.put("profiles", new String[]{"profile_name>name", "ask_password"});
        FIELDS.put("logs", new String[]{"firstname", "lastname", "password", "reference", "profile>profile_id"});
        FIELDS.put("orderlevels", new String[]{"name", "hexadecimal"});
        FIELDS.put("timeslots", new String[]{"name", "hour_begin", "hour_end"});
        FIELDS.put("pointsofsale", new String[]{"denomination", "establishment>id_establishment", "reference", "address", "postal_code>postal",
                "city", "phone", "mobile", "website", "naf", "siret", "juridic", "capital", "tva_number>tva", "close_day", "close_month",
                "point_management", "credit_management", "mandatory_client", "description"});
        FIELDS.put("stock_service", new String[]{"name", "date"});
    }

    /** Records that refer to a type (type > referring type.key): a record in use is not deleted. */
    private static final String[][] REFERENCES = {{"tvarates", "tvacodes", "id_tva1"}, {"tvarates", "tvacodes", "id_tva2"},
            {"tvacodes", "rubrics", "tva_code"}, {"rubrics", "products", "rubric"}, {"profiles", "logs", "profile_id"},
            {"groups", "clients", "group"}};

    private final BackOffice bo;
    private final JSONObject templates;

    Api(BackOffice bo) {
        this.bo = bo;
        try {
            templates = new JSONObject(TEMPLATES);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject handle(Map<String, String> f, String host) throws JSONException {
        BackOffice.Account a = bo.accounts.get(get(f, "LOGIN"));
        if (a == null)
            return error(-1, "Unknown account");
        String action = get(f, "action"), type = get(f, "type");
        switch (action) {
            case "get":
                return fetch(a, type, f, host);
            case "add":
            case "update":
                return save(a, type, action.equals("add"), f, host);
            case "delete":
                return delete(a, type, f);
            case "login":
                // The back-office screen signs in to the web back office with these.
                return "accounts".equals(type) ? ok().put("mail", a.mail).put("password", a.password) : unknown(action, type);
            case "mail":
                return mail(a, f);
            case "repartition":
                return repartition(a, type, f);
        }
        return unknown(action, type);
    }

    private static JSONObject unknown(String action, String type) {
        return error(-1, "Unknown request " + action + " " + type);
    }

    // ---- get ----

    private JSONObject fetch(BackOffice.Account a, String type, Map<String, String> f, String host) throws JSONException {
        JSONArray list = new JSONArray();
        switch (type) {
            case "establishments":
                for (JSONObject e : a.table("establishments").values()) {
                    JSONArray points = new JSONArray();
                    for (JSONObject p : a.table("pointsofsale").values())
                        if (p.optLong("id_establishment") == e.getLong("id"))
                            points.put(new JSONObject().put("id", p.getLong("id")).put("denomination", p.getString("denomination")));
                    list.put(new JSONObject().put("id", e.getLong("id")).put("name", e.getString("name")).put("pointsofsale", points));
                }
                return ok().put("establishments", list);
            case "pointsofsale": {
                JSONObject device = device(a, get(f, "prefix"));
                JSONObject pos = pointOfSale(a, device, f);
                if (pos == null)
                    return ok().put("pointsofsale", list).put("apetiz_code", "").put("device_name", "");
                // A device that logged out is no longer activated.
                JSONObject p = copy(pos).put("activated", device == null || device.optInt("active") == 1 ? 1 : 0);
                return ok().put("pointsofsale", list.put(p)).put("apetiz_code", "")
                        .put("device_name", device != null ? device.getString("name") : "");
            }
            case "infos":
                return ok().put("infos", list.put(infos(a)));
            case "countries":
                return ok().put("countries", bo.countries);
            case "permissions":
                return ok().put("permissions", bo.permissions).put("list", bo.permissions);
            case "preferences": {
                JSONObject stored = a.table("preferences").get(number(get(f, "prefix")).longValue());
                return stored == null ? error(0, "No preferences stored for this device")
                        : ok().put("date", stored.getString("date")).put("preferences", stored.getJSONObject("preferences"));
            }
            case "instructions": {
                // Queued SQL for this device (or for every device), handed over once.
                for (Iterator<JSONObject> it = a.table("instructions").values().iterator(); it.hasNext(); ) {
                    JSONObject i = it.next();
                    if (i.optString("device").isEmpty() || i.optString("device").equals(get(f, "device"))) {
                        list.put(i.getString("sql"));
                        it.remove();
                    }
                }
                return ok().put("instructions", list);
            }
            case "products_gallery":
                for (JSONObject p : a.table("products").values())
                    if (p.has("img_base64_medium"))
                        list.put(new JSONObject().put("id_product", p.getLong("id")).put("image_base64_small", p.getString("img_base64_medium")));
                return ok().put("list", list).put("date", now());
            case "logs":
                for (JSONObject log : a.table("logs").values())
                    list.put(userView(a, log));
                return ok().put("logs", list).put("list", list);
            case "notes":
                // A client's notes, as the client history reads them.
                for (JSONObject n : a.table("notes").values())
                    if (n.optLong("client_id") > 0 && n.optLong("client_id") == number(get(f, "client")).longValue())
                        list.put(noteView(a, n));
                return ok().put("notes", list);
            case "orders":
                return orders(a, f, host);
            case "credits":
                return credits(a, f, host);
            case "glpi": {
                int filter = number(get(f, "filter")).intValue();
                for (JSONObject t : a.table("glpi").values())
                    if (filter == 2 || (filter == 1) == t.optString("solved").length() > 0)
                        list.put(t);
                return ok().put("glpi", list);
            }
            case "data_repartition":
                return totals(a, f);
        }
        if (!templates.has(type) && !a.tables.containsKey(type))
            return unknown("get", type);
        list = a.list(type);
        return ok().put(type, list).put("list", list).put("date", now());
    }

    // ---- add / update ----

    private JSONObject save(BackOffice.Account a, String type, boolean add, Map<String, String> f, String host) throws JSONException {
        switch (type) {
            case "devices":
                return registerDevice(a, f);
            case "infos":
                return informations(a, f);
            case "licences":
                // The licence server never grants a licence, not even the basic one.
                return error(-1, "The licence of this account cannot be changed: it has expired.");
            case "preferences": {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, String> e : f.entrySet())
                    if (e.getKey().startsWith("preference_") || e.getKey().startsWith("print_") || e.getKey().equals("grid_product_size") || e.getKey().equals("logo_layout"))
                        values.put(e.getKey(), new JSONObject().put("value", bit(e.getValue())));
                String date = now();
                a.put("preferences", new JSONObject().put("id", number(get(f, "prefix")).longValue()).put("date", date)
                        .put("preferences", values).put("printers", get(f, "printers")));
                return ok().put("date", date);
            }
            case "assets": {
                JSONArray means = new JSONArray();
                // Only the chosen means are sent, each under its place in the dialog's list.
                for (Map.Entry<String, String> e : f.entrySet())
                    if (e.getKey().startsWith("payment_means["))
                        means.put(number(e.getValue()));
                JSONObject configuration = new JSONObject().put("code", 1).put("privacy", number(get(f, "privacy")))
                        .put("expiration", number(get(f, "expiration"))).put("payment_means", means);
                a.info.put("asset_configuration", configuration);
                return ok().put("callback", new JSONObject().put("configuration", configuration));
            }
            case "notes":
                return note(a, new JSONObject(get(f, "notes")));
            case "orders":
                return order(a, add, f, host);
            case "cashflow": {
                JSONArray movements = new JSONArray(get(f, "movements"));
                a.put("cashflow", new JSONObject().put("device", get(f, "device")).put("date", now()).put("cash_overflow", get(f, "cash_overflow"))
                        .put("cashflows", new JSONArray(get(f, "cashflows"))).put("movements", movements));
                return ok().put("array", ids(movements));
            }
            case "total_period":
            case "archives": {
                // Stored with the device's own line id, which the reply hands back.
                JSONObject row = new JSONObject().put("device", get(f, "device")).put("received", now());
                for (Map.Entry<String, String> e : f.entrySet())
                    if (!e.getKey().equals("LOGIN") && !e.getKey().equals("action") && !e.getKey().equals("type"))
                        row.put(e.getKey().equals("id") ? "local_id" : e.getKey(), e.getValue());
                a.put(type, row);
                return ok().put("local_id", number(get(f, "id")));
            }
            case "tracing":
            case "debug": {
                JSONArray rows = new JSONArray(get(f, type.equals("tracing") ? "nf_tracing" : "logcat_tracing"));
                for (int i = 0; i < rows.length(); i++)
                    a.put(type, copy(rows.getJSONObject(i)).put("local_id", rows.getJSONObject(i).opt("id")).put("id", 0).put("device", get(f, "device")));
                return ok().put("array", ids(rows));
            }
            case "advance_payments":
                return advancePayment(a, new JSONObject(get(f, "advance_payment")), get(f, "code_device"));
            case "client_credit":
                return clientCredit(a, new JSONObject(get(f, "credit_transaction")), get(f, "code_device"));
            case "glpi": {
                JSONObject ticket = a.put("glpi", new JSONObject().put("date_text", display(now(), true)).put("category", get(f, "category"))
                        .put("version", get(f, "version")).put("solved", "")
                        .put("json", new JSONObject().put("name", get(f, "title")).put("content", get(f, "content")).put("solution", "").put("followups", new JSONArray())));
                return ok().put("id", ticket.getLong("id")).put("message", "Support request n° " + ticket.getLong("id") + " recorded");
            }
            case "stock_service":
                if (get(f, "production").equals("1")) {
                    a.put("stock_production", new JSONObject().put("device", get(f, "device")).put("date", get(f, "date")).put("json", new JSONArray(get(f, "json"))));
                    return ok();
                }
                break;
        }
        JSONObject record;
        long id = number(get(f, type.equals("profiles") ? "profile_id" : "id")).longValue();
        if (add) {
            record = templates.has(type) ? copy(templates.getJSONObject(type)) : new JSONObject();
        } else {
            JSONObject old = a.table(type).get(id);
            if (old == null)
                return error(-1, "Unknown " + type + " " + id);
            record = copy(old);
        }
        String[] fields = FIELDS.get(type);
        if (fields != null)
            apply(record, f, fields);
        else
            for (Map.Entry<String, String> e : f.entrySet())
                if (!e.getKey().matches("LOGIN|action|type|id|callback"))
                    record.put(e.getKey(), e.getValue());
        if (record.has("name") && record.optString("name").trim().isEmpty())
            return error(-3, "A name is required");
        JSONObject reply = ok();
        String refused = complete(a, type, record, f, reply);
        if (refused != null)
            return error(refused.startsWith("!") ? -2 : -3, refused.replaceFirst("^!", ""));
        a.put(type, record);
        id = record.getLong("id");
        reply.put("id", id);
        switch (type) {
            case "products":
                reply.put("product", record);
                break;
            case "clients":
                reply.put("client", record).put("addresses", children(a, "clients_addresses", "id_client", id));
                break;
            case "clients_addresses":
                reply.put("client", record.getLong("id_client")).put("list", children(a, type, "id_client", record.getLong("id_client")));
                break;
            case "orderlevels":
            case "timeslots":
                reply.put("list", a.list(type));
                break;
        }
        return reply;
    }

    /**
     * The parts of a record that its form carries in another shape (indexed arrays, linked
     * records) and the checks it must pass: returns a refusal ("!" marks a duplicate), or null.
     */
    private String complete(BackOffice.Account a, String type, JSONObject r, Map<String, String> f, JSONObject reply) throws JSONException {
        long id = r.optLong("id");
        switch (type) {
            case "paymentmeans":
                if (f.containsKey("name_pm")) {
                    JSONArray values = new JSONArray();
                    for (String v : indexed(f, "valuesPm"))
                        values.put(number(v).doubleValue());
                    r.put("values", values);
                }
                break;
            case "infosNote":
                if (f.containsKey("i_name")) {
                    JSONArray methods = new JSONArray();
                    List<String> ids = indexed(f, "i_sm_id"), compulsory = indexed(f, "i_sm_compulsory");
                    for (int i = 0; i < ids.size(); i++)
                        methods.put(new JSONObject().put("id_sale_method", number(ids.get(i))).put("is_compulsory", i < compulsory.size() ? number(compulsory.get(i)) : 0));
                    r.put("sale_methods", methods);
                }
                break;
            case "products":
                return product(a, r, f);
            case "categories":
                return optionCategory(a, r, f, reply);
            case "clients":
                if (f.containsKey("birth_day") || f.containsKey("birth_month")) {
                    int d = number(get(f, "birth_day")).intValue(), m = number(get(f, "birth_month")).intValue(), y = number(get(f, "birth_year")).intValue();
                    r.put("birthday", d > 0 && m > 0 ? String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d) : "");
                }
                r.put("last_update", now());
                for (JSONObject other : a.table("clients").values())
                    if (other.getLong("id") != id) {
                        if (!r.getString("reference").isEmpty() && r.getString("reference").equals(other.getString("reference")))
                            return "!The reference " + r.getString("reference") + " is already used by another client";
                        if (!r.getString("mail").isEmpty() && r.getString("mail").equalsIgnoreCase(other.getString("mail")))
                            return "!The mail " + r.getString("mail") + " is already used by another client";
                    }
                break;
            case "clients_addresses":
                if (!a.table("clients").containsKey(r.getLong("id_client")))
                    return "Unknown client";
                break;
            case "profiles":
                if (f.containsKey("profile_name")) {
                    JSONArray permissions = new JSONArray();
                    for (String p : indexed(f, "profile_permission"))
                        permissions.put(new JSONObject().put("permission_id", number(p)));
                    r.put("permissions", permissions);
                }
                for (JSONObject other : a.table("profiles").values())
                    if (other.getLong("id") != id && other.getString("name").equalsIgnoreCase(r.getString("name").trim()))
                        return "!A profile is already named " + r.getString("name");
                break;
            case "logs":
                // Operators sign in by password alone, so two may not share one.
                if (r.getString("password").isEmpty() || !a.table("profiles").containsKey(r.getLong("profile_id")))
                    return "A password and a known profile are required";
                for (JSONObject other : a.table("logs").values())
                    if (other.getLong("id") != id && other.getString("password").equals(r.getString("password")))
                        return "!Another user has this password";
                break;
            case "stock_service": {
                JSONArray details = new JSONArray();
                List<String> products = indexed(f, "detail_id_product"), quantities = indexed(f, "detail_quantity");
                for (int i = 0; i < products.size(); i++)
                    details.put(new JSONObject().put("id_product", number(products.get(i))).put("quantity", i < quantities.size() ? number(quantities.get(i)) : 0));
                r.put("details", details);
                break;
            }
        }
        return null;
    }

    private String product(BackOffice.Account a, JSONObject r, Map<String, String> f) throws JSONException {
        long id = r.optLong("id");
        if (f.containsKey("image")) {
            r.remove("img_base64_medium");
            for (JSONObject file : a.table("files").values())
                if (file.getString("file").equals(get(f, "image")))
                    r.put("img_base64_medium", "data:image/png;base64," + file.getString("base64"));
        }
        if (!f.containsKey("name_l_pro"))
            return null;
        JSONObject rubric = a.table("rubrics").get(r.getLong("rubric"));
        if (rubric == null)
            return "Unknown rubric";
        List<String> barcodes = indexed(f, "ean13");
        for (String code : barcodes)
            for (JSONObject other : a.table("products").values())
                if (other.getLong("id") != id && (";" + other.getString("barcodeString") + ";").contains(";" + code + ";"))
                    return "!The barcode " + code + " already belongs to " + other.getString("name");
        r.put("barcodeString", join(barcodes, ";"));
        JSONArray prices = new JSONArray();
        List<String> methods = indexed(f, "form_sm_pro"), codes = indexed(f, "form_tc_pro"), amounts = indexed(f, "form_price_pro");
        for (int i = 0; i < methods.size() && i < amounts.size(); i++) {
            double price = number(amounts.get(i)).doubleValue();
            long code = i < codes.size() ? number(codes.get(i)).longValue() : 0;
            // A sale method without a price does not sell the product; an unset VAT group is the rubric's.
            if (price > -999999)
                prices.put(new JSONObject().put("price", String.valueOf(price)).put("sale_method", new JSONObject().put("id", number(methods.get(i))))
                        .put("tva_code", a.table("tvacodes").containsKey(code) ? code : rubric.getLong("tva_code")));
        }
        r.put("prices", prices);
        JSONArray categories = new JSONArray();
        List<String> sections = indexed(f, "section_name");
        if (!sections.isEmpty()) {
            // A formula: its sections are categories of type 2 that belong to it alone.
            removeSections(a, r.getJSONArray("categories"));
            List<String> quantities = indexed(f, "section_quantity"), compulsory = indexed(f, "section_compulsory"), items = indexed(f, "section_products");
            for (int i = 0; i < sections.size(); i++) {
                JSONArray options = new JSONArray();
                for (String item : (i < items.size() ? items.get(i) : "").split(",")) {
                    String[] part = item.split(";");
                    JSONObject p = part[0].isEmpty() ? null : a.table("products").get(number(part[0]).longValue());
                    if (p != null)
                        options.put(new JSONObject().put("id_product", p.getLong("id")).put("price", part.length > 1 ? number(part[1]).doubleValue() : 0)
                                .put("id_tva_code", firstTvaCode(a, p)));
                }
                JSONObject section = a.put("categories", new JSONObject().put("name", sections.get(i)).put("type", 2).put("options", options)
                        .put("max_quantity", i < quantities.size() ? number(quantities.get(i)) : 1).put("compulsory", i < compulsory.size() ? number(compulsory.get(i)) : 0));
                categories.put(new JSONObject().put("id", section.getLong("id")));
            }
            r.put("product_type", 2);
        } else {
            for (String c : indexed(f, "options"))
                if (a.table("categories").containsKey(number(c).longValue()))
                    categories.put(new JSONObject().put("id", number(c)));
            if (r.getInt("product_type") != 2)
                r.put("product_type", categories.length() > 0 ? 1 : 0);
        }
        r.put("categories", categories);
        return null;
    }

    /** An option category: its values become products of their own, linked with their price. */
    private String optionCategory(BackOffice.Account a, JSONObject r, Map<String, String> f, JSONObject reply) throws JSONException {
        List<String> old = new ArrayList<>();
        JSONArray options = r.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            old.add(String.valueOf(options.getJSONObject(i).getLong("id_product")));
            a.table("products").remove(options.getJSONObject(i).getLong("id_product"));
        }
        JSONArray products = new JSONArray();
        options = new JSONArray();
        List<String> names = indexed(f, "values_product"), prices = indexed(f, "values_price");
        for (int i = 0; i < names.size(); i++) {
            JSONObject value = copy(templates.getJSONObject("products")).put("name", names.get(i)).put("s_name", names.get(i).toUpperCase(Locale.ROOT));
            a.put("products", value);
            products.put(value);
            options.put(new JSONObject().put("id_product", value.getLong("id")).put("price", i < prices.size() ? number(prices.get(i)).doubleValue() : 0)
                    .put("id_tva_code", firstTvaCode(a, null)));
        }
        r.put("options", options).put("type", 1);
        reply.put("values", join(old, ",")).put("products", products);
        return null;
    }

    /** Drops a formula's sections, its categories of type 2, which belong to it alone. */
    private static void removeSections(BackOffice.Account a, JSONArray categories) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = a.table("categories").get(categories.getJSONObject(i).getLong("id"));
            if (c != null && c.getInt("type") == 2)
                a.table("categories").remove(c.getLong("id"));
        }
    }

    private static long firstTvaCode(BackOffice.Account a, JSONObject product) throws JSONException {
        if (product != null && product.getJSONArray("prices").length() > 0)
            return product.getJSONArray("prices").getJSONObject(0).getLong("tva_code");
        return a.table("tvacodes").isEmpty() ? 0 : a.table("tvacodes").keySet().iterator().next();
    }

    private JSONObject delete(BackOffice.Account a, String type, Map<String, String> f) throws JSONException {
        if (type.equals("devices"))
            return deregisterDevice(a, f);
        long id = number(get(f, "id")).longValue();
        JSONObject record = a.table(type).get(id);
        if (record == null)
            return error(-1, "Unknown " + type + " " + id);
        for (String[] ref : REFERENCES)
            if (ref[0].equals(type) && children(a, ref[1], ref[2], id).length() > 0)
                return error(-1, "This record is still used by " + ref[1]);
        if (type.equals("tvacodes") || type.equals("salemethods"))
            for (JSONObject p : a.table("products").values())
                if (p.getJSONArray("prices").toString().matches(".*\"" + (type.equals("tvacodes") ? "tva_code\":" : "id\":") + id + "[,}].*"))
                    return error(-1, "This record is still used by products");
        a.table(type).remove(id);
        if (type.equals("categories")) {
            JSONArray options = record.getJSONArray("options");
            for (int i = 0; record.getInt("type") == 1 && i < options.length(); i++)
                a.table("products").remove(options.getJSONObject(i).getLong("id_product"));
            for (JSONObject p : a.table("products").values()) {
                JSONArray categories = p.getJSONArray("categories"), kept = new JSONArray();
                for (int i = 0; i < categories.length(); i++)
                    if (categories.getJSONObject(i).getLong("id") != id)
                        kept.put(categories.getJSONObject(i));
                p.put("categories", kept).put("product_type", p.getInt("product_type") == 1 && kept.length() == 0 ? 0 : p.getInt("product_type"));
            }
        } else if (type.equals("products")) {
            removeSections(a, record.getJSONArray("categories"));
        } else if (type.equals("clients")) {
            for (Iterator<JSONObject> it = a.table("clients_addresses").values().iterator(); it.hasNext(); )
                if (it.next().getLong("id_client") == id)
                    it.remove();
        }
        return ok().put("id", id);
    }

    // ---- devices and account ----

    private JSONObject registerDevice(BackOffice.Account a, Map<String, String> f) throws JSONException {
        long pos = number(get(f, "point_of_sale")).longValue();
        if (!a.table("pointsofsale").containsKey(pos))
            return error(-200, "Unknown point of sale");
        JSONObject device = null;
        int active = 0, prefix = 0;
        for (JSONObject d : a.table("devices").values()) {
            if (d.getString("serial").equals(get(f, "serial_device")))
                device = d;
            else if (d.optInt("active") == 1)
                active++;
            prefix = Math.max(prefix, d.getInt("prefix"));
        }
        if (active >= a.maxDevices)
            return error(-5, "All the devices of the licence are in use");
        // A device that signs in again without having signed out may have lost track of its numbers.
        int anomaly = device != null && device.optInt("active") == 1 ? 1 : 0;
        if (device == null)
            device = a.put("devices", new JSONObject().put("prefix", prefix + 1).put("name", "Caisse " + (prefix + 1))
                    .put("serial", get(f, "serial_device")).put("n_note", 0));
        device.put("point_of_sale", pos).put("manufacturer", get(f, "manufacturer_device")).put("model", get(f, "model_device"))
                .put("version", get(f, "app_version")).put("active", 1).put("registered", now());
        int n_note = device.optInt("n_note"), n_ticket = 0, n_invoice = 0;
        String service = "";
        for (JSONObject n : a.table("notes").values())
            if (n.optInt("code_device") == device.getInt("prefix")) {
                n_note = Math.max(n_note, n.optInt("n_note"));
                n_ticket = Math.max(n_ticket, n.optInt("n_ticket"));
                n_invoice = Math.max(n_invoice, n.optInt("n_invoice"));
                String date = n.has("service") ? n.getJSONObject("service").optString("date") : "";
                service = date.compareTo(service) > 0 ? date : service;
            }
        return ok().put("prefix", device.getInt("prefix")).put("n_note", n_note).put("n_ticket", n_ticket).put("n_invoice", n_invoice)
                .put("d_service", service).put("name_device", device.getString("name")).put("anomaly", anomaly);
    }

    private JSONObject deregisterDevice(BackOffice.Account a, Map<String, String> f) throws JSONException {
        JSONObject device = device(a, get(f, "prefix"));
        if (device == null)
            return error(-1, "Unknown device");
        device.put("active", 0).put("n_note", number(get(f, "n_note"))).put("deregistration_comment", get(f, "deregistration_comment"))
                .put("deregistered", now());
        return ok();
    }

    /** The informations form of the first sign-in: the account's owner and its first shop. */
    private JSONObject informations(BackOffice.Account a, Map<String, String> f) throws JSONException {
        if (get(f, "denomination").trim().isEmpty())
            return error(-1, "The name of the shop is required");
        for (String key : new String[]{"denomination", "firstname", "lastname", "address", "city", "phone", "mobile", "siret", "activity"})
            if (f.containsKey(key))
                a.info.put(key, f.get(key));
        a.info.put("postal", get(f, "postal_code")).put("tva_number", get(f, "tva"));
        if (f.containsKey("country"))
            a.info.put("country", number(get(f, "country")));
        if (a.table("establishments").isEmpty())
            a.put("establishments", new JSONObject().put("name", get(f, "denomination")));
        JSONObject pos = a.table("pointsofsale").isEmpty() ? a.put("pointsofsale", copy(bo.newAccount.getJSONObject("point_of_sale"))
                .put("id_establishment", a.table("establishments").keySet().iterator().next())) : a.table("pointsofsale").values().iterator().next();
        pos.put("denomination", get(f, "denomination")).put("address", get(f, "address")).put("postal", get(f, "postal_code"))
                .put("city", get(f, "city")).put("phone", get(f, "phone")).put("mobile", get(f, "mobile")).put("siret", get(f, "siret")).put("tva", get(f, "tva"));
        a.activation = 2;
        return ok();
    }

    /** The account information that the sync stores: licence, expiry, options and assets. */
    private JSONObject infos(BackOffice.Account a) throws JSONException {
        JSONObject i = copy(a.info);
        JSONObject country = new JSONObject();
        for (int c = 0; c < bo.countries.length(); c++)
            if (bo.countries.getJSONObject(c).getLong("id") == a.info.optLong("country"))
                country = bo.countries.getJSONObject(c);
        JSONObject assets = new JSONObject().put("list", a.list("assets")).put("configuration", a.info.has("asset_configuration")
                ? a.info.getJSONObject("asset_configuration") : new JSONObject().put("code", 1).put("privacy", 0).put("expiration", 30).put("payment_means", new JSONArray()));
        i.remove("asset_configuration");
        return i.put("mail", a.mail).put("assets", assets)
                // Licence and expiry always refuse: basic, past its expiration, no subscription.
                .put("licence_level", "basic").put("licence_name", "Basic").put("licence_trial", 0).put("offer", 1)
                .put("expiration", a.expiration).put("stripe_subscription", "").put("direct_debit", "").put("subcription_link", "")
                .put("country_name", country.optString("name")).put("identification_title", country.optString("identification_title"))
                .put("tax_title", country.optString("tax_title")).put("activity_title", country.optString("activity_title"))
                .put("options", i.optJSONObject("options") != null ? i.getJSONObject("options") : new JSONObject())
                .put("test_account", i.optInt("test_account")).put("people_info", i.optLong("people_info")).put("table_info", i.optLong("table_info"))
                .put("debug_level", i.optInt("debug_level")).put("version_code", 0).put("versionPath", "").put("versionPathNoPS", "")
                .put("currency", i.optInt("currency", 1)).put("country", i.optInt("country")).put("support", i.optString("support"))
                .put("accountant_management", i.optInt("accountant_management")).put("clear_before", i.optInt("clear_before"))
                .put("tva_number", country.optString("tax_title")); // the title of the shop's VAT field
    }

    // ---- uploads: notes, orders, client accounts ----

    private JSONObject note(BackOffice.Account a, JSONObject n) throws JSONException {
        JSONObject old = n.optLong("external_id") > 0 ? a.table("notes").get(n.getLong("external_id")) : null;
        n.put("id", old != null ? old.getLong("id") : 0).put("received", now());
        a.put("notes", n);
        JSONObject client = a.table("clients").get(n.optLong("client_id"));
        if (old == null) {
            JSONArray payments = n.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++) {
                JSONObject p = payments.getJSONObject(i);
                long mean = p.optLong("payment_mean");
                if (mean == CLIENT_ACCOUNT && client != null)
                    client.put("credit_amount", client.optDouble("credit_amount", 0) - p.optDouble("total", 0));
                if (mean == ASSET && !p.optString("comment").isEmpty()) {
                    String reference = p.getString("comment");
                    JSONObject asset = null;
                    for (JSONObject as : a.table("assets").values())
                        if (as.getString("reference").equals(reference))
                            asset = as;
                    // A negative asset line gives a voucher (its reference starts with the expiry
                    // yyMMdd, then the time and the privacy); a positive one spends it.
                    if (asset == null && p.optDouble("total", 0) < 0 && reference.matches("\\d{13}.*"))
                        a.put("assets", new JSONObject().put("reference", reference).put("totalTTC", -p.getDouble("total"))
                                .put("expiration", "20" + reference.substring(0, 2) + "-" + reference.substring(2, 4) + "-" + reference.substring(4, 6))
                                .put("privacy", reference.charAt(12) - '0').put("point_of_sale", n.optLong("point_of_sale")).put("used", 0));
                    else if (asset != null)
                        asset.put("used", p.optDouble("total", 0) > 0 ? 1 : 0);
                }
            }
            JSONObject pos = a.table("pointsofsale").get(n.optLong("point_of_sale"));
            if (client != null && pos != null && pos.optInt("point_management") == 1)
                client.put("points", client.optDouble("points", 0) + n.optDouble("total_ca", 0));
            JSONObject order = a.table("orders").get(n.optLong("order_id"));
            if (order != null)
                order.put("cashed_note", n.getLong("id"));
        }
        return ok().put("id", n.getLong("id")).put("point_balance", client != null ? client.optDouble("points", 0) : 0)
                .put("money_balance", client != null ? client.optDouble("credit_amount", 0) : 0);
    }

    private JSONObject advancePayment(BackOffice.Account a, JSONObject ap, String device) throws JSONException {
        JSONObject client = a.table("clients").get(ap.optLong("client_id"));
        if (client == null)
            return error(-1, "Unknown client");
        JSONObject old = a.table("advance_payments").get(ap.optLong("cloud_id"));
        long local = ap.optLong("id");
        ap.put("local_id", local).put("id", old != null ? old.getLong("id") : 0).put("device", device).put("received", now());
        a.put("advance_payments", ap);
        if (old == null)
            client.put("credit_amount", client.optDouble("credit_amount", 0) + ap.optDouble("value", 0));
        return ok().put("id", local).put("insert_id", ap.getLong("id")).put("client_id", client.getLong("id"))
                .put("money_balance", client.getDouble("credit_amount"));
    }

    /** A payment of invoices that were put on the client's credit: those lines are settled. */
    private JSONObject clientCredit(BackOffice.Account a, JSONObject credit, String device) throws JSONException {
        JSONObject client = a.table("clients").get(credit.optLong("client_id"));
        if (client == null)
            return error(-1, "Unknown client");
        for (String id : credit.optString("id_list").split(",")) {
            JSONObject n = id.trim().isEmpty() ? null : a.table("notes").get(number(id).longValue());
            if (n != null && n.optLong("client_id") == client.getLong("id"))
                n.put("settled", now());
        }
        a.put("client_credit", credit.put("device", device).put("received", now()));
        return ok().put("message", "Payment of " + money(a, credit.optDouble("totalTTC", 0)) + " recorded")
                .put("money_balance", client.optDouble("credit_amount", 0));
    }

    private JSONObject credits(BackOffice.Account a, Map<String, String> f, String host) throws JSONException {
        String date = get(f, "history").isEmpty() ? now().substring(0, 10) : get(f, "history");
        long only = number(get(f, "client")).longValue();
        JSONArray list = new JSONArray();
        double all = 0;
        for (JSONObject c : a.table("clients").values()) {
            if (only > 0 && c.getLong("id") != only)
                continue;
            JSONArray lines = new JSONArray();
            double owed = 0;
            for (JSONObject n : a.table("notes").values()) {
                if (n.optLong("client_id") != c.getLong("id") || n.has("settled") || n.optString("date").compareTo(date + " 23:59:59") > 0)
                    continue;
                double debt = 0;
                JSONArray payments = n.optJSONArray("payments");
                for (int i = 0; payments != null && i < payments.length(); i++)
                    if (payments.getJSONObject(i).optLong("payment_mean") == CREDIT_CLIENT)
                        debt += payments.getJSONObject(i).optDouble("total", 0);
                if (debt == 0)
                    continue;
                owed += debt;
                all += debt;
                lines.put(new JSONObject().put("id", n.getLong("id")).put("date_text", display(n.optString("date"), false))
                        .put("n_document", n.optString("r_invoice").isEmpty() ? n.optString("r_ticket") : n.getString("r_invoice"))
                        .put("value", money(a, -debt)).put("total", -debt).put("total_ttc_value", money(a, total(n)))
                        .put("total_ht_value", money(a, sum(n.optJSONArray("taxes"), "total_ht"))).put("invoice_link", invoiceLink(a, host, "id", n.getLong("id"))));
            }
            if (lines.length() > 0 || only > 0)
                list.put(new JSONObject().put("id", c.getLong("id")).put("client", fullName(c)).put("value", money(a, -owed))
                        .put("address", (c.getString("address") + " " + c.getString("postal") + " " + c.getString("city")).trim()).put("list", lines));
        }
        JSONObject client = a.table("clients").get(only);
        // The report's grand total is the sum owed by all the clients listed.
        return ok().put("list", list).put("value", money(a, -all)).put("reference_date", display(date, false)).put("filter_client", only)
                .put("reference_client", client != null ? fullName(client) : "");
    }

    private JSONObject mail(BackOffice.Account a, Map<String, String> f) throws JSONException {
        JSONObject n = a.table("notes").get(number(get(f, "id")).longValue());
        if (n == null)
            return error(-1, "Unknown ticket");
        if (!get(f, "mail").matches("[^@\\s]+@[^@\\s]+"))
            return error(-1, "Invalid mail address");
        // Recorded for the back office, not sent.
        a.put("mail", new JSONObject().put("note", n.getLong("id")).put("to", get(f, "mail")).put("date", now()));
        return ok().put("message", "The ticket will be mailed to " + get(f, "mail"));
    }

    private JSONObject order(BackOffice.Account a, boolean add, Map<String, String> f, String host) throws JSONException {
        JSONObject order = add ? null : a.table("orders").get(number(get(f, "id")).longValue());
        if (!add && order == null)
            return error(-1, "Unknown order");
        if (f.containsKey("new_level")) {
            JSONObject level = a.table("orderlevels").get(number(get(f, "new_level")).longValue());
            if (level == null)
                return error(-1, "Unknown order state");
            order.put("id_order_level", level.getLong("id"));
            order.getJSONArray("level_history").put(new JSONObject().put("name", level.getString("name"))
                    .put("date_text", display(now(), true)).put("comment", get(f, "comment")));
            return ok().put("message", "Order " + order.getString("reference") + ": " + level.getString("name"));
        }
        JSONObject json = new JSONObject(get(f, "order_json"));
        if (order == null) {
            long first = 0;
            for (long level : a.table("orderlevels").keySet())
                if (level != 1 && (first == 0 || level < first))
                    first = level;
            json.put("id_order_level", first).put("level_history", new JSONArray()).put("scans", new JSONArray()).put("created", now());
        } else
            for (String key : new String[]{"id", "id_order_level", "level_history", "scans", "created", "reference", "cashed_note"})
                if (order.has(key))
                    json.put(key, order.get(key));
        a.put("orders", json);
        if (!json.has("reference"))
            json.put("reference", String.format(Locale.ROOT, "CMD%06d", json.getLong("id")));
        JSONObject view = orderView(a, json, host);
        return ok().put("id", json.getLong("id")).put("order", view).put("reference", view.getString("reference"))
                .put("link", view.getString("link")).put("message", view.getString("total_value"));
    }

    private JSONObject orders(BackOffice.Account a, Map<String, String> f, String host) throws JSONException {
        String from = get(f, "from"), to = get(f, "to"), search = get(f, "search").trim().toLowerCase(Locale.ROOT);
        long level = number(get(f, "filter")).longValue(), method = number(get(f, "sale_method")).longValue();
        JSONArray list = new JSONArray();
        for (JSONObject o : a.table("orders").values()) {
            JSONObject view = orderView(a, o, host);
            String day = view.getString("date_execution");
            if (!search.isEmpty()) {
                if (!view.getString("reference").toLowerCase(Locale.ROOT).contains(search) && !view.getString("n_client").toLowerCase(Locale.ROOT).contains(search))
                    continue;
                if (get(f, "scan_mode").equals("1")) {
                    JSONObject pos = a.table("pointsofsale").get(number(get(f, "point_of_sale")).longValue());
                    o.getJSONArray("scans").put(new JSONObject().put("date_text", display(now(), true)).put("n_point_of_sale", pos != null ? pos.getString("denomination") : ""));
                    view = orderView(a, o, host);
                }
            } else if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)
                    || (level > 0 && view.getLong("id_order_level") != level) || (method > 0 && view.getLong("id_sale_method") != method))
                continue;
            list.put(view);
        }
        return ok().put("list", list).put("from_text", display(from, false)).put("to_text", display(to, false));
    }

    // ---- views: records as the screens read them ----

    private JSONObject userView(BackOffice.Account a, JSONObject log) throws JSONException {
        JSONObject profile = a.table("profiles").get(log.getLong("profile_id"));
        return copy(log).put("profile_name", profile != null ? profile.getString("name") : "")
                .put("permissions", profile != null ? profile.getJSONArray("permissions") : new JSONArray());
    }

    /** An uploaded note as the client history reads it back (Note.fromJSON). */
    private JSONObject noteView(BackOffice.Account a, JSONObject n) throws JSONException {
        JSONArray payments = new JSONArray(), details = new JSONArray();
        JSONArray p = n.optJSONArray("payments"), d = n.optJSONArray("details");
        for (int i = 0; p != null && i < p.length(); i++)
            payments.put(new JSONObject().put("quantity", p.getJSONObject(i).optInt("quantity")).put("payment_mean", p.getJSONObject(i).optLong("payment_mean"))
                    .put("payment_mean_name", p.getJSONObject(i).optString("name")).put("totalTTC", p.getJSONObject(i).optDouble("total", 0)));
        for (int i = 0; d != null && i < d.length(); i++)
            details.put(new JSONObject().put("product", d.getJSONObject(i).optLong("product")).put("product_name", decode(d.getJSONObject(i).optString("name")))
                    .put("tva_code", d.getJSONObject(i).optLong("tva_code")).put("price", d.getJSONObject(i).optDouble("price", 0))
                    .put("quantity", d.getJSONObject(i).optInt("quantity")));
        JSONObject service = n.optJSONObject("service") != null ? n.getJSONObject("service") : new JSONObject();
        long method = n.optLong("sale_method");
        return new JSONObject().put("id", n.getLong("id")).put("sale_method", new JSONObject().put("id", method).put("name", name(a, "salemethods", method)))
                .put("service", new JSONObject().put("date", service.optString("date")).put("number", service.optInt("number")))
                .put("payments", payments).put("details", details).put("type_operation", n.optString("type_operation")).put("date", n.optString("date"))
                .put("comment", decode(n.optString("comment"))).put("level", n.optInt("level")).put("n_note", n.optInt("n_note")).put("r_note", n.optString("r_note"))
                .put("n_ticket", n.optInt("n_ticket")).put("r_ticket", n.optString("r_ticket")).put("n_invoice", n.optInt("n_invoice"))
                .put("r_invoice", n.optString("r_invoice")).put("is_card", 0).put("reference", n.optString("r_ticket"))
                .put("id_client", n.optLong("client_id")).put("id_extern", n.optString("id_extern")).put("total_ttc_value", money(a, total(n)));
    }

    /** An order as the order list, its dialogs, the order screen and the printers read it. */
    JSONObject orderView(BackOffice.Account a, JSONObject o, String host) throws JSONException {
        JSONObject v = new JSONObject();
        for (String key : new String[]{"id", "reference", "comment", "date_execution", "hour_execution", "client_id", "client_receiver_id",
                "shipping_address_id", "id_order_level", "level_history", "scans", "sale_method", "timeslot_id", "detail_resume",
                "shipping_address", "shipping_postal", "shipping_city", "client_name", "client_address", "client_postal", "client_city", "client_country"})
            v.put(key, o.opt(key) == null ? "" : key.matches("comment|detail_resume|shipping_.*") ? decode(o.getString(key)) : o.get(key));
        String day = v.getString("date_execution").isEmpty() ? (o.optString("date") + now()).substring(0, 10) : v.getString("date_execution");
        String hour = v.getString("hour_execution").isEmpty() ? "null" : v.getString("hour_execution");
        JSONObject level = a.table("orderlevels").get(o.optLong("id_order_level"));
        JSONObject slot = a.table("timeslots").get(o.optLong("timeslot_id"));
        JSONObject client = a.table("clients").get(o.optLong("client_id"));
        JSONObject receiver = a.table("clients").get(o.optLong("client_receiver_id"));
        v.put("date_execution", day).put("hour_execution", hour).put("date_execution_text", display(day, false))
                .put("hour_execution_text", hour.equals("null") ? "" : hour.substring(0, Math.min(5, hour.length())))
                .put("id_time_slot", slot != null ? slot.getLong("id") : 0).put("n_time_slot", slot != null ? slot.getString("name") : "")
                .put("id_sale_method", o.optLong("sale_method")).put("n_sale_method", name(a, "salemethods", o.optLong("sale_method")))
                .put("n_order_level", level != null ? level.getString("name") : "").put("order_level_color", level != null ? level.getString("hexadecimal") : "#9E9E9E")
                .put("client_id", o.optLong("client_id")).put("client_receiver_id", o.optLong("client_receiver_id"))
                .put("shipping_address_id", o.optLong("shipping_address_id")).put("comment_html", v.getString("comment"))
                .put("n_client", client != null ? fullName(client) : v.getString("client_name"))
                .put("client_phones", client != null ? phones(client) : "")
                .put("shipping_full_address", (v.getString("shipping_address") + " " + v.getString("shipping_postal") + " " + v.getString("shipping_city")).trim())
                .put("scans_text", o.optJSONArray("scans") == null || o.getJSONArray("scans").length() == 0 ? "" : o.getJSONArray("scans").length() + " scan(s)")
                .put("link", invoiceLink(a, host, "order", o.getLong("id")));
        if (v.getString("client_name").isEmpty())
            v.put("client_name", v.getString("n_client"));
        if (o.has("cashed_note"))
            v.put("invoice_link", invoiceLink(a, host, "id", o.getLong("cashed_note")));
        // The delivery label goes to the receiver, else to the client who ordered.
        JSONObject to = receiver != null ? receiver : client;
        JSONObject r = new JSONObject().put("fullname", to != null ? fullName(to) : v.getString("client_name")).put("phones", to != null ? phones(to) : "")
                .put("address", to != null ? to.getString("address") : v.getString("client_address"))
                .put("postal", to != null ? to.getString("postal") : v.getString("client_postal")).put("city", to != null ? to.getString("city") : v.getString("client_city"));
        if (receiver != null)
            v.put("client_receiver", r);
        v.put("client_receiver_name", r.getString("fullname")).put("client_receiver_phones", r.getString("phones"))
                .put("client_receiver_address", r.getString("address")).put("client_receiver_postal", r.getString("postal")).put("client_receiver_city", r.getString("city"));
        JSONArray details = new JSONArray(), payments = new JSONArray(), attributes = new JSONArray();
        JSONArray d = o.optJSONArray("details"), p = o.optJSONArray("payments"), info = o.optJSONArray("informations");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject line = d.getJSONObject(i);
            double unit = line.optDouble("unit_ttc", line.optDouble("points", 0)), total = line.optDouble("total_ttc", unit * line.optDouble("quantity", 1));
            details.put(copy(line).put("product_name", decode(line.optString("name"))).put("comment", decode(line.optString("comment")))
                    .put("comment_html", decode(line.optString("comment"))).put("unit_ttc_value", money(a, unit)).put("total_ttc_value", money(a, total)));
        }
        double paid = 0;
        for (int i = 0; p != null && i < p.length(); i++) {
            JSONObject pay = p.getJSONObject(i);
            paid += pay.optDouble("total", 0);
            payments.put(new JSONObject().put("id", pay.optLong("payment_mean")).put("payment_mean", pay.optLong("payment_mean")).put("name", pay.optString("name"))
                    .put("payment_mean_name", pay.optString("name")).put("quantity", pay.optInt("quantity", 1)).put("unit", pay.optDouble("value", 0))
                    .put("totalTTC", pay.optDouble("total", 0)).put("value", money(a, pay.optDouble("total", 0))));
        }
        for (int i = 0; info != null && i < info.length(); i++)
            attributes.put(new JSONObject().put("id_attribute", info.getJSONObject(i).optLong("info_note")).put("value", info.getJSONObject(i).optString("value")));
        double total = total(o);
        return v.put("details", details).put("payments", payments).put("attributes", attributes).put("total_value", money(a, total))
                .put("total_ttc_value", money(a, total)).put("total_payments", paid).put("total_payments_value", money(a, paid))
                .put("sold_value", money(a, total - paid));
    }

    // ---- statistics, from the notes the devices uploaded ----

    private List<JSONObject> notes(BackOffice.Account a, Map<String, String> f) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : a.table("notes").values()) {
            String day = n.optString("date");
            if (asked(f, day.length() >= 10 ? day.substring(0, 10) : day, String.valueOf(n.optInt("code_device"))))
                list.add(n);
        }
        return list;
    }

    /** Whether a day (yyyy-MM-dd) and a device's prefix are within the asked from, to and prefix, each optional. */
    private static boolean asked(Map<String, String> f, String day, String device) {
        return (get(f, "from").isEmpty() || day.compareTo(get(f, "from")) >= 0) && (get(f, "to").isEmpty() || day.compareTo(get(f, "to")) <= 0)
                && (get(f, "prefix").isEmpty() || device.equals(get(f, "prefix")));
    }

    private String period(Map<String, String> f) {
        return display(get(f, "from"), false) + " - " + display(get(f, "to"), false);
    }

    private JSONObject totals(BackOffice.Account a, Map<String, String> f) throws JSONException {
        double ttc = 0, ht = 0;
        Map<Long, Double> methods = new LinkedHashMap<>();
        List<JSONObject> notes = notes(a, f);
        for (JSONObject n : notes) {
            ttc += total(n);
            ht += sum(n.optJSONArray("taxes"), "total_ht");
            Double m = methods.get(n.optLong("sale_method"));
            methods.put(n.optLong("sale_method"), (m == null ? 0 : m) + total(n));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Double> e : methods.entrySet())
            list.put(new JSONObject().put("name", name(a, "salemethods", e.getKey())).put("total_ttc_value", money(a, e.getValue())));
        return ok().put("period", period(f)).put("n_tickets", notes.size()).put("total_ttc_value", money(a, ttc)).put("total_ht_value", money(a, ht))
                .put("average_value", money(a, notes.isEmpty() ? 0 : ttc / notes.size())).put("sale_methods", list);
    }

    private JSONObject repartition(BackOffice.Account a, String type, Map<String, String> f) throws JSONException {
        JSONObject reply = ok().put("period", period(f));
        if (type.equals("salemethods")) {
            // The chart page's sale-method bars: the totals per sale method.
            JSONArray methods = totals(a, f).getJSONArray("sale_methods"), list = new JSONArray();
            for (int i = 0; i < methods.length(); i++)
                list.put(new JSONObject().put("name", methods.getJSONObject(i).getString("name")).put("value", methods.getJSONObject(i).getString("total_ttc_value")));
            return reply.put("repartition", list);
        }
        // name > {count, total}; "sections" groups them for the products (and the rubrics).
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, Map<String, double[]>> sections = new LinkedHashMap<>();
        double change = 0, all = 0;
        String changeName = "";
        for (JSONObject n : notes(a, f)) {
            JSONArray rows = n.optJSONArray(type.equals("note_taxes") ? "taxes" : type.matches("products|rubrics") ? "details" : "payments");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (type.equals("note_taxes")) {
                    add(sums, r.optString("rate_text"), r.optDouble("total_tva", 0));
                    all += r.optDouble("total_ttc", 0);
                } else if (type.matches("products|rubrics")) {
                    JSONObject product = a.table("products").get(r.optLong("product"));
                    String rubric = product != null ? name(a, "rubrics", product.getLong("rubric")) : "";
                    if (!sections.containsKey(rubric))
                        sections.put(rubric, new LinkedHashMap<String, double[]>());
                    double total = r.optDouble("totalTTC", 0) * n.optDouble("point_value", 1);
                    double[] s = add(sections.get(rubric), decode(r.optString("name")), total);
                    s[0] += r.optDouble("quantity", 1) - 1;
                } else if (r.optLong("payment_mean") == MONEY) {
                    change += r.optDouble("total", 0);
                    changeName = r.optString("name");
                } else {
                    add(sums, r.optLong("payment_mean") + "\t" + r.optString("name"), r.optDouble("total", 0));
                }
            }
        }
        JSONArray list = new JSONArray();
        if (type.equals("note_taxes")) {
            for (Map.Entry<String, double[]> e : sums.entrySet())
                list.put(new JSONObject().put("n_tva", e.getKey()).put("total_tva_value", money(a, e.getValue()[1])));
            return reply.put("repartition", list).put("total_ttc_value", money(a, all));
        }
        if (type.matches("products|rubrics")) {
            for (Map.Entry<String, Map<String, double[]>> section : sections.entrySet()) {
                JSONArray products = new JSONArray();
                double total = 0;
                for (Map.Entry<String, double[]> e : section.getValue().entrySet()) {
                    products.put(new JSONObject().put("quantity", (int) e.getValue()[0]).put("name", e.getKey()).put("value", money(a, e.getValue()[1])));
                    total += e.getValue()[1];
                }
                list.put(new JSONObject().put("name", section.getKey()).put("value", money(a, total)).put("products", products));
            }
            // The chart page's rubric bars, or the top products by rubric.
            return type.equals("rubrics") ? reply.put("repartition", list) : reply.put("products", new JSONObject().put("rubrics", list));
        }
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            String[] key = e.getKey().split("\t", 2);
            JSONObject row = new JSONObject().put("number", (int) e.getValue()[0]).put("name", key[1]).put("value", money(a, e.getValue()[1]));
            // Cash shows the change given back and what stays in the drawer.
            if (Long.parseLong(key[0]) == CASH && change != 0)
                row.put("money", new JSONObject().put("name", changeName).put("value", money(a, change)))
                        .put("net", new JSONObject().put("name", key[1] + " net").put("value", money(a, e.getValue()[1] + change)));
            all += e.getValue()[1];
            list.put(row);
        }
        // Cash movements in and out of the drawer, from the cash-flow uploads.
        Map<String, double[]> funds = new LinkedHashMap<>();
        for (JSONObject c : a.table("cashflow").values()) {
            JSONArray movements = c.getJSONArray("movements");
            for (int i = 0; i < movements.length(); i++) {
                JSONObject m = movements.getJSONObject(i);
                String day = m.optString("date").length() >= 10 ? m.getString("date").substring(0, 10) : "";
                if (asked(f, day, c.getString("device")))
                    add(funds, m.optString("name"), m.optDouble("total", 0));
            }
        }
        JSONArray moves = new JSONArray();
        for (Map.Entry<String, double[]> e : funds.entrySet())
            moves.put(new JSONObject().put("number", (int) e.getValue()[0]).put("name", e.getKey()).put("value", money(a, e.getValue()[1])));
        return reply.put("paymentmeans", new JSONObject().put("repartition", list).put("repartition_f", moves).put("value", money(a, all + change)));
    }

    private static double[] add(Map<String, double[]> sums, String key, double value) {
        double[] s = sums.get(key);
        if (s == null)
            sums.put(key, s = new double[2]);
        s[0]++;
        s[1] += value;
        return s;
    }

    // ---- helpers ----

    /** The total of a note or an order: its own total, else its taxes, else its turnover. */
    static double total(JSONObject n) {
        if (n.optDouble("total_ttc", 0) != 0)
            return n.optDouble("total_ttc", 0);
        double taxes = sum(n.optJSONArray("taxes"), "total_ttc");
        return taxes != 0 ? taxes : n.optDouble("total_ca", 0);
    }

    static double sum(JSONArray rows, String key) {
        double sum = 0;
        for (int i = 0; rows != null && i < rows.length(); i++)
            sum += rows.optJSONObject(i) != null ? rows.optJSONObject(i).optDouble(key, 0) : 0;
        return sum;
    }

    static String money(BackOffice.Account a, double value) {
        return String.format(Locale.ROOT, "%.2f", Math.round(value * 100) / 100.0 + 0.0) + " " + a.info.optString("currency_symbol", "€");
    }

    static String invoiceLink(BackOffice.Account a, String host, String key, long id) {
        return host + "/ma/facture.php?user=" + a.login + "&" + key + "=" + id;
    }

    private static String name(BackOffice.Account a, String type, long id) throws JSONException {
        JSONObject r = a.table(type).get(id);
        return r != null ? r.getString("name") : "";
    }

    private static String fullName(JSONObject c) throws JSONException {
        String name = (c.getString("lastname") + " " + c.getString("firstname")).trim();
        return name.isEmpty() ? c.getString("society") : name;
    }

    private static String phones(JSONObject c) throws JSONException {
        return (c.getString("phone") + (c.getString("phone").isEmpty() || c.getString("phone2").isEmpty() ? "" : " / ") + c.getString("phone2")).trim();
    }

    /** "yyyy-MM-dd[ HH:mm:ss]" as "dd/MM/yyyy[ HH:mm]". */
    static String display(String date, boolean time) {
        try {
            return new SimpleDateFormat(time ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy", Locale.ROOT)
                    .format(new SimpleDateFormat(time ? BackOffice.DATE : "yyyy-MM-dd", Locale.ROOT).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private JSONObject device(BackOffice.Account a, String prefix) {
        for (JSONObject d : a.table("devices").values())
            if (String.valueOf(d.optInt("prefix")).equals(prefix))
                return d;
        return null;
    }

    /** The point of sale of the asking device, else the one named, else the first. */
    private JSONObject pointOfSale(BackOffice.Account a, JSONObject device, Map<String, String> f) {
        JSONObject pos = a.table("pointsofsale").get(device != null ? device.optLong("point_of_sale") : number(get(f, "point_of_sale")).longValue());
        return pos != null || a.table("pointsofsale").isEmpty() ? pos : a.table("pointsofsale").values().iterator().next();
    }

    private static JSONArray children(BackOffice.Account a, String type, String key, long id) {
        JSONArray list = new JSONArray();
        for (JSONObject r : a.table(type).values())
            if (r.optLong(key) == id)
                list.put(r);
        return list;
    }

    private static void apply(JSONObject record, Map<String, String> f, String[] fields) throws JSONException {
        for (String spec : fields) {
            String[] p = spec.split(">");
            String to = p.length > 1 ? p[1] : p[0];
            if (!f.containsKey(p[0]))
                continue;
            String value = bit(f.get(p[0]));
            record.put(to, record.opt(to) instanceof Number ? number(value) : value);
        }
    }

    /** A form's true and false as the app's records keep them: 1 and 0. */
    private static String bit(String value) {
        return value.equals("true") ? "1" : value.equals("false") ? "0" : value;
    }

    /** The values of name[0], name[1], ... in order. */
    private static List<String> indexed(Map<String, String> f, String name) {
        List<String> list = new ArrayList<>();
        for (int i = 0; f.containsKey(name + "[" + i + "]"); i++)
            list.add(f.get(name + "[" + i + "]"));
        return list;
    }

    static Number number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    private static String ids(JSONArray rows) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i) != null && rows.optJSONObject(i).has("id"))
                ids.add(rows.optJSONObject(i).opt("id").toString());
        return join(ids, ",");
    }

    private static String join(List<String> list, String separator) {
        StringBuilder b = new StringBuilder();
        for (String s : list)
            b.append(b.length() > 0 ? separator : "").append(s);
        return b.toString();
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** The app URL-encodes the texts of a note. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
