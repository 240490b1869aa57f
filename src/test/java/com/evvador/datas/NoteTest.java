package com.evvador.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvador.database.OpenedShop;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;
import com.evvador.utility.PaymentArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /** rate:TTC/HT/TVA/discount of each tax row. */
    private static String rows(List<NoteTaxe> taxes) {
        List<String> rows = new ArrayList<>();
        for (NoteTaxe t : taxes)
            rows.add(t.getTvaRate().getPercent() + ":" + t.getTotalTTC() + "/" + t.getTotalHT() + "/" + t.getTotalTVA() + "/" + (t.getTotalDiscount() + 0.0)); // no -0.0
        return rows.toString();
    }

    @Test
    public void totalsAndTaxesFollowTheLinesAndTheirVatCodes() throws Exception {
        OpenedShop shop = OpenedShop.open();
        Note note = shop.newNote();
        shop.add(note, 1, 2);
        shop.add(note, 2, 1);
        shop.add(note, 3, 1);
        assertEquals(23.60, note.getTotalTTC(), 0.001);
        // The menu's 15.00 is split 9.00 at 10 % and 6.00 at 20 %; each rate is one row.
        assertEquals("[10.0:12.6/11.45/1.15/0.0, 20.0:11.0/9.17/1.83/0.0]", rows(NoteTaxe.process(shop.context, note)));

        // A refund negates every line, so the totals and taxes too.
        note.reversal();
        assertEquals(-23.60, note.getTotalTTC(), 0.001);
        assertEquals("[10.0:-12.6/-11.45/-1.15/0.0, 20.0:-11.0/-9.17/-1.83/0.0]", rows(NoteTaxe.process(shop.context, note)));

        // An offered line counts for nothing; a discount is a percentage of the line.
        Note other = shop.newNote();
        shop.add(other, 1, 1).setFree(true);
        shop.add(other, 2, 2).setDiscount(50);
        assertEquals(5.00, other.getTotalTTC(), 0.001);
        assertEquals("[20.0:5.0/4.17/0.83/5.0]", rows(NoteTaxe.process(shop.context, other)));
    }

    @Test
    public void overPaymentIsGivenBackInCashOrBecomesAnAsset() throws Exception {
        OpenedShop shop = OpenedShop.open();
        String day = shop.service.getDate();
        Note note = shop.newNote();
        shop.add(note, 2, 4);

        note.setPayments(pay(day, MovementConstant.CASH, 15));
        assertEquals(5.0, note.getChange(), 0.001);
        assertNull(note.getOverPayment(shop.context));

        // 10 in cash and 15 by card for 20: the 5 over are given back from the cash.
        note.setPayments(pay(day, MovementConstant.CASH, 10));
        note.getPayments().add(new Movement(1, 1, MovementConstant.CREDIT_CARD, 15, Tools.now(), day, "", OpenedShop.OPERATOR));
        Movement change = note.getOverPayment(shop.context);
        assertEquals(MovementConstant.MONEY.getId(), change.getPaymentMean().getId());
        assertEquals(-5.0, change.getSum(), 0.001);

        // 25 by card alone: no cash to give back and no mean that issues an asset.
        note.setPayments(pay(day, MovementConstant.CREDIT_CARD, 25));
        assertEquals(MovementConstant.OVER_PAYMENT.getId(), note.getOverPayment(shop.context).getPaymentMean().getId());

        // A gift voucher of 25, as the sync stores it, pays the 20: the 5 left become a new asset.
        shop.db.assetHelper.insertAll(new JSONArray("[{reference:'V25',expiration:'2099-12-31',totalTTC:25,point_of_sale:1,privacy:0,used:0}]"));
        note.setPayments(pay(day, MovementConstant.ASSET, 25));
        note.getPayments().get(0).setComment("V25");
        Movement asset = note.getOverPayment(shop.context);
        assertEquals(MovementConstant.ASSET.getId(), asset.getPaymentMean().getId());
        assertEquals(-5.0, asset.getSum(), 0.001);
        Asset issued = shop.db.assetHelper.getAsset(asset.getComment());
        assertEquals(5.0, issued.getAmount(), 0.001);
        assertEquals(1, issued.getPointOfSale());
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault()).parse(day));
        expiry.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(expiry.getTime()), issued.getExpiration());

        // Cashed: the voucher is spent, the new asset is not.
        note.getPayments().add(asset);
        note.setLevel(Note.CLOSED);
        long id = shop.db.noteHelper.insert(shop.context, note);
        assertTrue(shop.db.paymentHelper.insert(shop.context, id, note));
        assertTrue(shop.db.assetHelper.getAsset("V25").isUsed());
        assertFalse(shop.db.assetHelper.getAsset(asset.getComment()).isUsed());

        // Reversed: the asset it issued is cancelled and the voucher it spent is given back.
        Note reversal = shop.db.noteHelper.get(id, true);
        reversal.setId(-99);
        reversal.setTicketNumber(0);
        reversal.setTypeOperation("Annulation");
        reversal.reversal();
        assertTrue(shop.db.paymentHelper.insert(shop.context, shop.db.noteHelper.insert(shop.context, reversal), reversal));
        assertFalse(shop.db.assetHelper.getAsset("V25").isUsed());
        assertTrue(shop.db.assetHelper.getAsset(asset.getComment()).isUsed());
    }

    private static PaymentArrayList pay(String day, PaymentMean mean, double amount) {
        PaymentArrayList payments = new PaymentArrayList();
        payments.add(new Movement(1, 1, mean, amount, Tools.now(), day, "", OpenedShop.OPERATOR));
        return payments;
    }
}
