package com.evvador.datas.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApetizScanTest {

    @Test
    public void keepsOnlyMealVoucherCodes() {
        assertEquals("APZ0123456789", new ApetizScan("APZ0123456789").analyze());
        assertNull(new ApetizScan("3560070976478").analyze());
        assertNull(new ApetizScan("AP").analyze());
    }
}
