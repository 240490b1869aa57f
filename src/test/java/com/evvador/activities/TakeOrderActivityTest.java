package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.shown;
import static com.evvador.activities.HomeActivityTest.texts;
import static com.evvador.activities.OrdersActivityTest.client;
import static com.evvador.activities.OrdersActivityTest.send;
import static com.evvador.activities.OrdersActivityTest.serverOrders;
import static com.evvador.activities.datas.Clients.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.Tiles;
import com.evvador.adapter.PaymentAdapter;
import com.evvador.datas.Note;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AddressDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.OrderConfigurationDialog;
import com.evvador.dialogs.OrderSavedDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.PaymentArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** New, edited and copied orders, sent to the back office from the orders screen (behind its checks, see OrdersActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class TakeOrderActivityTest {

    @Test
    public void aNewOrderGetsItsTimeSlotCommentAndClientIsSentAndListed() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = OrdersActivityTest.home(shop);
            OrdersActivity orders = OrdersActivityTest.open(host);
            orders.findViewById(R.id.addOrder).performClick(); // one sale method takes orders
            TakeOrderActivity screen = HomeActivityTest.showing(host, TakeOrderActivity.class, "CAFE");
            assertTrue(texts(screen.findViewById(R.id.recycler_view)).containsAll(java.util.List.of("CAFE", "1.50", "CROQUE", "6.00"))); // the grid knows the note's prices
            HomeActivityTest.tap(screen, "CAFE");
            HomeActivityTest.tap(screen, "CROQUE");

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment_order));
            OrderConfigurationDialog config = shown(OrderConfigurationDialog.class);
            ((Switch) config.findViewById(R.id.switchChooseTime)).setChecked(true);
            assertEquals("Midi", ((Spinner) config.findViewById(R.id.timeSlotSpinner)).getSelectedItem().toString());
            ((EditText) config.findViewById(R.id.input_comment)).setText("Sans oignons");
            config.findViewById(R.id.positive).performClick();
            assertTrue(config.isShowing()); // no client yet
            client(host, config, R.id.clientBtn, "Durand Camille");
            config.findViewById(R.id.positive).performClick();
            assertFalse(config.isShowing());

            screen.findViewById(R.id.chargeBtn).performClick();
            until(host, () -> Host.dialog() instanceof OrderSavedDialog);
            OrderSavedDialog saved = shown(OrderSavedDialog.class);
            assertTrue(texts(saved.getWindow().getDecorView()).contains("7.12 €"));
            JSONObject order = serverOrders("CMD000001").getJSONObject(0);
            assertEquals("Midi", order.getString("n_time_slot"));
            assertEquals("Sans oignons", order.getString("comment"));
            assertEquals(1, order.getLong("client_id"));
            assertEquals("7.12 €", order.getString("total_value"));
            assertEquals(2, order.getJSONArray("details").length());

            saved.findViewById(R.id.validButton).performClick();
            Tiles.settle(host);
            assertEquals(orders, host.current());
            assertTrue(texts(OrdersActivityTest.row(orders, 0)).contains("Midi - Durand Camille / 7.12 €"));
        }
    }

    @Test
    public void anEditedOrderKeepsItsPricesAndACopyIsSentAsANewOrder() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = OrdersActivityTest.home(shop);
            OrdersActivity orders = OrdersActivityTest.open(host);
            OrdersActivityTest.newOrder(host, null, "CAFE", "CROQUE");

            OrdersActivityTest.row(orders, 0).findViewById(R.id.EditIcon).performClick();
            TakeOrderActivity screen = HomeActivityTest.showing(host, TakeOrderActivity.class, "THE");
            assertEquals(7.12, screen.getTicket().getTotalTTC(), 0.001);
            HomeActivityTest.tap(screen, "THE");
            send(host);
            JSONArray list = serverOrders("CMD");
            assertEquals(1, list.length());
            assertEquals("9.50 €", list.getJSONObject(0).getString("total_value"));
            assertEquals("1 CAFE, 1 CROQUE, 1 THE", list.getJSONObject(0).getString("detail_resume"));

            OrdersActivityTest.row(orders, 0).findViewById(R.id.CopyIcon).performClick();
            shown(com.evvador.dialogs.ConfirmDialog.class).findViewById(R.id.positive).performClick();
            HomeActivityTest.showing(host, TakeOrderActivity.class, "CAFE");
            send(host);
            list = serverOrders("CMD");
            assertEquals(2, list.length());
            assertEquals("CMD000002", list.getJSONObject(1).getString("reference"));
            assertEquals("9.50 €", list.getJSONObject(1).getString("total_value"));
            assertEquals(java.util.List.of("CMD000001", "CMD000002"), OrdersActivityTest.references(orders));
        }
    }

    @Test
    public void anOrderForAnotherClientAtANewAddressWithAnAdvancePaymentThatATopUpLeavesAlone() throws Exception {
        try (Shop shop = Shop.open()) {
            long lea = Clients.api("action", "add", "type", "clients", "firstname", "Léa", "lastname", "Petit", "category", "1").getLong("id");
            Host host = OrdersActivityTest.home(shop);
            OrdersActivity orders = OrdersActivityTest.open(host);
            orders.findViewById(R.id.addOrder).performClick();
            TakeOrderActivity screen = HomeActivityTest.showing(host, TakeOrderActivity.class, "CAFE");
            HomeActivityTest.tap(screen, "CAFE");
            HomeActivityTest.tap(screen, "CROQUE");
            screen.findViewById(R.id.chargeBtn).performClick();
            OrderConfigurationDialog config = shown(OrderConfigurationDialog.class);
            client(host, config, R.id.clientBtn, "Durand Camille");
            config.findViewById(R.id.checkBoxClientSame).performClick();
            client(host, config, R.id.clientShippingBtn, "Petit Léa");

            // a new address for Léa, kept by the back office
            config.findViewById(R.id.newAddresseBtn).performClick();
            AddressDialog address = shown(AddressDialog.class);
            ((EditText) address.findViewById(R.id.input_denomination)).setText("Bureau");
            ((EditText) address.findViewById(R.id.input_address)).setText("8 rue Haute");
            ((EditText) address.findViewById(R.id.input_postal_code)).setText("69002");
            ((EditText) address.findViewById(R.id.input_city)).setText("Lyon");
            address.findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            assertFalse(address.isShowing());
            assertEquals("Bureau", ((Spinner) config.findViewById(R.id.shippingSpinner)).getSelectedItem().toString());

            // an advance payment of 5.00 in cash, taken on its screen from behind its licence check
            config.findViewById(R.id.clientAccountBtn).performClick();
            TakeOrderPaymentActivity pay = behindTheLicence(host);
            assertEquals(7.12, ReflectionHelpers.<Double>getField(pay, "amountToCash"), 0.001);
            pay._addMovementToList(new Movement(1, 1, MovementConstant.getStaticforAdvancePayment(pay).get(0), 5, Tools.now(),
                    ReflectionHelpers.getField(pay, "serviceDate"), "", 1));
            assertEquals("7.12€", ((TextView) pay.findViewById(R.id.toCashValue)).getText().toString()); // the Total stays what is owed
            pay.findViewById(R.id.cashBtnAction).performClick();
            host.follow(1);
            assertEquals(screen, host.current());
            assertEquals(5.0, screen.getTicket().getPayments().getTotal(), 0.001);
            assertFalse(config.findViewById(R.id.clientAccountBtn).isEnabled());

            // a client account top-up answers the same request code, without payments: the advance stays
            shadowOf(screen).callOnActivityResult(9868, 9868, new Intent().putExtra("ADVANCE_PAYMENT", 1L));
            assertEquals(5.0, screen.getTicket().getPayments().getTotal(), 0.001);

            config.findViewById(R.id.positive).performClick();
            send(host);
            JSONObject order = serverOrders("CMD000001").getJSONObject(0);
            assertEquals(lea, order.getLong("client_receiver_id"));
            assertEquals("8 rue Haute 69002 Lyon", order.getString("shipping_full_address"));
            assertTrue(order.getJSONArray("payments").getJSONObject(0).getString("name").endsWith(" - Acompte"));
            assertEquals(5.0, order.getDouble("total_payments"), 0.001);
            // the till keeps the advance, linked to the order
            Movement kept = AppSingleton.getInstance().database.paymentHelper.getOrderPayments(ServiceManager.getInstance().getCurrent().getDate()).get(0);
            assertEquals(5.0, kept.getAmount(), 0.001);
            assertTrue(texts(OrdersActivityTest.row(orders, 0)).toString().contains("Petit Léa"));
        }
    }

    @Test
    public void memorizeKeepsTheOrderAsANoteOfTheTill() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = OrdersActivityTest.home(shop);
            OrdersActivity orders = OrdersActivityTest.open(host);
            orders.findViewById(R.id.addOrder).performClick();
            TakeOrderActivity screen = HomeActivityTest.showing(host, TakeOrderActivity.class, "CAFE");
            HomeActivityTest.tap(screen, "CAFE");
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_order));
            host.follow(1);
            assertEquals(orders, host.current());
            assertEquals(1, AppSingleton.getInstance().database.noteHelper.count(ServiceManager.getInstance().getCurrent().getDate()));
            Note kept = AppSingleton.getInstance().database.noteHelper.get(1, true); // the first note of the day
            assertEquals(Note.ONGOING, kept.getLevel());
            assertEquals("CAFE", kept.getDetails().get(0).getOrderable().getShortName());
        }
    }

    /**
     * The advance payment screen, which the basic licence stops in onCreate with its
     * restriction, set up as onCreate goes on past that check: the service date, the amount to
     * cash and the list of payments taken.
     */
    private static TakeOrderPaymentActivity behindTheLicence(Host host) throws Exception {
        TakeOrderPaymentActivity pay = (TakeOrderPaymentActivity) host.follow(1);
        assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
        Host.dialog().dismiss();
        ReflectionHelpers.setField(pay, "serviceDate", ServiceManager.getInstance().getCurrent().getDate());
        ReflectionHelpers.setField(pay, "amountToCash", pay.getIntent().getDoubleExtra("AMOUNT", 0));
        PaymentAdapter payments = new PaymentAdapter(pay, pay, pay, ReflectionHelpers.<PaymentArrayList>getField(pay, "paymentArrayList"));
        ReflectionHelpers.setField(pay, "adapterForMovementList", payments);
        ((AbsListView) pay.findViewById(R.id.list_payments)).setAdapter(payments);
        return pay;
    }
}
