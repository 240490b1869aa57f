package com.evvador.dialogs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The About and What's new dialogs of Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    @Test
    public void aboutAndWhatsNewOpenFromHomesMenu() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();
            // shown once a version until "got it"
            Host.dialog(NewVersionDialog.class).findViewById(R.id.neutral).performClick();
            assertNull(Host.dialog(NewVersionDialog.class));
            new NewVersionDialog(home).open(true); // what Home's next start does
            assertNull(Host.dialog(NewVersionDialog.class));

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_whats_new));
            assertTrue(Host.dialog(NewVersionDialog.class) != null);
            Host.dialog(NewVersionDialog.class).dismiss();

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
            assertTrue(Host.dialog() instanceof AboutDialog);
            assertTrue(host.texts().contains(home.getString(R.string.app_name) + " 1.0 (1)"));
        }
    }
}
