package com.evvador.activities;

import static com.evvador.activities.datas.Clients.api;
import static com.evvador.activities.datas.Clients.row;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.fragments.EditClientCreditFragment;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class CreditPaymentActivityTest {

    @Test
    public void theOpenCreditDocumentsAreListedChosenForPaymentBehindTheLicenceAndTheirBalancePrinted() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Host host = Clients.open(shop);
            // A sale of 12.50 put on Camille's credit, uploaded by another till of the shop.
            long sale = api("action", "add", "type", "notes", "notes", new JSONObject().put("date", Tools.today() + " 12:00:00").put("client_id", 1)
                    .put("r_invoice", "F-00000042").put("total_ttc", 12.5)
                    .put("payments", new JSONArray().put(new JSONObject().put("payment_mean", MovementConstant.CREDIT_CLIENT.getId()).put("total", 12.5))).toString())
                    .getLong("id");
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            row(host, "Durand Camille").performClick();
            host.follow(1);
            EditClientActivity editor = (EditClientActivity) host.current();

            // Behind the licence: the client's credit tab, as the screen adds it for the premium licence.
            EditClientCreditFragment tab = new EditClientCreditFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("CLIENT", AppSingleton.getInstance().database.clientHelper.getByCloudID(1).getId());
            tab.setArguments(arguments);
            editor.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            until(host, () -> host.texts().contains("F-00000042"));
            assertTrue(host.texts().toString(), host.texts().toString().contains("-12.50"));

            // All chosen: the button pays their total on the credit payment screen, which the licence keeps closed.
            tab.getView().findViewById(R.id.selectAll).performClick();
            Button pay = tab.getView().findViewById(R.id.buttonTextView);
            assertEquals(editor.getString(R.string.cash).toUpperCase() + " / 12.50€", pay.getText().toString());
            pay.performClick();
            Intent payment = shadowOf(editor).peekNextStartedActivity();
            assertEquals(12.5, payment.getDoubleExtra("AMOUNT", 0), 0.001);
            assertEquals(String.valueOf(sale), payment.getStringExtra("CONTENT"));
            host.follow(1);
            assertTrue(host.current() instanceof CreditPaymentActivity);
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            Host.dialog().findViewById(R.id.negative).performClick();
            host.follow(1);

            // The tab's balance at a date, with its documents, printed.
            tab.getView().findViewById(R.id.creditBtn).performClick();
            Host.dialog().findViewById(R.id.positive).performClick();
            host.follow(1);
            assertTrue(printer.text(), printer.await("F-00000042", 5000));
            assertTrue(printer.text(), printer.text().contains("Durand Camille") && printer.text().contains("Total -12.50"));
        }
    }
}
