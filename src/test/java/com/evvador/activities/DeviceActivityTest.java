package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.home;
import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.ShopDevicesTest.newPrinter;
import static com.evvador.activities.ShopDevicesTest.printers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.PrinterDialog;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import printer.NetworkPrinter;

/** The printers screen (Home's options menu): the list in printers.json, the licence cap, the test print. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    @Test
    public void printersAreAddedTestedEditedAndRemovedWithinTheLicenceCount() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter stand = NetworkPrinter.start()) {
            Host host = home(shop);
            DeviceActivity screen = printers(host);

            // a network ticket printer, as a new user enters it
            PrinterDialog dialog = newPrinter(host, DevicePrinter.ConnectionMode.WiFi_Ethernet, stand.getAddress());
            assertTrue(stand.await("ALIGNEMENT CENTRE", 5000));
            dialog.findViewById(R.id.positive).performClick();
            host.follow(1);
            JSONArray saved = Tools.readCryptedJSONFile(screen, DeviceActivity.PRINTERS_FILE_NAME).getJSONArray("devices");
            assertEquals(1, saved.length());
            assertEquals(stand.getAddress(), saved.getJSONObject(0).getString("address"));

            // the refused licence counts as basic: one printer, a second one is refused
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_mode_add));
            host.follow(1);
            shown(LicenceRestrictedDialog.class).dismiss();
            assertEquals(1, screen.printers.size());

            // edit its width, then leave: PrintService takes it up
            screen.edit(0);
            host.follow(1);
            dialog = shown(PrinterDialog.class);
            ((EditText) dialog.findViewById(R.id.ticketWidthEditText)).setText("58");
            dialog.findViewById(R.id.positive).performClick();
            host.follow(1);
            screen.onBackPressed();
            host.follow(1);
            for (int i = 0; i < 200 && PrintService.printers.isEmpty(); i++) {
                Thread.sleep(10); // PrintService reads the file on its own thread
            }
            assertEquals(1, PrintService.printers.size());
            DevicePrinter taken = PrintService.printers.get(0);
            assertEquals(58, taken.device.width);
            assertTrue(taken.device.isType(DevicePrinter.DeviceType.Ticket));
            assertEquals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString(), taken.device.connection);

            // remove it after the confirmation; leaving saves the empty list
            screen = printers(host);
            screen.remove(0);
            shown(ConfirmDialog.class).findViewById(R.id.positive).performClick();
            screen.onBackPressed();
            host.follow(1);
            assertEquals(0, Tools.readCryptedJSONFile(screen, DeviceActivity.PRINTERS_FILE_NAME).getJSONArray("devices").length());
            assertEquals(0, PrintService.printers.size());
        }
    }
}
