/*
 * Lets the user manage the stored list of printers. onCreate decrypts the saved device file, gives
 * each Ingenico entry to the payment-terminal dialog and puts every other entry into the list that
 * backs the RecyclerView. A tap opens a PrinterDialog to edit an entry, a long press asks for
 * confirmation before removing one, and the add menu item creates a new entry within the licence
 * limit. save rebuilds the whole file from the list plus the terminal dialog's device. Add and
 * edit save at once; a removal is only written by a later save, such as the one leaving the
 * screen.
 */
package com.evvador.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.PrinterRecyclerAdapter;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyPrinter;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.PrinterDialog;
import com.evvador.dialogs.ingenico.IngenicoIPOSDialog;
import com.evvador.dialogs.ingenico.IngenicoTPEDialog;
import com.evvador.manager.AlbertManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyUSBManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends AppCompatActivity {

    private RecyclerView printersListView;

    protected PrinterRecyclerAdapter printersAdapter;
    /**
     * The same list instance is handed to the adapter, so every change to it must be followed by
     * an adapter notify call. It never holds Ingenico entries.
     */
    public ArrayList<MyPrinter> printers;
    public MyUSBManager usbManager;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Holds this activity; it serves as the Context and lets the dialogs reach the printers list.
     */
    protected DeviceActivity ctx;

    /**
     * The most recently opened add or edit dialog. onValid reads the result from this field, and
     * onBackPressed checks whether it is still showing.
     */
    protected PrinterDialog printerDialog;

    public LinearLayout ingenicoLayout;
    protected Button buttonIngenicoIpos;
    protected Button buttonIngenicoPCL;
    protected IngenicoTPEDialog ingenicoTPEDialog;

    public static String TAG = "DeviceActivity";
    /**
     * Name of the encrypted file that onCreate reads and save rewrites.
     */
    public static String PRINTERS_FILE_NAME = "printers.json";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;

        usbManager = new MyUSBManager(ctx);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        printersListView = (RecyclerView) findViewById(R.id.printersListView);
        ingenicoLayout = (LinearLayout) findViewById(R.id.ingenicoLayout);
        buttonIngenicoIpos = (Button) findViewById(R.id.button_ingenico_ipos);
        buttonIngenicoPCL = (Button) findViewById(R.id.button_ingenico_pclservice);

        ingenicoTPEDialog = new IngenicoTPEDialog(ctx);

        // The Ingenico buttons stay hidden unless the licence grants Ingenico management and the
        // manufacturer differs from AlbertManager.AEVI_DEVICE.
        if (!LicenceManager.hasIngenicoManagement(ctx) || (Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)))
            ingenicoLayout.setVisibility(View.GONE);

        printers = new ArrayList<>();

        printersListView.setLayoutManager(new LinearLayoutManager(ctx));
        printersAdapter = new PrinterRecyclerAdapter(ctx, printers);
        printersListView.setAdapter(printersAdapter);
        // Returning true consumes the long press; the removal itself still waits for the user's
        // confirmation.
        ItemClickSupport.addTo(printersListView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
                remove(position);
                return true;
            }
        });
        ItemClickSupport.addTo(printersListView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                edit(position);
            }
        });
        buttonIngenicoIpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IngenicoIPOSDialog(DeviceActivity.this).show();
            }
        });
        buttonIngenicoPCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingenicoTPEDialog.show();
            }
        });

        // The file is expected to hold a "devices" array. A null result leaves the list empty.
        JSONObject devicesContainerObject = Tools.readCryptedJSONFile(ctx, PRINTERS_FILE_NAME);
        if (devicesContainerObject != null){
            try {
                JSONArray printersJson = devicesContainerObject.getJSONArray("devices");
                for (int i = 0; i < printersJson.length(); i++){
                    MyPrinter currentPrinter = new MyPrinter(printersJson.getJSONObject(i));
                    // Ingenico entries go to the terminal dialog instead of the list, so they
                    // never show as printer rows. save writes back whatever device the dialog
                    // holds.
                    if (currentPrinter.isType(DevicePrinter.DeviceType.Ingenico)) {
                        ingenicoTPEDialog.setIngenicoDevice(currentPrinter);
                    } else {
                        printers.add(currentPrinter);
                    }
                }
                printersAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "JSONException : "+e.getMessage());
            }
        }

    }

    public void _executeNewPrinter(){
        // The limit counts only non-Ingenico entries. For example, with a maximum of 3 and three
        // printers listed, the restricted dialog is shown instead.
        if(printers.size() >= LicenceManager.getPrintersMax(ctx)){
            new LicenceRestrictedDialog(this, R.string.restricted_printers).show();
        } else{
            // The default name is the printer label followed by size + 1; with two printers
            // already listed it ends in " 3".
            MyPrinter newDevice = new MyPrinter(ctx.getString(R.string.printer) + " " + (ctx.printers.size() + 1), null,
                    new ArrayList<String>(), new ArrayList<Long>(), "", 80, 19200);
            printerDialog = new PrinterDialog(ctx, newDevice, usbManager){
                @Override
                public void onValid() {
                    MyPrinter newDevice = DeviceActivity.this.printerDialog.getDevice();
                    // A null device adds nothing and leaves the dialog open, since dismiss is only
                    // called inside this branch.
                    if (newDevice != null){
                        DeviceActivity.this.printers.add(newDevice);
                        DeviceActivity.this.printerDialog.dismiss();
                        // The save runs after the add, so the written file already contains the
                        // new entry.
                        if (DeviceActivity.this.save(DeviceActivity.this.ctx))
                            Toast.makeText(DeviceActivity.this.ctx, R.string.saved_configuration, Toast.LENGTH_SHORT).show();
                        else
                            AlertView.showError(R.string.error_configuration_file, DeviceActivity.this.ctx);
                        // The new entry was appended, so its index is the last one, count - 1.
                        DeviceActivity.this.printersAdapter.notifyItemInserted(DeviceActivity.this.printersAdapter.getItemCount()-1);
                    }
                }
            };
            printerDialog.show();
        }
    }

    public void remove(final int position){
        Callable<Void> confirm = new Callable<Void>(){
            public Void call(){
                AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "remove is called");
                // This runs only when the user confirms. Nothing is saved here; the file keeps the
                // removed entry until the next save.
                printers.remove(position);
                printersAdapter.notifyItemRemoved(position);
                return null;
            }
        };

        AlertView.confirmAlert(R.string.delete, R.string.back, null, ctx.getString(R.string.confirm_delete_configuration), ctx, confirm, null);
    }

    public void edit(final int position){
        // The dialog starts from the stored instance, and the device it returns replaces the entry
        // at the same index.
        printerDialog = new PrinterDialog(ctx, printers.get(position), usbManager){
            @Override
            public void onValid() {
                MyPrinter updtatedDevice = DeviceActivity.this.printerDialog.getDevice();
                if (updtatedDevice != null){
                    DeviceActivity.this.printers.set(position, updtatedDevice);
                    DeviceActivity.this.printerDialog.dismiss();
                    if (DeviceActivity.this.save(DeviceActivity.this.ctx))
                        Toast.makeText(DeviceActivity.this.ctx, R.string.saved_configuration, Toast.LENGTH_SHORT).show();
                    else
                        AlertView.showError(R.string.error_configuration_file, DeviceActivity.this.ctx);
                }
                // The row is refreshed even when the dialog returned null and the list did not
                // change.
                DeviceActivity.this.printersAdapter.notifyItemChanged(position);
            }
        };
        printerDialog.show();
    }

    /**
     * The parameter shadows the ctx field. The method returns false on a JSON error, otherwise the
     * result of the encrypted write.
     */
    public boolean save(Context ctx){
        try {
            JSONObject devicesContainerObject = new JSONObject();
            JSONArray devicesArray = new JSONArray();
            for(MyPrinter currentPrinter : printers){
                devicesArray.put(currentPrinter.getJSONObject());
            }
            // The Ingenico device goes last in the array, so onCreate can split it out again on
            // the next load.
            if (ingenicoTPEDialog.getIngenicoDevice() != null)
                devicesArray.put(ingenicoTPEDialog.getIngenicoDevice().getJSONObject());
            devicesContainerObject.put("devices", devicesArray);

            return Tools.createCryptedJSONFile(ctx, devicesContainerObject, PRINTERS_FILE_NAME);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onBackPressed(){
        // When an add or edit dialog is open, back only closes it; nothing is saved and the screen
        // stays.
        if (printerDialog != null && printerDialog.isShowing())
            printerDialog.dismiss();
        else{
            // The result of save is ignored here. The write happens before the print service is
            // re-initialised.
            save(ctx);
            AppSingleton.getInstance().printService.initialize();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mode_add:
                _executeNewPrinter();
                return true;
            // Home goes through onBackPressed, so it follows the same dismiss, or save and leave,
            // path.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // This menu supplies the action_mode_add item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_printer, menu);
        return true;
    }

}
