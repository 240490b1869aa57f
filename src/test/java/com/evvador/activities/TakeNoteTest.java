package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.dialogs.AskPriceDialog;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.OptionsDialog;
import com.evvador.dialogs.ProductCommentDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.productoptions.ChooseMenuTabletDialog;
import com.evvador.dialogs.productoptions.ChooseOptionDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class TakeNoteTest {

    @Test
    public void takesANoteFromTheGridTheScannerAndTheKeyboardThenSavesItWithItsKitchenTicket() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter kitchen = NetworkPrinter.start()) {
            Host host = Till.openNote(shop, "Alex Martin");
            Printers.use(kitchen, DevicePrinter.DeviceType.Prepare);
            LocalPreferenceManager.getInstance(host.current()).putBoolean("preference_print_auto_prepare", true);
            LocalPreferenceManager.getInstance(host.current()).putString("preference_nb_print_prepare", "2");
            TakeNoteActivity screen = (TakeNoteActivity) host.current();

            Till.tap(host, screen.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, screen.findViewById(R.id.recycler_view), "THE");
            Dialog options = Host.dialog(ChooseOptionDialog.class);
            Till.tap(host, options.getWindow().getDecorView(), "CITRON");
            options.findViewById(R.id.positive).performClick();
            Till.scan(host, "3760000000017");
            screen.onOptionsItemSelected(R.id.menu_barcode);
            host.follow(1);
            Till.enter(host, Host.dialog(PromptDialog.class), R.id.editText1, "3760000000017");
            screen.findViewById(R.id.memorizeBtn).performClick();
            host.follow(2);

            Note saved = AppSingleton.getInstance().database.noteHelper.get(screen.getTicket().getId(), true);
            assertEquals(Note.ONGOING, saved.getLevel());
            assertEquals(3, saved.getDetails().get(0).getQuantity());
            assertEquals("CITRON", saved.getDetails().get(1).getAttributes().get(0).getOrderable().getShortName());
            assertEquals(7.30, saved.getTotalTTC(), 0.001);
            assertTrue(kitchen.await("CITRON", 5000));
            Clients.until(host, () -> kitchen.text().split("3 CAFE", -1).length - 1 >= 2);
            String ticket = kitchen.text();
            assertEquals("two copies", 2, ticket.split("3 CAFE", -1).length - 1);
            assertTrue(ticket, ticket.contains("1 THE"));
            assertEquals(HomeActivity.class, host.current().getClass());
        }
    }

    @Test
    public void weighsPricesAndComposesAMenu() throws Exception {
        try (Shop shop = Shop.open()) {
            long cheese = Clients.backOffice("add", "rubrics", "name_ru", "Fromagerie", "name_a_ru", "FROMAGERIE", "tva_ru", "1", "decimals", "3", "hexadecimal", "#FF9800", "archive", "0");
            Clients.backOffice("add", "products", "name_l_pro", "Comté", "name_a_pro", "COMTE", "form_r_pro", String.valueOf(cheese), "account_id", "123",
                    "form_sm_pro[0]", "1", "form_tc_pro[0]", "1", "form_price_pro[0]", "20");
            Clients.backOffice("add", "products", "name_l_pro", "Vrac", "name_a_pro", "VRAC", "form_r_pro", String.valueOf(cheese), "free_price", "1",
                    "form_sm_pro[0]", "1", "form_tc_pro[0]", "1", "form_price_pro[0]", "0");
            Clients.backOffice("add", "products", "name_l_pro", "Divers", "name_a_pro", "DIVERS", "form_r_pro", "2", "free_price", "1",
                    "form_sm_pro[0]", "1", "form_tc_pro[0]", "1", "form_price_pro[0]", "0");
            Clients.backOffice("add", "products", "name_l_pro", "Formule midi", "name_a_pro", "FORMULE", "form_r_pro", "2", "form_sm_pro[0]", "1", "form_tc_pro[0]", "1", "form_price_pro[0]", "12",
                    "section_name[0]", "Plat", "section_quantity[0]", "1", "section_compulsory[0]", "1", "section_products[0]", "3;0",
                    "section_name[1]", "Boisson", "section_quantity[1]", "1", "section_compulsory[1]", "0", "section_products[1]", "1;0,2;1");
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity screen = (TakeNoteActivity) host.current();
            View grid = screen.findViewById(R.id.recycler_view);

            Till.tap(host, grid, "COMTE"); // sold by weight: its quantity is asked
            Till.enter(host, Host.dialog(PromptDialog.class), R.id.editText1, "0.250");
            Till.tap(host, grid, "DIVERS"); // free price, typed on the price keypad
            AskPriceDialog price = Host.dialog(AskPriceDialog.class);
            KeyboardView.OnKeyboardActionListener keypad = ReflectionHelpers.callInstanceMethod(price.findViewById(R.id.MyKeyboardView), "getOnKeyboardActionListener");
            for (int key : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
                keypad.onRelease(key);
            }
            price.findViewById(R.id.positive).performClick();
            Till.tap(host, grid, "FORMULE");
            ChooseMenuTabletDialog menu = Host.dialog(ChooseMenuTabletDialog.class);
            menu.findViewById(R.id.positive).performClick();
            assertEquals("Plat / choix obligatoire", ShadowToast.getTextOfLatestToast());
            Till.tap(host, menu.findViewById(R.id.listViewMenuProducts), "CROQUE");
            menu.findViewById(R.id.positive).performClick();
            Till.tap(host, grid, "VRAC"); // by weight at free prices: one weight, two prices
            Till.enter(host, Host.dialog(PromptDialog.class), R.id.editText1, "0.5");
            price = Host.dialog(AskPriceDialog.class);
            keypad = ReflectionHelpers.callInstanceMethod(price.findViewById(R.id.MyKeyboardView), "getOnKeyboardActionListener");
            for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_3}) {
                keypad.onRelease(key);
            }
            price.findViewById(R.id.positive).performClick();
            Till.scan(host, "2000123005000"); // scale label: account 123, 5.00 EUR
            Till.scan(host, "000600120123000300002000"); // QR scale label: 6.00 EUR for 300 g at 20.00 EUR/kg

            List<OrderDetail> lines = screen.getTicket().getDetails();
            assertEquals(6, lines.size());
            assertEquals(2, lines.get(0).getQuantity()); // 250 g typed, then a 250 g label
            assertEquals(0.25, lines.get(0).getQuantityDecimal(), 0.0001);
            assertEquals(4.5, lines.get(1).getOrderable().getPriceInPoints(), 0.001);
            assertEquals("CROQUE", lines.get(2).getAttributes().get(0).getOrderable().getShortName());
            assertEquals(2, lines.get(3).getOrderable().getPriceInPoints(), 0.001);
            assertEquals(3, lines.get(4).getOrderable().getPriceInPoints(), 0.001);
            assertEquals(0.3, lines.get(5).getQuantityDecimal(), 0.0001);
            assertEquals(10 + 4.5 + 12 + 2.5 + 6, screen.getTicket().getTotalTTC(), 0.001);

            Till.scan(host, "000330120123000003000110"); // QR scale label: 3.30 EUR for 3 at 1.10 EUR each
            OrderDetail units = screen.getTicket().getDetails().get(6);
            assertEquals(3, units.getQuantity());
            assertEquals(1, units.getQuantityDecimal(), 0.0001);
            assertEquals(10 + 4.5 + 12 + 2.5 + 6 + 3.30, screen.getTicket().getTotalTTC(), 0.001);
        }
    }

    @Test
    public void editsLinesBySwipeOptionsAndDiscountsWithAManagerForWhatTheWaiterMayNotDo() throws Exception {
        try (Shop shop = Shop.open()) {
            long waiters = Clients.backOffice("add", "profiles", "profile_name", "Serveur", "ask_password", "0", "profile_permission[0]", "5");
            Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Petit", "password", "2222", "profile", String.valueOf(waiters));
            Host host = Till.openNote(shop, "Sam Petit");
            TakeNoteActivity screen = (TakeNoteActivity) host.current();
            ListView lines = screen.findViewById(R.id.list_order_items);
            Till.tap(host, screen.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, screen.findViewById(R.id.recycler_view), "CROQUE");
            Till.tap(host, screen.findViewById(R.id.recycler_view), "THE");
            Host.dialog(ChooseOptionDialog.class).findViewById(R.id.positive).performClick();
            host.follow(1);

            Till.swipe(host, lines, 0, true); // one more coffee
            Till.swipe(host, lines, 0, true);
            Till.swipe(host, lines, 0, false); // one less
            Till.tapLine(host, lines, 1, false);
            Till.enter(host, Host.dialog(OptionsDialog.class), R.id.editText1, "2"); // two croques
            Till.tapLine(host, lines, 0, false);
            Till.tap(host, Host.dialog(OptionsDialog.class).getWindow().getDecorView(), "Offrir");
            Till.enter(host, Host.dialog(LogDialog.class), R.id.logPassword, "1234"); // the manager offers it
            Till.tapLine(host, lines, 1, false);
            Till.tap(host, Host.dialog(OptionsDialog.class).getWindow().getDecorView(), "Commentaire");
            Till.enter(host, Host.dialog(ProductCommentDialog.class), R.id.editText1, "sans beurre");
            Till.tapLine(host, lines, 1, false);
            Till.tap(host, Host.dialog(OptionsDialog.class).getWindow().getDecorView(), "Remise");
            Till.enter(host, Host.dialog(LogDialog.class), R.id.logPassword, "1234");
            Till.enter(host, Host.dialog(), R.id.editText1, "50"); // on the line
            List<OrderDetail> details = screen.getTicket().getDetails();
            assertTrue(details.get(0).isFree());
            assertEquals(2, details.get(1).getQuantity());
            assertEquals("sans beurre", details.get(1).getComment());
            assertEquals(6.5 + 2.5, screen.getTicket().getTotalTTC(), 0.001);

            Till.tapLine(host, lines, 2, false);
            Till.tap(host, Host.dialog(OptionsDialog.class).getWindow().getDecorView(), "Remise");
            Till.enter(host, Host.dialog(LogDialog.class), R.id.logPassword, "1234");
            ((CheckBox) Host.dialog().findViewById(R.id.checkBox1)).setChecked(true);
            Till.enter(host, Host.dialog(), R.id.editText1, "10"); // on the whole note
            assertEquals((13 + 2.5) * 0.9, screen.getTicket().getTotalTTC(), 0.001);
            Till.tapLine(host, lines, 2, true); // the tea goes
            assertEquals(2, screen.getTicket().getDetails().size());
            assertEquals(13 * 0.9, screen.getTicket().getTotalTTC(), 0.001);
        }
    }
    @Test
    public void asksForTheMandatoryInformationLinksAClientThenBackSavesOrDiscards() throws Exception {
        try (Shop shop = Shop.open()) {
            Clients.backOffice("add", "infosNote", "i_name", "Nom", "i_numeric", "0", "i_average", "0", "archive", "0", "i_sm_id[0]", "1", "i_sm_compulsory[0]", "1");
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity first = (TakeNoteActivity) host.current();
            InfoNoteDialog info = Host.dialog(InfoNoteDialog.class); // opens by itself: "Nom" is mandatory
            info.findViewById(R.id.positive).performClick();
            assertTrue("refused without a name", info.isShowing());
            fill(info, "Nom", "Dupont");
            fill(info, "Table", "5");
            info.findViewById(R.id.positive).performClick();
            assertFalse(info.isShowing());
            Till.tap(host, first.findViewById(R.id.recycler_view), "CAFE");
            Till.scan(host, "CLI0001"); // the client's card
            first.onBackPressed();
            host.follow(1);
            Host.dialog(ConfirmDialog.class).findViewById(R.id.positive).performClick(); // "Enregistrer"
            host.follow(1);
            Note saved = AppSingleton.getInstance().database.noteHelper.get(first.getTicket().getId(), true);
            assertEquals(Note.ONGOING, saved.getLevel());
            assertEquals("Camille", saved.getClient().getFirstName());
            assertEquals("Dupont", saved.getInfoNotes().get(0).getValue());

            ViewGroup buttons = host.current().findViewById(R.id.smButtonsLayout);
            buttons.getChildAt(0).findViewById(R.id.btn).performClick(); // the next customer
            host.follow(1);
            TakeNoteActivity second = (TakeNoteActivity) host.current();
            info = Host.dialog(InfoNoteDialog.class);
            fill(info, "Nom", "Martin");
            fill(info, "Table", "5");
            info.findViewById(R.id.positive).performClick();
            host.follow(1);
            assertNotNull("table 5 is taken", Host.dialog(MyAlertDialog.class));
            Host.dialog(MyAlertDialog.class).dismiss();
            fill(info, "Table", "6");
            info.findViewById(R.id.positive).performClick();
            Till.tap(host, second.findViewById(R.id.recycler_view), "CROQUE");
            second.onBackPressed();
            host.follow(1);
            Host.dialog(ConfirmDialog.class).findViewById(R.id.negative).performClick(); // "Ne pas enregistrer"
            host.follow(1);
            assertNull(AppSingleton.getInstance().database.noteHelper.get(second.getTicket().getId(), false));
            assertEquals(HomeActivity.class, host.current().getClass());
        }
    }

    @Test
    public void removingALineSentToTheKitchenNeedsPermission19AndPrintsItsCancellation() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter kitchen = NetworkPrinter.start()) {
            long waiters = Clients.backOffice("add", "profiles", "profile_name", "Serveur", "ask_password", "0", "profile_permission[0]", "5");
            Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Petit", "password", "2222", "profile", String.valueOf(waiters));
            Host host = Till.openNote(shop, "Sam Petit");
            Printers.use(kitchen, DevicePrinter.DeviceType.Prepare);
            TakeNoteActivity screen = (TakeNoteActivity) host.current();
            Till.tap(host, screen.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, screen.findViewById(R.id.recycler_view), "CROQUE");
            screen.onOptionsItemSelected(R.id.menu_print_prepare); // saved and sent to the kitchen
            host.follow(1);
            assertTrue(kitchen.await("CROQUE", 5000));
            kitchen.clear();

            Till.tapLine(host, (ListView) screen.findViewById(R.id.list_order_items), 1, true);
            assertEquals(2, screen.getTicket().getDetails().size());
            Till.enter(host, Host.dialog(LogDialog.class), R.id.logPassword, "1234"); // the manager allows it
            assertEquals(1, screen.getTicket().getDetails().size());
            screen.onOptionsItemSelected(R.id.menu_print_prepare);
            host.follow(1);
            assertTrue(kitchen.await("ANNULATION", 5000));
            assertTrue(kitchen.await("1 CROQUE", 5000));
            assertFalse("only the cancelled line", kitchen.text().contains("1 CAFE"));
        }
    }

    private static void fill(Dialog info, String name, String value) {
        ViewGroup rows = info.findViewById(R.id.infoNoteLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.TextView)).getText().toString().equalsIgnoreCase(name)) {
                ((EditText) rows.getChildAt(i).findViewById(R.id.EditText)).setText(value);
            }
        }
    }
}
