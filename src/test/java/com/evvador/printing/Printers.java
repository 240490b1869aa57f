package com.evvador.printing;

import com.evvador.activities.DeviceActivity;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Rubric;
import com.evvador.service.PrintService;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import printer.NetworkPrinter;

/**
 * Test helper: points the app at the printer stand-in through the app's own printer settings, the
 * encoded printers.json in MyApplication.MAIN_DIRECTORY that DeviceActivity saves and PrintService
 * reads. Call it once Home is reached (Home sets MAIN_DIRECTORY and binds PrintService).
 */
public final class Printers {
    private Printers() {
    }

    /**
     * Saves one network printer (WiFi_Ethernet, 80 mm) at the stand-in's address with the given
     * types, for every rubric, as DeviceActivity.save does, then has PrintService take it up as
     * DeviceActivity does on leaving, and waits until it has.
     */
    public static void use(NetworkPrinter printer, DevicePrinter.DeviceType... types) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        for (DevicePrinter.DeviceType type : types) {
            names.add(type.toString());
        }
        ArrayList<Long> rubrics = new ArrayList<>();
        for (Rubric rubric : AppSingleton.getInstance().database.rubricHelper.getAll(0)) {
            rubrics.add(rubric.getId());
        }
        use(new MyPrinter("Printer 1", DevicePrinter.ConnectionMode.WiFi_Ethernet.toString(), names, rubrics,
                printer.getAddress(), 80, MyPrinter.DEFAULT_BAUDRATE));
    }

    /** Saves the printers in printers.json, then has PrintService take them up and waits until it has. */
    public static void use(MyPrinter... devices) throws Exception {
        JSONArray list = new JSONArray();
        for (MyPrinter device : devices) {
            list.put(device.getJSONObject());
        }
        if (!Tools.createCryptedJSONFile(RuntimeEnvironment.getApplication(), new JSONObject().put("devices", list), DeviceActivity.PRINTERS_FILE_NAME)) {
            throw new IllegalStateException("printers.json not written");
        }
        AppSingleton.getInstance().printService.initialize();
        for (int i = 0; i < 200 && PrintService.printers.size() < devices.length; i++) {
            Thread.sleep(10);
        }
    }
}
