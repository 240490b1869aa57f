package com.evvador.activities.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.ItemListActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserProfile;
import com.evvador.dialogs.LogDialog;
import com.evvador.manager.UserLogManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.NetworkPrinter;

/** The users tile: profiles and users saved by the back office, the user list printed. */
@RunWith(RobolectricTestRunner.class)
public class ItemUserActivityTest {

    private static _MainDatabaseHelper db() {
        return AppSingleton.getInstance().database;
    }

    private static void addUser(Host host, String firstName, String password, int profile) throws Exception {
        ((ViewPager) host.current().findViewById(R.id.pager)).setCurrentItem(1);
        host.current().findViewById(R.id.btnItemAdd).performClick();
        Tiles.type(R.id.userFirstName, firstName);
        Tiles.type(R.id.userLastName, "Durand");
        Tiles.type(R.id.userPassword, password);
        ((Spinner) Host.dialog().findViewById(R.id.userProfile)).setSelection(profile);
        Tiles.tap(host, R.id.positive);
    }

    @Test
    public void profileAndUserComeBackFromTheServerAndTheDataNeedItsPermission() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.USERS);
            host.current().findViewById(R.id.btnItemAdd).performClick();
            Tiles.type(R.id.profileName, "Serveur");
            ((ListView) Host.dialog().findViewById(R.id.listview_permissions)).setItemChecked(0, false); // the data
            Tiles.tap(host, R.id.positive);
            UserProfile waiter = db().profileHelper.get().stream().filter(p -> p.getName().equals("Serveur")).findFirst().get();

            addUser(host, "Sam", "5678", 1);
            UserLog sam = db().logHelper.get("5678");
            assertEquals("Sam", sam.getFirstname());
            assertEquals(waiter.getId(), sam.getProfile().getId());
            assertFalse(sam.hasPermission(1));
            assertTrue(sam.hasPermission(2));

            // Sam at the till: "my data" asks for someone who may manage it.
            host.current().finish();
            host.follow(1);
            host.current().finish();
            host.follow(1);
            UserLogManager.getInstance().setLog(host.current(), sam);
            ((HomeActivity) host.current()).lDatas(null);
            assertTrue(Host.dialog() instanceof LogDialog);
            Tiles.type(R.id.logPassword, "1234");
            host.follow(1);
            assertEquals(ItemListActivity.class, host.current().getClass());
        }
    }

    @Test
    public void duplicateUserAndProfileInUseAreRefused() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Tiles.open(shop, Tiles.USERS);
            addUser(host, "Sam", "1234", 0); // Alex's password
            assertEquals(host.current().getString(R.string.error_exist_user), Tiles.alert());
            Tiles.tap(host, R.id.positive);
            assertEquals(1, db().logHelper.get().size());

            ((ViewPager) host.current().findViewById(R.id.pager)).setCurrentItem(0);
            host.follow(0.5);
            Tiles.row(host, "GÉRANT").findViewById(R.id.deleteLog).performClick();
            Tiles.tap(host, R.id.positive);
            assertEquals(host.current().getString(R.string.error_synchronize), Tiles.alert());
            assertEquals(1, db().profileHelper.get().size());
        }
    }

    @Test
    public void userListIsPrintedOnTheTicketPrinter() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shop.loginBehindLicence();
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            Tiles.open(host, Tiles.USERS);
            Toolbar toolbar = host.current().findViewById(R.id.toolbar);
            host.current().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_mode_print));
            for (int i = 0; i < 40 && !printer.text().contains("Alex Martin"); i++)
                host.follow(0.25);
            assertTrue(printer.text(), printer.text().contains("Alex Martin"));
        }
    }
}
