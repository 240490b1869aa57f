/*
 * Lists printers found by the printer library and reports the chosen one to a subclass. The
 * constructor subscribes to the printer settings stream on a new thread. Each emission is posted
 * to the UI thread, where it replaces the list contents. Choosing an item or pressing the negative
 * button first disposes the subscription and dismisses the dialog, and an item choice then calls
 * onValid with the printer id.
 */
package com.evvador.dialogs;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbelia.print.PrinterApi;
import com.telbelia.print.PrinterManager;
import com.telbelia.print.model.PrinterSettings;
import com.telbelia.print.model.PrinterSettingsList;
import com.evvador.R;
import com.evvador.activities.DeviceActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public abstract class AlbertDeviceDialog extends MyDialog {

    // the adapter only holds the printer ids, the full settings are kept here
    private PrinterSettings[] printerSettingsList;
    private PrinterManager printerManager;
    public static final String TAG = "AlbertDeviceDialog";
    private Disposable printerSettingsDisposable;
    private ArrayAdapter<String> adapter;

    public AlbertDeviceDialog(DeviceActivity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_bt_choose, null));
        setTitle(R.string.select_albert_device);

        printerManager = PrinterApi.getPrinterManager(activity);
        ListView listView = getView().findViewById(R.id.bt_devices);
        listView.setEmptyView(getView().findViewById(R.id.emptyList));

        adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        // The adapter holds printer ids, so onValid receives the id string of the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            unSubscribeFromPrinterSettings();
            dismiss();
            onValid(adapter.getItem(position));
        });

        // There is no confirm button: a selection is made only by tapping a row.
        setPositiveVisibility(View.GONE);
        setNegativeListener(v -> {
            unSubscribeFromPrinterSettings();
            dismiss();
        });

        subscribeToPrinterSettings();
    }

    private void subscribeToPrinterSettings() {
        // Subscribe to get all PrinterSettings
        Log.d(TAG, "subscribeToPrinterSettings()");
        // Any earlier subscription is disposed first, so repeated calls keep at most one stream
        // alive.
        unSubscribeFromPrinterSettings();
        printerSettingsDisposable = printerManager.getPrintersSettings()
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Consumer<PrinterSettingsList>() {
                    @Override
                    public void accept(@NonNull PrinterSettingsList settingsList) throws Exception {
                        Log.d(TAG,"accept() is called");
                        // The emission arrives on the subscription thread. The adapter is a UI
                        // object, so the update is posted to the dialog view's thread.
                        getView().post(() -> {
                            printerSettingsList = settingsList.getPrinterSettings();
                            // Each emission replaces the whole list rather than adding to it,
                            // which avoids duplicate rows when the settings are emitted again.
                            adapter.clear();
                            for (PrinterSettings printer : printerSettingsList) {
                                adapter.add(printer.getPrinterId());
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Errors are only logged. The list keeps its last contents, or shows the
                        // empty view if nothing arrived.
                        Log.e(TAG, "Failed during get settings", throwable);
                    }
                });
    }

    private void unSubscribeFromPrinterSettings() {
        if (printerSettingsDisposable != null) {
            printerSettingsDisposable.dispose();
            printerSettingsDisposable = null;
        }
    }


    /**
     * Called with the chosen printer id after the dialog has been dismissed.
     */
    public abstract void onValid(String deviceName);
}
