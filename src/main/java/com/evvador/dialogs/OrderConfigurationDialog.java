/*
 * Edits a Note order in place through a full-screen form covering execution date, either an
 * hour/minute or a stored time slot, order level, comment, one input row per info note, the order
 * client, an optional separate shipping client and the shipping address. The constructor loads
 * time slots and levels from the AppSingleton database, pre-fills every widget from the order and
 * ends with refresh(). refresh() rebuilds the client texts and address list from the order's
 * current clients, so it can be called again whenever the clients change. Pressing the positive
 * button runs setOrder() to copy the widget state back into the order, then calls the subclass's
 * onValid() only when isValid() passes. dismiss() removes the calendar fragment before closing.
 */
package com.evvador.dialogs;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvador.R;
import com.evvador.activities.TakeOrderActivity;
import com.evvador.datas.InfoNote;
import com.evvador.datas.Note;
import com.evvador.datas.OrderLevel;
import com.evvador.datas.TimeSlot;
import com.evvador.datas.clients.Addresse;
import com.evvador.datas.clients.Client;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyCaldroidFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Dialog dealing with Order configuration: choose a time, date, some note, time slot, etc
 * Also define the delivery Address if a shipping sale method is used
 */
public abstract class OrderConfigurationDialog extends MyDialog {
    public static final String TAG = "OrderConfigDialog";

    // Dialog View Components
    private LinearLayout linearLayoutClientShipping, linearLayoutShipping, linearLayout1, linearLayoutTimeSlot, infoNoteLayout, linearLayoutHour;
    /**
     * Despite its name, checked shows the separate shipping-client section, and unchecking clears
     * order.clientShipping.
     */
    private CheckBox checkBoxClientSame;
    private Spinner timeSlotSpinner, shippingSpinner, orderLevelSpinner;
    /**
     * Its onSelect is empty, so the chosen date is only read when setOrder() calls getSelected().
     */
    private MyCaldroidFragment datePicker;
    private TimePicker timePickerOrder;
    private TextView textViewChooseDate, textViewChooseHour, clientInfosTextView, clientShippingInfosTextView;
    private Button clientBtn, clientShippingBtn, newAddresseBtn, clientAccountBtn;
    /**
     * Checked means time-slot mode (timeSlotSpinner); unchecked means hour mode (timePickerOrder).
     */
    public Switch switchChooseTime;
    private EditText inputComment;

    // Order information
    private Note order;
    /**
     * Loaded once in the constructor; timeSlotSpinner positions index directly into this list.
     */
    private ArrayList<TimeSlot> timeSlots;
    /**
     * Loaded once in the constructor; orderLevelSpinner positions index directly into this list.
     */
    public ArrayList<OrderLevel> levels;
    // Adresses if shipping is enabled
    private ArrayList<Addresse> shippingAddresses;

    /**
     * Set to false by clientBtn and to true by clientShippingBtn just before the client chooser is
     * launched, so it records which client the choice is for.
     */
    public boolean clientShipping = false; // choose a client which isn't a client of the order, but to whom the order will be delivered

    private TakeOrderActivity ctx;

    public AddressDialog addressDialog;

    /**
     * Dialog to configure an order, choose a time, date, time slot, some note, and add delivery adresse if a shipping sale method is used
     * @param ctx activity context
     * @param title title of the dialog
     * @param order the order to configure
     */
    public OrderConfigurationDialog(final TakeOrderActivity ctx, String title, final Note order){
        // All later findViewById calls look up widgets inside this inflated layout through
        // getView().
        super(ctx, View.inflate(ctx, R.layout.dialog_order_configuration, null));

        this.ctx = ctx;
        this.order = order;

        setTitle(title);

        // The calendar fragment is placed in the R.id.datePicker_service container, which
        // dismiss() clears again.
        datePicker = new MyCaldroidFragment(ctx, true, R.id.datePicker_service) {
            @Override
            public void onSelect(Date date) {

            }
        };

        this.linearLayoutClientShipping = (LinearLayout) getView().findViewById(R.id.linearLayoutClientShipping);
        this.linearLayoutShipping = (LinearLayout) getView().findViewById(R.id.linearLayoutShipping);
        this.linearLayout1 = (LinearLayout) getView().findViewById(R.id.linearLayout1);
        this.linearLayoutTimeSlot = (LinearLayout) getView().findViewById(R.id.linearLayoutTimeSlot);
        this.infoNoteLayout = (LinearLayout) getView().findViewById(R.id.infoNoteLayout);
        this.linearLayoutHour = (LinearLayout) getView().findViewById(R.id.linearLayoutHour);
        this.checkBoxClientSame = (CheckBox) getView().findViewById(R.id.checkBoxClientSame);
        this.timeSlotSpinner = (Spinner) getView().findViewById(R.id.timeSlotSpinner);
        this.shippingSpinner = (Spinner) getView().findViewById(R.id.shippingSpinner);
        this.orderLevelSpinner = (Spinner) getView().findViewById(R.id.orderLevelSpinner);
        this.timePickerOrder = (TimePicker) getView().findViewById(R.id.timePickerOrder);
        this.textViewChooseDate = (TextView) getView().findViewById(R.id.textViewChooseDate);
        this.textViewChooseHour = (TextView) getView().findViewById(R.id.textViewChooseHour);
        this.clientInfosTextView = (TextView) getView().findViewById(R.id.clientInfosTextView);
        this.clientShippingInfosTextView = (TextView) getView().findViewById(R.id.clientShippingInfosTextView);
        this.clientBtn = (Button) getView().findViewById(R.id.clientBtn);
        this.clientShippingBtn = (Button) getView().findViewById(R.id.clientShippingBtn);
        this.newAddresseBtn = (Button) getView().findViewById(R.id.newAddresseBtn);
        this.clientAccountBtn = (Button) getView().findViewById(R.id.clientAccountBtn);
        this.switchChooseTime = (Switch) getView().findViewById(R.id.switchChooseTime);
        this.inputComment = (EditText) getView().findViewById(R.id.input_comment);

        // initialisation of informations relative to the order
        // link text to input for each info note
        for(int i=0; i<order.getInfoNotes().size(); i++) {
            InfoNote infoNote = order.getInfoNotes().get(i);
            LinearLayout linearLayout = (LinearLayout) View.inflate(ctx, R.layout.info_note_view, null);
            TextView TextView = (TextView) linearLayout.findViewById(R.id.TextView);
            EditText EditText = (EditText) linearLayout.findViewById(R.id.EditText);
            TextView.setText(infoNote.getName());
            EditText.setHint(infoNote.getName());
            if (infoNote.isNumeric()) {
                EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // if previous note value can be restored,
            if (infoNote.getValue() != null && !infoNote.getValue().isEmpty()) {
                EditText.setText(infoNote.getValue());
            }
            Log.e(TAG, "infoNote " + infoNote.getValue());
            infoNote.editText = EditText;
            infoNoteLayout.addView(linearLayout);
        }

        switchChooseTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the switch label and the visible hour/time-slot layout in step with the
                // mode.
                upswitchChooseTime(isChecked);
            }
        });

        checkBoxClientSame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking also drops any shipping client, and the following refresh() falls
                // back to the order client's addresses.
                if(isChecked) {
                    linearLayoutClientShipping.setVisibility(View.VISIBLE);
                }
                else {
                    linearLayoutClientShipping.setVisibility(View.GONE);
                    order.clientShipping = null;
                }
                refresh();
            }
        });

        newAddresseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new address belongs to the shipping client when one is set, otherwise to the
                // order client, identified by its cloud id.
                addressDialog = new AddressDialog(ctx, (order.clientShipping!=null ? order.clientShipping : order.getClient()).getCloudId(), ctx.getProgressDialog(), ctx.getHandler(), null);
                addressDialog.show();
            }
        });

        clientAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment is launched only for a positive total including tax; a total of 0 does
                // nothing.
                if(order.getTotalTTC() > 0){
                    ctx._launchOrderPayment(order.getTotalTTC());
                }
            }
        });

        clientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientShipping = false;
                // With a client already set, a context menu opens whose callback re-runs
                // setUpClient(); without one, the client chooser opens directly.
                if(order.getClient() != null){
                    ctx._contextClientMenu(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            ctx.setUpClient();
                            return null;
                        }
                    });
                }else{
                    ctx._launchChooseClient();
                }
            }
        });

        clientShippingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientShipping = true;
                ctx._launchChooseClient();
            }
        });

        this.timeSlots = AppSingleton.getInstance().database.timeSlotHelper.get();
        this.levels = AppSingleton.getInstance().database.orderLevelHelper.get();

        // With no time slots the mode switch is hidden, so the user can only pick an hour.
        if(timeSlots.isEmpty()) {
            switchChooseTime.setVisibility(View.GONE);
        }

        timeSlotSpinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, timeSlots));

        timePickerOrder.setIs24HourView(true);

        // Both labels end with the sale method's name.
        textViewChooseDate.setText(ctx.getString(R.string.date) + " " + order.getSaleMethod().getName());
        textViewChooseHour.setText(ctx.getString(R.string.hour) + " " + order.getSaleMethod().getName());

        orderLevelSpinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, levels));
        // Defaults to the second level when there are several; the id match below overrides this,
        // so for levels with ids 4, 7, 9 and an order level of 9 the selection ends on index 2,
        // and an unmatched id leaves index 1.
        if (levels.size() > 1) {
            orderLevelSpinner.setSelection(1);
        }

        // apply choices by default
        if(order.getDateExecution() != null) {
            datePicker.select(order.getDateExecution().getTime());
            if(order.timeSlot == null){ // set the selected time to the date
                // setHour/setMinute exist from API 23; older devices use
                // setCurrentHour/setCurrentMinute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Api 23
                    timePickerOrder.setHour(order.getDateExecution().get(Calendar.HOUR_OF_DAY));
                    timePickerOrder.setMinute(order.getDateExecution().get(Calendar.MINUTE));
                } else {
                    timePickerOrder.setCurrentHour(order.getDateExecution().get(Calendar.HOUR_OF_DAY));
                    timePickerOrder.setCurrentMinute(order.getDateExecution().get(Calendar.MINUTE));
                }
            }
        }

        if(order.timeSlot != null) {
            // Checking fires the switch listener. The slot is matched by id, and an id not found
            // leaves the spinner's default position.
            switchChooseTime.setChecked(true);

            for (int i = 0; i < timeSlots.size(); i++) {
                if(order.timeSlot.getId() == timeSlots.get(i).getId()) {
                    timeSlotSpinner.setSelection(i);
                    break;
                }
            }
        }

        for (int i = 0; i < levels.size(); i++) {
            if(order.getLevel() == levels.get(i).getId()) {
                orderLevelSpinner.setSelection(i);
                break;
            }
        }

        // When this changes the box's state, its listener runs and calls refresh().
        checkBoxClientSame.setChecked(order.clientShipping != null);

        inputComment.setText(order.getComment());

        // set visibility of some layouts and text
        upswitchChooseTime(switchChooseTime.isChecked());

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is written before validation, so it keeps the edited values even when
                // isValid() fails and onValid() is skipped.
                setOrder();
                if (isValid(order)) {
                    onValid();
                }
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setFullScreen();

        refresh();
    }

    /**
     * Requires a date and a client, plus a shipping address only when the sale method enables
     * shipping; with shipping disabled a null address still passes.
     */
    public static boolean isValid(Note order) {
        return order.getDateExecution() != null && order.getClient() != null && (!order.getSaleMethod().isEnableShipping() || order.shippingAddress != null);
    }

    /**
     * Set the properties of the order
     */
    private void setOrder(){
        // Starts from the selected calendar day; in time-slot mode the hour and minute stay as
        // carried by that Date, while in hour mode they come from the picker.
        Calendar c = Calendar.getInstance();
        c.setTime(datePicker.getSelected());

        if(!switchChooseTime.isChecked()){ // choose hour / minute
            // Hour mode drops any previous time slot, so an order holds either a picked hour or a
            // slot.
            order.timeSlot = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Api 23
                c.set(Calendar.HOUR_OF_DAY, timePickerOrder.getHour());
                c.set(Calendar.MINUTE, timePickerOrder.getMinute());
            } else {
                c.set(Calendar.HOUR_OF_DAY, timePickerOrder.getCurrentHour());
                c.set(Calendar.MINUTE, timePickerOrder.getCurrentMinute());
            }
        }

        order.setDateExecution(c);

        order.setComment(inputComment.getText().toString());

        // get shipping adresse information
        if (order.getSaleMethod().isEnableShipping()) {
            // A position of -1 means nothing is selected, so the previous shippingAddress is kept.
            if (shippingSpinner.getSelectedItemPosition() >= 0) {
                order.shippingAddress = shippingAddresses.get(shippingSpinner.getSelectedItemPosition());
            }
        }

        if (orderLevelSpinner.getSelectedItemPosition() >= 0) {
            order.setLevel(levels.get(orderLevelSpinner.getSelectedItemPosition()).getId());
        }

        // get infor about time
        if(switchChooseTime.isChecked() && timeSlotSpinner.getSelectedItemPosition() >= 0){
            order.timeSlot = timeSlots.get(timeSlotSpinner.getSelectedItemPosition());
        }

        // Copies each input row's text back into its InfoNote through the EditText linked in the
        // constructor.
        for(int i=0; i<order.getInfoNotes().size(); i++) {
            order.getInfoNotes().get(i).setValue(order.getInfoNotes().get(i).editText.getText().toString());
        }
    }

    private void upswitchChooseTime(boolean isChecked) {
        if(isChecked){
            // The switch label names the mode in use, not the other choice.
            switchChooseTime.setText(ctx.getString(R.string.time_slot));
            linearLayoutHour.setVisibility(View.GONE);
            linearLayoutTimeSlot.setVisibility(View.VISIBLE);
        }
        else{
            switchChooseTime.setText(ctx.getString(R.string.hour));
            linearLayoutTimeSlot.setVisibility(View.GONE);
            linearLayoutHour.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * @param client
     * @return a string containing client's mobile, phone, mail, in this order
     */
    private String generateInfosClient(Client client){
        // Empty fields are skipped and the rest are joined with " / ": mobile "A", an empty phone
        // and mail "B" give "A / B".
        ArrayList<String> array = new ArrayList<>();
        if(!client.getMobile().isEmpty()){
            array.add(client.getMobile());
        }
        if(!client.getPhone().isEmpty()){
            array.add(client.getPhone());
        }
        if(!client.getMail().isEmpty()){
            array.add(client.getMail());
        }
        return Tools.implode(" / ", array);
    }

    public void refresh(){
        // Starts from an empty address list so the spinner is cleared when no client supplies
        // addresses.
        shippingAddresses = new ArrayList<>();
        shippingSpinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, shippingAddresses));

        clientInfosTextView.setText("");
        clientShippingInfosTextView.setText("");

        // The account button shows only when there is a client; if payments already exist, it
        // shows their amount and is disabled.
        clientAccountBtn.setVisibility(View.GONE);

        if(order.getClient() != null){
            linearLayout1.setVisibility(View.VISIBLE);
            clientBtn.setText(order.getClient().toString());

            clientAccountBtn.setVisibility(View.VISIBLE);
            clientAccountBtn.setEnabled(true);

            if(!order.getPayments().isEmpty()){
                clientAccountBtn.setText(ctx.getString(R.string.audit_add_advance_payment) + " : " + order.getPayments().getAmountText(ctx));
                clientAccountBtn.setEnabled(false);
            }

            clientInfosTextView.setText(order.getClient().getFullAddress() + "\n" + generateInfosClient(order.getClient()));

            // The order client's addresses are used only while no separate shipping section is
            // checked.
            if(!checkBoxClientSame.isChecked()){
                // get shipping adresse of the client
                shippingAddresses = AppSingleton.getInstance().database.clientAddresseHelper.getForClient(order.getClient().getCloudId());
                shippingSpinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, shippingAddresses));
            }
        }else{
            linearLayout1.setVisibility(View.GONE);
            clientBtn.setText(ctx.getString(R.string.no_associated_client));
        }

        if(order.clientShipping != null){
            clientShippingBtn.setText(order.clientShipping.toString());

            clientShippingInfosTextView.setText(generateInfosClient(order.clientShipping));

            // Runs after the order client's block, so a shipping client's addresses replace the
            // order client's.
            shippingAddresses = AppSingleton.getInstance().database.clientAddresseHelper.getForClient(order.clientShipping.getCloudId());
            shippingSpinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, shippingAddresses));
        }else{
            clientShippingBtn.setText(ctx.getString(R.string.no_associated_client));
        }

        // The stored address is reselected by id in the freshly loaded list; if it is not found,
        // the spinner keeps its default.
        if(order.shippingAddress != null) {
            for (int i = 0; i < shippingAddresses.size(); i++) {
                if (shippingAddresses.get(i).getId() == order.shippingAddress.getId()) {
                    shippingSpinner.setSelection(i);
                    break;
                }
            }
        }

        if(order.getSaleMethod().isEnableShipping()){
            // With shipping enabled, the address section stays hidden while the shipping-client
            // box is checked but no shipping client has been chosen yet.
            if(checkBoxClientSame.isChecked() && order.clientShipping == null) {
                linearLayoutShipping.setVisibility(View.GONE);
            }else{
                linearLayoutShipping.setVisibility(View.VISIBLE);
            }
        }else{
            linearLayoutShipping.setVisibility(View.GONE);
        }

        // The spinner is hidden whenever the current list is empty.
        if(shippingAddresses.isEmpty()){
            shippingSpinner.setVisibility(View.GONE);
        }else{
            shippingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Do something when the dialog is validated
     */
    public abstract void onValid();

    /**
     * Destroy the Caldroid Fragment used for date selector
     */
    @Override
    public void dismiss() {
        // The calendar fragment is removed from R.id.datePicker_service before the dialog closes,
        // so that the container is empty the next time the dialog is built.
        FragmentManager fm = ctx.getSupportFragmentManager();
        Fragment fragment = (fm.findFragmentById(R.id.datePicker_service));

        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }

        super.dismiss();
    }
}
