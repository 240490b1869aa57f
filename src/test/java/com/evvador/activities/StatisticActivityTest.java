package com.evvador.activities;

import static com.evvador.activities.datas.Clients.api;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.fragments.RepartitionFragment;
import com.evvador.fragments.SummaryFragment;
import com.evvador.fragments.TopProductFragment;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatisticActivityTest.PageShadow.class)
public class StatisticActivityTest {

    /** Keeps every page a WebView is asked to load (the javascript: call that follows hides the page in ShadowWebView). */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            pages.add(url);
            super.loadUrl(url);
        }
    }

    @Test
    public void statisticsOfTheDayFromTheServerArePrintedAndChartedBehindTheLicence() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();
            int prefix = LocalPreferenceManager.getInstance(home).getInteger("prefix", 1);
            // a sale of the day, as the till uploads it
            api("action", "add", "type", "notes", "notes", new JSONObject().put("date", Tools.today() + " 12:00:00").put("code_device", prefix).put("sale_method", 1).put("total_ttc", 4.5)
                    .put("payments", new JSONArray().put(new JSONObject().put("payment_mean", -9).put("name", "Espèces").put("total", 4.5)))
                    .put("taxes", new JSONArray().put(new JSONObject().put("rate_text", "TVA 10%").put("total_tva", 0.41).put("total_ttc", 4.5).put("total_ht", 4.09)))
                    .put("details", new JSONArray().put(new JSONObject().put("product", 1).put("name", "Café").put("quantity", 3).put("totalTTC", 4.5))).toString());
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);

            // The basic licence keeps statistics closed: Home's entry says so.
            home.lStatistics();
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            assertTrue(host.texts().contains(home.getString(R.string.restricted_statistics)));
            Host.dialog().dismiss();

            // Behind the gate: the screen that the entry opens once it is passed.
            home.startActivity(new Intent(home, StatisticActivity.class));
            StatisticActivity statistics = (StatisticActivity) host.follow(1);
            List<String> shown = Arrays.asList("Espèces", "TVA 10%", "Sur place", "Boissons", "Café", "3");
            until(host, () -> host.texts().containsAll(shown));
            assertTrue(host.texts().toString(), host.texts().containsAll(shown));
            String period = String.valueOf(statistics.getSupportActionBar().getSubtitle());

            page(statistics, SummaryFragment.class).getView().findViewById(R.id.printBtn).performClick();
            until(host, () -> printer.text().contains("Sur place"));
            assertTrue(printer.text(), printer.text().contains("Sur place"));
            printer.clear();
            page(statistics, TopProductFragment.class).getView().findViewById(R.id.printBtn).performClick();
            until(host, () -> printer.text().contains("3 Caf"));
            assertTrue(printer.text(), printer.text().contains("3 Caf") && printer.text().contains(period));

            // The repartition page asks the server the app is pointed at, with the bridge's values.
            ((ViewPager) statistics.findViewById(R.id.viewpager)).setCurrentItem(2);
            host.follow(1);
            WebView web = page(statistics, RepartitionFragment.class).getView().findViewById(R.id.WebView);
            Object bridge = shadowOf(web).getJavascriptInterface("Android");
            String page = PageShadow.pages.get(PageShadow.pages.size() - 1);
            assertTrue(page, page.startsWith("file:///android_asset/chart.html?"));
            // Once the page has loaded, the fragment asks it to draw.
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            assertEquals("javascript:initialize()", PageShadow.pages.get(PageShadow.pages.size() - 1));
            String api = Uri.parse(page).getQueryParameter("api");
            assertTrue(api, api.startsWith(shop.server.getUrl()));
            ContentValues ask = new ContentValues();
            ask.put("LOGIN", (String) ReflectionHelpers.callInstanceMethod(bridge, "getUser"));
            ask.put("action", "repartition");
            ask.put("type", "rubrics");
            ask.put("from", (String) ReflectionHelpers.callInstanceMethod(bridge, "getFrom"));
            ask.put("to", (String) ReflectionHelpers.callInstanceMethod(bridge, "getTo"));
            ask.put("prefix", (String) ReflectionHelpers.callInstanceMethod(bridge, "getDevice"));
            JSONObject reply = new MyHttpConnection(statistics).launchURLRequest(api, ask);
            assertEquals("Boissons", reply.getJSONArray("repartition").getJSONObject(0).getString("name"));
        }
    }

    private static Fragment page(StatisticActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
