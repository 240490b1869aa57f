package com.evvador.printing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.database.OpenedShop;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Note;
import com.evvador.datas.OrderPrepare;
import com.evvador.printing.DevicePrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrepareManagerTest {

    @Test
    public void aKitchenTicketInSeveralCopiesEndsTheJobAfterTheLastOnly() throws Exception {
        OpenedShop shop = OpenedShop.open();
        Note note = shop.newNote();
        MyPrinter kitchen = new MyPrinter("Cuisine", DevicePrinter.ConnectionMode.WiFi_Ethernet.toString(),
                new ArrayList<>(Arrays.asList(DevicePrinter.DeviceType.Prepare.toString())), new ArrayList<>(Arrays.asList(1L)), "127.0.0.1", 80, 19200);
        kitchen.model = DevicePrinter.DeviceModel.Default.toString();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        List<Integer> ends = new ArrayList<>();
        DevicePrinter printer = new DevicePrinter(shop.context, kitchen, null) {
            @Override
            public void sendBytes(byte[] data, boolean finalize) {
                sent.write(data, 0, data.length);
                if (finalize) {
                    ends.add(sent.size()); // the printer connection is closed here
                }
            }
        };
        printer.setCancellations(new ArrayList<>());
        printer.setPreparations(new ArrayList<>(Arrays.asList(new OrderPrepare(shop.add(note, 1, 2), false))));

        new PrepareManager(shop.context, printer).print(2, note, true);

        String text = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.indexOf("2 Caf") != text.lastIndexOf("2 Caf")); // two copies
        assertEquals(Arrays.asList(sent.size()), ends);
    }
}
