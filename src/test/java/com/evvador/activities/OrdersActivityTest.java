package com.evvador.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._OrderSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {
    static java.io.File D = new java.io.File("/tmp/orders14");

    @Test
    public void explore() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivity home = (HomeActivity) host.current();
            HomeActivityTest.openService(host);
            Thread t = new Thread(() -> { try { _OrderSync.execute(home, new MyHttpConnection(home), null); } catch (Exception e) { throw new RuntimeException(e); } });
            t.start(); t.join();
            home.startActivity(new Intent(home, OrdersActivity.class));
            host.follow(3);
            host.current().findViewById(R.id.addOrder).performClick();
            host.follow(1);
            host.report(D, "o1");
            HomeActivityTest.tap(host.current(), "À emporter"); // dialog? 
            host.follow(2);
            host.report(D, "o2");
            HomeActivityTest.tap(host.current(), "CAFE");
            HomeActivityTest.tap(host.current(), "CROQUE");
            host.follow(1);
            host.report(D, "o3");
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_cash_order));
            host.follow(1);
            host.report(D, "o4");
            android.app.Dialog config = Host.dialog();
            config.findViewById(R.id.clientBtn).performClick();
            host.follow(2);
            host.report(D, "o5");
            com.evvador.activities.datas.Clients.row(host, "Durand Camille").performClick();
            host.follow(2);
            host.report(D, "o6");
            config.findViewById(R.id.positive).performClick();
            host.follow(1);
            host.report(D, "o7");
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_cash_order));
            host.follow(2);
            host.report(D, "o8");
            Host.dialog().findViewById(R.id.validButton).performClick();
            host.follow(2);
            host.report(D, "o9");
            android.support.v7.widget.RecyclerView list = host.current().findViewById(R.id.ordersRecyclerView);
            android.view.View row = list.getChildAt(0);
            row.findViewById(R.id.EditIcon).performClick();
            host.follow(2);
            host.report(D, "e1");
            HomeActivityTest.tap(host.current(), "THE");
            host.follow(1);
            host.report(D, "e2");
            host.current().findViewById(R.id.chargeBtn).performClick();
            host.follow(2);
            host.report(D, "e3");
            Host.dialog().findViewById(R.id.validButton).performClick();
            host.follow(2);
            host.report(D, "e4");
            list = host.current().findViewById(R.id.ordersRecyclerView);
            list.getChildAt(0).findViewById(R.id.LevelIcon).performClick();
            host.follow(1);
            host.report(D, "l1");
            Till.tap(host, Host.dialog().getWindow().getDecorView(), "Prête");
            host.follow(1);
            host.report(D, "l2");
            ((android.widget.EditText) Host.dialog().findViewById(R.id.editText1)).setText("Client prévenu");
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(4);
            host.report(D, "l3");
            list = host.current().findViewById(R.id.ordersRecyclerView);
            list.getChildAt(0).findViewById(R.id.HistoryIcon).performClick();
            host.follow(1);
            host.report(D, "h1");
            Host.dialog().dismiss();
            Till.scan(host, "CMD000001");
            host.follow(2);
            host.report(D, "s1");
            list = host.current().findViewById(R.id.ordersRecyclerView);
            list.getChildAt(0).findViewById(R.id.ScanLayout).performClick();
            host.follow(1);
            host.report(D, "s2");
            Host.dialog().dismiss();
            list.getChildAt(0).findViewById(R.id.CopyIcon).performClick();
            host.follow(1);
            host.report(D, "c1");
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(2);
            host.report(D, "c2");
            host.current().findViewById(R.id.chargeBtn).performClick();
            host.follow(2);
            host.report(D, "c3");
            Host.dialog().findViewById(R.id.validButton).performClick();
            host.follow(2);
            host.report(D, "c4");
            list = host.current().findViewById(R.id.ordersRecyclerView);
            list.getChildAt(0).findViewById(R.id.LevelIcon).performClick();
            host.follow(1);
            Till.tap(host, Host.dialog().getWindow().getDecorView(), "Encaissée");
            host.follow(1);
            host.report(D, "k1");
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(4);
            host.report(D, "k2");
        }
    }
}
