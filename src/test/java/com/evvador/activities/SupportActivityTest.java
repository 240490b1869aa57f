package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.AskSupportDialog;
import com.evvador.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Test
    public void aSupportRequestIsSentThenListedAndRemoteHelpOpensItsStorePageOrApp() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();

            choose(home, 0);
            AskSupportDialog ask = (AskSupportDialog) Host.dialog();
            ((EditText) ask.findViewById(R.id.supportObjectEditText)).setText("Tiroir bloqué");
            ((EditText) ask.findViewById(R.id.supportDescriptionEditText)).setText("Le tiroir ne s'ouvre plus.");
            ask.findViewById(R.id.positive).performClick();
            until(host, () -> host.texts().contains("Support request n° 1 recorded"));
            assertTrue(host.texts().toString(), host.texts().contains("Support request n° 1 recorded"));
            Host.dialog().findViewById(R.id.positive).performClick();
            assertFalse(ask.isShowing());

            choose(home, 1);
            assertTrue(host.follow(0.25) instanceof SupportActivity);
            until(host, () -> host.texts().contains("Tiroir bloqué"));
            assertTrue(host.texts().toString(), host.texts().contains("Tiroir bloqué"));

            // Remote help: neither its app nor a store app is installed, then the store is, then the app.
            String[] links = {home.getString(R.string.link_teamviewer), home.getString(R.string.link_teamviewer_ps)};
            for (String link : links) {
                choose(home, 2);
                assertEquals(link, shadowOf(home).getNextStartedActivity().getDataString());
                shadowOf(home.getPackageManager()).installPackage(packageInfo(Tools.PLAY_STORE_PACKAGE));
            }
            String remote = home.getString(R.string.package_teamviewer);
            ComponentName main = new ComponentName(remote, remote + ".Main");
            shadowOf(home.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(home.getPackageManager()).addIntentFilterForActivity(main, launcher());
            choose(home, 2);
            assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
        }
    }

    /** Home's support menu, then the given entry. */
    private static void choose(HomeActivity home, int entry) {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_support));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(entry);
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
