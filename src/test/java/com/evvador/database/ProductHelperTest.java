package com.evvador.database;

import static org.junit.Assert.assertEquals;

import com.evvador.http.Synchronization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductHelperTest {

    @Test
    public void productsSavedAgainReplaceTheirRowsInsteadOfAddingNewOnes() throws Exception {
        OpenedShop shop = OpenedShop.open();
        // The products were stored once when the shop opened; the back office's reply stores them
        // again as the product screens do (ItemProductActivity.onAdded).
        Synchronization.saveProd(OpenedShop.products());
        assertEquals(3, shop.db.query("SELECT ID FROM products"));
    }
}
