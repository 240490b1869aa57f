package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.multipos.MyMultiPOSManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/** DisplayScreenManager's order, cash and home states, as a MultiPOS customer display receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class CustomerDisplayTest {

    @Test
    public void aMultiPosDisplayFollowsTheLineTheAmountDueAndTheReturnHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            MultiPosActivity multipos = MultiPosActivityTest.serve(host);
            MultiPosActivityTest.Display display = new MultiPosActivityTest.Display(new URI("ws://127.0.0.1:" + MyMultiPOSManager.DEFAULT_PORT));
            try {
                assertTrue(display.connectBlocking(5, TimeUnit.SECONDS));
                display.send("{\"action\":\"register\",\"device\":\"display\",\"version\":\"2.1\"}");
                display.next(-1); // its theme
                multipos.finish();
                host.follow(1);

                Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
                JSONObject order = display.next(1);
                assertTrue(order.toString(), "Café".equals(order.getJSONObject("current").getString("name")));
                note.findViewById(R.id.chargeBtn).performClick();
                host.follow(1);
                JSONObject cash = display.next(3);
                assertTrue(cash.toString(), cash.getString("receive").startsWith("1.50"));
                host.current().findViewById(R.id.saveBtnAction).performClick(); // kept for later: the till goes home
                host.follow(2);
                display.next(2);
                assertEquals(HomeActivity.class, host.current().getClass());
            } finally {
                display.closeBlocking();
                MyMultiPOSManager.getInstance()._destroy();
            }
        }
    }
}
