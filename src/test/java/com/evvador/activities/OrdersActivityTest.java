package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.texts;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.Tiles;
import com.evvador.datas.MyPrinter;
import com.evvador.dialogs.FilterOrderDialog;
import com.evvador.dialogs.OrderConfigurationDialog;
import com.evvador.dialogs.OrderDialog;
import com.evvador.dialogs.OrderSavedDialog;
import com.evvador.dialogs.OrderScanDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._OrderSync;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;
import com.evvador.utility.CustomCaldroidFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import printer.NetworkPrinter;

/**
 * The orders of a day, kept on the back office, from behind two checks: the licence (refused by
 * the stand-in) and the account's order option (a subscription option it does not grant). Home's
 * orders entry stays shut without the option; the screen is started as that entry starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrdersActivityTest.PageShadow.class)
public class OrdersActivityTest {

    @Test
    public void theEntryNeedsTheOrderOptionThenTheDaysOrdersAreListedByDateFilterSearchAndScan() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            home.lOrders();
            host.follow(1);
            assertSame(home, host.current()); // the option is not granted: the entry does nothing
            assertFalse(LocalPreferenceManager.getInstance(home).getBoolean("order_gestion", false));

            OrdersActivity orders = open(host);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            newOrder(host, null, "CAFE");
            newOrder(host, tomorrow.getTime(), "CROQUE");
            assertEquals(List.of("CMD000001"), references(orders));
            assertEquals("1 Commande", orders.getSupportActionBar().getSubtitle());

            // the date button's picker: the next day
            orders.findViewById(R.id.dateFilter).performClick();
            host.follow(0.5);
            DatePickerDialog picker = (DatePickerDialog) orders.getFragmentManager().findFragmentByTag("Datepickerdialog");
            orders.onDateSet(picker, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            Tiles.settle(host);
            assertEquals(List.of("CMD000002"), references(orders));
            assertEquals(Tools.millisecondsToString(tomorrow.getTimeInMillis(), "dd/MM/yyyy"), ((android.widget.Button) orders.findViewById(R.id.dateFilter)).getText().toString());

            // the filters apply to that day: level "Encaissée" holds none of its orders, "À préparer" all
            filter(host, orders, 1);
            assertEquals(List.of(), references(orders));
            assertEquals("", orders.getSupportActionBar().getSubtitle());
            filter(host, orders, 2);
            assertEquals(List.of("CMD000002"), references(orders));

            // a search by client finds the orders of every day
            orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
            PromptDialog search = shown(PromptDialog.class);
            ((EditText) search.findViewById(R.id.editText1)).setText(" durand ");
            search.findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            assertEquals(List.of("CMD000001", "CMD000002"), references(orders));
            assertEquals("durand", orders.getSupportActionBar().getTitle());

            // a scanned reference finds its order, and the back office records the scan, shown in its scans dialog
            Till.scan(host, "CMD000002");
            Tiles.settle(host);
            assertEquals(List.of("CMD000002"), references(orders));
            row(orders, 0).findViewById(R.id.ScanLayout).performClick();
            assertTrue(lines(shown(OrderScanDialog.class)).get(0).endsWith("\nCafé Demo")); // date and point of sale
        }
    }

    @Test
    public void aLevelChangeKeepsItsCommentInTheHistoryAndTheCashedLevelOpensTheOrderOnANote() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            OrdersActivity orders = open(host);
            newOrder(host, null, "CAFE", "CROQUE");

            level(host, orders, "Prête");
            PromptDialog comment = shown(PromptDialog.class);
            ((EditText) comment.findViewById(R.id.editText1)).setText("Client prévenu");
            comment.findViewById(R.id.positive).performClick();
            Tiles.settle(host); // the task waits 2 s before it sends
            assertTrue(texts(row(orders, 0)).contains("À emporter - Prête"));
            row(orders, 0).findViewById(R.id.HistoryIcon).performClick();
            String history = lines(shown(OrderDialog.class)).get(0);
            assertTrue(history, history.startsWith("Prête\n") && history.endsWith("\nClient prévenu"));
            shown(OrderDialog.class).dismiss();

            level(host, orders, "Encaissée");
            shown(com.evvador.dialogs.ConfirmDialog.class).findViewById(R.id.positive).performClick();
            until(host, () -> host.current() instanceof TakeNoteActivity);
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            assertEquals(1, note.getTicket().orderId);
            assertEquals(2, note.getTicket().getDetails().size());
            assertEquals(7.12, note.getTicket().getTotalTTC(), 0.001); // 1.50 + 6.00, less the client's 5 %
            note.finish();
            Tiles.settle(host);
            // cashed: no more edit or level change
            assertEquals(View.GONE, ((View) row(orders, 0).findViewById(R.id.EditIcon).getParent()).getVisibility());
            assertEquals(View.GONE, ((View) row(orders, 0).findViewById(R.id.LevelIcon).getParent()).getVisibility());
        }
    }

    @Test
    public void anOrderIsPrintedOnTheTicketPrinterItsStickerOnTheLabelPrinterAndItsPageInA4() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter ticket = NetworkPrinter.start(); NetworkPrinter label = NetworkPrinter.start()) {
            Host host = home(shop);
            printers(ticket, label);
            OrdersActivity orders = open(host);
            newOrder(host, null, "CAFE", "CROQUE");

            print(host, orders, "Commande");
            assertTrue(ticket.await("Croque-monsieur", 5000));
            assertTrue(ticket.text().contains("Commande CMD000001"));

            print(host, orders, "Étiquette");
            assertTrue(label.await("Q0002\rE\r", 5000)); // two stickers (the default), then the end of the label
            String sticker = new String(label.text().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); // the design's texts are UTF-8
            assertTrue(sticker, sticker.contains("1 Croque-monsieur\r\n") && sticker.contains("CMD000001 / À emporter\r\n")
                    && sticker.contains("75002, Paris\r\n") && sticker.contains("Durand Camille\r\n"));

            PageShadow.pages.clear();
            PageShadow.printed.clear();
            print(host, orders, "Imprimer en A4");
            assertEquals(List.of(shop.server.getUrl() + "/ma/facture.php?user=demo01&order=1"), PageShadow.pages);
            assertEquals(List.of("CMD000001"), PageShadow.printed);
        }
    }

    // ---- helpers (also used by the order screen and order settings tests) ----

    /**
     * Home behind the licence check with its operator and an open service, and the account's
     * order settings (levels and time slots) fetched as the synchronisation fetches them once the
     * order option is granted.
     */
    static Host home(Shop shop) throws Exception {
        Host host = HomeActivityTest.home(shop);
        HomeActivityTest.openService(host);
        HomeActivity home = (HomeActivity) host.current();
        Thread sync = new Thread(() -> {
            try {
                _OrderSync.execute(home, new MyHttpConnection(home), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sync.start();
        sync.join();
        return host;
    }

    /** The orders screen, started as Home's entry starts it once its option check passes. */
    static OrdersActivity open(Host host) throws Exception {
        host.current().startActivity(new Intent(host.current(), OrdersActivity.class));
        return (OrdersActivity) host.follow(2);
    }

    /**
     * A new order from the orders screen's button: the products, then (the order being
     * incomplete) its information: the day (today when null), the client, then it is sent and
     * the saved dialog closed.
     */
    static void newOrder(Host host, Date day, String... products) throws Exception {
        host.current().findViewById(R.id.addOrder).performClick();
        HomeActivityTest.showing(host, TakeOrderActivity.class, products[0]);
        for (String product : products) {
            HomeActivityTest.tap(host.current(), product);
        }
        host.current().findViewById(R.id.chargeBtn).performClick();
        OrderConfigurationDialog config = shown(OrderConfigurationDialog.class);
        if (day != null) {
            calendar(host).getCaldroidListener().onSelectDate(day, null);
        }
        client(host, config, R.id.clientBtn, "Durand Camille");
        config.findViewById(R.id.positive).performClick();
        send(host);
    }

    /** Sends the order on screen, and closes the saved dialog. */
    static void send(Host host) throws Exception {
        host.current().findViewById(R.id.chargeBtn).performClick();
        until(host, () -> Host.dialog() instanceof OrderSavedDialog);
        shown(OrderSavedDialog.class).findViewById(R.id.validButton).performClick();
        Tiles.settle(host);
    }


    /** The client picked on the clients screen that the dialog's button opens. */
    static void client(Host host, OrderConfigurationDialog config, int button, String name) throws Exception {
        config.findViewById(button).performClick();
        host.follow(2);
        Clients.row(host, name).performClick();
        host.follow(2);
    }

    /** The calendar of the order information dialog. */
    static CustomCaldroidFragment calendar(Host host) {
        return (CustomCaldroidFragment) ((TakeOrderActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.datePicker_service);
    }

    /** A request to the back office for the shop's orders whose reference or client holds the text. */
    static JSONArray serverOrders(String search) throws Exception {
        return Clients.api("action", "get", "type", "orders", "search", search).getJSONArray("list");
    }

    /** The lines of a dialog's list (history or scans). */
    private static List<String> lines(android.app.Dialog dialog) {
        android.widget.ListAdapter adapter = ((android.widget.ListView) dialog.findViewById(R.id.listViewLevels)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add(adapter.getItem(i).toString());
        }
        return lines;
    }

    static View row(OrdersActivity orders, int position) {
        RecyclerView list = orders.findViewById(R.id.ordersRecyclerView);
        return list.getChildAt(position);
    }

    static List<String> references(OrdersActivity orders) {
        List<String> references = new ArrayList<>();
        RecyclerView list = orders.findViewById(R.id.ordersRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            references.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.TextViewProfessionnal)).getText().toString());
        }
        return references;
    }

    private static void filter(Host host, OrdersActivity orders, int levelPosition) throws Exception {
        orders.findViewById(R.id.moreFilter).performClick();
        FilterOrderDialog filter = shown(FilterOrderDialog.class);
        ((Spinner) filter.findViewById(R.id.orderLevelSpinner)).setSelection(levelPosition);
        filter.findViewById(R.id.positive).performClick();
        Tiles.settle(host);
    }

    private static void level(Host host, OrdersActivity orders, String name) throws Exception {
        row(orders, 0).findViewById(R.id.LevelIcon).performClick();
        host.follow(0.5);
        Till.tap(host, Host.dialog().getWindow().getDecorView(), name);
    }

    private static void print(Host host, OrdersActivity orders, String choice) throws Exception {
        row(orders, 0).findViewById(R.id.PrintIcon).performClick();
        host.follow(0.5);
        Till.tap(host, Host.dialog().getWindow().getDecorView(), choice);
    }

    /**
     * The app's printer settings (printers.json, as DeviceActivity saves it) with a network
     * ticket printer and a Citizen label printer on TCP, each at its stand-in on this machine.
     */
    static void printers(NetworkPrinter ticket, NetworkPrinter label) throws Exception {
        MyPrinter receipt = new MyPrinter("Caisse", "WiFi_Ethernet", new ArrayList<>(List.of("Ticket")), new ArrayList<>(), ticket.getAddress(), 80, MyPrinter.DEFAULT_BAUDRATE);
        MyPrinter sticker = new MyPrinter("Étiquettes", "WiFi_Ethernet", new ArrayList<>(), new ArrayList<>(), label.getAddress(), 80, MyPrinter.DEFAULT_BAUDRATE);
        sticker.model = "Citizen_Label";
        Printers.use(receipt, sticker);
    }

    /**
     * Keeps the pages a WebView is asked to load; for an order page it ends the load as a
     * browser does, and keeps the name of each print job the page hands to the print framework.
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();
        static final List<String> printed = new ArrayList<>();
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url.contains("order=")) {
                pages.add(url);
                getWebViewClient().onPageFinished(real, url);
            }
        }

        @Implementation
        protected android.print.PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            printed.add(name);
            return new android.print.PrintDocumentAdapter() {
                @Override
                public void onLayout(android.print.PrintAttributes a, android.print.PrintAttributes b, android.os.CancellationSignal c, LayoutResultCallback d, android.os.Bundle e) {
                }

                @Override
                public void onWrite(android.print.PageRange[] a, android.os.ParcelFileDescriptor b, android.os.CancellationSignal c, WriteResultCallback d) {
                }
            };
        }
    }
}
