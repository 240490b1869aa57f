package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.dialogs.SplitNoteDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.Printers;
import com.evvador.printing.utility.Command;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import ipos.Terminal;
import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class MovementTest {

    @Test
    public void paysByCardAndCashGivesTheChangeCashesPrintsAndOpensTheNextNote() throws Exception {
        try (Shop shop = Shop.open(); NetworkPrinter printer = NetworkPrinter.start()) {
            Clients.backOffice("update", "salemethods", "id", "1", "auto_open", "1");
            Host host = Till.openNote(shop, "Alex Martin");
            Printers.use(printer, DevicePrinter.DeviceType.Ticket);
            LocalPreferenceManager settings = LocalPreferenceManager.getInstance(host.current());
            settings.putBoolean("preference_print_auto_invoice", true);
            settings.putBoolean("preference_enable_cash_drawer", true);
            settings.putBoolean("preference_auto_cash_drawer", true);
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, note.findViewById(R.id.recycler_view), "CROQUE");
            note.findViewById(R.id.chargeBtn).performClick();
            host.follow(1);
            MovementActivity pay = (MovementActivity) host.current();
            View means = pay.findViewById(R.id.list_payment_mean);
            Till.tap(host, means, "CARTE BANCAIRE");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "5.00");
            Till.tap(host, means, "ESPÈCES");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "10.00");
            assertEquals("5.50€", ((TextView) Host.dialog(OverPaymentDialog.class).findViewById(R.id.changeTextView)).getText().toString());
            Host.dialog(OverPaymentDialog.class).findViewById(R.id.validButton).performClick();
            host.follow(1);

            Note paid = AppSingleton.getInstance().database.noteHelper.get(pay.getTicket().getId(), true);
            assertTrue(paid.getLevel() >= Note.CLOSED);
            assertEquals(3, paid.getPayments().size()); // card, cash and the change given back
            assertEquals(0, paid.getChange(), 0.001);
            assertTrue(printer.await("RENDU MONNAIE : -5.50", 5000));
            String ticket = printer.text();
            assertTrue(ticket, ticket.contains("TVA : FR00123456789") && ticket.contains("Total 9.50EUR") && ticket.contains("CARTE BANCAIRE : 5.00") && ticket.contains("ESPECES : 10.00"));
            assertTrue("the drawer opens", ticket.indexOf(Command.CASH_DRAWER[0]) >= 0);
            TakeNoteActivity next = (TakeNoteActivity) host.current(); // the sale method opens the next note
            assertTrue(next.getTicket().getDetails().isEmpty());
        }
    }

    @Test
    public void splitsTheNoteBehindTheLicenceCheckAndTakesAMealVoucher() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
            Till.tap(host, note.findViewById(R.id.recycler_view), "CROQUE");
            note.findViewById(R.id.chargeBtn).performClick();
            host.follow(1);
            MovementActivity pay = (MovementActivity) host.current();
            pay._splitNote(null); // the "Division de note" button
            host.follow(1);
            Host.dialog(LicenceRestrictedDialog.class).dismiss(); // the basic licence has no note splitting
            new SplitNoteDialog(pay, pay.getTicket()).show(); // so the test begins behind that check
            host.follow(1);
            Dialog split = Host.dialog(SplitNoteDialog.class);
            Till.tap(host, split.findViewById(R.id.detailListView), "CROQUE");
            split.findViewById(R.id.positive).performClick();
            host.follow(1);
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            Till.scan(host, "123456789" + "12" + "0" + "0850" + "2" + "00" + "0" + "001" + year.charAt(3)); // an 8.50 meal voucher
            MovementActivity splitPay = (MovementActivity) host.current();
            assertEquals("2.00€", ((TextView) Host.dialog(OverPaymentDialog.class).findViewById(R.id.changeTextView)).getText().toString());
            Host.dialog(OverPaymentDialog.class).findViewById(R.id.validButton).performClick();
            host.follow(1);
            assertEquals(pay, host.current()); // back on the rest of the note
            Till.tap(host, pay.findViewById(R.id.list_payment_mean), "ESPÈCES");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "1.50");

            Note croque = AppSingleton.getInstance().database.noteHelper.get(splitPay.getTicket().getId(), true);
            Note coffee = AppSingleton.getInstance().database.noteHelper.get(pay.getTicket().getId(), true);
            assertTrue(croque.getLevel() >= Note.CLOSED && coffee.getLevel() >= Note.CLOSED);
            assertEquals(6.50, croque.getTotalTTC(), 0.001);
            double vouchers = 0;
            for (Movement payment : croque.getPayments()) {
                vouchers += payment.getPaymentMean().getId() == MovementConstant.TICKET_RESTAURANT.getId() ? payment.getAmount() : 0;
            }
            assertEquals(8.50, vouchers, 0.001);
            assertEquals(1.50, coffee.getTotalTTC(), 0.001);
            assertEquals(HomeActivity.class, host.current().getClass());
        }
    }

    @Test
    public void paysPartByTheIposTerminalAndRefundsItWhenThePaymentIsDeleted() throws Exception {
        try (Shop shop = Shop.open()) {
            Terminal terminal = Terminal.on(shop.server);
            Host host = HomeActivityTest.home(shop);
            ShopDevicesTest.setUpIpos(host).onBackPressed();
            host.follow(2);
            HomeActivityTest.openService(host);
            host.current().findViewById(R.id.smButtonsLayout).findViewById(R.id.btn).performClick();
            TakeNoteActivity note = HomeActivityTest.showing(host, TakeNoteActivity.class, "CAFE");
            for (String product : new String[]{"CAFE", "CROQUE", "CROQUE"}) {
                Till.tap(host, note.findViewById(R.id.recycler_view), product);
            }
            note.findViewById(R.id.chargeBtn).performClick();
            host.follow(1);
            MovementActivity pay = (MovementActivity) host.current();
            assertEquals(14.50, pay.getTicket().getTotalTTC(), 0.001);
            View means = pay.findViewById(R.id.list_payment_mean);
            Till.tap(host, means, "TERMINAL DE PAIEMENT");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "0"); // the terminal refuses it
            Clients.until(host, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(pay.getString(R.string.transaction_ko), ShadowToast.getTextOfLatestToast());
            Till.tap(host, means, "TERMINAL DE PAIEMENT");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "12.25");
            Clients.until(host, () -> !pay.getTicket().getPayments().isEmpty());

            Movement card = pay.getTicket().getPayments().get(0);
            assertEquals(MovementConstant.CREDIT_CARD.getId(), card.getPaymentMean().getId());
            assertEquals(12.25, card.getAmount(), 0.001);
            assertEquals("1", card.getComment()); // the terminal's id of the sale
            ((ListView) pay.findViewById(R.id.list_payments)).performItemClick(null, 0, 0); // delete it
            Host.dialog(ConfirmDialog.class).findViewById(R.id.positive).performClick(); // and refund it
            Clients.until(host, () -> pay.getTicket().getPayments().isEmpty());
            assertTrue(pay.getTicket().getPayments().isEmpty());
            assertTrue(terminal.refunded("1"));
            Till.tap(host, means, "ESPÈCES");
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "0.50");
            List<String> listed = HomeActivityTest.texts(pay.findViewById(R.id.list_payments));
            assertTrue(listed.toString(), listed.contains("0.50€"));
        }
    }
}
