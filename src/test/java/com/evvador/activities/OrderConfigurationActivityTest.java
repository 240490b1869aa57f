package com.evvador.activities;

import static com.evvador.activities.HomeActivityTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Clients;
import com.evvador.activities.datas.Tiles;
import com.evvador.datas.TimeSlot;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.utility.AppSingleton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The order settings, from the orders screen's menu (behind its checks, see OrdersActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class OrderConfigurationActivityTest {

    @Test
    public void orderLevelsAndTimeSlotsAreAddedChangedAndRemovedThroughTheBackOffice() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = OrdersActivityTest.home(shop);
            OrdersActivity orders = OrdersActivityTest.open(host);
            orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            OrderConfigurationActivity settings = (OrderConfigurationActivity) host.follow(1);
            assertEquals(List.of("Encaissée", "À préparer", "Prête"), names(settings, R.id.recyclerViewForStates));
            // the cashed level (id 1) is fixed
            assertEquals(View.GONE, row(settings, R.id.recyclerViewForStates, 0).findViewById(R.id.EditIcon).getVisibility());

            // a new level, in the picker's colour
            settings.findViewById(R.id.buttonForNewState).performClick();
            ok(host, "Livrée");
            assertEquals(List.of("Encaissée", "À préparer", "Prête", "Livrée"), names(settings, R.id.recyclerViewForStates));
            assertEquals("#00A8FF", server("orderlevels").getJSONObject(3).getString("hexadecimal"));
            assertEquals("#00A8FF", AppSingleton.getInstance().database.orderLevelHelper.get().get(3).getColor());

            // renamed, then removed
            row(settings, R.id.recyclerViewForStates, 3).findViewById(R.id.EditIcon).performClick();
            ok(host, "Livrée au client");
            assertEquals("Livrée au client", server("orderlevels").getJSONObject(3).getString("name"));
            assertEquals("Livrée au client", AppSingleton.getInstance().database.orderLevelHelper.get().get(3).getName());
            row(settings, R.id.recyclerViewForStates, 3).findViewById(R.id.DeleteIcon).performClick();
            HomeActivityTest.shown(ConfirmDialog.class).findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            assertEquals(3, server("orderlevels").length());
            assertEquals(List.of("Encaissée", "À préparer", "Prête"), names(settings, R.id.recyclerViewForStates));

            // an evening slot from 19:00 to 21:00 (half hours from 06:00), then the noon slot removed
            settings.findViewById(R.id.buttonForNewTimeSlot).performClick();
            Dialog slot = Host.dialog();
            ((Spinner) slot.findViewById(R.id.spinnerForHourBegin)).setSelection(26);
            ((Spinner) slot.findViewById(R.id.spinnerForHourEnd)).setSelection(30);
            ok(host, "Soir");
            assertEquals(List.of("MIDI", "SOIR"), names(settings, R.id.recyclerViewForTimeSlots));
            assertEquals("19:00", server("timeslots").getJSONObject(1).getString("hour_begin").substring(0, 5));
            row(settings, R.id.recyclerViewForTimeSlots, 0).findViewById(R.id.DeleteIcon).performClick();
            HomeActivityTest.shown(ConfirmDialog.class).findViewById(R.id.positive).performClick();
            Tiles.settle(host);
            List<TimeSlot> slots = AppSingleton.getInstance().database.timeSlotHelper.get();
            assertEquals(1, slots.size());
            assertEquals("Soir", slots.get(0).getName());
            assertEquals(1, server("timeslots").length());
        }
    }

    /** Names the record in the dialog on screen and validates it, then waits for the back office. */
    private static void ok(Host host, String name) throws Exception {
        Dialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editTextForDenomination)).setText(name);
        dialog.findViewById(R.id.positive).performClick();
        Tiles.settle(host);
    }

    private static JSONArray server(String type) throws Exception {
        return Clients.api("action", "get", "type", type).getJSONArray("list");
    }

    private static View row(OrderConfigurationActivity settings, int list, int position) {
        return ((RecyclerView) settings.findViewById(list)).getChildAt(position);
    }

    private static List<String> names(OrderConfigurationActivity settings, int list) {
        RecyclerView view = settings.findViewById(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(texts(view.getChildAt(i)).get(0));
        }
        return names;
    }
}
