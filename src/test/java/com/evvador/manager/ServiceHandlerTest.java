package com.evvador.manager;

import static com.evvador.activities.HomeActivityTest.home;
import static com.evvador.activities.HomeActivityTest.openService;
import static com.evvador.activities.HomeActivityTest.sell;
import static com.evvador.activities.HomeActivityTest.setting;
import static com.evvador.activities.HomeActivityTest.showing;
import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.tap;
import static com.evvador.activities.HomeActivityTest.texts;
import static com.evvador.activities.HomeActivityTest.traced;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Tiles;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Service;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.CheckCashFlowDialog;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.DialogCloseService;
import com.evvador.dialogs.ScEndOfDayDialog;
import com.evvador.dialogs.ServiceDialog;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import printer.NetworkPrinter;

/** Opening and closing services and days from Home's service button. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerTest {

    @Test
    public void openingAServiceProposesTheFundLeftByTheLastOne() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            setting(host, "preference_cashflow");
            _MainDatabaseHelper db = AppSingleton.getInstance().database;
            String today = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(Calendar.getInstance().getTime());

            host.current().findViewById(R.id.button_action_service).performClick();
            host.follow(31);
            ServiceDialog opening = shown(ServiceDialog.class);
            ((EditText) opening.findViewById(R.id.cashFlow_editText)).setText("50");
            opening.findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            assertEquals(50.0, db.serviceHelper.current().getCashFlowBegin(), 0);
            Movement regularisation = db.paymentHelper.get(2, today).getInputPayments().get(0);
            assertEquals("REGUL_SERVICE", regularisation.getComment());
            assertEquals(50.0, regularisation.getAmount(), 0);
            assertTrue(traced(host.current(), 3000));

            close(host, false);
            Service first = db.serviceHelper.last(null);
            assertFalse(first.isOpened());
            assertFalse(first.isEndOfDay());
            assertTrue(traced(host.current(), 3001));

            // the next service proposes the 50.00 left in the drawer, and takes it as it stands
            openService(host);
            Service second = db.serviceHelper.current();
            assertEquals(2, second.getNumber());
            assertEquals(50.0, second.getCashFlowBegin(), 0);
            assertEquals(1, db.paymentHelper.get(2, today).getInputPayments().size());
        }
    }

    @Test
    public void aServiceIsNotClosedWhileANoteIsOpen() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            openService(host);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            tap(showing(host, TakeNoteActivity.class, "CAFE"), "CAFE");
            host.current().findViewById(R.id.memorizeBtn).performClick(); // the note stays open
            host.follow(2);

            host.current().findViewById(R.id.button_action_service).performClick();
            host.follow(1);
            assertTrue(host.texts().toString(), host.texts().contains("Des notes de ce service sont encore ouvertes : clôturez-les avant de fermer le service."));
            assertTrue(AppSingleton.getInstance().database.serviceHelper.current().isOpened());
        }
    }

    @Test
    public void closingTheDayDepositsTheCheckedMeansArchivesAndReportsTheDay() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            setting(host, "preference_cashflow");
            _MainDatabaseHelper db = AppSingleton.getInstance().database;
            openService(host);
            sell(host, "CAFE", "CROQUE");
            String day = db.serviceHelper.current().getDate();

            home.findViewById(R.id.button_action_service).performClick();
            host.follow(1);
            CheckCashFlowDialog check = shown(CheckCashFlowDialog.class);
            LinearLayout means = check.findViewById(R.id.linearlayoutMovements);
            ((CheckBox) means.getChildAt(0).findViewById(R.id.checkBoxforAutomaticOutput)).setChecked(true); // ESPÈCES
            check.findViewById(R.id.positive).performClick();
            host.follow(1);
            shown(DialogCloseService.class).findViewById(R.id.neutral).performClick(); // the day
            host.follow(1);
            shown(ConfirmDialog.class).findViewById(R.id.positive).performClick();
            host.follow(31); // the basic licence waits 30 s
            until(host, () -> Host.dialog(ScEndOfDayDialog.class) != null);

            Movement deposit = db.paymentHelper.get(2, day).getOutputPayments().get(0);
            assertEquals("REMISE EN BANQUE AUTOMATIQUE", deposit.getComment());
            assertEquals(-8.0, deposit.getAmount(), 0);
            assertEquals(1, deposit.getBank());
            assertTrue(db.serviceHelper.last(null).isEndOfDay());
            TotalPeriod total = db.totalPeriodHelper.get(day);
            assertEquals(8.0, total.getTotal(), 0);
            String archive = db.archiveHelper.get(total.getIdArchive()).file;
            assertTrue(new File(home.getFilesDir(), archive).length() > 0);

            ScEndOfDayDialog report = shown(ScEndOfDayDialog.class);
            List<String> texts = texts(report.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("D-" + day));
            assertTrue(texts.contains("Total TTC : 8.00€"));
            report.findViewById(R.id.positive).performClick();
            assertTrue(printer.await("D-" + day, 5000));

            report.findViewById(R.id.negative).performClick(); // mail
            Intent chooser = null;
            for (int i = 0; i < 100 && chooser == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                chooser = shadowOf(home).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        }
    }

    @Test
    public void theFirstServiceOfAMonthClosesTheDayLeftOpenThenTotalsAndArchivesTheMonth() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            _MainDatabaseHelper db = AppSingleton.getInstance().database;
            // a service opened a month ago, its day never closed
            Calendar monthAgo = Calendar.getInstance();
            monthAgo.add(Calendar.MONTH, -1);
            String day = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(monthAgo.getTime());
            db.serviceHelper.insert(new Service(-99L, day, 1, day + " 09:00:00", true, 0.0, -99.0, false));

            close(host, true);
            until(host, () -> db.totalPeriodHelper.get(day) != null && db.archiveHelper.get(db.totalPeriodHelper.get(day).getIdArchive()) != null);
            assertNull(db.serviceHelper.current());
            assertNotNull(db.archiveHelper.get(db.totalPeriodHelper.get(day).getIdArchive()));

            openService(host);
            TotalPeriod month = null;
            for (TotalPeriod total : db.totalPeriodHelper.get(true, null, null)) {
                if (total.getPeriod().equals("M-" + day.substring(0, 7))) {
                    month = total;
                }
            }
            assertNotNull(month);
            String archive = db.archiveHelper.get(month.getIdArchive()).file;
            assertTrue(new File(host.current().getFilesDir(), archive).length() > 0);
            assertTrue(db.serviceHelper.current().isOpened());
        }
    }

    /** Closes the open service or its day from Home's button, checking no mean. */
    private static void close(Host host, boolean day) throws Exception {
        host.current().findViewById(R.id.button_action_service).performClick();
        host.follow(1);
        shown(CheckCashFlowDialog.class).findViewById(R.id.positive).performClick();
        host.follow(1);
        shown(DialogCloseService.class).findViewById(day ? R.id.neutral : R.id.btnCloseService).performClick();
        host.follow(1);
        shown(ConfirmDialog.class).findViewById(R.id.positive).performClick();
        host.follow(32);
    }
}
