package com.evvador.activities_procedure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.activities.LoginActivity;
import com.evvador.activities.datas.Clients;
import com.evvador.datas.TotalPeriod;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;

/** Logout from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeProcedureTest {

    @Test
    public void logoutUploadsRemovesTheDeviceOnTheServerAndOpensLogin() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();
            AppSingleton.getInstance().database.totalPeriodHelper.insert(new TotalPeriod(-99, 50, Calendar.getInstance(), "D-2024-01-02", 0, 0, 0, new ArrayList<>()), false);

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_log_out));
            assertTrue(Host.dialog() instanceof ConfirmDialog);
            Host.dialog().findViewById(R.id.positive).performClick();
            for (int i = 0; i < 40 && !(host.current() instanceof LoginActivity); i++) {
                host.follow(0.5);
            }
            assertEquals(LoginActivity.class, host.current().getClass());
            assertEquals("-99", home.getSharedPreferences(LoginActivity.LAST_CONNECTION, 0).getString(LoginActivity.ID, "-99"));
            assertTrue(AppSingleton.getInstance().database.totalPeriodHelper.get(false, null, null).isEmpty());

            JSONArray list = Clients.api(Synchronization.ACTION, Synchronization.GET, Synchronization.TYPE, Synchronization.DEVICES).getJSONArray("devices");
            assertEquals(0, list.getJSONObject(0).getInt("active"));
        }
    }

    @Test
    public void logoutIsRefusedWhileAServiceIsOpen() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivityTest.openService(host);

            ((HomeActivity) host.current()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_log_out));
            assertTrue(Host.dialog() instanceof MyAlertDialog);
            assertTrue(host.texts().contains(host.current().getString(R.string.error_used_service_logout)));
            host.follow(2);
            assertEquals(HomeActivity.class, host.current().getClass());
        }
    }
}
