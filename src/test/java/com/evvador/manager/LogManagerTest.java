package com.evvador.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.datas.Clients;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.ChooseLogDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Operator login on Home: ChooseLogDialog and LogDialog, by choice, password or badge, and the permission check. */
@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    /** Home behind the licence check, with a second operator "Sam" (password 5678, badge B7) whose profile asks a password and holds permission 5 only. */
    private static Host home(Shop shop) throws Exception {
        long profile = Clients.backOffice("add", "profiles", "profile_name", "Serveur", "ask_password", "1", "profile_permission[0]", "5");
        Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Petit", "password", "5678", "reference", "B7", "profile", String.valueOf(profile));
        return shop.loginBehindLicence();
    }

    private static void choose(String firstname) {
        ListView list = Host.dialog(ChooseLogDialog.class).findViewById(R.id.logListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((UserLog) list.getItemAtPosition(i)).getFullName().startsWith(firstname)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(firstname + " is not listed");
    }

    private static void type(Dialog dialog, String keys) {
        for (char c : keys.toCharArray()) {
            int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'A');
            dialog.onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0));
        }
        dialog.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void anOperatorSignsInByChoiceByPasswordOrByBadge() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            Activity home = host.current();
            Button log = home.findViewById(R.id.button_log);
            assertEquals(home.getString(R.string.log_in), log.getText().toString());

            choose("Alex"); // a profile that asks no password
            assertEquals("Alex Martin", log.getText().toString());

            log.performClick();
            choose("Sam"); // a profile that asks the password
            ((EditText) Host.dialog(LogDialog.class).findViewById(R.id.logPassword)).setText("5678");
            assertEquals("Sam Petit", UserLogManager.getInstance().getLog().getFullName());
            assertNull(Host.dialog(LogDialog.class));

            log.performClick();
            type(Host.dialog(ChooseLogDialog.class), "B7"); // the badge
            host.follow(0.5);
            assertEquals("Sam Petit", log.getText().toString());
            assertNull(Host.dialog(ChooseLogDialog.class));
        }
    }

    @Test
    public void aRefusedPermissionSaysSoAndAUserWhoHoldsItGoesOn() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            choose("Sam");
            ((EditText) Host.dialog(LogDialog.class).findViewById(R.id.logPassword)).setText("5678");

            home.lHistory(); // permission 12, which Sam's profile lacks
            LogDialog check = Host.dialog(LogDialog.class);
            type(check, "B7");
            assertTrue(Host.dialog() instanceof MyAlertDialog);
            assertTrue(host.texts().contains(home.getString(R.string.incorrect_password)));
            Host.dialog().dismiss();
            assertTrue(check.isShowing());

            ((EditText) check.findViewById(R.id.logPassword)).setText("1234"); // Alex holds it
            assertFalse(check.isShowing());
        }
    }
}
