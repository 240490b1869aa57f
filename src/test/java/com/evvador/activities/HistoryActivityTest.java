package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.find;
import static com.evvador.activities.HomeActivityTest.home;
import static com.evvador.activities.HomeActivityTest.openService;
import static com.evvador.activities.HomeActivityTest.sell;
import static com.evvador.activities.HomeActivityTest.showing;
import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.tap;
import static com.evvador.activities.HomeActivityTest.texts;
import static com.evvador.activities.HomeActivityTest.traced;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.Tiles;
import com.evvador.asynctask.SendMailTask;
import com.evvador.database.DuplicataHelper;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.JustificatifDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.TicketDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import printer.NetworkPrinter;

/** Jobs of the ticket history (Home's history entry) and of a note's options, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryActivityTest.LoadedPages.class)
public class HistoryActivityTest {

    @Test
    public void listsTheTicketsOfAnHourOpensOneAndReprintsItsTicketKitchenTicketAndJustificatifs() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Clients.backOffice("add", "products", "name_l_pro", "Brioche", "name_a_pro", "BRIOCHE", "form_r_pro", "2",
                    "form_sm_pro[0]", "1", "form_tc_pro[0]", "1", "form_price_pro[0]", "3.3");
            Host host = home(shop);
            Printers.use(printer, DevicePrinter.DeviceType.Ticket, DevicePrinter.DeviceType.Prepare);
            openService(host);
            sell(host, "CAFE", "CROQUE");
            history(host);
            int hour = Integer.parseInt(db().noteHelper.get(1, false).getDate().substring(11, 13));
            assertEquals(1, slot(host, 0)); // the whole day
            assertEquals(1, slot(host, hour + 1));
            assertEquals(0, slot(host, (hour + 1) % 24 + 1));
            assertEquals(View.VISIBLE, host.current().findViewById(R.id.emptyView).getVisibility());
            // the day before (filter menu): no ticket, then back to today
            slot(host, 0);
            for (int day : new int[]{-1, 0}) {
                host.current().onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
                Calendar date = Calendar.getInstance();
                date.add(Calendar.DAY_OF_MONTH, day);
                DatePickerDialog picker = shown(DatePickerDialog.class);
                picker.getDatePicker().get().getCaldroidListener().onSelectDate(date.getTime(), null);
                picker.findViewById(R.id.positive).performClick();
                Tiles.settle(host);
                assertEquals(day + 1, ((ListView) host.current().findViewById(R.id.listView)).getCount());
            }

            ListView list = host.current().findViewById(R.id.listView);
            list.performItemClick(row(host, "1-T00000001"), 0, 0);
            List<String> ticket = texts(shown(TicketDialog.class).getWindow().getDecorView());
            assertTrue(ticket.toString(), ticket.contains("Ticket 1-T00000001") && ticket.contains("ESPÈCES : 8.00€") && ticket.contains("1.50/1.50"));
            Host.dialog().dismiss();

            // the first print is the original, the next one a signed duplicate
            print(host, "1-T00000001", "Ticket");
            assertTrue(printer.await("Ticket 1-T00000001", 5000));
            assertFalse(printer.text().contains("DUPLICATA"));
            printer.clear();
            print(host, "1-T00000001", "Ticket");
            assertTrue(printer.await("DUPLICATA 1", 5000));
            List<DuplicataHelper.DuplicataCursor> duplicates = db().duplicataHelper.getCursor(db().noteHelper.get(1, false).serviceDate);
            assertEquals(1, duplicates.size());
            assertEquals("1-T00000001", duplicates.get(0).nDocument);
            assertFalse(duplicates.get(0).signature.isEmpty());
            printer.clear();
            print(host, "1-T00000001", "Ticket de préparation");
            assertTrue(printer.await("1 CROQUE", 5000));
            assertTrue(printer.text().contains("A PREPARER"));

            // two parts of 4.00, after three parts of 2.67 that would come to more than the note
            printer.clear();
            print(host, "1-T00000001", "Justificatif");
            JustificatifDialog parts = shown(JustificatifDialog.class);
            parts.findViewById(R.id.moreBtn).performClick();
            parts.findViewById(R.id.moreBtn).performClick();
            parts.findViewById(R.id.positive).performClick();
            host.follow(1);
            assertTrue(parts.isShowing());
            parts.findViewById(R.id.lessBtn).performClick();
            parts.findViewById(R.id.positive).performClick();
            assertTrue(printer.await("ne peut servir de ticket", 5000));
            until(host, () -> printer.text().split("Total 4.00EUR", -1).length - 1 >= 2);
            assertEquals(2, printer.text().split("Total 4.00EUR", -1).length - 1);

            // a ticket of 3.30 in three parts of 1.10 (3 x 1.10 is 3.3000000000000003 in doubles)
            host.current().onBackPressed();
            host.follow(1);
            sell(host, "BRIOCHE");
            history(host);
            printer.clear();
            print(host, "1-T00000002", "Justificatif");
            parts = shown(JustificatifDialog.class);
            parts.findViewById(R.id.moreBtn).performClick();
            parts.findViewById(R.id.moreBtn).performClick();
            parts.findViewById(R.id.positive).performClick();
            until(host, () -> printer.text().split("Total 1.10EUR", -1).length - 1 >= 3);
            assertEquals(3, printer.text().split("Total 1.10EUR", -1).length - 1);
        }
    }

    @Test
    public void reprintsAnInvoiceOpensItsA4PageMailsItAndEditsIt() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = home(shop);
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            openService(host);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            showing(host, TakeNoteActivity.class, "CAFE");
            tap(host.current(), "CAFE");
            Till.scan(host, "CLI0001"); // the client's card
            tap(host.current(), "ESPÈCES");
            host.follow(2);
            Note invoice = uploaded(host, 1);
            history(host);

            print(host, "1-F00000001", "Facture");
            assertTrue(printer.await("Facture 1-F00000001", 5000));
            assertTrue(printer.text().contains("Durand Camille"));
            assertFalse(printer.text().contains("DUPLICATA"));
            print(host, "1-F00000001", "Facture");
            assertTrue(printer.await("DUPLICATA 1", 5000));

            LoadedPages.views.clear();
            print(host, "1-F00000001", "Imprimer en A4");
            ShadowWebView page = Shadow.extract(LoadedPages.views.get(LoadedPages.views.size() - 1));
            assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(shop.server.getUrl() + "/ma/facture.php"));
            try (Scanner html = new Scanner(new URL(page.getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A")) {
                assertTrue(html.next().contains("1-F00000001"));
            }
            page.performSuccessfulPageLoadClientCallbacks(); // handed to the print framework

            // mail is not in the basic offer; behind that check, the back office takes the request
            options(host, "1-F00000001", "Envoyer par e-mail");
            shown(LicenceRestrictedDialog.class).dismiss();
            new SendMailTask(host.current(), invoice.getCloudId(), "camille@client.example").execute();
            Tiles.settle(host);
            assertEquals("The ticket will be mailed to camille@client.example", ShadowToast.getTextOfLatestToast());

            options(host, "1-F00000001", "Modifier");
            host.follow(1);
            assertEquals(MovementActivity.class, host.current().getClass());
            assertEquals(1, host.current().getIntent().getLongExtra("NOTE", 0));
            assertEquals(1, host.current().getIntent().getIntExtra("EDIT_MODE", 0));
        }
    }

    @Test
    public void aWaiterReversesASalePaidWithAVoucherWithAManagerAndAReason() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            long waiters = Clients.backOffice("add", "profiles", "profile_name", "Serveur", "ask_password", "0",
                    "profile_permission[0]", "5", "profile_permission[1]", "12");
            Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Petit", "password", "2222", "profile", String.valueOf(waiters));
            Host host = shop.loginBehindLicence();
            Till.chooseOperator(host, "Sam Petit");
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            openService(host);
            // 8.00 paid with a voucher of 25, as the sync stores it: a new one of 17 is printed
            db().assetHelper.insertAll(new JSONArray("[{reference:'V25',expiration:'2099-12-31',totalTTC:25,point_of_sale:1,privacy:0,used:0}]"));
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            showing(host, TakeNoteActivity.class, "CAFE");
            tap(host.current(), "CAFE");
            tap(host.current(), "CROQUE");
            host.current().findViewById(R.id.chargeBtn).performClick();
            host.follow(2);
            MovementActivity payment = (MovementActivity) host.current();
            Till.scan(host, "V25");
            shown(LicenceRestrictedDialog.class).dismiss(); // vouchers are not in the basic offer
            payment._addMovementToList(new Movement(1, 1, MovementConstant.ASSET, 25, Tools.now(), ServiceManager.getInstance().getCurrent().getDate(), "V25",
                    UserLogManager.getInstance().getLog().getId()));
            host.follow(2);
            shown(OverPaymentDialog.class).findViewById(R.id.validButton).performClick();
            host.follow(2);
            assertTrue(printer.await("17.00EUR", 5000));
            uploaded(host, 1);

            history(host);
            printer.clear();
            print(host, "1-T00000001", "Avoir");
            assertTrue(printer.await("17.00EUR", 5000));

            options(host, "1-T00000001", "Annulation");
            Till.enter(host, Host.dialog(), R.id.logPassword, "1234"); // permission 9: the manager
            Till.enter(host, Host.dialog(), R.id.editText1, " ");
            assertTrue(Host.dialog().isShowing()); // a reason is required
            printer.clear();
            Till.enter(host, Host.dialog(), R.id.editText1, "erreur de caisse");
            assertEquals("Annulation effectuée", ShadowToast.getTextOfLatestToast());
            assertTrue(printer.await("Annule la facture 1", 5000));
            assertTrue(printer.text().contains("Total -8.00EUR"));
            assertTrue(traced(host.current(), 190));

            Note original = db().noteHelper.get(1, true), reversal = uploaded(host, 2);
            assertTrue(original.isReverse());
            assertEquals(2, original.getReversalInvoiceId());
            assertEquals(1, reversal.getReversalInvoiceId());
            assertEquals("Annulation", reversal.getTypeOperation());
            assertEquals("erreur de caisse", reversal.getComment());
            assertEquals(-8.0, reversal.totalTTC, 0.001);
            assertEquals(-8.0, reversal.getPayments().getTotal(), 0.001);
            assertFalse(db().assetHelper.getAsset("V25").isUsed());
            // both are listed, and neither can be reversed again
            row(host, "1-T00000002");
            row(host, "1-T00000001").findViewById(R.id.adapter_note_list).performClick();
            host.follow(1);
            assertNull(Host.dialog());
        }
    }

    @Test
    public void homesOpenNotesPrintAsANoteOrAreDeletedWithAKitchenCancellation() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            Printers.use(printer, DevicePrinter.DeviceType.Ticket, DevicePrinter.DeviceType.Prepare);
            openService(host);
            for (String product : new String[]{"CROQUE", "CAFE"}) {
                home.findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
                showing(host, TakeNoteActivity.class, product);
                tap(host.current(), product);
                if (product.equals("CROQUE")) { // sent to the kitchen
                    host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_print_prepare));
                    assertTrue(printer.await("1 CROQUE", 5000));
                }
                tap(host.current(), "Enregistrer");
                host.follow(2);
            }
            ViewPager pager = home.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            host.follow(1);

            printer.clear();
            print(host, "1-N00000002", "Note");
            assertTrue(printer.await("Note 1-N00000002", 5000));
            assertTrue(printer.text().contains("Ceci n'est pas un ticket de caisse"));
            assertEquals(Note.PAYABLE, db().noteHelper.get(2, false).getLevel());

            printer.clear();
            options(host, "1-N00000001", "Supprimer");
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(1);
            assertTrue(printer.await("*** ANNULATION ***", 5000));
            assertTrue(printer.text().contains("1 CROQUE"));
            assertNull(db().noteHelper.get(1, false));
        }
    }

    // ---- helpers ----

    /** Records each WebView that loads a page, such as the off-screen one of the A4 print. */
    @Implements(WebView.class)
    public static class LoadedPages extends ShadowWebView {
        static final List<WebView> views = new ArrayList<>();
        @RealObject
        WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            views.add(real);
        }
    }

    private static _MainDatabaseHelper db() {
        return AppSingleton.getInstance().database;
    }

    /** Home's history entry. */
    private static void history(Host host) throws Exception {
        ((HomeActivity) host.current()).lHistory();
        Tiles.settle(host);
        assertEquals(HistoryActivity.class, host.current().getClass());
    }

    /** Chooses a slot of the hour list; returns the number of tickets listed. */
    private static int slot(Host host, int position) throws Exception {
        ListView hours = host.current().findViewById(R.id.hourListView);
        hours.performItemClick(null, position, position);
        Tiles.settle(host);
        return ((ListView) host.current().findViewById(R.id.listView)).getCount();
    }

    /** The list row that shows the note's reference, once its list has loaded it. */
    private static View row(Host host, String reference) throws Exception {
        until(host, () -> find(host.current().getWindow().getDecorView(), reference) != null);
        View view = find(host.current().getWindow().getDecorView(), reference);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The note's print button, then the option. */
    private static void print(Host host, String reference, String option) throws Exception {
        row(host, reference).findViewById(R.id.adapter_note_print).performClick();
        host.follow(1);
        Till.tap(host, Host.dialog().getWindow().getDecorView(), option);
    }

    /** The note's options button, then the option. */
    private static void options(Host host, String reference, String option) throws Exception {
        row(host, reference).findViewById(R.id.adapter_note_list).performClick();
        host.follow(1);
        Till.tap(host, Host.dialog().getWindow().getDecorView(), option);
    }

    /** The note once the sync has sent it to the back office. */
    private static Note uploaded(Host host, long id) throws Exception {
        for (int i = 0; i < 40 && db().noteHelper.get(id, false).getCloudId() <= 0; i++) {
            host.follow(0.5);
        }
        Note note = db().noteHelper.get(id, true);
        assertTrue(note.getCloudId() > 0);
        return note;
    }
}
