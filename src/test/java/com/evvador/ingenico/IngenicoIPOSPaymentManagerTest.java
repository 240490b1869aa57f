package com.evvador.ingenico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvador.R;
import com.evvador.activities.SplashActivity;
import com.evvador.http.MyHttpConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ipos.Terminal;

@RunWith(RobolectricTestRunner.class)
public class IngenicoIPOSPaymentManagerTest {

    @Test
    public void aPaymentIsAuthorisedAndRefundedOnce() throws Exception {
        try (Terminal terminal = Terminal.start()) {
            System.setProperty(MyHttpConnection.SERVER_PROPERTY, terminal.getUrl());
            Activity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
            List<JSONObject> paid = new ArrayList<>(), refunded = new ArrayList<>();
            IngenicoIPOSPaymentManager manager = new IngenicoIPOSPaymentManager(activity) {
                @Override
                public void onPay(JSONObject jsonObject) {
                    paid.add(jsonObject);
                }

                @Override
                public void onRefund(JSONObject jsonObject) {
                    refunded.add(jsonObject);
                }
            };

            manager.pay(2.50);
            await(paid, 1);
            String id = paid.get(0).getString("id");
            assertNotNull(id);
            assertEquals(2.50, paid.get(0).getDouble("amount"), 0.001);

            manager.refund(id);
            await(refunded, 1);
            assertEquals(id, refunded.get(0).getString("id"));

            manager.refund(id); // refused: no second onRefund, a toast instead
            await(refunded, 2);
            assertEquals(1, refunded.size());
            assertEquals(activity.getString(R.string.transaction_ko), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty(MyHttpConnection.SERVER_PROPERTY);
        }
    }

    /** Runs the main thread until the list holds size answers, for 3 s at most. */
    private static void await(List<?> answers, int size) throws InterruptedException {
        for (int i = 0; i < 300 && answers.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
