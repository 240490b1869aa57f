/*
 * Builds the form that creates or edits one printer: a General tab with name, connection, model,
 * baud rate, address and width, and a Preparation tab with a check list of rubrics. The
 * constructor builds the connection and baud rate lists. setUp then copies the saved MyPrinter
 * values into the widgets and attaches the connection listener. Each connection choice rebuilds
 * the model list and fills in or prompts for the address. getDevice checks the widgets and writes
 * them back into that same MyPrinter, and the test button relies on that result.
 */
package com.evvador.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.DeviceActivity;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Rubric;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.manager.TestManager;
import com.evvador.service.PrintService;
import com.evvador.tools.POSDevices;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyUSBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply onValid, which the positive button runs; the negative button prints a test
 * page from the current form and the neutral button closes the dialog.
 */
public abstract class PrinterDialog extends MyDialog {

    protected static String TAG = "PrinterDialog";
    /**
     * Edited in place: setUp reads it and getDevice overwrites its fields and returns this same
     * object.
     */
    public MyPrinter device;
    private EditText denomination;
    private AbsListView listView;
    private Spinner connectionSpinner, modelSpinner, baudrateSpinner;
    private EditText ticketWidthEditText;
    private CheckBox ticketCheckBox, prepareCheckBox;
    private List<Rubric> rubrics;
    private String[] baudrates;
    private ArrayList<DevicePrinter.ConnectionMode> connections;
    private ArrayList<DevicePrinter.DeviceModel> models;
    /**
     * Stays true until the first connection selection event is handled, so that first event only
     * rebuilds the models and does not replace the saved address with a prompt or a fixed value.
     */
    private boolean firstFire = true;
    private DeviceActivity ctx;
    private TextView addressTextView;
    private LinearLayout baudrateSection, rubricsLayout, position1;
    public static final int DEFAULT_WIDTH = 80;
    private TabLayout indicator;
    private ScrollView position0;
    private MyUSBManager usbManager;

    protected PrinterDialog(final DeviceActivity context, MyPrinter device, MyUSBManager usbManager) {
        super(context, View.inflate(context, R.layout.dialog_prepare_choose, null), R.string.add, R.string.test, R.string.cancel);
        setTitle(R.string.printer);
        ctx = context;
        this.device = device;
        this.usbManager = usbManager;
        // Rubrics are loaded once with getAll(0), and their list order fixes the row positions
        // that setUp and getDevice use in the check list: row i is rubrics.get(i).
        rubrics = AppSingleton.getInstance().database.rubricHelper.getAll(0);
        denomination = getView().findViewById(R.id.denomination);
        listView = getView().findViewById(R.id.rubricsList);
        baudrateSection = getView().findViewById(R.id.baudrateSection);
        connectionSpinner = getView().findViewById(R.id.connectionSpinner);
        modelSpinner = getView().findViewById(R.id.modelSpinner);
        baudrateSpinner = getView().findViewById(R.id.baudrateSpinner);
        ticketWidthEditText = getView().findViewById(R.id.ticketWidthEditText);
        ticketCheckBox = getView().findViewById(R.id.ticketCheckBox);
        position0 = getView().findViewById(R.id.position0);
        position1 = getView().findViewById(R.id.position1);
        prepareCheckBox = getView().findViewById(R.id.prepareCheckBox);
        addressTextView = getView().findViewById(R.id.addressPrinterTextView);
        rubricsLayout = getView().findViewById(R.id.rubricsLayout);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, rubrics));
        // This default applies only until setUp, which sets the box from the device's saved types.
        ticketCheckBox.setChecked(true);

        indicator = getView().findViewById(R.id.indicator);
        indicator.addTab(indicator.newTab().setText(R.string.general));
        indicator.addTab(indicator.newTab().setText(R.string.preparation_ticket));

        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Name and width are not edited in place; each opens a prompt seeded with the current text
        // and copies the entered value back on OK.
        ticketWidthEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromptDialog(context, R.string.width_printer, ticketWidthEditText.getText().toString(), InputType.TYPE_CLASS_NUMBER, 0) {

                    @Override
                    public boolean onOkClicked(String input) {
                        ticketWidthEditText.setText(input);
                        return true;
                    }
                }.show();
            }
        });

        denomination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromptDialog(context, R.string.denomination, denomination.getText().toString(), InputType.TYPE_CLASS_TEXT, 0) {

                    @Override
                    public boolean onOkClicked(String input) {
                        denomination.setText(input);
                        return true;
                    }
                }.show();
            }
        });

        // The buttons built in the super call are add, test and cancel, wired here to onValid,
        // launchTest and dismiss in that order.
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValid();
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTest();
            }
        });

        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        prepareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the preparation licence, any change is undone by unchecking the box and
                // a restriction notice is shown, so the rubric list keeps its previous visibility.
                if(!LicenceManager.hasPrepareManagement(context)){
                    prepareCheckBox.setChecked(false);
                    new LicenceRestrictedDialog(context, R.string.restricted_preparation).show();
                    return;
                }
                // INVISIBLE hides the rubric list but keeps its space in the layout, unlike GONE.
                if(isChecked)
                    rubricsLayout.setVisibility(View.VISIBLE);
                else
                    rubricsLayout.setVisibility(View.INVISIBLE);
            }
        });



        // Order matters: connections must exist before their adapter is built below, and both
        // adapters must be set before setUp selects positions in them.
        initConnections();

        // Entries are later parsed with Integer.valueOf in setUp and getDevice, so each one must
        // be a whole-number string.
        baudrates = context.getResources().getStringArray(R.array.BaudRate);
        ArrayAdapter<String> adapterBaudrate = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, baudrates);
        adapterBaudrate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudrateSpinner.setAdapter(adapterBaudrate);

        ArrayAdapter<DevicePrinter.ConnectionMode> adapterConnection = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, connections);
        adapterConnection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionSpinner.setAdapter(adapterConnection);

        setUp();
        setFullWidth();
        // The General tab shows first, whatever tab the indicator itself marks as selected.
        showTab(0);
    }

    /**
     * Position 1 shows the preparation panel; any other position falls back to the General panel.
     */
    private void showTab(int position) {
        position0.setVisibility(View.GONE);
        position1.setVisibility(View.GONE);
        if(position == 1)
            position1.setVisibility(View.VISIBLE);
        else
            position0.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the current form, so an invalid form stops here after getDevice has already shown its
     * own alert.
     */
    private void launchTest() {
        MyPrinter device = getDevice();
        if(device == null) {
            Toast.makeText(ctx, "Configuration incorrecte", Toast.LENGTH_SHORT).show();
            return;
        }
        // A printer already registered in PrintService with the same address is tested through
        // TestManager instead of a new instance, except for WiFi/Ethernet ones, which always get a
        // new DevicePrinter below.
        for (DevicePrinter printer : PrintService.printers) {
            if (printer.device.address.equals(device.address) &&
                    !printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())) {
                TestManager manager = new TestManager(ctx, printer);
                manager.print();
                return;
            }
        }
        DevicePrinter printer = new DevicePrinter(ctx, device, usbManager);
        AppSingleton.getInstance().printService.printTest(printer);
    }

    /**
     * Rebuilt on every connection change because the model choices depend on the connection
     * selected.
     */
    private void initModels() {
        models = new ArrayList<>();
        models.add(DevicePrinter.DeviceModel.Default);
        // Epson TM-m30 is offered only for WiFi/Ethernet. For example, the list is Default,
        // Epson_TM_M30, Citizen_Label with WiFi, and only Default, Citizen_Label with Bluetooth.
        if (connectionSpinner.getSelectedItemPosition() >= 0 && connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.WiFi_Ethernet))
            models.add(DevicePrinter.DeviceModel.Epson_TM_M30);
        models.add(DevicePrinter.DeviceModel.Citizen_Label);

        ArrayAdapter<DevicePrinter.DeviceModel> adapterModel = new ArrayAdapter<>(ctx,
                android.R.layout.simple_list_item_activated_1, models);
        adapterModel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modelSpinner.setAdapter(adapterModel);

        // The saved model is matched by name, not by index, because its index moves as the list
        // changes; Citizen_Label is index 2 with WiFi but 1 otherwise.
        if(device.model != null) {
            for (int i = 0; i < models.size(); i++) {
                if (device.model.equals(models.get(i).toString()))
                    modelSpinner.setSelection(i);
            }
        }
    }

    /**
     * Select_Connection always sits at index 0 as a placeholder that getDevice rejects. The
     * spinner position indexes this list, so the order of additions decides which item each
     * position means.
     */
    private void initConnections() {
        connections = new ArrayList<>();
        connections.add(DevicePrinter.ConnectionMode.Select_Connection);
        connections.add(DevicePrinter.ConnectionMode.WiFi_Ethernet);
        connections.add(DevicePrinter.ConnectionMode.Bluetooth);
        if(ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST))
            connections.add(DevicePrinter.ConnectionMode.USB_Host);
        // The baud rate section is shown only for the serial-port POS devices, Poslab and
        // Freescale.
        if (POSDevices.isPosLab()) {
            baudrateSection.setVisibility(View.VISIBLE);
            connections.add(DevicePrinter.ConnectionMode.Poslab_COM1);
            connections.add(DevicePrinter.ConnectionMode.Poslab_COM2);
        }
        if (POSDevices.isFreeScalePos()) {
            baudrateSection.setVisibility(View.VISIBLE);
            connections.add(DevicePrinter.ConnectionMode.Freescale_COM1);
        }
        if (POSDevices.isNCRPos()) {
            connections.add(DevicePrinter.ConnectionMode.NCR_Printer);
        }
        if (POSDevices.isSunmiPocket() || POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini()) {
            connections.add(DevicePrinter.ConnectionMode.SUNMI_Printer);
        }

        if (POSDevices.isSunmiD1() || POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini()) {
        }

        if (android.os.Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)) {
            connections.add(DevicePrinter.ConnectionMode.Albert_Printer);
        }

        // The Ingenico option depends on a locally stored flag, which is false when unset.
        if(LocalPreferenceManager.getInstance(ctx).getBoolean("ingenico_ipos_enable", false)){
            connections.add(DevicePrinter.ConnectionMode.IPOS_Ingenico);
        }
    }

    /**
     * The chosen USB device name itself becomes the address shown in the form.
     */
    private void promptUSB() {
        final ListDialog listDialog = new ListDialog(ctx);
        String[] data = new String[usbManager.arrayListName.size()];
        listDialog.setItems(usbManager.arrayListName.toArray(data), (dialog, which) -> addressTextView.setText(usbManager.arrayListName.get(which)));
        listDialog.show();
    }

    private void setUp() {
        ticketWidthEditText.setText(String.valueOf(device.width));
        addressTextView.setText(device.address);
        denomination.setText(device.name);
        // The checkbox listener is already attached, so restoring a Prepare printer here also goes
        // through the licence check.
        ticketCheckBox.setChecked(device.isType(DevicePrinter.DeviceType.Ticket));
        prepareCheckBox.setChecked(device.isType(DevicePrinter.DeviceType.Prepare));
        if(prepareCheckBox.isChecked())
            rubricsLayout.setVisibility(View.VISIBLE);
        else
            rubricsLayout.setVisibility(View.INVISIBLE);
        // The connection is matched by its name string; if nothing matches, the spinner stays on
        // its default position.
        if (device.connection != null) {
            for (int i = 0; i < connections.size(); i++) {
                if (device.connection.equals(connections.get(i).toString()))
                    connectionSpinner.setSelection(i);
            }
        }
        // Compares the saved numeric baud rate with each parsed entry; if none is equal, the
        // spinner selection is left as it is.
        for (int i = 0; i < baudrates.length; i++)
            if (device.baudrate == Integer.valueOf(baudrates[i]))
                baudrateSpinner.setSelection(i);
        // A device with no saved rubrics gets every rubric checked. Otherwise only the matching
        // ids are checked; for example, saved ids [3] against rubric ids [1, 3, 5] check row 1
        // only.
        if (device.rubrics.size() > 0) {
            for (int i = 0; i < rubrics.size(); i++)
                if (device.rubrics.contains(rubrics.get(i).getId()))
                    listView.setItemChecked(i, true);
        } else {
            for (int i = 0; i < rubrics.size(); i++)
                listView.setItemChecked(i, true);
        }

        // Attached only after the saved connection is selected, so the selection event that
        // follows is the first one onConnectionSelected handles.
        connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ctx.getResources().getBoolean(R.bool.debug_mode))
                    Log.e(TAG, "onItemSelected() is called");
                onConnectionSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onConnectionSelected();
            }
        });
    }

    /**
     * Runs for every selection event, and also when nothing is selected; the models are rebuilt
     * before the address is handled so that they match the new connection.
     */
    private void onConnectionSelected() {
        initModels();
        if (firstFire) {
            firstFire = false;
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.WiFi_Ethernet)) {
            new PromptDialog(ctx, R.string.device_ip_address, device.address, InputType.TYPE_CLASS_TEXT, 0) {

                @Override
                public boolean onOkClicked(String input) {
                    addressTextView.setText(input);
                    return true;
                }
            }.show();

        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.Bluetooth)) {
            // With Bluetooth off, only an enable request (REQUEST_ENABLE_BT) is sent and no picker
            // opens. With no adapter at all, the picker opens directly.
            if (ctx.mBluetoothAdapter != null && !ctx.mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ctx.startActivityForResult(enableBtIntent, RequestCodeManager.REQUEST_ENABLE_BT);
            } else {
                new BluetoothDeviceDialog(ctx) {
                    @Override
                    public void onValid(BluetoothDevice mBluetoothDevice) {
                        addressTextView.setText(mBluetoothDevice.getAddress());
                    }
                }.show();
            }
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.SUNMI_COM_Printer)) {
            // Serial and built-in connections get a fixed address string, either a device path or
            // the connection name, without asking the user.
            addressTextView.setText("/dev/ttyHSL1");
        } else if(connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.Poslab_COM1)){
            addressTextView.setText("/dev/ttymxc0");
        } else if(connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.Poslab_COM2)){
            addressTextView.setText("/dev/ttymxc1");
        }else if(connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.Freescale_COM1)){
            addressTextView.setText("/dev/ttymxc0");
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.NCR_Printer)) {
            addressTextView.setText("NCR_Printer");
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.SUNMI_Printer)) {
            addressTextView.setText("SUNMI_Printer");
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.Albert_Printer)) {
            new AlbertDeviceDialog(ctx) {
                @Override
                public void onValid(String address) {
                    addressTextView.setText(address);
                }
            }.show();
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.IPOS_Ingenico)) {
            addressTextView.setText("IPOS_Ingenico");
        } else if (connections.get(connectionSpinner.getSelectedItemPosition()).equals(DevicePrinter.ConnectionMode.USB_Host)) {
             promptUSB();
        }
    }

    /**
     * Returns null after showing an alert or logging an error when any check fails, and otherwise
     * the updated device.
     */
    public MyPrinter getDevice() {
        // Types and rubrics are emptied first so that the lists rebuilt at the end hold only the
        // current selections; they also stay empty when a later check returns null.
        device.types.clear();
        device.rubrics.clear();
        if (denomination.getText().toString().trim().isEmpty()) {
            new MyAlertDialog(R.string.error, "Dénomination de l'imprimante incorrecte", ctx, null).show();
            return null;
        }
        if (addressTextView.getText().toString().trim().isEmpty()) {
            new MyAlertDialog(R.string.error, "Adresse de l'imprimante incorrecte", ctx, null).show();
            return null;
        }
        DevicePrinter.ConnectionMode connection = null;
        try {
            // A position of -1, meaning nothing is selected, makes the list lookup throw; this
            // case is only logged, and no alert is shown.
            connection = connections.get(connectionSpinner.getSelectedItemPosition());
        } catch (IndexOutOfBoundsException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "IndexOutOfBoundsException connection : " + e.getMessage());
            return null;
        }
        if (connection.equals(DevicePrinter.ConnectionMode.Select_Connection)) {
            new MyAlertDialog(R.string.error, "Sélectionnez le type de connexion", ctx, null).show();
            return null;
        }

        device.name = denomination.getText().toString();
        device.connection = connection.toString();
        device.address = addressTextView.getText().toString().trim();
        try {
            // An unselected baud rate spinner gives index -1, and the array access throws a
            // subclass of IndexOutOfBoundsException, which this catch covers.
            device.baudrate = Integer.valueOf(baudrates[baudrateSpinner.getSelectedItemPosition()]);
        } catch (IndexOutOfBoundsException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "IndexOutOfBoundsException baudrate : " + e.getMessage());
            return null;
        }
        try {
            device.model = models.get(modelSpinner.getSelectedItemPosition()).toString();
        } catch (IndexOutOfBoundsException e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "IndexOutOfBoundsException model : " + e.getMessage());
            return null;
        }
        // Built-in printers take a fixed width and ignore the width field. For example, NCR,
        // Albert, IPOS or a Sunmi pocket device gives 62, a Sunmi T1 or T1 Mini gives 80, and WiFi
        // with "58" typed gives 58.
        if(device.connection.equals(DevicePrinter.ConnectionMode.NCR_Printer.toString())) {
            device.width = 62;
        } else if(device.connection.equals(DevicePrinter.ConnectionMode.Albert_Printer.toString())) {
            device.width = 62;
        } else if(device.connection.equals(DevicePrinter.ConnectionMode.IPOS_Ingenico.toString())) {
            device.width = 62;
        } else if(device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString()) && POSDevices.isSunmiPocket()) {
            device.width = 62;
        }else if(device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString()) && (POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini())) {
            device.width = 80;
        } else {
            // Other connections take the width field; a value that is not a whole number is rejected.
            try {
                device.width = Integer.valueOf(ticketWidthEditText.getText().toString());
            } catch (NumberFormatException e) {
                new MyAlertDialog(R.string.error, "Largeur de l'imprimante incorrecte", ctx, null).show();
                return null;
            }
        }

        // Walks every adapter row and uses the sparse array's false default for rows that were
        // never checked.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (checked.get(i)) {
                device.rubrics.add(rubrics.get(i).getId());
            }
        }


        if (ticketCheckBox.isChecked())
            device.types.add(DevicePrinter.DeviceType.Ticket.toString());
        if (prepareCheckBox.isChecked()) {
            device.types.add(DevicePrinter.DeviceType.Prepare.toString());
        }
        return device;
    }

    /**
     * Runs from the positive button; getDevice is public so that an implementation can fetch the
     * edited printer.
     */
    public abstract void onValid();

}
