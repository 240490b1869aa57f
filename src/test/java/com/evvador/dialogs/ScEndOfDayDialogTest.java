package com.evvador.dialogs;

import static com.evvador.activities.HomeActivityTest.home;
import static com.evvador.activities.HomeActivityTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evvador.Shop;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScEndOfDayDialogTest {

    @Test
    public void theCashNetOfAServiceCountsOnlyItsOwnCash() throws Exception {
        try (Shop shop = Shop.open()) {
            Activity home = home(shop).current();
            String day = "2026-03-02";
            EndOfPeriod period = new EndOfPeriod(home, day, "Café Demo", new ArrayList<>());
            period.setUp();
            EndOfPeriod.Service first = period.new Service(1, 0, 0);
            first.payments.add(payment(MovementConstant.CASH, 20, day));
            first.payments.add(payment(MovementConstant.MONEY, -12, day));
            EndOfPeriod.Service second = period.new Service(2, 8, 0);
            second.payments.add(payment(MovementConstant.MONEY, -2, day));
            period.services.add(first);
            period.services.add(second);
            period.payments.add(payment(MovementConstant.CASH, 20, day));
            period.payments.add(payment(MovementConstant.MONEY, -14, day));

            List<String> nets = new ArrayList<>();
            for (String text : texts(new ScEndOfDayDialog(home, day, period).getView())) {
                if (text.contains(" NET : ")) {
                    nets.add(text);
                }
            }
            // service 1, service 2 (no cash of its own), then the day
            assertEquals("[ESPÈCES NET : 8.00€, ESPÈCES NET : -2.00€, ESPÈCES NET : 6.00€]", nets.toString());
        }
    }

    private static Movement payment(com.evvador.datas.payment.PaymentMean mean, double amount, String day) {
        return new Movement(1, 1, mean, amount, Tools.now(), day, "", 1);
    }
}
