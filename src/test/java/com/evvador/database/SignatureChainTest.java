package com.evvador.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.draviren.RSASignatureGenerator;
import com.draviren.RSASignatureManager;
import com.evvador.datas.Note;
import com.evvador.datas.TotalTicket;
import com.valnetix.NF525_Audit;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignatureChainTest {

    private static long cash(OpenedShop shop, long productId, int quantity) throws Exception {
        Note note = shop.newNote();
        shop.add(note, productId, quantity);
        note.setLevel(Note.CLOSED);
        return shop.db.noteHelper.insert(shop.context, note);
    }

    @Test
    public void ticketsAndTheirRunningTotalsAreSignedInAChain() throws Exception {
        OpenedShop shop = OpenedShop.open();
        Note first = shop.db.noteHelper.get(cash(shop, 3, 1), true);
        Note second = shop.db.noteHelper.get(cash(shop, 2, 2), true);
        // Each stored ticket verifies against its own stored data and the signature before it.
        assertEquals("N", first.getHasPreviousSignature());
        assertEquals(first.getSignature(), RSASignatureGenerator.ticket(shop.context, first, ""));
        assertEquals("O", second.getHasPreviousSignature());
        assertEquals(second.getSignature(), RSASignatureGenerator.ticket(shop.context, second, first.getSignature()));

        // The running totals are chained the same way; a refund lowers the grand total, never the
        // perpetual one.
        TotalTicket t1 = shop.db.totalTicketHelper.get(first.getId());
        TotalTicket t2 = shop.db.totalTicketHelper.get(second.getId());
        assertEquals("N", t1.getFirstSignature());
        assertEquals("O " + t1.getSignature(), t2.getFirstSignature() + " " + t2.getLastSignature());
        assertEquals(t2.getSignature(), RSASignatureGenerator.total_ticket(shop.context, t2));
        assertEquals(25.0, t2.getCumulTotal(), 0.001);
        first.setId(-99);
        first.setTicketNumber(0);
        first.setTypeOperation("Annulation");
        first.reversal();
        TotalTicket t3 = shop.db.totalTicketHelper.get(shop.db.noteHelper.insert(shop.context, first));
        assertEquals(10.0, t3.getCumulTotal(), 0.001);
        assertEquals(40.0, t3.getCumulTotalPerpetual(), 0.001);

        // A ticket of 4.35 (a typed price), whose hundredfold is not exact in floating point, is
        // signed over its 435 cents.
        Note typed = shop.newNote();
        shop.add(typed, 2, 1).getOrderable().setPriceInEuros(4.35, typed.getPointValue());
        typed.setLevel(Note.CLOSED);
        Note third = shop.db.noteHelper.get(shop.db.noteHelper.insert(shop.context, typed), true);
        String text = "20.0:435,435," + Note.signatureDateFormat.format(Note.dateFormat.parse(third.getDate())) + ","
                + third.getIdentification() + "," + third.getTypeOperation() + ",O," + first.getSignature();
        assertTrue(RSASignatureManager.verify(shop.context, third.getSignature(), text));
    }

    @Test
    public void auditJournalIsChainedAndATamperedRowIsDetected() throws Exception {
        OpenedShop shop = OpenedShop.open();
        _MainTracingManager journal = _MainTracingManager.getInstance(shop.context);
        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", "3-T00000100");
        for (int i = 0; i < 3; i++)
            journal.addCode(shop.context, 1000, TracingDatabaseManager.getJsonLine(shop.context, 1000, data).toString());
        List<NF525_Audit> rows = journal.get(shop.service.getDate(), -1);
        assertEquals(3, rows.size());
        assertEquals("N", rows.get(0).hasReportSignature());
        assertEquals("O " + rows.get(0).getSignature(), rows.get(1).hasReportSignature() + " " + rows.get(1).getPreviousSignature());

        // Verified after a restart too: the signing key is kept in the app's private files.
        ReflectionHelpers.setStaticField(_MainTracingManager.class, "instance", null);
        journal = _MainTracingManager.getInstance(shop.context);
        journal._initialize(OpenedShop.LOGIN);
        assertTrue(journal.getDatabase().verify(shop.context));
        String signed = RSASignatureGenerator.archive_file(shop.context, "Archive_fiscale,2024-01");
        assertTrue(RSASignatureManager.verify(shop.context, signed, "Archive_fiscale,2024-01"));
        assertFalse(RSASignatureManager.verify(shop.context, signed, "Archive_fiscale,2024-02"));

        // An edited row breaks the chain; the break is itself written to the journal.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(new File(shop.context.getFilesDir(), journal.getDBName(OpenedShop.LOGIN)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("UPDATE audit SET description = replace(description, '100', '101') WHERE id = 2");
        assertFalse(journal.getDatabase().verify(shop.context));
        rows = journal.get(shop.service.getDate(), -1);
        assertEquals(NF525_Operation.AUDIT_INTEGRITY_DEFAULT, rows.get(rows.size() - 1).getOperation());
        // So does a removed first row.
        file.execSQL("UPDATE audit SET description = replace(description, '101', '100') WHERE id = 2");
        file.execSQL("DELETE FROM audit WHERE id = 1");
        file.close();
        assertFalse(journal.getDatabase().verify(shop.context));

        // A key file left half written is replaced by new keys, kept for the next start, as a
        // missing one is.
        File keys = new File(shop.context.getFilesDir(), "nf525_rsa_keys");
        Files.write(keys.toPath(), Arrays.copyOf(Files.readAllBytes(keys.toPath()), 200));
        ReflectionHelpers.setStaticField(_MainTracingManager.class, "instance", null);
        signed = RSASignatureGenerator.archive_file(shop.context, "Archive_fiscale,2024-01");
        ReflectionHelpers.setStaticField(_MainTracingManager.class, "instance", null);
        assertTrue(RSASignatureManager.verify(shop.context, signed, "Archive_fiscale,2024-01"));
    }
}
