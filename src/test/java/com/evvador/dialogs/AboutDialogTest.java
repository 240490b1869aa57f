package com.evvador.dialogs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The About and What's new dialogs of Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    private static NewVersionDialog whatsNew() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof NewVersionDialog && dialog.isShowing()) {
                return (NewVersionDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void aboutAndWhatsNewOpenFromHomesMenu() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            HomeActivity home = (HomeActivity) host.current();
            // shown once a version until "got it"
            whatsNew().findViewById(R.id.neutral).performClick();
            assertNull(whatsNew());
            new NewVersionDialog(home).open(true); // what Home's next start does
            assertNull(whatsNew());

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_whats_new));
            assertTrue(whatsNew() != null);
            whatsNew().dismiss();

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
            assertTrue(Host.dialog() instanceof AboutDialog);
            assertTrue(host.texts().contains(home.getString(R.string.app_name) + " 1.0 (1)"));
        }
    }
}
