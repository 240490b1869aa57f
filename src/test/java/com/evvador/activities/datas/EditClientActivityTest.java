package com.evvador.activities.datas;

import static com.evvador.activities.datas.Clients.api;
import static com.evvador.activities.datas.Clients.names;
import static com.evvador.activities.datas.Clients.row;
import static com.evvador.activities.datas.Clients.type;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.AdvancePaymentActivity;
import com.evvador.database.ClientAddresseHelper;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditClientActivityTest {

    @Test
    public void aClientIsCreatedAndEditedWithItsAddressesThroughTheServer() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Clients.open(shop);
            host.current().findViewById(R.id.addClient).performClick();
            host.follow(1);
            type(host, R.id.input_lastname, "Martin");
            type(host, R.id.input_firstname, "Léa");
            type(host, R.id.input_postal_code, "69001");
            type(host, R.id.input_mail_2, "lea@client.example");
            type(host, R.id.input_phone_2, "0400000000");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> host.current() instanceof ClientActivity && names(host, 0).size() == 2);
            Client lea = AppSingleton.getInstance().database.clientHelper.getByCloudID(2);
            assertEquals("Martin Léa", lea.toString());
            assertEquals("lea@client.example", lea.getSecondaryMail());
            assertEquals("0400000000", lea.getPhone());

            // Its addresses tab: one added, edited, then deleted, each on the server first.
            // With the orders option of the shop's account, the client has an addresses tab.
            LocalPreferenceManager.getInstance(host.current()).putBoolean("order_gestion", true);
            row(host, "Martin Léa").performClick();
            host.follow(1);
            ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(1);
            host.follow(0.5);
            host.current().findViewById(R.id.addClient).performClick();
            host.follow(0.5);
            Dialog address = Host.dialog();
            ((TextView) address.findViewById(R.id.input_denomination)).setText("Bureau");
            ((TextView) address.findViewById(R.id.input_address)).setText("5 rue Haute");
            ((TextView) address.findViewById(R.id.input_postal_code)).setText("69002");
            ((TextView) address.findViewById(R.id.input_city)).setText("Lyon");
            address.findViewById(R.id.positive).performClick();
            ClientAddresseHelper addresses = AppSingleton.getInstance().database.clientAddresseHelper;
            until(host, () -> addresses.getForClient(2).size() == 1);
            host.current().findViewById(R.id.EditIcon).performClick();
            host.follow(0.5);
            ((TextView) Host.dialog().findViewById(R.id.input_city)).setText("Villeurbanne");
            Host.dialog().findViewById(R.id.positive).performClick();
            until(host, () -> addresses.getForClient(2).get(0).getCity().equals("Villeurbanne"));
            assertTrue(api("action", "get", "type", "clients_addresses").toString().contains("Villeurbanne"));
            host.current().findViewById(R.id.DeleteIcon).performClick();
            host.follow(0.5);
            Host.dialog().findViewById(R.id.positive).performClick();
            until(host, () -> addresses.getForClient(2).isEmpty());
            assertTrue(host.texts().contains(host.current().getString(R.string.fragment_edit_client_addresses_empty)));

            // A mail that another client has is refused by the server, and nothing changes.
            ((ViewPager) host.current().findViewById(R.id.viewpager)).setCurrentItem(0);
            type(host, R.id.input_mail, "camille@client.example");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> Host.dialog() != null && !(Host.dialog() instanceof com.evvador.dialogs.ProgressDialog));
            assertTrue(host.texts().contains("The mail camille@client.example is already used by another client"));
            Host.dialog().dismiss();
            assertEquals("", AppSingleton.getInstance().database.clientHelper.getByCloudID(2).getMail());

            type(host, R.id.input_mail, "lea.martin@client.example");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> host.current() instanceof ClientActivity);
            assertEquals("lea.martin@client.example", AppSingleton.getInstance().database.clientHelper.getByCloudID(2).getMail());
            assertTrue(api("action", "get", "type", "clients").toString().contains("lea.martin@client.example"));
        }
    }

    @Test
    public void afterTheTopUpScreenTheClientIsStillSaved() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = Clients.open(shop);
            LocalPreferenceManager.getInstance(host.current()).putBoolean("enable_payment_" + MovementConstant.CLIENT_ACCOUNT.getId(), true);
            row(host, "Durand Camille").performClick();
            host.follow(1);

            // The top-up button leads to the licence's refusal, and back.
            host.current().findViewById(R.id.doAdvancePaymentBtn).performClick();
            host.follow(1);
            assertTrue(host.current() instanceof AdvancePaymentActivity);
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            Host.dialog().findViewById(R.id.negative).performClick();
            host.follow(1);

            type(host, R.id.input_city, "Lyon");
            host.current().findViewById(R.id.addClient).performClick();
            until(host, () -> host.current() instanceof ClientActivity);
            assertEquals("Lyon", AppSingleton.getInstance().database.clientHelper.getByCloudID(1).getCity());
        }
    }
}
