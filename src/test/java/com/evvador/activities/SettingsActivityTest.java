package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.valnetix._MainTracingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void aChangedSettingIsTracedAndTheLicenceAndDeviceGatesHold() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
            SettingsActivity settings = (SettingsActivity) host.follow(1);
            PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);

            // Device gates (no Sunmi display, no label printer) and the basic licence (no stock).
            assertNull(screen.findPreference("customer_display"));
            assertNull(screen.findPreference("print_stickers"));
            assertFalse(screen.findPreference("stock_gestion").isEnabled());

            // A tap on the cash-flow setting is refused by the licence: nothing changes or is traced.
            CheckBoxPreference cashFlow = (CheckBoxPreference) screen.findPreference("preference_cashflow");
            ReflectionHelpers.callInstanceMethod(cashFlow, "onClick");
            assertTrue(Host.dialog() instanceof LicenceRestrictedDialog);
            assertFalse(cashFlow.isChecked());
            Host.dialog().dismiss();

            CheckBoxPreference scanMode = (CheckBoxPreference) screen.findPreference("preference_scan_mode");
            ReflectionHelpers.callInstanceMethod(scanMode, "onClick");
            host.follow(1);
            JSONObject trace = null;
            JSONArray journal = _MainTracingManager.getInstance(settings).getJson(false);
            for (int i = 0; i < journal.length(); i++) {
                if (journal.getJSONObject(i).getInt("code") == 300) {
                    assertNull("traced twice", trace);
                    trace = journal.getJSONObject(i).getJSONObject("description").getJSONObject("datas");
                }
            }
            assertEquals(settings.getString(R.string.preferences_scan_mode), trace.getString("data_1"));
            assertEquals("true", trace.getString("data_3"));
        }
    }
}
