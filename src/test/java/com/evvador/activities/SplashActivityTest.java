package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.valnetix._MainTracingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Host start() throws Exception {
        return Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void withoutStoredLoginOpensLoginAfterItsDelay() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = start();
            host.follow(2);
            assertEquals(SplashActivity.class, host.current().getClass());
            host.follow(2);
            assertEquals(LoginActivity.class, host.current().getClass());
        }
    }

    @Test
    public void withStoredLoginOpensTheDatabasesSynchronisesAndOpensHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host home = shop.loginBehindLicence();
            // meanwhile the back office gets a new rubric
            long id = Clients.backOffice("add", Synchronization.RUBRICS, "name_ru", "Desserts", "tva_ru", "1");
            int audit = _MainTracingManager.getInstance(home.current()).getJson(false).length();
            home.current().finish();

            Host host = start();
            for (int i = 0; i < 100 && !(host.current() instanceof HomeActivity); i++) {
                host.follow(1);
            }
            assertEquals(HomeActivity.class, host.current().getClass());
            assertEquals("Desserts", AppSingleton.getInstance().database.rubricHelper.get(id).getName());
            assertTrue(_MainTracingManager.getInstance(host.current()).getJson(false).length() > audit);
        }
    }

    @Test
    public void lastSyncOlderThanMaxDaysShowsTheTimeOutAlertWhenTheServerIsOut() throws Exception {
        try (Shop shop = Shop.open()) {
            Host home = shop.loginBehindLicence();
            int days = home.current().getResources().getInteger(R.integer.max_days_sync);
            String old = new SimpleDateFormat(Synchronization.SYNCHRONIZE_PATTERN, Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() - (days + 1) * 86400000L));
            LocalPreferenceManager.getInstance(home.current()).putString("last_synchronization", old);
            home.current().finish();
            shop.server.stop();

            Host host = start();
            Clients.until(host, () -> Host.dialog() instanceof MyAlertDialog);
            assertEquals(SplashActivity.class, host.current().getClass());
            assertTrue(Host.dialog() instanceof MyAlertDialog);
            assertTrue(host.texts().contains(host.current().getString(R.string.error_time_out_synchronize)));
            Host.dialog().findViewById(R.id.positive).performClick();
            assertTrue(host.current().isFinishing());
        }
    }
}
