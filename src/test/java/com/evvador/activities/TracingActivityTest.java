package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.datas.Clients.until;
import static com.evvador.archives.ArchiveGeneratorTest.backOffice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import com.draviren.RSASignatureManager;
import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.Tiles;
import com.evvador.dialogs.LogDialog;
import com.evvador.utility.MyApplication;
import com.valnetix.NF525_Audit;
import com.valnetix._MainTracingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class TracingActivityTest {

    @Test
    public void theAuditTrailIsChainedInTheLoginsJournalAndSentToTheBackOffice() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            _MainTracingManager journal = _MainTracingManager.getInstance(host.current());
            assertTrue(new File(host.current().getFilesDir(), journal.getDBName(Shop.LOGIN)).exists());
            ArrayList<NF525_Audit> rows = journal.get(null, -99);
            assertEquals(80, rows.get(0).getOperation()); // the terminal started
            assertEquals(rows.get(0).getSignature(), rows.get(1).getPreviousSignature());
            // UpdateService's first pass, once Home binds it, sends the rows and marks them.
            for (int i = 0; i < 40 && journal.getJson(true).length() > 0; i++)
                host.follow(0.5);
            assertEquals(0, journal.getJson(true).length());
            JSONObject sent = null;
            for (JSONObject row : backOffice(shop, "tracing").values())
                if (row.getInt("local_id") == 1)
                    sent = row;
            assertEquals(rows.get(0).getSignature(), sent.getString("signature"));
        }
    }

    @Test
    public void theTracingScreenListsAnHourAndReportsABrokenChain() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_tracing));
            TracingActivity screen = (TracingActivity) host.follow(1);
            _MainTracingManager journal = _MainTracingManager.getInstance(screen);
            int hour = hour(journal.get(null, -99).get(0));
            show(host, (hour + 1) % 24);
            assertFalse(host.texts().contains("Démarrage du terminal"));
            show(host, hour);
            assertTrue(host.texts().contains("Démarrage du terminal"));

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.verifiy_integrity));
            Tiles.settle(host);
            int count = journal.get(null, -99).size();
            // A row changed behind the app's back breaks the chain: the check traces 90.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(screen.getFilesDir(), journal.getDBName(Shop.LOGIN)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("UPDATE audit SET description = ? WHERE id = 1", new Object[]{"{}"});
            db.close();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.verifiy_integrity));
            Tiles.settle(host);
            assertEquals("Défaut d'intégrité des cumuls", ShadowToast.getTextOfLatestToast());
            ArrayList<NF525_Audit> rows = journal.get(null, -99);
            assertEquals(count + 1, rows.size());
            NF525_Audit broken = rows.get(count);
            assertEquals(90, broken.getOperation());
            show(host, hour(broken));
            assertTrue(host.texts().contains("Défaut d'intégrité des cumuls"));
        }
    }

    @Test
    public void exportingTheJournalNeedsPermission999AndWritesASignedZip() throws Exception {
        try (Shop shop = Shop.open()) {
            // The back office has a cashier who may open the journal (18) but not export it (999).
            long cashiers = Clients.backOffice("add", "profiles", "profile_name", "Caissier", "ask_password", "0", "profile_permission[0]", "18");
            Clients.backOffice("add", "logs", "firstname", "Sam", "lastname", "Caisse", "password", "5678", "profile", String.valueOf(cashiers));
            Host host = shop.loginBehindLicence();
            Till.chooseOperator(host, "Sam Caisse");
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_tracing));
            TracingActivity screen = (TracingActivity) host.follow(1);

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.to_file));
            host.follow(1);
            assertNull(zipOf(screen));
            // The manager types their code.
            ((EditText) shown(LogDialog.class).findViewById(R.id.logPassword)).setText("1234");
            until(host, () -> zipOf(screen) != null);
            String name = zipOf(screen);
            assertEquals("Copie effectuée : " + name, ShadowToast.getTextOfLatestToast());
            assertTrue(new File(MyApplication.MAIN_DIRECTORY + "/archives", name).exists());
            Map<String, String> zip = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(screen.getFilesDir(), name)))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                    zip.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
            String xml = zip.get(name.replace(".zip", ""));
            assertTrue(xml.contains("<tracages "));
            assertTrue(RSASignatureManager.verify(screen, zip.get(name.replace(".zip", "_signature")), xml));
            ArrayList<NF525_Audit> rows = _MainTracingManager.getInstance(screen).get(null, -99);
            NF525_Audit saved = rows.get(rows.size() - 1);
            assertTrue(saved.getOperation() == 230 && saved.getDescription().contains(name));
        }
    }

    /** Picks an hour in the filter and presses "Valider". */
    private static void show(Host host, int hour) throws Exception {
        ((Spinner) host.current().findViewById(R.id.spinner)).setSelection(hour);
        host.current().findViewById(R.id.validButton).performClick();
        Tiles.settle(host);
    }

    private static int hour(NF525_Audit row) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(row.getHorodatage());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** The exported journal in the app's files, or null. */
    private static String zipOf(TracingActivity screen) {
        for (String name : screen.getFilesDir().list())
            if (name.startsWith("nf525_archive_tracing_"))
                return name;
        return null;
    }
}
