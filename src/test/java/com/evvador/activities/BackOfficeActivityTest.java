package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.LicenceRestrictedDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class BackOfficeActivityTest {

    @Test
    public void theBackOfficePageOpensSignedInBehindTheLicence() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();

            // The basic licence keeps the back office closed: Home's entry says so.
            home.launchBackOffice();
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            assertTrue(host.texts().contains(home.getString(R.string.restricted_backoffice)));
            Host.dialog().dismiss();

            // Behind the gate: the screen signs in through the server and shows its page.
            home.startActivity(new Intent(home, BackOfficeActivity.class));
            BackOfficeActivity backOffice = (BackOfficeActivity) host.follow(0.25);
            WebView web = backOffice.findViewById(R.id.webView);
            until(host, () -> shadowOf(web).getLastLoadedUrl() != null);
            String page = shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.startsWith(shop.server.getUrl() + "/login/login.php?"));
            try (InputStream in = new URL(page).openStream()) {
                String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                assertTrue(html, html.contains("Back office of Café Demo") && html.contains(Shop.MAIL));
            }
        }
    }
}
