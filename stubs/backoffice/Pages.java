// Stand-in for the web pages of the back office (see BackOffice): login/login.php, which the
// back-office screen shows, and ma/facture.php, the A4 invoice of a ticket or an order.
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import static backoffice.BackOffice.get;

class Pages {

    /** The web back office, once signed in with the mail and password of the account. */
    static String backOffice(BackOffice bo, Map<String, String> f) throws JSONException {
        BackOffice.Account a = bo.byMail(get(f, "mail"));
        if (a == null || !a.password.equals(get(f, "password")))
            return page("Back office", "<p>Incorrect mail or password.</p>");
        StringBuilder body = new StringBuilder("<p>" + escape(a.mail) + " &mdash; licence Basic, expired on " + escape(a.expiration) + "</p>");
        for (String type : new String[]{"pointsofsale", "products", "clients", "notes", "orders"})
            body.append("<p>").append(type).append(": ").append(a.table(type).size()).append("</p>");
        body.append("<table><tr><th>Product</th><th>Prices</th></tr>");
        for (JSONObject p : a.table("products").values()) {
            JSONArray prices = p.getJSONArray("prices");
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < prices.length(); i++)
                s.append(i > 0 ? ", " : "").append(escape(prices.getJSONObject(i).getString("price")));
            body.append("<tr><td>").append(escape(p.getString("name"))).append("</td><td>").append(s).append("</td></tr>");
        }
        body.append("</table>");
        if (!get(f, "r").isEmpty())
            body.append("<p>Requested: ").append(escape(get(f, "r"))).append("</p>");
        return page("Back office of " + a.info.optString("denomination"), body.toString());
    }

    /** The invoice of an uploaded ticket (id) or of an order (order). */
    static String invoice(BackOffice bo, Map<String, String> f) throws JSONException {
        BackOffice.Account a = bo.accounts.get(get(f, "user"));
        JSONObject document = a == null ? null : a.table(f.containsKey("order") ? "orders" : "notes").get(Api.number(get(f, f.containsKey("order") ? "order" : "id")).longValue());
        if (document == null)
            return null;
        String reference = f.containsKey("order") ? document.optString("reference")
                : document.optString("r_invoice").isEmpty() ? document.optString("r_ticket") : document.getString("r_invoice");
        JSONObject pos = a.table("pointsofsale").get(document.optLong("point_of_sale"));
        StringBuilder body = new StringBuilder("<p>" + escape(pos != null ? pos.getString("denomination") + ", " + pos.getString("address")
                + " " + pos.getString("postal") + " " + pos.getString("city") : a.info.optString("denomination")) + "</p>");
        body.append("<p>").append(escape(reference)).append(" &mdash; ").append(escape(document.optString("date"))).append("</p>");
        if (!document.optString("client_name").isEmpty())
            body.append("<p>").append(escape(document.getString("client_name"))).append("</p>");
        body.append("<table><tr><th>Qty</th><th>Item</th><th>Total</th></tr>");
        JSONArray details = document.optJSONArray("details");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            double total = d.optDouble("total_ttc", 0) != 0 ? d.getDouble("total_ttc") : d.optDouble("totalTTC", 0);
            body.append("<tr><td>").append(d.optInt("quantity")).append("</td><td>").append(escape(Api.decode(d.optString("name"))))
                    .append("</td><td>").append(Api.money(a, total)).append("</td></tr>");
        }
        body.append("</table><p>Total ").append(Api.money(a, Api.total(document))).append("</p>");
        JSONArray payments = document.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++)
            body.append("<p>").append(escape(payments.getJSONObject(i).optString("name"))).append(" ")
                    .append(Api.money(a, payments.getJSONObject(i).optDouble("total", 0))).append("</p>");
        return page(reference, body.toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h2>"
                + escape(title) + "</h2>" + body + "</body></html>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
