package com.evvador.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvador.datas.payment.MovementConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TicketScanTest {

    /** Title 123456789, key 12, value 0850, issuer, control key 38, family 001, vintage. */
    private static TicketScan scan(int issuer, int vintage) {
        TicketScan ticket = new TicketScan("1234567891200850" + issuer + "380001" + vintage);
        assertTrue(ticket.analyze());
        return ticket;
    }

    @Test
    public void readsAMealVoucherItsIssuerValueKeyAndVintage() {
        int year = Calendar.getInstance().get(Calendar.YEAR) % 10;
        TicketScan ticket = scan(3, year);
        assertEquals(8.50, ticket.getAmount(), 0.001);
        assertEquals(MovementConstant.CHEQUE_TABLE, ticket.getType());
        assertEquals(MovementConstant.TICKET_RESTAURANT, scan(9, year).getType());
        // Valid in its vintage year (and a month either side), refused in another.
        assertFalse(ticket.isExpired());
        assertTrue(scan(3, year <= 7 ? year + 2 : year - 2).isExpired());
        // The control key is the sum of the fields modulo 97.
        assertTrue(scan(3, 5).isValid());
        assertFalse(scan(4, 5).isValid());
        // Anything but 24 digits is not a voucher.
        assertFalse(new TicketScan("12345678912008503380001").analyze());
        assertFalse(new TicketScan("APZ123456789120085033800").analyze());
    }
}
