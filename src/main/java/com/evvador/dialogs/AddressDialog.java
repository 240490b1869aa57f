/*
 * Lets the user create a new client address or edit an existing one, then sends it through
 * Synchronization. The constructor wires the buttons, finds the form fields and fills them from
 * the given address, or with defaults for a new one. On confirm, the form is copied into an
 * Addresse and edit() builds the request. An id above zero sends UPDATE and any other id sends
 * ADD, with the progress dialog shown before each request.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.datas.clients.Addresse;
import com.evvador.http.Synchronization;
import com.evvador.http._ClientSync;

import java.util.Locale;

public class AddressDialog extends MyDialog {
    protected EditText inputDenomination;
    protected EditText inputAddress;
    protected EditText inputPostalCode;
    protected EditText inputCity;
    protected EditText inputCountry;
    protected EditText inputComment;
    protected CheckBox checkBoxProfessionnal;
    protected AlertDialog dialog;

    protected Addresse address;
    protected long argumentIdClient;
    protected Activity activity;
    protected Handler handler;
    protected ProgressDialog progressDialog;

    /**
     * A null address means create mode. A non-null address is edited in place, so the caller's own
     * object receives the form values on confirm.
     */
    public AddressDialog(Activity activity, long idClient,
                         ProgressDialog progressDialog, Handler handler, Addresse address) {
        super(activity, View.inflate(activity, R.layout.address_dialog, null));
        this.address = address;
        argumentIdClient = idClient;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.handler = handler;

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read through AddressDialog.this, not the constructor parameter, so
                // a second confirm after a create reuses the object built by the first one.
                if (AddressDialog.this.address == null) {
                    // new address
                    AddressDialog.this.address = new Addresse(-99, -99, inputDenomination.getText().toString(), inputAddress.getText().toString(),
                            inputPostalCode.getText().toString(), inputCity.getText().toString(),
                            inputCountry.getText().toString(), inputComment.getText().toString(), checkBoxProfessionnal.isChecked());
                } else {
                    // update address
                    AddressDialog.this.address.setName(inputDenomination.getText().toString());
                    AddressDialog.this.address.setAddress(inputAddress.getText().toString());
                    AddressDialog.this.address.setPostal(inputPostalCode.getText().toString());
                    AddressDialog.this.address.setCity(inputCity.getText().toString());
                    AddressDialog.this.address.setCountry(inputCountry.getText().toString());
                    AddressDialog.this.address.setComment(inputComment.getText().toString());
                    AddressDialog.this.address.setProfessionnal(checkBoxProfessionnal.isChecked());
                }
                edit(AddressDialog.this.address);
            }
        });

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The views are found after the listeners are set. This works because the listeners read
        // them only when clicked, after the constructor has returned.
        checkBoxProfessionnal = getView().findViewById(R.id.checkBoxProfessionnal);
        inputCity = getView().findViewById(R.id.input_city);
        inputCountry = getView().findViewById(R.id.input_country);
        inputPostalCode = getView().findViewById(R.id.input_postal_code);
        inputAddress = getView().findViewById(R.id.input_address);
        inputDenomination = getView().findViewById(R.id.input_denomination);
        inputComment = getView().findViewById(R.id.input_comment);

        if (address != null) {
            setTitle(address.getName());
            inputDenomination.setText(address.getName());
            inputAddress.setText(address.getAddress());
            inputPostalCode.setText(address.getPostal());
            inputCity.setText(address.getCity());
            inputCountry.setText(address.getCountry());
            inputComment.setText(address.getComment());
            checkBoxProfessionnal.setChecked(address.isProfessionnal());
        } else {
            setTitle(R.string.address_new);
            // A new address starts with the locale's country code, for example "FR" for a French
            // locale, not a country name.
            inputCountry.setText(Locale.getDefault().getCountry());
        }
    }

    /**
     * The request always carries the client id, every form field, a 1/0 professional flag and
     * callback=1. The result comes back through the handler passed to the constructor.
     */
    private void edit(Addresse address) {
        ContentValues params = new ContentValues();
        params.put(Synchronization.TYPE, _ClientSync.CLIENT_ADDRESSES);
        params.put("id_client", String.valueOf(argumentIdClient));

        params.put("address_denomination", address.getName());
        params.put("address_address", address.getAddress());
        params.put("address_postal", address.getPostal());
        params.put("address_country", address.getCountry());
        params.put("address_city", address.getCity());
        params.put("address_comment", address.getComment());
        params.put("is_professionnal", String.valueOf((address.isProfessionnal()) ? 1 : 0));
        params.put("callback", String.valueOf(1));

        if (address.getId() > 0) {
            // Only updates carry the address id. Added addresses let the server assign one.
            params.put("id", address.getId());
            params.put(Synchronization.ACTION, Synchronization.UPDATE);
            progressDialog.setTitle(activity.getString(R.string.is_editing));
            // The progress dialog is shown just before the request starts. This dialog does not
            // hide it, so the result handling must.
            progressDialog.show();
            Synchronization.operate(activity, Synchronization.UPDATE, handler, params);
        } else {
            params.put(Synchronization.ACTION, Synchronization.ADD);
            progressDialog.setTitle(activity.getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operate(activity, Synchronization.ADD, handler, params);
        }
    }

}
