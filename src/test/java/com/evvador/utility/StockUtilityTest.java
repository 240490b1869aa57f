package com.evvador.utility;

import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.tap;
import static com.evvador.activities.HomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.EditStockActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.activities.datas.Clients;
import com.evvador.database.StockModelHelper;
import com.evvador.dialogs.ChooseLogDialog;
import com.evvador.dialogs.LoadStockDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.StateStockDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printer.NetworkPrinter;

/** Stock from Home's stock menu (StockUtility), reached behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class StockUtilityTest {

    private static final int STATE = 0, LOAD = 1, INPUT = 2, OUTPUT = 3;

    @Test
    public void aNewStockIsSavedAsAModelAndItsStateIsPrintedOrFilteredToAlerts() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            // a second operator, Sam (password 5678), whose profile lacks permission 21
            long profile = Clients.backOffice("add", "profiles", "profile_name", "Serveur", "ask_password", "1", "profile_permission[0]", "5");
            Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Petit", "password", "5678", "profile", String.valueOf(profile));
            Host host = HomeActivityTest.home(shop);
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            newStock(host, "Semaine", "CAFE", "10", "CROQUE", "0");
            assertEquals("Semaine", stock().get(false).get(0).getName());

            host.current().findViewById(R.id.button_log).performClick();
            ((ListView) shown(ChooseLogDialog.class).findViewById(R.id.logListView)).performItemClick(null, 1, 1);
            ((EditText) shown(LogDialog.class).findViewById(R.id.logPassword)).setText("5678");
            menu(host, STATE);
            ((EditText) shown(LogDialog.class).findViewById(R.id.logPassword)).setText("1234"); // Alex holds it
            StateStockDialog state = shown(StateStockDialog.class);
            assertEquals(Arrays.asList("CAFE", "10", "0", "0", "0", "10"), row(state, 0)); // initial, in, out, sold, left
            state.findViewById(R.id.positive).performClick();
            assertTrue(printer.await("     10       0       0       0      10", 5000));
            // only what is at or under its minimum (0 for both): the choice is kept for next time
            ((CheckBox) state.findViewById(R.id.displayAlertStock)).setChecked(true);
            assertEquals(1, ((ListView) state.findViewById(R.id.listView)).getAdapter().getCount());
            assertEquals("CROQUE", row(state, 0).get(0));
            assertTrue(StockUtility.isStateOnlyMinimum(host.current()));
        }
    }

    @Test
    public void inputAndOutputChangeTheCurrentStockAndALoadedModelStartsItAgain() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = HomeActivityTest.home(shop);
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            newStock(host, "Semaine", "CAFE", "10", "CROQUE", "5");

            menu(host, INPUT);
            lines(host, "CAFE", "4");
            host.current().findViewById(R.id.chargeBtn).performClick(); // validate and print the state
            host.follow(1);
            assertTrue(printer.await("     10       4       0       0      14", 5000));
            menu(host, OUTPUT);
            lines(host, "CROQUE", "2");
            host.current().findViewById(R.id.memorizeBtn).performClick();
            host.follow(1);
            assertEquals(Arrays.asList("CROQUE", "3", "5", "0", "2", "0"), Arrays.asList(stock().getCurrent(false).get(1)));

            // the model "Semaine" loaded again replaces the current stock with its quantities
            menu(host, LOAD);
            LoadStockDialog load = shown(LoadStockDialog.class);
            assertEquals("Semaine", ((Spinner) load.findViewById(R.id.spinnerModels)).getSelectedItem().toString());
            load.findViewById(R.id.btnLoadModel).performClick();
            host.follow(1);
            assertEquals(Arrays.asList("10 CAFE", "5 CROQUE"), lines((EditStockActivity) host.current()));
            host.current().findViewById(R.id.memorizeBtn).performClick();
            host.follow(1);
            assertEquals(Arrays.asList("CAFE", "10", "10", "0", "0", "0"), Arrays.asList(stock().getCurrent(false).get(0)));
            assertEquals(1, stock().get(false).size());
        }
    }

    @Test
    public void theStockThatTheGridShowsLeavesOutOpenNotesButTheBasicLicenceHidesIt() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            newStock(host, "Semaine", "CAFE", "10");
            HomeActivityTest.openService(host);
            // a note left open with 2 CAFE, then a second note on the grid
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            HomeActivityTest.showing(host, TakeNoteActivity.class, "CAFE");
            tap(host.current(), "CAFE");
            tap(host.current(), "CAFE");
            tap(host.current(), "Enregistrer");
            for (int i = 0; i < 20 && !(host.current() instanceof HomeActivity); i++) {
                host.follow(0.5);
            }
            // the stock setting on, as a premium settings screen leaves it
            LocalPreferenceManager.getInstance(host.current()).putBoolean("stock_gestion", true);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            HomeActivityTest.showing(host, TakeNoteActivity.class, "CAFE");
            TakeNoteActivity note = (TakeNoteActivity) host.current();

            assertEquals(8, stock().getStockForProduct(1, -99).getQuantity(), 0.001);
            assertEquals(10, stock().getStockForProduct(1, 1).getQuantity(), 0.001); // the open note itself
            assertEquals(Arrays.asList("CAFE", "8", "10", "0", "0", "2"), Arrays.asList(stock().getCurrent(false).get(0)));
            // the badge with that figure stays off: the basic licence has no stock management
            View tile = (View) HomeActivityTest.find(note.getWindow().getDecorView(), "CAFE").getParent().getParent();
            assertEquals(View.GONE, tile.findViewById(R.id.adapter_product_stock).getVisibility());
        }
    }

    private static StockModelHelper stock() {
        return AppSingleton.getInstance().database.stockModelHelper;
    }

    /** Home's stock entry: with no current stock, the model choice; else the menu and its entry. */
    private static void menu(Host host, int entry) throws Exception {
        ((HomeActivity) host.current()).lStock(null);
        host.follow(0.5);
        ((AlertDialog) Host.dialog()).getListView().performItemClick(null, entry, entry);
        host.follow(1);
    }

    /** A new stock from Home's entry with the products and quantities, saved as the model of the given name. */
    private static void newStock(Host host, String model, String... lines) throws Exception {
        ((HomeActivity) host.current()).lStock(null);
        host.follow(0.5);
        shown(LoadStockDialog.class).findViewById(R.id.btnNewModel).performClick();
        host.follow(1);
        lines(host, lines);
        host.current().findViewById(R.id.memorizeBtn).performClick();
        Host.dialog().findViewById(R.id.positive).performClick(); // save it as a model
        prompt(model);
        host.follow(1);
    }

    /** Taps each product on the grid, once the grid shows it, and answers the quantity prompt. */
    private static void lines(Host host, String... lines) throws Exception {
        Clients.until(host, () -> HomeActivityTest.find(host.current().findViewById(R.id.recycler_view), lines[0]) != null);
        for (int i = 0; i < lines.length; i += 2) {
            tap(host.current(), lines[i]);
            prompt(lines[i + 1]);
        }
        host.follow(0.5);
    }

    private static List<String> lines(EditStockActivity screen) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < screen.orderAdapter.getCount(); i++) {
            List<String> texts = texts(screen.orderAdapter.getView(i, null, screen.listOrderItems));
            lines.add(texts.get(0) + " " + texts.get(1));
        }
        return lines;
    }

    private static void prompt(String text) {
        PromptDialog prompt = shown(PromptDialog.class);
        ((EditText) prompt.findViewById(R.id.editText1)).setText(text);
        prompt.findViewById(R.id.positive).performClick();
    }

    private static List<String> row(StateStockDialog state, int position) {
        ListView list = state.findViewById(R.id.listView);
        return texts(list.getAdapter().getView(position, null, list));
    }
}
