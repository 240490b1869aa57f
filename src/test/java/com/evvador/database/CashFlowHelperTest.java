package com.evvador.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashFlowHelperTest {

    @Test
    public void cashPaymentsAndChangeReachTheCashFundOncePerNote() throws Exception {
        OpenedShop shop = OpenedShop.open();
        // A note saved under a new id while its own stays -99, as a reversal is (HistoryProcedure).
        Note note = shop.newNote();
        shop.add(note, 2, 4);
        note.getPayments().add(new Movement(1, 1, MovementConstant.CASH, 25, Tools.now(), shop.service.getDate(), "", OpenedShop.OPERATOR));
        note.getPayments().add(note.getOverPayment(shop.context));
        note.setLevel(Note.CLOSED);
        long id = shop.db.noteHelper.insert(shop.context, note);
        double fund = shop.db.cashFundHelper.get();
        assertTrue(shop.db.paymentHelper.insert(shop.context, id, note));
        // 25 taken, 5 given back.
        assertEquals(fund + 20, shop.db.cashFundHelper.get(), 0.001);
        // Recorded again, the note's payments replace the first ones in the rows and in the fund.
        assertTrue(shop.db.paymentHelper.insert(shop.context, id, note));
        assertEquals(fund + 20, shop.db.cashFundHelper.get(), 0.001);
        assertEquals(2, shop.db.paymentHelper.get(id, false).size());
        // A movement without a comment counts in the day's cash; only the regularisation is left out.
        double day = shop.db.paymentHelper.getAmount(MovementConstant.CASH.getId(), shop.service.getDate());
        shop.db.paymentHelper.insert(shop.context, -1, new Movement(Movement.ACTION_MOVEMENT, 1, MovementConstant.CASH, 10, Tools.now(), shop.service.getDate(), null, OpenedShop.OPERATOR), false);
        shop.db.paymentHelper.insert(shop.context, -1, new Movement(Movement.ACTION_MOVEMENT, 1, MovementConstant.CASH, 3, Tools.now(), shop.service.getDate(), "REGUL_SERVICE", OpenedShop.OPERATOR), false);
        assertEquals(day + 10, shop.db.paymentHelper.getAmount(MovementConstant.CASH.getId(), shop.service.getDate()), 0.001);
    }
}
