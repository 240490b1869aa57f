package com.evvador.activities.datas;

import static com.evvador.activities.datas.Clients.api;
import static com.evvador.activities.datas.Clients.names;
import static com.evvador.activities.datas.Clients.row;
import static com.evvador.activities.datas.Clients.scan;
import static com.evvador.activities.datas.Clients.type;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.SearchView;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.ContextClientActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Collections;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    @Test
    public void clientsAreBrowsedByKindSearchedSynchronisedWithTheirGroupsAndDeletedOnTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Clients.open(shop);
            until(host, () -> names(host, 0).size() == 1);
            assertEquals(Collections.singletonList("Durand Camille"), names(host, 0));
            assertEquals(Collections.emptyList(), names(host, 1));

            // Added in the back office meanwhile, then fetched by the screen's synchronisation.
            api("action", "add", "type", "groups", "name", "VIP", "discount", "10");
            api("action", "add", "type", "clients", "category", "2", "society", "Boulangerie Dupain", "postal", "75003");
            api("action", "add", "type", "clients", "category", "1", "firstname", "Paul", "lastname", "Petit", "postal", "75004");
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_synchronize));
            until(host, () -> names(host, 1).size() == 1);
            assertEquals(Arrays.asList("Durand Camille", "Petit Paul"), names(host, 0));
            assertEquals(Collections.singletonList("Boulangerie Dupain"), names(host, 1));
            assertEquals("VIP", AppSingleton.getInstance().database.clientGroupHelper.get().get(1).getName());

            SearchView search = (SearchView) shadowOf(host.current()).getOptionsMenu().findItem(R.id.menu_search).getActionView();
            search.setQuery("pet", false);
            until(host, () -> names(host, 0).size() == 1);
            assertEquals(Collections.singletonList("Petit Paul"), names(host, 0));
            search.setQuery("", false);
            host.follow(1);

            // A long press deletes on the server, then here: the list shows what is left, once.
            row(host, "Durand Camille").performLongClick();
            Host.dialog().findViewById(R.id.positive).performClick();
            until(host, () -> names(host, 0).size() == 1);
            assertEquals(Collections.singletonList("Petit Paul"), names(host, 0));
            assertNull(AppSingleton.getInstance().database.clientHelper.getByCloudID(1));
            assertFalse(api("action", "get", "type", "clients").toString().contains("Durand"));
        }
    }

    @Test
    public void aClientIsPickedForTheNoteByATapOrItsCardAndAnUnknownCardMakesANewClient() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivityTest.openService(host);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            host.follow(2);
            ContextClientActivity note = (ContextClientActivity) host.current();

            note.onOptionsItemSelected(new RoboMenuItem(R.id.menu_client_order));
            host.follow(1);
            row(host, "Durand Camille").performClick();
            host.follow(1);
            assertEquals(note, host.current());
            assertEquals("CLI0001", note.getTicket().getClient().getReference());

            // An unknown card opens a new client with it as reference; once saved it is the note's.
            changeClient(host, note);
            scan(host, "2000000017");
            assertEquals("2000000017", ((TextView) host.current().findViewById(R.id.input_reference)).getText().toString());
            type(host, R.id.input_lastname, "Roux");
            type(host, R.id.input_firstname, "Ana");
            type(host, R.id.input_postal_code, "69001");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> host.current() == note);
            assertEquals("Roux Ana", note.getTicket().getClient().toString());
            assertTrue(api("action", "get", "type", "clients").toString().contains("2000000017"));

            // A known card picks its client.
            changeClient(host, note);
            scan(host, "CLI0001");
            assertEquals(note, host.current());
            assertEquals("Durand Camille", note.getTicket().getClient().toString());

            // An unknown code on the note, given to a client chosen in the list: the client is
            // edited with it, saved on the server, then set on the note.
            scan(host, "3000000016");
            ((AlertDialog) Host.dialog()).getListView().performItemClick(null, 3, 3);
            host.follow(1);
            Activity clients = host.current();
            row(host, "Roux Ana").performClick();
            assertFalse(clients.isFinishing()); // it waits for the edit
            until(host, () -> host.current() == note);
            assertEquals("3000000016", note.getTicket().getClient().getReference());
            assertEquals("Roux Ana", AppSingleton.getInstance().database.clientHelper.getReference("3000000016").toString());

            // Without the server, a new client made from the note is kept here only.
            System.setProperty(MyHttpConnection.SERVER_PROPERTY, "http://127.0.0.1:1");
            scan(host, "4000000015");
            ((AlertDialog) Host.dialog()).getListView().performItemClick(null, 2, 2);
            host.follow(1);
            type(host, R.id.input_lastname, "Blanc");
            type(host, R.id.input_firstname, "Eve");
            type(host, R.id.input_postal_code, "13001");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> host.current() == note);
            assertEquals("Blanc Eve", note.getTicket().getClient().toString());
            assertEquals("4000000015", note.getTicket().getClient().getReference());
            assertTrue(note.getTicket().getClient().getCloudId() <= 0);
        }
    }

    private static void changeClient(Host host, Activity note) throws Exception {
        note.onOptionsItemSelected(new RoboMenuItem(R.id.menu_client_order));
        ((AlertDialog) Host.dialog()).getListView().performItemClick(null, 1, 1);
        host.follow(1);
    }

    @Test
    public void theAccountsBalanceIsPrintedAtADateAndNotWhenTheServerIsAway() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shop.loginBehindLicence();
            // A sale of 12.50 put on Camille's credit, uploaded by another till of the shop.
            api("action", "add", "type", "notes", "notes", new JSONObject().put("date", Tools.today() + " 12:00:00").put("client_id", 1)
                    .put("r_invoice", "F-00000042").put("total_ttc", 12.5)
                    .put("payments", new JSONArray().put(new JSONObject().put("payment_mean", MovementConstant.CREDIT_CLIENT.getId()).put("total", 12.5))).toString());
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            LocalPreferenceManager.getInstance(host.current()).putBoolean("enable_payment_" + MovementConstant.CREDIT_CLIENT.getId(), true);
            Host.dialog().dismiss();
            ((com.evvador.activities.HomeActivity) host.current()).lClients(null);
            host.follow(1);

            host.current().findViewById(R.id.creditBtn).performClick();
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(1);
            assertTrue(printer.text(), printer.await("Durand Camille", 5000));
            assertTrue(printer.text(), printer.text().contains("Total -12.50"));

            printer.clear();
            System.setProperty(MyHttpConnection.SERVER_PROPERTY, "http://127.0.0.1:1");
            host.current().findViewById(R.id.creditBtn).performClick();
            Host.dialog().findViewById(R.id.positive).performClick();
            until(host, () -> host.texts().contains(host.current().getString(R.string.error_internet_ok)));
            assertTrue(host.texts().contains(host.current().getString(R.string.error_internet_ok)));
            Thread.sleep(500);
            assertEquals("", printer.text());
        }
    }
}
