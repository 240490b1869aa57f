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
    public void anOptionComesBackAtItsPriceWhenTheClientPaysInPoints() throws Exception {
        OpenedShop shop = OpenedShop.open();
        LocalPreferenceManager.getInstance(shop.context).putBoolean("points_gestion", true);
        Note note = shop.newNote();
        note.setPointValue(shop.context, 0.5f); // a client whose points are worth 0.50
        OrderDetail coffee = shop.add(note, 1, 1);
        OrderDetail option = new OrderDetail(-99, note.getCodeDevice(), OpenedShop.OPERATOR, 1, Tools.now(),
                shop.db.productHelper.getOrderable(shop.saleMethod.getId(), 2).clone(), 1, 0, "In", UUID.randomUUID().toString());
        ArrayList<OrderDetail> options = new ArrayList<>();
        options.add(option);
        coffee.setAttributes(options);
        double taken = note.getTotalTTC();

        Note read = shop.db.noteHelper.get(shop.db.noteHelper.insert(shop.context, note), true);
        assertEquals(option.getOrderable().getPriceInPoints(), read.getDetails().get(0).getAttributes().get(0).getOrderable().getPriceInPoints(), 0.001);
        assertEquals(taken, read.getTotalTTC(), 0.001);
    }
}
