package com.evvador.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Note;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    @Test
    public void synchronisingFromHomesMenuFillsTheDatabaseAndSendsWhatTheTillHolds() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivity home = (HomeActivity) host.current();
            _MainDatabaseHelper db = AppSingleton.getInstance().database;
            // what the till holds: a ticket paid in cash, a cash withdrawal, a period total
            HomeActivityTest.openService(host);
            HomeActivityTest.sell(host, "CAFE");
            Note note = db.noteHelper.get(null, null, -1, " >= " + Note.CLOSED, 1, -99L, false, false).get(0);
            db.paymentHelper.insert(home, -99L, new Movement(Movement.ACTION_MOVEMENT, 1, MovementConstant.CASH, -10, Tools.now(), note.getService().getDate(), "Banque", -1), true);
            db.totalPeriodHelper.insert(new TotalPeriod(-99, 50, Calendar.getInstance(), "D-" + note.getService().getDate(), 1, 1.5, 1.5, new ArrayList<>()), false);
            db.productHelper.remove();

            home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_synchronize));
            for (int i = 0; i < 100 && home.getProgressDialog().isShowing(); i++) {
                host.follow(0.5);
            }
            assertEquals(home.getString(R.string.successful_synchronization), ShadowToast.getTextOfLatestToast());
            assertEquals("Café", db.productHelper.get("3760000000017", false).getName());
            Note sent = db.noteHelper.get(note.getId(), false);
            assertEquals((long) Note.SYNCHRONIZED, sent.getLevel());
            assertEquals(1, sent.getCloudId()); // the first ticket that the server keeps
            assertTrue(db.paymentHelper.get(2).isEmpty());
            assertTrue(db.totalPeriodHelper.get(false, null, null).isEmpty());
        }
    }
}
