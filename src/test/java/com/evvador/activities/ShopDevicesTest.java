package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.home;
import static com.evvador.activities.HomeActivityTest.openService;
import static com.evvador.activities.HomeActivityTest.sell;
import static com.evvador.activities.HomeActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Tiles;
import com.evvador.dialogs.AlbertDeviceDialog;
import com.evvador.dialogs.PrinterDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.ingenico.IngenicoIPOSDialog;
import com.evvador.manager.AlbertManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.CustOrderPresentation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import android_serialport_api.SerialPort;
import ipos.Terminal;
import printer.NetworkPrinter;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The shop's terminals and displays, set up on the printers screen (Home's options menu) as a new
 * user does it, behind the licence check, then a sale on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class ShopDevicesTest {
    private static final String TICKET = "Ticket 1-T00000001";

    @Test
    public void theIposTerminalIsSetUpThenShowsTheSaleAndPrintsTheTestAndItsTicket() throws Exception {
        try (Shop shop = Shop.open()) {
            Terminal terminal = Terminal.on(shop.server);
            Host host = home(shop);
            DeviceActivity screen = setUpIpos(host);
            assertTrue(LocalPreferenceManager.getInstance(screen).getBoolean("ingenico_ipos_enable", false));

            newTicketPrinter(host, DevicePrinter.ConnectionMode.IPOS_Ingenico, null);
            assertTrue(await(() -> terminal.printed().contains("ALIGNEMENT CENTRE")));
            sale(host);
            assertTrue(terminal.printed(), await(() -> terminal.printed().contains(TICKET)));
            List<JSONObject> shown = terminal.shown();
            JSONObject order = shown.get(shown.size() - 2);
            assertTrue(shown.toString(), order.getInt("mode") == 1 && "Café".equals(order.getJSONObject("current").getString("name")));
            assertEquals(2, shown.get(shown.size() - 1).getInt("mode"));
        }
    }

    @Test
    public void anEpsonPrinterShowsTheLineAndTheTotalOnItsDisplay() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = home(shop);
            printers(host);
            PrinterDialog dialog = newPrinter(host, DevicePrinter.ConnectionMode.WiFi_Ethernet, printer.getAddress());
            select(dialog.findViewById(R.id.modelSpinner), DevicePrinter.DeviceModel.Epson_TM_M30);
            save(host, dialog);
            openService(host);
            ShadowLog.clear();
            sell(host, "CAFE");
            String display = logged("LineDisplay");
            assertTrue(display, display.contains("TCP:" + printer.getAddress() + " shows: 1 Café          1.50"));
            assertTrue(display, display.contains(" shows: Total 1.50 EUR"));
        }
    }

    @Test
    public void aSunmiT1PrintsOnItsPrintServiceAndShowsTheSaleOnItsSecondScreen() throws Exception {
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("T1");
        Paper paper = new Paper();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), paper);
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            printers(host);
            newTicketPrinter(host, DevicePrinter.ConnectionMode.SUNMI_Printer, null);
            assertTrue(await(() -> paper.text().contains("ALIGNEMENT CENTRE")));
            sale(host);
            assertTrue(paper.text(), await(() -> paper.text().contains(TICKET)));
            assertTrue(paper.cuts >= 2);
            assertTrue(logged("DSKernel"), logged("DSKernel").contains("\"title\":\"1 Café   1.50€\""));
        }
    }

    @Test
    public void anAeviTerminalPrintsOnItsPrintService() throws Exception {
        ShadowBuild.setManufacturer(AlbertManager.AEVI_DEVICE);
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            printers(host);
            ShadowLog.clear();
            newTicketPrinter(host, DevicePrinter.ConnectionMode.Albert_Printer, null);
            assertTrue(await(() -> logged("PrinterManager").contains("ALIGNEMENT CENTRE")));
            sale(host);
            assertTrue(logged("PrinterManager"), await(() -> logged("PrinterManager").contains(TICKET)));
        }
    }

    @Test
    public void aFreeScaleTerminalShowsTheSaleOnItsSerialDisplay() throws Exception {
        ShadowBuild.setHardware("freescale");
        File ports = Files.createTempDirectory("ports").toFile();
        System.setProperty(SerialPort.SERIAL_PORTS, ports.getPath());
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            openService(host);
            sell(host, "CAFE");
            String shown = new String(Files.readAllBytes(new File(ports, "ttymxc3").toPath()), StandardCharsets.US_ASCII);
            assertTrue(shown, shown.contains("\f1 Cafe          1.50      Total 1.50 EUR"));
        } finally {
            System.clearProperty(SerialPort.SERIAL_PORTS);
        }
    }

    @Test
    public void anNcrTerminalShowsTheOrderOnItsCustomerScreen() throws Exception {
        ShadowBuild.setManufacturer("NCR");
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        int screen = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        shadowOf(displays.getDisplay(screen)).setFlags(Display.FLAG_PRESENTATION);
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            openService(host);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            HomeActivityTest.showing(host, TakeNoteActivity.class, "CAFE");
            HomeActivityTest.tap(host.current(), "CAFE");
            CustOrderPresentation order = shown(CustOrderPresentation.class);
            assertEquals("Café", order.orderTextView.getText().toString());
            assertEquals("Total 1.50€", order.mainTextView.getText().toString());
        }
    }

    /** The printers screen, from Home's options menu (also used by DeviceActivityTest). */
    static DeviceActivity printers(Host host) throws Exception {
        host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_printers));
        host.follow(1);
        return (DeviceActivity) host.current();
    }

    /** The printers screen with the iPOS terminal set up from it (the setup, hidden on the refused licence; also used by MovementTest). */
    static DeviceActivity setUpIpos(Host host) throws Exception {
        DeviceActivity screen = printers(host);
        screen.buttonIngenicoIpos.performClick();
        host.follow(1);
        shown(IngenicoIPOSDialog.class).findViewById(R.id.positive).performClick();
        Tiles.settle(host);
        return screen;
    }

    /** A ticket printer on the given connection: added, test-printed, saved, and the screen left. */
    private static void newTicketPrinter(Host host, DevicePrinter.ConnectionMode mode, String address) throws Exception {
        save(host, newPrinter(host, mode, address));
    }

    /**
     * Adds a ticket printer on the given connection (its address typed in the prompt, or the terminal's
     * printer chosen when asked) and test-prints it (also used by DeviceActivityTest).
     */
    static PrinterDialog newPrinter(Host host, DevicePrinter.ConnectionMode mode, String address) throws Exception {
        host.current().onOptionsItemSelected(new RoboMenuItem(R.id.action_mode_add));
        host.follow(1);
        PrinterDialog dialog = shown(PrinterDialog.class);
        select(dialog.findViewById(R.id.connectionSpinner), mode);
        host.follow(1);
        if (address != null) {
            PromptDialog prompt = shown(PromptDialog.class);
            ((EditText) prompt.findViewById(R.id.editText1)).setText(address);
            prompt.findViewById(R.id.positive).performClick();
        }
        AlbertDeviceDialog printers = Host.dialog(AlbertDeviceDialog.class);
        if (printers != null) {
            ListView list = printers.findViewById(R.id.bt_devices);
            list.performItemClick(null, 0, 0);
        }
        dialog.findViewById(R.id.ticketCheckBox).performClick();
        dialog.findViewById(R.id.negative).performClick(); // test print
        host.follow(1);
        return dialog;
    }

    private static void save(Host host, PrinterDialog dialog) throws Exception {
        dialog.findViewById(R.id.positive).performClick();
        host.follow(1);
        host.current().onBackPressed();
        host.follow(2);
    }

    private static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i) == item) {
                spinner.setSelection(i);
            }
        }
    }

    /** A sale of a coffee, its ticket printed on paying. */
    private static void sale(Host host) throws Exception {
        openService(host);
        LocalPreferenceManager.getInstance(host.current()).putBoolean("preference_print_auto_invoice_before", true);
        sell(host, "CAFE");
    }

    /** What the app logged under the tag, a line each. */
    private static String logged(String tag) {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    private static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
        return done.call();
    }

    /** The Sunmi print service's printer: what it is sent, and its cuts. */
    private static class Paper extends IWoyouService.Stub {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int cuts;

        synchronized String text() {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        @Override
        public synchronized void sendRAWData(byte[] data, ICallback callback) {
            bytes.write(data, 0, data.length);
        }

        @Override
        public synchronized void cutPaper(ICallback callback) {
            cuts++;
        }

        @Override
        public void openDrawer(ICallback callback) {
        }
    }
}
