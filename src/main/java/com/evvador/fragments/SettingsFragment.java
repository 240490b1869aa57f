/*
 * Builds the settings screen from the preferences XML and adjusts it to the device, the printer
 * and the licence. Two checkbox listeners keep the cash flow options consistent while the user
 * edits them. While the fragment is resumed, every stored preference change is also written to the
 * tracing log with the preference's title, summary and new value.
 */
package com.evvador.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evvador.R;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.POSDevices;
import com.evvador.utility.AppSingleton;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static String TAG = "SettingsFragment";
    protected Activity ctx;
    protected ListPreference list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getActivity();

        addPreferencesFromResource(R.xml.preferences);

        PreferenceCategory printerCategory = (PreferenceCategory) findPreference("print_stickers");
        PreferenceCategory customerDisplayCategory = (PreferenceCategory) findPreference("customer_display");
        CheckBoxPreference cashFlow = (CheckBoxPreference) findPreference("preference_cashflow");
        CheckBoxPreference cashFlowReport = (CheckBoxPreference) findPreference("preference_cashflow_report");
        CheckBoxPreference trackStock = (CheckBoxPreference) findPreference("stock_gestion");
        CheckBoxPreference trackStockService = (CheckBoxPreference) findPreference("stock_gestion_service");
        EditTextPreference cashFlowDaily = (EditTextPreference) findPreference("preference_cashflow_daily");

        // The customer display category stays only on the two device models that POSDevices
        // checks.
        if (!POSDevices.isSunmiT1() && !POSDevices.isSunmiT1Mini())
            ((PreferenceScreen) findPreference("preferenceScreen")).removePreference(customerDisplayCategory);

        // The sticker printing category stays only when the print service reports a label printer.
        if (!AppSingleton.getInstance().printService.haveCitizenLabel()) {
            ((PreferenceScreen) findPreference("preferenceScreen")).removePreference(printerCategory);
        }

        // The stock options can be toggled only when the licence includes stock management.
        trackStock.setEnabled(LicenceManager.hasStockMangement(getActivity()));
        trackStockService.setEnabled(LicenceManager.hasStockMangement(getActivity()));
        cashFlowReport.setEnabled(CashFundHelper.isEnable(ctx));
        // The daily cash flow field needs the cash fund enabled and the report option off. For
        // example, enabled with report on leaves it disabled.
        cashFlowDaily.setEnabled(CashFundHelper.isEnable(ctx) && !LocalPreferenceManager.getInstance(getActivity()).getBoolean("preference_cashflow_report", false));

        cashFlow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning false rejects the change, so the checkbox keeps its previous value.
                if (!LicenceManager.hasCashFlowManagement(getActivity())) {
                    LicenceRestrictedDialog dialog = new LicenceRestrictedDialog(ctx, R.string.restricted_cashflow);
                    dialog.show();
                    return false;
                } else {
                    // newValue is the pending checkbox state, which is not saved yet, so
                    // dependents follow it rather than the stored value.
                    cashFlowReport.setEnabled((Boolean) newValue);
                    cashFlowDaily.setEnabled((Boolean) newValue && !LocalPreferenceManager.getInstance(getActivity()).getBoolean("preference_cashflow_report", false));
                }
                return true;
            }
        });

        cashFlowReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Report and daily entry exclude each other: checking the report disables the
                // daily field.
                cashFlowDaily.setEnabled(!(Boolean) newValue);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so changes made while the
        // fragment is paused are not traced.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * onSharedPreferenceChanged
     * <p>
     * Track changes on preferences
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called after a value is saved, so the preference already shows its new state.
        Preference pref = findPreference(key);

        HashMap<String, String> aData = new HashMap<String, String>();

        // A missing title or summary is recorded as an empty string.
        aData.put("data_1", pref.getTitle() == null ? "" : pref.getTitle() + "");
        aData.put("data_2", pref.getSummary() == null ? "" : pref.getSummary() + "");

        // Stays empty for preference types that none of the three casts below accept.
        String key_value = "";
        try {
            // Each cast matches only its own preference class, so at most one of the three blocks
            // sets the value and the failed casts are only logged.
            key_value = ((CheckBoxPreference) pref).isChecked() + "";
        } catch (ClassCastException e) {
            Log.e(TAG, "ClassCastException " + e.getMessage());
        }

        try {
            // Text is appended to a string, so an unset text is recorded as the word null.
            key_value = ((EditTextPreference) pref).getText() + "";
        } catch (ClassCastException e) {
            Log.e(TAG, "ClassCastException " + e.getMessage());
        }

        try {
            // A list records the entry label shown to the user, not its stored value.
            key_value = ((ListPreference) pref).getEntry() + "";
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException " + e.getMessage());
        } catch (ClassCastException e) {
            Log.e(TAG, "ClassCastException " + e.getMessage());
        }

        // data_3 holds "true"/"false", the text or the entry label, depending on the preference
        // type.
        aData.put("data_3", key_value);

        // Traced under code AUDIT_PREFERENCE_EDIT with the title, summary and new value as data_1,
        // data_2 and data_3.
        _MainTracingManager.getInstance(ctx).addCode(ctx, NF525_Operation.AUDIT_PREFERENCE_EDIT, TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_PREFERENCE_EDIT, aData).toString());
    }
}
