/*
 * Lets the user view, create, edit and delete order time slots and order states, keeping a local
 * database in step with the server. The two lists are always rebuilt from the local database
 * helpers by initialize(). Changes go out through Synchronization.operate as a ContentValues
 * request, and the reply comes back to one Handler built from an EditDataHandler. The shared mood
 * field records whether the last request was for a time slot or an order level, so the add and
 * delete callbacks write the reply to the right local table. Both edit dialogs pass their item to
 * the private edit overloads, which choose add or update from the item's id.
 */
package com.evvador.activities;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.adapter.OrderStateRecyclerAdapter;
import com.evvador.adapter.TimeSlotRecyclerAdapter;
import com.evvador.datas.OrderLevel;
import com.evvador.datas.TimeSlot;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.http._OrderSync;
import com.evvador.utility.AppSingleton;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfigurationActivity extends MyAppCompatActivity {

    public static final String TAG = "OrderConfiguration";
    private RecyclerView recyclerViewForTimeSlots;
    private RecyclerView recyclerViewForStates;
    protected String filter;
    /**
     * One progress dialog is shared by sync, add, edit and delete; each starter retitles and shows
     * it, and the handler callbacks dismiss it only if it is still showing.
     */
    protected ProgressDialog progressDialog;
    protected Context ctx;
    protected Message msg = null;

    private TimeSlotRecyclerAdapter timeSlotRecyclerAdapter;
    private OrderStateRecyclerAdapter orderStateRecyclerAdapter;

    /**
     * Receives the results of every Synchronization call made here; the reply handling itself is
     * the EditDataHandler built in onCreate.
     */
    private Handler handler;

    Bundle bundle;
    /**
     * Set to "TimeSlot" or "OrderLevel" just before each add, update or delete request; onAdded
     * and onDeleted read it to pick the local table, so it must be set before
     * Synchronization.operate is called.
     */
    String mood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_configuration);
        // Kept so the anonymous listeners, callables and inner dialogs can reach the activity as a
        // Context.
        ctx = this;

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.orders);
        getSupportActionBar().setSubtitle(R.string.configuration);
        if(AppSingleton.getInstance().isTablet) getSupportActionBar().setIcon(R.drawable.application_icon);

        Button newOrderStateButton = (Button)findViewById(R.id.buttonForNewState);
        Button newTimeSlotButton = (Button)findViewById(R.id.buttonForNewTimeSlot);

        recyclerViewForTimeSlots = (RecyclerView)findViewById(R.id.recyclerViewForTimeSlots);
        recyclerViewForStates = (RecyclerView)findViewById(R.id.recyclerViewForStates);

        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));

        newOrderStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null argument opens the dialog empty, so saving it creates a new order state.
                editOl(null);
            }
        });

        newTimeSlotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument opens the dialog empty, so saving it creates a new time slot.
                editTs(null);
            }
        });

        // Each callback dismisses the progress dialog before acting; the sync, add and delete
        // success paths end in initialize() so the lists show the updated local database.
        handler = new Handler(
                new EditDataHandler(this, progressDialog){
                    @Override
                    public void onSynchronized(JSONObject jsonObject) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        initialize();
                    }

                    @Override
                    public void onSynchronizeError(JSONObject jsonObject) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
                    }

                    @Override
                    public void onShowMessage(int resId) {
                        // Sync steps report progress by string resource; only the title changes,
                        // and the dialog stays open.
                        progressDialog.setTitle(ctx.getString(resId));
                    }

                    @Override
                    public void onAdded(JSONObject jsonObject) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            // The reply's "list" array is inserted into the table chosen by mood;
                            // the edit dialog is dismissed only here, so after onAddError it stays
                            // open with the user's input.
                            if(mood.equals("TimeSlot")){
                                if(timeSlotDialog!=null)timeSlotDialog.dismiss();
                                AppSingleton.getInstance().database.timeSlotHelper.insert(jsonObject.getJSONArray("list"));
                            } else if(mood.equals("OrderLevel")){
                                if(orderLevelDialog!=null)orderLevelDialog.dismiss();
                                AppSingleton.getInstance().database.orderLevelHelper.insert(jsonObject.getJSONArray("list"));
                            }
                        } catch (JSONException e) {
                            AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                        }
                        initialize();
                    }

                    @Override
                    public void onDeleted(JSONObject jsonObject) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            // The row to remove locally is found by the reply's "id" field, read
                            // as a long.
                            if(mood.equals("TimeSlot")){
                                AppSingleton.getInstance().database.timeSlotHelper.delete(jsonObject.getLong("id"));
                            } else if(mood.equals("OrderLevel")){
                                AppSingleton.getInstance().database.orderLevelHelper.delete(jsonObject.getLong("id"));
                            }
                        } catch (JSONException e) {
                            AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                        }
                        initialize();
                    }

                    @Override
                    public void onAddError(JSONObject jsonObject) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        try {
                            // The server's own "message" text is shown when present; otherwise the
                            // generic retry text is used.
                            AlertView.showAlert(getString(R.string.error), jsonObject.getString("message"), ctx, null);
                        } catch (JSONException e) {
                            AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                        }
                    }
                }
        );
        // Lists are filled from the local database at start, without waiting for a sync.
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_order_settings, menu);
        return true;
    }

    /**
     * Held in a field so onAdded can close it once the server accepts the change.
     */
    OrderLevelDialog orderLevelDialog;
    /**
     * A new dialog is built on each call; an existing OrderLevel prefills it for editing, and null
     * starts a new one.
     */
    public void editOl(OrderLevel orderLevel) {
        orderLevelDialog = new OrderLevelDialog(orderLevel);
        orderLevelDialog.show();
    }

    /**
     * Held in a field so onAdded can close it once the server accepts the change.
     */
    TimeSlotDialog timeSlotDialog;
    public void editTs(TimeSlot ts) {
        timeSlotDialog = new TimeSlotDialog(ts);
        timeSlotDialog.show();
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Builds fresh adapters from the current helper contents instead of updating the old ones, so
     * every call re-reads both tables; the layout managers are replaced as well.
     */
    public void initialize(){
        //List
        timeSlotRecyclerAdapter = new TimeSlotRecyclerAdapter(this, AppSingleton.getInstance().database.timeSlotHelper.get());
        recyclerViewForTimeSlots.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewForTimeSlots.setAdapter(timeSlotRecyclerAdapter);

        orderStateRecyclerAdapter = new OrderStateRecyclerAdapter(this, AppSingleton.getInstance().database.orderLevelHelper.get());
        recyclerViewForStates.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewForStates.setAdapter(orderStateRecyclerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Shows progress and asks Synchronization to sync everything; the outcome arrives in
            // onSynchronized or onSynchronizeError.
            case R.id.action_sync:
                progressDialog.setTitle(getString(R.string.synchronization_in_progress));
                progressDialog.show();
                Synchronization.synchronizeAll(ctx, handler);
                break;
            // Unhandled items are still reported as consumed.
            default:
                return true;
        }
        return true;
    }

    /**
     * Builds the request for an order level: its type, name, hex colour and a "callback" value of
     * "1". An id above zero means the level already exists, so the id is sent with UPDATE. The
     * dialogs give new levels the id -99, which takes the ADD branch and sends no id.
     */
    private void edit(OrderLevel ol){
        mood="OrderLevel";
        ContentValues cv = new ContentValues();
        cv.put(Synchronization.TYPE, _OrderSync.TYPE_LEVEL);
        cv.put("name", ol.getName());
        cv.put("hexadecimal", ol.getColor());
        cv.put("callback", String.valueOf(1));

        if(ol.getId()>0){
            cv.put("id", ol.getId());
            cv.put(Synchronization.ACTION, Synchronization.UPDATE);
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            Synchronization.operate(this, Synchronization.UPDATE, handler, cv);
        } else {
            cv.put(Synchronization.ACTION, Synchronization.ADD);
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operate(this, Synchronization.ADD, handler, cv);
        }
    }

    /**
     * Same pattern as the order-level overload, but it sends hour_begin and hour_end instead of
     * the colour. For example, a new slot with id -99 is sent as ADD, while one with id 12 is sent
     * as UPDATE carrying id 12.
     */
    private void edit(TimeSlot ts){
        mood="TimeSlot";
        ContentValues cv = new ContentValues();
        cv.put(Synchronization.TYPE, _OrderSync.TYPE_TIMESLOTS);
        cv.put("name", ts.getName());
        cv.put("hour_begin", ts.getHourBegin());
        cv.put("hour_end", ts.getHourEnd());
        cv.put("callback", String.valueOf(1));

        if(ts.getId() > 0){
            cv.put("id", ts.getId());
            cv.put(Synchronization.ACTION, Synchronization.UPDATE);
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            Synchronization.operate(this, Synchronization.UPDATE, handler, cv);
        } else {
            cv.put(Synchronization.ACTION, Synchronization.ADD);
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operate(this, Synchronization.ADD, handler, cv);
        }
    }

    /**
     * Asks for confirmation first. The Callable handed to the alert sets mood, shows progress and
     * sends a DELETE carrying only the type and the id as a string, and the result arrives in
     * onDeleted.
     */
    public void removeOl(final OrderLevel ol) {
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), ctx, new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                mood = "OrderLevel";
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();
                ContentValues cv = new ContentValues();

                cv.put(Synchronization.ACTION, Synchronization.DELETE);
                cv.put(Synchronization.TYPE, _OrderSync.TYPE_LEVEL);
                cv.put(Synchronization.ID, String.valueOf(ol.getId()));

                Synchronization.operate(ctx, Synchronization.DELETE, handler, cv);
                return null;
            }
        }, null);

    }

    /**
     * Time-slot counterpart of removeOl, differing only in the type sent and the mood it sets.
     */
    public void removeTs(final TimeSlot ts) {
        AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.delete), getString(R.string.confirm_delete), ctx, new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                mood="TimeSlot";
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();
                ContentValues cv = new ContentValues();

                cv.put(Synchronization.ACTION, Synchronization.DELETE);
                cv.put(Synchronization.TYPE, _OrderSync.TYPE_TIMESLOTS);
                cv.put(Synchronization.ID, String.valueOf(ts.getId()));

                Synchronization.operate(ctx, Synchronization.DELETE, handler, cv);
                return null;
            }
        }, null);

    }

    /**
     * Dialog for naming a time slot and picking its start and end from half-hour choices; saving
     * hands the slot to edit(TimeSlot).
     */
    private class TimeSlotDialog extends MyDialog {

        private TimeSlot timeSlot;
        private ArrayList<String> hourArray;
        private EditText editTextForDenomination;
        private Spinner spinnerForHourBegin;
        private Spinner spinnerForHourEnd;

        private TimeSlotDialog(TimeSlot ts){
            super(ctx, View.inflate(ctx, R.layout.dialog_new_timeslot,null));

            setTitle(R.string.time_slot);

            timeSlot = ts;

            hourArray = new ArrayList<>();

            // The list starts the day at 06:00: 36 entries run up to 23:30, then 12 more from
            // 00:00 to 05:30, 48 in all.
            hourArray.add("06:00");
            hourArray.add("06:30");
            hourArray.add("07:00");
            hourArray.add("07:30");
            hourArray.add("08:00");
            hourArray.add("08:30");
            hourArray.add("09:00");
            hourArray.add("09:30");
            hourArray.add("10:00");
            hourArray.add("10:30");
            hourArray.add("11:00");
            hourArray.add("11:30");
            hourArray.add("12:00");
            hourArray.add("12:30");
            hourArray.add("13:00");
            hourArray.add("13:30");
            hourArray.add("14:00");
            hourArray.add("14:30");
            hourArray.add("15:00");
            hourArray.add("15:30");
            hourArray.add("16:00");
            hourArray.add("16:30");
            hourArray.add("17:00");
            hourArray.add("17:30");
            hourArray.add("18:00");
            hourArray.add("18:30");
            hourArray.add("19:00");
            hourArray.add("19:30");
            hourArray.add("20:00");
            hourArray.add("20:30");
            hourArray.add("21:00");
            hourArray.add("21:30");
            hourArray.add("22:00");
            hourArray.add("22:30");
            hourArray.add("23:00");
            hourArray.add("23:30");
            hourArray.add("00:00");
            hourArray.add("00:30");
            hourArray.add("01:00");
            hourArray.add("01:30");
            hourArray.add("02:00");
            hourArray.add("02:30");
            hourArray.add("03:00");
            hourArray.add("03:30");
            hourArray.add("04:00");
            hourArray.add("04:30");
            hourArray.add("05:00");
            hourArray.add("05:30");


            editTextForDenomination = (EditText)getView().findViewById(R.id.editTextForDenomination);
            spinnerForHourBegin = (Spinner)getView().findViewById(R.id.spinnerForHourBegin);
            spinnerForHourEnd = (Spinner)getView().findViewById(R.id.spinnerForHourEnd);

            // Both spinners share one adapter over the same list, so a position means the same
            // label in either spinner.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, hourArray);
            spinnerForHourBegin.setAdapter(arrayAdapter);
            spinnerForHourEnd.setAdapter(arrayAdapter);

            if(timeSlot!=null){
                editTextForDenomination.setText(timeSlot.getName());
                Log.e(TAG, timeSlot.getHourBeginText());
                Log.e(TAG, timeSlot.getHourEndText());
                // Each spinner is moved to the entry whose text equals the slot's stored hour
                // text; if no entry matches, that spinner keeps the position it had.
                for(int i=0; i < hourArray.size(); i++){
                    if(hourArray.get(i).equals(timeSlot.getHourBeginText())){
                        spinnerForHourBegin.setSelection(i);
                    }

                    if(hourArray.get(i).equals(timeSlot.getHourEndText())){
                        spinnerForHourEnd.setSelection(i);
                    }
                }
            }

            setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new slot gets id -99 so edit() takes the ADD branch. Once created it stays
                    // in the field, so pressing save again reuses the same object.
                    if(timeSlot==null) timeSlot = new TimeSlot(-99, "", "", "");

                    timeSlot.setName(editTextForDenomination.getText().toString());
                    // The selected position is turned back into its label; for example, position 2
                    // gives "07:00".
                    timeSlot.setHourBegin(hourArray.get(spinnerForHourBegin.getSelectedItemPosition()));
                    timeSlot.setHourEnd(hourArray.get(spinnerForHourEnd.getSelectedItemPosition()));

                    // The dialog is not dismissed here; onAdded closes it after the server accepts
                    // the change.
                    edit(timeSlot);
                }
            });

            get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

    }

    // Dialog to create or edit an order state
    private class OrderLevelDialog extends MyDialog {

        private EditText editTextForDenomination;

        private ColorPicker picker;

        private SVBar svBar;

        /**
         * Null when the dialog was opened for a new state, until save is pressed.
         */
        private OrderLevel orderLevel;

        private OrderLevelDialog(final OrderLevel ol){
            super(ctx, View.inflate(ctx, R.layout.dialog_new_orderstate, null));

            setTitle(R.string.order_state);

            editTextForDenomination = (EditText)getView().findViewById(R.id.editTextForDenomination);
            picker = (ColorPicker)findViewById(R.id.picker);
            svBar = (SVBar)findViewById(R.id.svbar);

            orderLevel = ol;

            // Linking the SV bar to the wheel lets it adjust the picked colour; the previous
            // colour is not shown in the wheel's centre.
            picker.addSVBar(svBar);
            picker.setShowOldCenterColor(false);

            // An existing state starts at its stored colour, and a new one starts at #00A8FF.
            if(ol!=null){
                editTextForDenomination.setText(ol.getName());
                picker.setColor(ol.getColorInt());
            } else {
                picker.setColor(Color.parseColor("#00A8FF"));
            }


            setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the time-slot dialog, this tests the constructor argument, so for a
                    // new state every press builds a fresh OrderLevel with id -99, which is sent
                    // as ADD.
                    if(ol==null) orderLevel = new OrderLevel(-99, "", "");

                    orderLevel.setName(editTextForDenomination.getText().toString());
                    // Masking with 0xFFFFFF drops the alpha byte before formatting six upper-case
                    // hex digits; for example, 0xFF00A8FF becomes "#00A8FF".
                    orderLevel.setColor(String.format("#%06X", (0xFFFFFF & picker.getColor())));

                    edit(orderLevel);

                }
            });

            get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }

    }
}
