package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.CashFundHistoryDialog;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import printer.NetworkPrinter;

/** Cash flow from Home, behind the licence check: day amounts and fund, movements in and out, the day statement, the fund history. */
@RunWith(RobolectricTestRunner.class)
public class CashFlowActivityTest {

    private static final int OUT = 0, IN = 1;

    @Test
    public void moneyInAndOutIsRecordedAndPrintedButTheFundNeverGoesNegative() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shopWithASale(shop, printer);
            // and a sale of 8.00 by card, which has its own fund
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            HomeActivityTest.showing(host, TakeNoteActivity.class, "CAFE");
            HomeActivityTest.tap(host.current(), "CAFE");
            HomeActivityTest.tap(host.current(), "CROQUE");
            HomeActivityTest.tap(host.current(), "CARTE BANCAIRE");
            Clients.until(host, () -> host.current() instanceof HomeActivity);
            CashFlowActivity cashFlow = open(host);
            List<String> rows = texts(cashFlow.findViewById(R.id.linearlayoutMovements));
            assertEquals("ESPÈCES", rows.get(0));
            assertEquals("8.00€", rows.get(2)); // the day's cash
            assertEquals("8.00€", rows.get(4)); // the fund

            // 50 out of a fund of 8, or nothing in: refused, nothing stored
            record(host, cashFlow, OUT, 0, "50", "Banque");
            assertTrue(texts(Host.dialog().getWindow().getDecorView()).contains(cashFlow.getString(R.string.alert_no_cashflow)));
            Host.dialog().dismiss();
            record(host, cashFlow, IN, 1, "0", "Rien"); // no amount
            assertTrue(texts(Host.dialog().getWindow().getDecorView()).contains(cashFlow.getString(R.string.error_entry)));
            Host.dialog().dismiss();
            assertEquals(8.0, AppSingleton.getInstance().database.cashFundHelper.get(), 0.001);

            // 20 in ("Autre"), then 10 out to the bank: each stored, printed and summed up
            record(host, cashFlow, IN, 1, "20", "Appoint");
            assertTrue(printer.await("Appoint", 5000));
            assertTrue(printer.text().contains(cashFlow.getString(R.string.cashflow_input).replace("é", "e")));
            Host.dialog().dismiss();
            record(host, cashFlow, OUT, 0, "10", "Dépôt");
            assertTrue(texts(Host.dialog().getWindow().getDecorView()).toString().contains("Nouveau solde : 18.00EUR"));
            assertTrue(printer.await("Depot", 5000));
            assertEquals("18.00€", texts(cashFlow.findViewById(R.id.linearlayoutMovements)).get(4));

            CashFlowEdit day = AppSingleton.getInstance().database.paymentHelper.get(2, ServiceManager.getInstance().getCurrent().getDate());
            Movement deposit = day.getOutputPayments().get(0);
            assertEquals(-10.0, deposit.getSum(), 0.001);
            assertEquals(1, deposit.getBank()); // Banque Demo
            assertEquals(20.0, day.getInputPayments().get(0).getSum(), 0.001);

            // 5 out of the card's fund: its new balance is the card's, not the cash fund's
            Host.dialog().dismiss();
            printer.clear();
            record(host, cashFlow, OUT, 0, "CARTE BANCAIRE", "5", "Remise CB");
            String summary = texts(Host.dialog().getWindow().getDecorView()).toString();
            assertTrue(summary, summary.contains("Nouveau solde : 3.00EUR"));
            assertTrue(printer.await("Nouveau solde : 3.00EUR", 5000));
        }
    }

    @Test
    public void theDayStatementOfTheChosenDateIsPrintedAndAnEmptyDaySaysSo() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shopWithASale(shop, printer);
            CashFlowActivity cashFlow = open(host);
            record(host, cashFlow, IN, 1, "20", "Appoint");
            Host.dialog().dismiss();
            assertTrue(printer.await("Appoint", 5000));
            printer.clear();

            // the drawer's statement for the service's day
            View statement = cashFlow.getFragmentManager().findFragmentById(R.id.GetMovementFragment).getView();
            Calendar day = ServiceManager.getInstance().getCurrent().getCalendar();
            ((DatePicker) statement.findViewById(R.id.cashflowDatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            statement.findViewById(R.id.cashflowPrintButton).performClick();
            assertTrue(printer.await("Appoint", 5000));
            assertTrue(printer.text().contains(cashFlow.getString(R.string.cashflow_following)));

            // the toolbar's statement for the day before: no movement
            cashFlow.onOptionsItemSelected(new RoboMenuItem(R.id.menu_printer));
            DatePickerDialog picker = shown(DatePickerDialog.class);
            day.add(Calendar.DAY_OF_MONTH, -1);
            picker.getDatePicker().get().getCaldroidListener().onSelectDate(day.getTime(), null);
            picker.findViewById(R.id.positive).performClick();
            host.follow(1);
            assertTrue(host.texts().contains(cashFlow.getString(R.string.no_data_for_this_day)));
        }
    }

    @Test
    public void theFundHistoryShowsEachChangeWithTheBalanceBeforeAndAfter() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = shopWithASale(shop, printer);
            CashFlowActivity cashFlow = open(host);
            record(host, cashFlow, IN, 1, "20", "Appoint");
            Host.dialog().dismiss();

            cashFlow.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
            host.follow(0.5);
            RecyclerView history = shown(CashFundHistoryDialog.class).findViewById(R.id.recyclerview_cashfund_history);
            List<String> newest = texts(history.getChildAt(0));
            assertTrue(newest.toString(), newest.containsAll(List.of("8.00€", "20.00€", "28.00€")));
            assertTrue(texts(history.getChildAt(1)).containsAll(List.of("0.00€", "8.00€")));
        }
    }

    /** Home with the printer, an open service and a sale of 8.00 in cash. */
    private static Host shopWithASale(Shop shop, NetworkPrinter printer) throws Exception {
        Host host = HomeActivityTest.home(shop);
        Printers.use(printer, DevicePrinter.DeviceType.Ticket);
        HomeActivityTest.openService(host);
        HomeActivityTest.sell(host, "CAFE", "CROQUE");
        for (int i = 0; i < 20 && !(host.current() instanceof HomeActivity); i++) {
            host.follow(0.5); // a slow first run
        }
        return host;
    }

    /**
     * Cash flow from Home's entry, with the cash-fund setting on as a licensed settings screen
     * leaves it. The basic licence keeps the screen closed (its onCreate shows
     * LicenceRestrictedDialog and stops there), so the test sets the screen up as onCreate does
     * past that check.
     */
    private static CashFlowActivity open(Host host) throws Exception {
        HomeActivity home = (HomeActivity) host.current();
        LocalPreferenceManager.getInstance(home).putBoolean("preference_cashflow", true);
        home.lCashflow(null);
        CashFlowActivity activity = (CashFlowActivity) host.follow(1);
        assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
        Host.dialog().dismiss();
        ReflectionHelpers.setField(activity, "getCurrent", ServiceManager.getInstance().getCurrent());
        activity.setContentView(R.layout.activity_cashflow);
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
        ReflectionHelpers.setField(activity, "linearlayoutMovements", activity.findViewById(R.id.linearlayoutMovements));
        ReflectionHelpers.setField(activity, "mDrawerLayout", activity.findViewById(R.id.drawer_layout));
        ReflectionHelpers.setField(activity, "mDrawerLinear", activity.findViewById(R.id.left_drawer));
        activity.initialize();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add)); // the drawer with the forms
        host.follow(0.5);
        return activity;
    }

    /** The movement form as a user fills it: direction, type, amount and comment through their prompts, then Valider. */
    private static void record(Host host, CashFlowActivity activity, int action, int type, String amount, String comment) throws Exception {
        record(host, activity, action, type, null, amount, comment);
    }

    /** The same, by the payment mean of that name (cash when null). */
    private static void record(Host host, CashFlowActivity activity, int action, int type, String mean, String amount, String comment) throws Exception {
        View form = activity.getFragmentManager().findFragmentById(R.id.AddMovementFragment).getView();
        ((Spinner) form.findViewById(R.id.cashflowActionSpinner)).setSelection(action);
        host.follow(0.5);
        ((Spinner) form.findViewById(R.id.cashflowTypeSpinner)).setSelection(type);
        host.follow(0.5);
        Spinner means = form.findViewById(R.id.cashflowPaymentMeanSpinner);
        for (int i = 0; mean != null && i < means.getCount(); i++) {
            if (mean.equals(String.valueOf(means.getItemAtPosition(i)))) {
                means.setSelection(i);
            }
        }
        for (int field : new int[]{R.id.cashFlowValueEdiText, R.id.cashFlowCommentEdiText}) {
            form.findViewById(field).performClick();
            PromptDialog prompt = shown(PromptDialog.class);
            ((EditText) prompt.findViewById(R.id.editText1)).setText(field == R.id.cashFlowValueEdiText ? amount : comment);
            prompt.findViewById(R.id.positive).performClick();
        }
        form.findViewById(R.id.cashflowValidButton).performClick();
        host.follow(1);
    }
}
