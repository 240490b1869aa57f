package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.datas.Note;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryActivityTest.LoadedPages.class)
public class HistoryActivityTest {

    @Implements(WebView.class)
    public static class LoadedPages extends ShadowWebView {
        static final List<WebView> views = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            views.add(real);
        }
    }

    static void option(Host host, String text) throws Exception {
        Till.tap(host, Host.dialog().getWindow().getDecorView(), text);
    }

    static View row(Host host, int i) {
        ListView list = host.current().findViewById(R.id.listView);
        return list.getChildAt(i);
    }

    static void dump(NetworkPrinter printer, String name) throws Exception {
        java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/h12/" + name + ".txt"), printer.text().getBytes("ISO-8859-1"));
        printer.clear();
    }

    @Test
    public void explore() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            long waiters = Till.backOffice(shop, "profiles", "profile_name", "Serveur", "ask_password", "0", "profile_permission[0]", "12", "profile_permission[1]", "5");
            Till.backOffice(shop, "logs", "firstname", "Sam", "lastname", "Petit", "password", "2222", "profile", String.valueOf(waiters));
            Host host = shop.loginBehindLicence();
            Till.chooseOperator(host, "Sam Petit");
            HomeActivity home = (HomeActivity) host.current();
            Printers.use(printer, DevicePrinter.DeviceType.Ticket, DevicePrinter.DeviceType.Prepare);
            openService(host);
            sell(host, "CAFE", "CROQUE");
            // an open note
            home.findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            host.follow(2);
            tap(host.current(), "THE");
            Till.dialog(com.evvador.dialogs.productoptions.ChooseOptionDialog.class).findViewById(R.id.positive).performClick();
            host.current().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_print_prepare));
            host.follow(3);
            System.out.println("BACKHOME " + host.current());
            dump(printer, "prep");
            ViewPager pager = home.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            host.follow(1);
            System.out.println("PAGER " + texts(pager));
            home.lHistory();
            host.follow(2);
            System.out.println("HIST " + host.current() + host.texts());
            row(host, 0).findViewById(R.id.adapter_note_list).performClick();
            host.follow(1);
            option(host, "Annulation");
            host.follow(1);
            System.out.println("PERM " + Host.dialog() + " " + host.texts());
            Till.enter(host, Host.dialog(), R.id.logPassword, "1234");
            System.out.println("COMMENT " + Host.dialog() + " " + host.texts());
            Till.enter(host, Host.dialog(), R.id.editText1, "  ");
            System.out.println("EMPTY " + Host.dialog() + " " + host.texts());
            Till.enter(host, Host.dialog(), R.id.editText1, "erreur");
            host.follow(3);
            System.out.println("TRACED " + traced(host.current(), 190));
            for (int id = 1; id <= 3; id++) {
                Note n = AppSingleton.getInstance().database.noteHelper.get(id, true);
                if (n == null) continue;
                System.out.println("NOTE " + id + " level=" + n.getLevel() + " cloud=" + n.getCloudId() + " rev=" + n.getReversalInvoiceId() + " isRev=" + n.isReverse() + " ident=" + n.getIdentification() + " pay=" + n.getPayments().size() + " " + (n.getPayments().isEmpty() ? "" : n.getPayments().get(0).getSum()) + " comment=" + n.getComment() + " type=" + n.getTypeOperation());
            }
            dump(printer, "rev");
            host.current().onBackPressed();
            host.follow(2);
            pager.setCurrentItem(1);
            host.follow(1);
            System.out.println("PAGER2 " + host.current() + texts(pager));
        }
    }
}
