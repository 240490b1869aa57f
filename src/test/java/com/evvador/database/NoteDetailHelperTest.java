package com.evvador.database;

import static org.junit.Assert.assertEquals;

import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailHelperTest {

    @Test
    public void anOptionComesBackAtItsPriceWithItsOwnQuantityAndCommentWhenTheClientPaysInPoints() throws Exception {
        OpenedShop shop = OpenedShop.open();
        LocalPreferenceManager.getInstance(shop.context).putBoolean("points_gestion", true);
        Note note = shop.newNote();
        note.setPointValue(shop.context, 0.5f); // a client whose points are worth 0.50
        OrderDetail coffee = shop.add(note, 1, 1);
        coffee.setQuantityDecimal(0.5f); // half a coffee, with a comment for the bar
        coffee.setComment("bien chaud");
        OrderDetail option = new OrderDetail(-99, note.getCodeDevice(), OpenedShop.OPERATOR, 1, Tools.now(),
                shop.db.productHelper.getOrderable(shop.saleMethod.getId(), 2).clone(), 1, 0, "In", UUID.randomUUID().toString());
        ArrayList<OrderDetail> options = new ArrayList<>();
        options.add(option);
        coffee.setAttributes(options);
        double taken = note.getTotalTTC();

        Note read = shop.db.noteHelper.get(shop.db.noteHelper.insert(shop.context, note), true);
        assertEquals(option.getOrderable().getPriceInPoints(), read.getDetails().get(0).getAttributes().get(0).getOrderable().getPriceInPoints(), 0.001);
        assertEquals(1, read.getDetails().get(0).getAttributes().get(0).getQuantityDecimal(), 0.0001);
        assertEquals("", read.getDetails().get(0).getAttributes().get(0).getComment());
        assertEquals(taken, read.getTotalTTC(), 0.001);
    }
}
