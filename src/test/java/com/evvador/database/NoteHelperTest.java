package com.evvador.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.evvador.R;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.preferences.LocalPreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteHelperTest {

    @Test
    public void cashedNoteIsNumberedOnceAsATicketOrAnInvoice() throws Exception {
        OpenedShop shop = OpenedShop.open();
        LocalPreferenceManager prefs = LocalPreferenceManager.getInstance(shop.context);
        // A simulation uses up no note number.
        assertEquals("", Note.newInstance(shop.context, shop.service, shop.saleMethod, true).getNoteReference());
        Note note = shop.newNote();
        assertEquals("3-N00000042", note.getNoteReference());
        shop.add(note, 1, 2);
        shop.add(note, 2, 1);
        shop.add(note, 3, 1);

        // Saved open, then payable: still a note without a ticket number.
        note.setId(shop.db.noteHelper.insert(shop.context, note));
        note.setLevel(Note.PAYABLE);
        shop.db.noteHelper.insert(shop.context, note);
        assertEquals("3-N00000042", note.getIdentification());
        assertEquals(shop.context.getString(R.string.note), note.getTypeDocument());
        assertEquals(99, prefs.getInteger("n_ticket", 0));

        // Cashed: the next ticket number, given once whatever the later saves.
        note.setLevel(Note.CLOSED);
        shop.db.noteHelper.insert(shop.context, note);
        shop.db.noteHelper.insert(shop.context, note);
        Note stored = shop.db.noteHelper.get(note.getId(), true);
        assertEquals("3-T00000100", stored.getIdentification());
        assertEquals(100, prefs.getInteger("n_ticket", 0));
        assertEquals(shop.context.getString(R.string.ticket), stored.getTypeDocument());
        assertEquals("", stored.getInvoiceReference());
        // Its totals and taxes are stored with it.
        assertEquals(23.60, stored.totalTTC, 0.001);
        assertEquals(20.62, stored.totalHT, 0.001);
        StringBuilder taxes = new StringBuilder();
        for (NoteTaxe t : stored.getTaxes())
            taxes.append(t.getTvaRate().getPercent()).append(':').append(t.getTotalTTC()).append('/').append(t.getTotalHT()).append(' ');
        assertEquals("10.0:12.6/11.45 20.0:11.0/9.17 ", taxes.toString());
        // The operator is kept by id and by name, each in its own column.
        Cursor c = shop.db.myDataBase.rawQuery("SELECT typeof(ID_VENDOR), ID_VENDOR, N_LOG FROM notes WHERE _id = ?", new String[]{String.valueOf(note.getId())});
        c.moveToFirst();
        assertEquals("integer " + OpenedShop.OPERATOR + " Alex Martin", c.getString(0) + " " + c.getLong(1) + " " + c.getString(2));
        c.close();

        // With a client it is an invoice too, with the next invoice number.
        shop.db.clientHelper.insert(new JSONArray("[{id:5,civility:0,category:0,supplier:0,firstname:'Léa',lastname:'Petit',society:'',mail:'',"
                + "mail2:'',phone:'',phone2:'',address:'2 rue Haute',postal:'75002',city:'Paris',reference:'',group:0,description:'',siret:'',"
                + "tva_number:'',naf:'',birthday:'',send_by:0,last_update:'',credit_amount:0}]"));
        Note invoice = shop.newNote();
        shop.add(invoice, 2, 1);
        invoice.setClient(shop.context, shop.db.clientHelper.getByCloudID(5), false);
        invoice.setLevel(Note.CLOSED);
        stored = shop.db.noteHelper.get(shop.db.noteHelper.insert(shop.context, invoice), true);
        assertEquals("3-F00000007", stored.getIdentification());
        assertEquals("3-T00000101", stored.getTicketReference());
        assertEquals(shop.context.getString(R.string.invoice), stored.getTypeDocument());
        assertEquals("Petit Léa", shop.db.noteClientHelper.get(stored.getId()).getFullName());
    }
}
