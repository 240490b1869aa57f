package com.evvador.ingenico;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.pclservice.TransactionIn;
import com.evvador.Host;
import com.evvador.Shop;
import com.evvador.activities.DeviceActivity;
import com.evvador.activities.HomeActivityTest;
import com.evvador.datas.MyPrinter;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IngenicoManagerTest {

    @Test
    public void theTerminalPrintsTheTicketOnItsPrinterAndCreditsANegativeAmount() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivityTest.openService(host);
            HomeActivityTest.sell(host, "CAFE");
            // the terminal entry as IngenicoTPEDialog saves it (its setup is hidden on the basic licence)
            MyPrinter terminal = new MyPrinter("Ingenico", DevicePrinter.ConnectionMode.Bluetooth.toString(),
                    new ArrayList<>(Arrays.asList(DevicePrinter.DeviceType.Ingenico.toString(), DevicePrinter.DeviceType.Ticket.toString())),
                    new ArrayList<Long>(), "00:11:22:33:44:55", 60, 19200);
            assertTrue(Tools.createCryptedJSONFile(host.current(), new JSONObject().put("devices", new JSONArray().put(terminal.getJSONObject())),
                    DeviceActivity.PRINTERS_FILE_NAME));
            AppSingleton.getInstance().printService.initialize();
            for (int i = 0; i < 10 && (PrintService.ingenico == null || PrintService.ingenico.mPclService == null); i++) {
                host.follow(0.25); // PclService is bound on the main thread
            }

            AppSingleton.getInstance().printService.execute(PrintService.TICKET, AppSingleton.getInstance().database.noteHelper.get(1, true), false);
            String printed = "";
            for (int i = 0; i < 20 && !printed.contains("Total"); i++) {
                host.follow(0.25);
                printed = "";
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PclService")) {
                    printed += item.msg;
                }
            }
            assertTrue(printed, printed.contains("1  Cafe             1.50") && printed.contains("Total 1.50EUR"));

            TransactionIn[] sent = new TransactionIn[1];
            PrintService.ingenico.transaction((in, out, state) -> sent[0] = in, host.current(), -2.50, -1);
            until(host, () -> sent[0] != null);
            assertEquals("D", sent[0].getOperation());
            assertEquals("250", sent[0].getAmount());
        }
    }
}
