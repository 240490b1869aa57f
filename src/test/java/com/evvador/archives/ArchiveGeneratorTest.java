package com.evvador.archives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.draviren.RSASignatureManager;
import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.HomeActivityTest;
import com.evvador.database.ArchiveHelper;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.Service;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.TvaRate;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.valnetix.NF525_Audit;
import com.valnetix._MainTracingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveGeneratorTest {

    @Test
    public void closingADayMakesItsSignedArchiveCopiesAndUploadsIt() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            Context ctx = host.current();
            String day = lastMonth(15);
            closeDay(host, day);

            ArchiveHelper.ArchiveCursor row = archives().get(0);
            assertEquals("D-" + day, row.period);
            assertEquals("nf525_archive_" + Shop.LOGIN + "_D-" + day + ".xml.zip", row.file);
            // The row signs the period's totals (no sale: no tax, 0), the archive's name, the till and its date.
            assertTrue(RSASignatureManager.verify(ctx, row.signature, ",0," + row.file + ",1,Archive_fiscale,O," + row.date));
            // The zip holds the XML, first of its chain, and the signature of that XML.
            Map<String, byte[]> zip = unzip(new File(ctx.getFilesDir(), row.file));
            String xml = new String(zip.get("nf525_archive_" + Shop.LOGIN + "_D-" + day + ".xml"), "UTF-8");
            assertTrue(RSASignatureManager.verify(ctx, new String(zip.get("nf525_archive_" + Shop.LOGIN + "_D-" + day + ".xml_signature"), "UTF-8"), xml));
            assertTrue(xml.contains(" id-archive=\"1\" ") && xml.contains(" signature=\"" + row.signature + "\" ") && xml.contains(" signature-precedente=\"\" "));
            // The copy on external storage and the upload, which marks the row.
            File copy = new File(MyApplication.MAIN_DIRECTORY + "/archives", row.file);
            assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(new File(ctx.getFilesDir(), row.file).toPath()));
            JSONObject sent = backOffice(shop, "archives").get(1L);
            assertEquals(row.signature, sent.getString("signature"));
            assertEquals("1", sent.getString("local_id"));
            assertArrayEquals(Files.readAllBytes(copy.toPath()), Base64.decode(backOffice(shop, "files").get(1L).getString("base64"), Base64.DEFAULT));
            assertEquals(1, archives().get(0).isSynchronized);
            // Traced: the saved file (230), then the archive (30).
            ArrayList<NF525_Audit> journal = _MainTracingManager.getInstance(ctx).get(null, -99);
            assertTrue(journal.get(journal.size() - 2).getDescription().contains(row.file) && journal.get(journal.size() - 2).getOperation() == 230);
            assertEquals(30, journal.get(journal.size() - 1).getOperation());
        }
    }

    @Test
    public void archivesChainAndTheFirstServiceOfAMonthBundlesThem() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            Context ctx = host.current();
            closeDay(host, lastMonth(14));
            closeDay(host, lastMonth(15));
            ArrayList<ArchiveHelper.ArchiveCursor> rows = archives();
            assertEquals(2, rows.size());
            String xml = new String(unzip(new File(ctx.getFilesDir(), rows.get(1).file)).get(rows.get(1).file.replace(".zip", "")), "UTF-8");
            assertTrue(xml.contains(" id-archive=\"2\" ") && xml.contains(" signature-precedente=\"" + rows.get(0).signature + "\" "));

            // Today's service is the first of a new month: the month's archives go into one bundle.
            HomeActivityTest.openService(host);
            ArchiveHelper.ArchiveCursor bundle = null;
            for (ArchiveHelper.ArchiveCursor row : archives())
                if (row.period.startsWith("M-"))
                    bundle = row;
            assertEquals("M-" + lastMonth(1).substring(0, 7), bundle.period);
            assertTrue(RSASignatureManager.verify(ctx, bundle.signature, ",0," + bundle.file + ",1,Archive_fiscale,O," + bundle.date));
            assertEquals(unzip(new File(ctx.getFilesDir(), bundle.file)).keySet(), new HashSet<>(Arrays.asList(rows.get(0).file, rows.get(1).file)));
        }
    }

    @Test
    public void aMonthTotalSumsItsDaysTaxesAndLeavesThemAsTheyWere() {
        TvaRate rate = new TvaRate(1, "TVA 20", 20f);
        ArrayList<TotalPeriod> days = new ArrayList<>();
        for (int ht : new int[]{10, 5}) {
            ArrayList<NoteTaxe> taxes = new ArrayList<>();
            taxes.add(new NoteTaxe(1, 1, "D", "T", rate, ht, ht * 0.2, ht * 1.2, 0));
            days.add(new TotalPeriod(1, 50, Calendar.getInstance(), "D", 1, ht * 1.2, 0, taxes));
        }
        assertEquals(15, TotalPeriod.fromArray(days, Calendar.getInstance(), "M").getTaxes().get(0).getTotalHT(), 0.001);
        // The days keep their own amounts, so they are archived as they were and sum the same again.
        assertEquals(10, days.get(0).getTaxes().get(0).getTotalHT(), 0.001);
        assertEquals(15, TotalPeriod.fromArray(days, Calendar.getInstance(), "Y").getTaxes().get(0).getTotalHT(), 0.001);
    }

    /** "yyyy-MM-dd" of the given day of last month. */
    public static String lastMonth(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.add(Calendar.MONTH, -1);
        return Tools.millisecondsToString(calendar.getTimeInMillis(), Service.DEFAULT_DATE_PATTERN);
    }

    /**
     * A service of that day was closed without ending the day: opening a service from Home asks to
     * end that day first, and the operator confirms.
     */
    public static void closeDay(Host host, String day) throws Exception {
        AppSingleton.getInstance().database.serviceHelper.insert(new Service(-99L, day, 1, day + " 09:00:00", false, 0.0, 0.0, false));
        host.current().findViewById(R.id.button_action_service).performClick();
        host.follow(31); // the basic licence waits 30 s
        Host.dialog(ConfirmDialog.class).findViewById(R.id.positive).performClick();
        host.follow(31);
        for (int i = 0; i < 40 && archives().stream().noneMatch(archive -> archive.period.equals("D-" + day) && archive.isSynchronized == 1); i++)
            host.follow(0.5); // the archive is made off the main thread, the upload on its own thread
    }

    static ArrayList<ArchiveHelper.ArchiveCursor> archives() {
        return AppSingleton.getInstance().database.archiveHelper.getCursor(true);
    }

    /** The records of one type that the back-office stand-in holds for the shop's account. */
    public static Map<Long, JSONObject> backOffice(Shop shop, String type) {
        Object account = ((Map<?, ?>) ReflectionHelpers.getField(shop.server, "accounts")).get(Shop.LOGIN);
        return ReflectionHelpers.callInstanceMethod(account, "table", ClassParameter.from(String.class, type));
    }

    static Map<String, byte[]> unzip(File file) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }
}
