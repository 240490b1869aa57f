package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Tiles;
import com.evvador.dialogs.ChooseLogDialog;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.LicenceExpiredDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ScEndOfDayDialog;
import com.evvador.dialogs.ServiceDialog;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;
import com.valnetix.NF525_Audit;
import com.valnetix._MainTracingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import printer.NetworkPrinter;

/** Jobs of Home, reached from behind the licence check; its helpers serve the service tests too. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void saleMethodButtonOpensANoteAndThePagerReopensIt() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            // no service yet: the button opens one first, then the note
            ViewGroup buttons = home.findViewById(R.id.smButtonsLayout);
            buttons.getChildAt(0).findViewById(R.id.btn).performClick();
            host.follow(31);
            shown(ServiceDialog.class).findViewById(R.id.positive).performClick();
            showing(host, TakeNoteActivity.class, "CAFE");
            assertEquals(TakeNoteActivity.class, host.current().getClass());
            assertEquals(1L, host.current().getIntent().getLongExtra("SALE_METHOD", 0));
            tap(host.current(), "CAFE");
            tap(host.current(), "Enregistrer");
            host.follow(2);

            assertEquals(home, host.current());
            ViewPager pager = home.findViewById(R.id.pager);
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals("Sur place", pager.getAdapter().getPageTitle(1));
            pager.setCurrentItem(1);
            until(host, () -> find(home.getWindow().getDecorView(), "1-N00000001") != null);
            tap(home, "1-N00000001");
            host.follow(2);
            assertEquals(TakeNoteActivity.class, host.current().getClass());
            assertEquals(1L, host.current().getIntent().getLongExtra("NOTE", 0));
            assertTrue(texts(host.current().getWindow().getDecorView()).contains("CAFE"));
        }
    }

    @Test
    public void endOfDayReportForAChosenDate() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            openService(host);
            sell(host, "CAFE", "CROQUE");

            home.lEndOfDay();
            host.follow(1);
            shown(DatePickerDialog.class).findViewById(R.id.positive).performClick(); // today
            Tiles.settle(host);
            List<String> report = texts(shown(ScEndOfDayDialog.class).getWindow().getDecorView());
            assertTrue(report.toString(), report.contains("Fin de journée"));
            assertTrue(report.contains("Total TTC : 8.00€"));
            assertTrue(report.contains("Service 1"));
            assertTrue(report.contains("ESPÈCES : 8.00€"));
            assertTrue(report.contains("Alex Martin : 8.00€"));

            // the day before: no sale
            shown(ScEndOfDayDialog.class).findViewById(R.id.neutral).performClick();
            home.lEndOfDay();
            host.follow(1);
            DatePickerDialog picker = shown(DatePickerDialog.class);
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            picker.getDatePicker().get().getCaldroidListener().onSelectDate(yesterday.getTime(), null);
            picker.findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            assertTrue(texts(shown(MyAlertDialog.class).getWindow().getDecorView()).contains("Aucune vente sur cette période."));
        }
    }

    @Test
    public void cashDrawerButtonOpensTheDrawerOfThePrinter() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            assertEquals(View.GONE, home.findViewById(R.id.button_cash_drawer).getVisibility());
            setting(host, "preference_enable_cash_drawer");

            home.findViewById(R.id.button_cash_drawer).performClick();
            assertTrue(printer.await("\u0007", 5000));
            assertTrue(traced(home, 2007));
        }
    }

    @Test
    public void dashboardShowsTodaysFiguresBirthdaysAndTheRefusedLicence() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = home(shop);
            HomeActivity home = (HomeActivity) host.current();
            assertNotNull(shown(LicenceExpiredDialog.class));
            // a client born on this day, as the sync stores the shop's clients
            String birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime()).replaceFirst("^\\d{4}", "1990");
            AppSingleton.getInstance().database.clientHelper.insert(new JSONArray().put(new JSONObject("{id:2,civility:1,category:0,supplier:0,firstname:'Léa',"
                    + "lastname:'Petit',society:'',mail:'',mail2:'',phone:'',phone2:'',address:'',postal:'',city:'',reference:'CLI0002',group:0,description:'',"
                    + "siret:'',tva_number:'',naf:'',send_by:0,last_update:'2023-01-02 09:00:00',credit_amount:0,points:0}").put("birthday", birthday)));
            openService(host);
            // a sale for two people (the shop counts its covers)
            home.findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            showing(host, TakeNoteActivity.class, "CAFE");
            tap(host.current(), "CAFE");
            tap(host.current(), "CROQUE");
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment_order));
            InfoNoteDialog infos = shown(InfoNoteDialog.class);
            ((EditText) ((View) find(infos.getWindow().getDecorView(), "COUVERTS").getParent()).findViewById(R.id.EditText)).setText("2");
            infos.findViewById(R.id.positive).performClick();
            tap(host.current(), "ESPÈCES");
            until(host, () -> host.current() == home && texts(home.findViewById(R.id.pager)).contains("Petit Léa"));

            assertEquals(home, host.current());
            List<String> dashboard = texts(home.findViewById(R.id.pager));
            assertTrue(dashboard.toString(), dashboard.contains("Basic"));
            assertTrue(dashboard.toString(), dashboard.contains("2 COUVERTS : 8.0 (Panier moyen : 4.0)"));
            assertTrue(dashboard.toString(), dashboard.contains("Petit Léa"));
            assertFalse(dashboard.contains("Alertes de stock")); // no stock on this licence
        }
    }

    // ---- helpers (also used by the service tests) ----

    /** Home behind the licence check, with the shop's operator chosen as at the start of Home. */
    public static Host home(Shop shop) throws Exception {
        Host host = shop.loginBehindLicence();
        ListView operators = shown(ChooseLogDialog.class).findViewById(R.id.logListView);
        operators.performItemClick(operators.getChildAt(0), 0, 0);
        host.follow(1);
        return host;
    }

    /** Opens the first service from Home's button (the basic licence waits 30 s first). */
    public static void openService(Host host) throws Exception {
        host.current().findViewById(R.id.button_action_service).performClick();
        host.follow(31);
        shown(ServiceDialog.class).findViewById(R.id.positive).performClick();
        Tiles.settle(host);
    }

    /** Lets device time pass until a screen of the type is on top showing the text (its grid or list loaded), and returns it. */
    public static <T extends Activity> T showing(Host host, Class<T> type, String text) throws Exception {
        until(host, () -> type.isInstance(host.current()) && find(host.current().getWindow().getDecorView(), text) != null);
        return type.cast(host.current());
    }

    /** A sale on the first sale method, paid in cash with the quick-pay button, back to Home. */
    public static void sell(Host host, String... products) throws Exception {
        host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
        showing(host, TakeNoteActivity.class, products[0]);
        for (String product : products) {
            tap(host.current(), product);
        }
        tap(host.current(), "ESPÈCES");
        host.follow(2);
    }

    /** Ticks a setting on the settings screen (options menu) and comes back. */
    public static void setting(Host host, String key) throws Exception {
        Activity home = host.current();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        host.follow(1);
        PreferenceFragment settings = (PreferenceFragment) host.current().getFragmentManager().findFragmentById(R.id.settings_container);
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
        host.current().onBackPressed();
        host.follow(1);
        assertEquals(home, host.current());
    }

    public static boolean traced(Activity context, int code) {
        for (NF525_Audit audit : _MainTracingManager.getInstance(context).get(null, -99)) {
            if (audit.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /** The last dialog of the type that is showing. */
    public static <T extends Dialog> T shown(Class<T> type) {
        T found = Host.dialog(type);
        assertNotNull(type.getSimpleName() + " not shown", found);
        return found;
    }

    /** Taps the text as a user does: its clickable view or its row. */
    public static void tap(Activity activity, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen", view);
        while (!view.hasOnClickListeners()) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) parent;
        }
        view.performClick();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.collectTexts(view, texts);
        return texts;
    }
}
