package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.PaymentMeanDialog;
import com.telbelia.payment.PaymentRequest;
import com.telbelia.payment.TransactionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** AlbertManager: the AEVI payment app's request from the payment screen, and its result as a card payment of the note. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class AeviPaymentTest {

    @Test
    public void theAeviAppIsAskedForTheAmountAndItsApprovalPaysTheNoteByCard() throws Exception {
        try (Shop shop = Shop.open()) {
            ShadowBuild.setManufacturer("Aevi"); // an AEVI terminal
            Host host = Till.openNote(shop, "Alex Martin");
            TakeNoteActivity note = (TakeNoteActivity) host.current();
            Till.tap(host, note.findViewById(R.id.recycler_view), "CAFE");
            note.findViewById(R.id.chargeBtn).performClick();
            host.follow(1);
            MovementActivity pay = (MovementActivity) host.current();
            Till.tap(host, pay.findViewById(R.id.list_payment_mean), pay.getString(R.string.payment_albert).toUpperCase());
            Till.enter(host, Host.dialog(PaymentMeanDialog.class), R.id.editText1, "1.50");

            ShadowActivity.IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
            assertEquals(16, request.requestCode);
            assertEquals("1.5", PaymentRequest.fromIntent(request.intent).getAmount().toPlainString());

            // what the payment app returns: the request, with its approved result and references
            Intent result = new Intent(request.intent);
            Bundle references = new Bundle(), outcome = new Bundle();
            references.putString("amount", "1.50");
            references.putString("transaction_reference", "T42");
            outcome.putString("TRANSACTION_STATUS", "APPROVED");
            outcome.putBundle("TRANSACTION_REFERENCES", references);
            result.putExtra(TransactionResult.class.getName(), outcome);
            shadowOf(pay).receiveResult(request.intent, Activity.RESULT_OK, result);
            host.follow(1);

            Movement card = pay.getTicket().getPayments().get(0);
            assertEquals(MovementConstant.CREDIT_CARD.getId(), card.getPaymentMean().getId());
            assertEquals(1.50, card.getAmount(), 0.001);
            assertEquals("T42", card.getComment());
            assertTrue(pay.isFinishing()); // the note is paid
        }
    }
}
