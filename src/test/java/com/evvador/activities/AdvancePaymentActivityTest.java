package com.evvador.activities;

import static com.evvador.activities.datas.Clients.api;
import static com.evvador.activities.datas.Clients.row;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.fragments.EditClientAdvancePaymentFragment;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.PaymentArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class AdvancePaymentActivityTest {

    @Test
    public void aTopUpWaitsBehindTheLicenceThenIsStoredPrintedUploadedAndCancelled() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = HomeActivityTest.home(shop);
            HomeActivityTest.openService(host);
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            LocalPreferenceManager.getInstance(host.current()).putBoolean("enable_payment_" + MovementConstant.CLIENT_ACCOUNT.getId(), true);
            ((HomeActivity) host.current()).lClients(null);
            host.follow(1);
            row(host, "Durand Camille").performClick();
            host.follow(1);
            EditClientActivity editor = (EditClientActivity) host.current();

            // The basic licence keeps the top-up screen closed.
            editor.findViewById(R.id.doAdvancePaymentBtn).performClick();
            host.follow(1);
            assertTrue(host.current() instanceof AdvancePaymentActivity);
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            Host.dialog().findViewById(R.id.negative).performClick();
            host.follow(1);

            // Behind the licence: 20.00 in cash, as the screen builds and saves it.
            _MainDatabaseHelper db = AppSingleton.getInstance().database;
            Client camille = db.clientHelper.getByCloudID(1);
            String serviceDate = ServiceManager.getInstance().getCurrent().getDate();
            PaymentArrayList payments = new PaymentArrayList();
            PaymentMean cash = MovementConstant.getStaticforAdvancePayment(editor).get(0);
            payments.add("", 0, new Movement(1, 1, cash.clone(), 20, Tools.now(),
                    serviceDate, "", UserLogManager.getInstance().getLog().getId()));
            assertTrue(AdvancePayment.create(editor, new AdvancePayment(-99, camille.getId(), camille.getCloudId(), camille.getCreditAmount(),
                    serviceDate, Tools.now(), false, payments)));
            assertEquals(20, db.clientHelper.getByCloudID(1).getCreditAmount(), 0.001);
            List<AdvancePayment> stored = db.advancePaymentHelper.get(1, -99, true);
            assertEquals(20, stored.get(0).getAmount(), 0.001);
            assertEquals(cash.getName() + " - " + editor.getString(R.string.client_account), stored.get(0).getPayments().get(0).getPaymentMean().getName());
            assertTrue(printer.text(), printer.await("20.00EUR", 5000) && printer.text().contains("Durand Camille"));
            printer.clear();

            // Its tab lists it; a cancel records the reverse and prints it.
            EditClientAdvancePaymentFragment tab = new EditClientAdvancePaymentFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("CLIENT", camille.getId());
            tab.setArguments(arguments);
            editor.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            until(host, () -> tab.getView().findViewById(R.id.DeleteIcon) != null);
            tab.getView().findViewById(R.id.DeleteIcon).performClick();
            host.follow(0.5);
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(1);
            assertEquals(0, db.clientHelper.getByCloudID(1).getCreditAmount(), 0.001);
            stored = db.advancePaymentHelper.get(1, -99, true);
            assertEquals(-20, stored.get(0).getAmount(), 0.001);
            assertTrue(stored.get(1).isCancelled());
            assertTrue(printer.text(), printer.await("-20.00", 5000));

            // The clients' synchronisation uploads both.
            host.current().onBackPressed();
            host.follow(1);
            assertTrue(host.current() instanceof ClientActivity);
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_synchronize));
            until(host, () -> db.advancePaymentHelper.get(-99, -99, false).isEmpty());
            assertTrue(db.advancePaymentHelper.get(1, -99, true).get(0).isSynchronized());
            assertTrue(api("action", "get", "type", "advance_payments").toString().contains("\"value\":-20"));
            assertEquals(0, api("action", "get", "type", "clients").getJSONArray("clients").getJSONObject(0).getDouble("credit_amount"), 0.001);
        }
    }
}
