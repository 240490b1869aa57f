/*
 * Gives activities that edit a ticket a client context menu and the launchers behind its choices.
 * ticketToEdit, null until set, is what every launcher reads. The chooser, editor and payment
 * screens are started for a result, and handling that result is left to onActivityResult under the
 * request codes used here. Unlinking clears the client at once and then runs the caller's
 * callback.
 */
package com.evvador.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.adapter.ArrayAdapterWithIcon;
import com.evvador.datas.Note;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ContextClientActivity extends MyAppCompatActivity{
    /**
     * Must be set before any launcher runs; only _launchChooseClient tolerates the note having no
     * client.
     */
    protected Note ticketToEdit = null;

    ///CONTEXT MENU
    public void _contextClientMenu(final Callable<Void> callable){
        ArrayAdapterWithIcon adapter;
        ArrayList<String> itemList = new ArrayList();
        ArrayList<Integer> resources = new ArrayList();
        resources.add(R.string.fa_icon_ban);
        itemList.add(getString(R.string.desassociate_client));
        resources.add(R.string.fa_icon_address_book);
        itemList.add(getString(R.string.change_client));
        resources.add(R.string.fa_icon_edit);
        itemList.add(getString(R.string.edit_client));
        // The fourth entry is added only for a client with a cloud id above 0 and when the client
        // account payment means is enabled in preferences, so index 3 exists only then.
        if(ticketToEdit.getClient().getCloudId()>0 && LocalPreferenceManager.getInstance(ContextClientActivity.this).getBoolean("enable_payment_" + MovementConstant.CLIENT_ACCOUNT.getId(), false)) {
            resources.add(R.string.fa_icon_money);
            itemList.add(getString(R.string.client_do_advance_payment));
        }
        adapter = new ArrayAdapterWithIcon(this, itemList, resources);
        new AlertDialog.Builder(this)
                .setTitle(ticketToEdit.getClient().toString())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Indexes follow the order the items were added above: 0 unlink, 1 change,
                        // 2 edit, 3 advance payment.
                        if (item == 0) {
                            _launchUnlinkClient(callable);
                        } else if (item == 1) {
                            _launchChooseClient();
                        } else if (item == 2) {
                            _launchEditClient();
                        } else if (item == 3) {
                            _launchAdvancePayment();
                        }
                    }
                }).show();
    }

    public void _launchUnlinkClient(Callable<Void> callable){
        ticketToEdit.setClient(ContextClientActivity.this, null, true);
        try {
            // The callback runs after the client is cleared, letting the caller refresh; any
            // exception it throws is dropped.
            callable.call();
        } catch (Exception e) {}
    }
    public void _launchChooseClient(){
        Intent intent = new Intent(ContextClientActivity.this, ClientActivity.class);
        // A note without a client sends Client.UNDEFINED_ID instead of an id.
        intent.putExtra("CLIENT", ticketToEdit.getClient()==null?Client.UNDEFINED_ID:ticketToEdit.getClient().getId());
        // A note number of 0 adds ONLINE_ONLY; the same rule applies when editing.
        if(ticketToEdit.getNoteNumber()==0) intent.putExtra("ONLINE_ONLY", true);
        // Results return through onActivityResult under PICK_CLIENT_REQUEST (choose),
        // EDIT_CLIENT_REQUEST (edit) and ACCOUNT_CLIENT_REQUEST.
        startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);
    }
    public void _launchEditClient(){
        Intent intent = new Intent(ContextClientActivity.this, EditClientActivity.class);
        intent.putExtra("TICKET_MODE", true);
        intent.putExtra("CLIENT", ticketToEdit.getClient().getId());
        if(ticketToEdit.getNoteNumber()==0) intent.putExtra("ONLINE_ONLY", true);
        startActivityForResult(intent, RequestCodeManager.EDIT_CLIENT_REQUEST);
    }
    public void _launchAdvancePayment(){
        Intent intent = new Intent(ContextClientActivity.this, AdvancePaymentActivity.class);
        intent.putExtra("CLIENT", ticketToEdit.getClient().getId());
        startActivityForResult(intent, RequestCodeManager.ACCOUNT_CLIENT_REQUEST);
    }
    public void _launchOrderPayment(double amount){
        Intent intent = new Intent(ContextClientActivity.this, TakeOrderPaymentActivity.class);
        intent.putExtra("CLIENT", ticketToEdit.getClient().getId());
        intent.putExtra("AMOUNT", amount);
        // Shares ACCOUNT_CLIENT_REQUEST with advance payment, so the request code alone cannot tell
        // the two results apart: only this one carries PAYMENTS.
        startActivityForResult(intent, RequestCodeManager.ACCOUNT_CLIENT_REQUEST);
    }
    /**
     * Returns the note the menu and launchers act on, which may be null before it is set.
     */
    public Note getTicket() {
        return ticketToEdit;
    }
}
