package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.AskInformationsDialog;
import com.evvador.dialogs.LicenceExpiredDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.WebViewDialog;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void licensedLoginRegistersTheDeviceSynchronisesAndOpensHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            assertEquals(HomeActivity.class, host.current().getClass());
            assertTrue(LoginActivity.isLogged(host.current()));
            // the first sync filled the database: a product found by its barcode
            assertEquals("Café", AppSingleton.getInstance().database.productHelper.get("3760000000017", false).getName());
            host.report(new java.io.File("target"), "home");
        }
    }

    /** From the app's start to the login screen, then the given texts in the given fields, then the button. */
    private static Host submit(int button, int[] fields, String... values) throws Exception {
        Host host = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.follow(5);
        if (button == R.id.register_button) {
            host.current().findViewById(R.id.register_link).performClick();
        }
        for (int i = 0; i < fields.length; i++) {
            ((EditText) host.current().findViewById(fields[i])).setText(values[i]);
        }
        host.current().findViewById(button).performClick();
        for (int i = 0; i < 20 && Host.dialog() instanceof com.evvador.dialogs.ProgressDialog; i++) {
            host.follow(0.5);
        }
        host.follow(0.5);
        return host;
    }

    private static final int[] LOGIN = {R.id.email, R.id.password};

    @Test
    public void theServerRefusesTheLicenceSoLoginShowsLicenceExpiredDialog() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = submit(R.id.sign_in_button, LOGIN, Shop.MAIL, Shop.PASSWORD);
            assertTrue(Host.dialog() instanceof LicenceExpiredDialog);
            assertEquals(LoginActivity.class, host.current().getClass());
            assertFalse(LoginActivity.isLogged(host.current()));
        }
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheError() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = submit(R.id.sign_in_button, LOGIN, Shop.MAIL, "wrong");
            assertTrue(Host.dialog() instanceof MyAlertDialog);
            assertTrue(host.texts().contains("Incorrect mail or password"));
            Host.dialog().dismiss();

            ((EditText) host.current().findViewById(R.id.password)).setText("");
            host.current().findViewById(R.id.sign_in_button).performClick();
            host.follow(1);
            assertNull(Host.dialog());
            assertEquals(host.current().getString(R.string.error_field_required),
                    ((EditText) host.current().findViewById(R.id.password)).getError().toString());
        }
    }

    @Test
    public void registrationCreatesTheAccountShowsItsPageThenTheInformationFormThenHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = submit(R.id.register_button, new int[]{R.id.register_email, R.id.register_password, R.id.register_repeat_password},
                    "new@shop.example", "secret1", "secret1");
            assertTrue(Host.dialog() instanceof WebViewDialog);
            Host.dialog().findViewById(R.id.positive).performClick();
            Dialog form = Host.dialog();
            assertTrue(form instanceof AskInformationsDialog);

            // the shop's activity, its name, and the new account goes on to Home (whose licence check refuses it)
            ListView activities = form.findViewById(R.id.gridView);
            if (activities.getVisibility() == View.VISIBLE) {
                activities.performItemClick(null, 2, 2);
            }
            ((EditText) form.findViewById(R.id.denomination)).setText("Chez Nous");
            form.findViewById(R.id.positive).performClick();
            for (int i = 0; i < 100 && !(host.current() instanceof HomeActivity); i++) {
                host.follow(1);
            }
            assertEquals(HomeActivity.class, host.current().getClass());
            assertEquals("Chez Nous", MyApplication.INFORMATIONS.getDenomination());
        }
    }
}
