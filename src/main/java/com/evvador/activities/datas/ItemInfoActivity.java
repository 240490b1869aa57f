/*
 * Shows the point-of-sale details held in MyApplication.INFORMATIONS and lets the user edit them
 * and send them to the server. onCreate binds the form views, sets field hints from local
 * preferences, fills the month spinner and then calls list() to copy the stored details into the
 * form. The validate button runs update(), which rebuilds a PointOfSaleInfos from the fields
 * through valid() and sends an UPDATE request through Synchronization.operate. Replies arrive at a
 * Handler built on an EditDataHandler, whose callbacks chain into synchronize() and refresh the
 * form with list() once synchronization succeeds. The progressDialog and handler fields are shared
 * by all these steps and are created in onCreate before any of them can run.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.SplashActivity;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informations à propos du point.
 */
public class ItemInfoActivity extends AppCompatActivity {

    private static String TAG = "ItemInfoActivity";

    /**
     * Holds either the shared MyApplication.INFORMATIONS object, set by list(), or a new object
     * built from the form by valid(); update() reads it right after valid() succeeds.
     */
    private PointOfSaleInfos infos;

    /**
     * Shown by synchronize() and update(), and dismissed only inside the handler callbacks.
     */
    protected ProgressDialog progressDialog;
    private Handler handler;

    /**
     * The activity itself, kept so the anonymous callbacks inside the handler can pass it as a
     * context for dialogs and preferences.
     */
    private Activity ctx;

    private EditText editTextForDenomination;
    private EditText establishement;
    private EditText editTextForReference;
    /**
     * Together with establishement, must hold numeric text, because valid() parses both with
     * Long.valueOf.
     */
    private EditText id;
    private EditText address;
    private EditText postal;
    private EditText city;
    private EditText mobile;
    private EditText phone;
    private EditText website;
    private EditText naf;
    private EditText siret;
    private EditText juridic;
    private EditText capital;
    private EditText tva;

    /**
     * The point and credit boxes are hidden by list() unless the stored details have that feature
     * turned on.
     */
    private CheckBox pointManagementCheckBox;
    private CheckBox mandatoryClientCheckBox;
    private CheckBox creditManagementCheckBox;

    private TextInputLayout input_layout_siret;
    private TextInputLayout input_layout_tva;
    private TextInputLayout input_layout_naf;

    private TextView textViewforBrand;
    private TextView textViewforLicence;
    private TextView textViewforMail;

    private FloatingActionButton validBtn;

    /**
     * The spinner position is zero-based while the stored month is one-based; list() and valid()
     * convert between them.
     */
    private Spinner spinnerCloseMonth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_datas_informations);
        ctx = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextForDenomination = findViewById(R.id.editTextForDenomination);
        address = findViewById(R.id.editText2);
        postal = findViewById(R.id.editText3);
        city = findViewById(R.id.editText4);
        mobile = findViewById(R.id.editText5);
        phone = findViewById(R.id.editText9);
        website = findViewById(R.id.editText10);
        naf = findViewById(R.id.editText6);
        siret = findViewById(R.id.editText7);
        validBtn = findViewById(R.id.validBtn);
        spinnerCloseMonth = findViewById(R.id.spinnerCloseMonth);
        tva = findViewById(R.id.editText8);
        establishement = findViewById(R.id.editTextEstablishement);
        id = findViewById(R.id.editTextPosId);
        editTextForReference = findViewById(R.id.editTextForReference);
        juridic = findViewById(R.id.input_juridic);
        capital = findViewById(R.id.input_capital);
        input_layout_tva = findViewById(R.id.input_layout_tva);
        input_layout_siret = findViewById(R.id.input_layout_siret);
        input_layout_naf = findViewById(R.id.input_layout_naf);

        creditManagementCheckBox = findViewById(R.id.creditManagementCheckBox);
        pointManagementCheckBox = findViewById(R.id.pointManagementCheckBox);
        mandatoryClientCheckBox = findViewById(R.id.mandatoryClientCheckBox);

        textViewforBrand = findViewById(R.id.textViewforBrand);
        textViewforLicence = findViewById(R.id.textViewforLicence);
        textViewforMail = findViewById(R.id.textViewforMail);

        // Appends the application name to the label text from the layout rather than replacing it.
        textViewforBrand.setText(textViewforBrand.getText().toString() + " " + getString(R.string.app_name));

        progressDialog = new ProgressDialog(ctx, null);
        // Hints come from local preferences and are empty when the key has never been stored.
        input_layout_siret.setHint(LocalPreferenceManager.getInstance(ctx).getString("identification_title", ""));
        input_layout_tva.setHint(LocalPreferenceManager.getInstance(ctx).getString("tax_title", ""));
        input_layout_naf.setHint(LocalPreferenceManager.getInstance(ctx).getString("activity_title", ""));

        // The order of the Months array must match month numbers, since valid() sends the selected
        // position plus one.
        spinnerCloseMonth.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.Months)));

        // Listener sur le bouton de validation du formulaire
        validBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        // The overridden callbacks below are where this screen reacts to request results passed to
        // the handler.
        handler = new Handler(new EditDataHandler(ctx, progressDialog) {

            // The progress dialog is left open here; synchronize() retitles and shows it again,
            // and the synchronization callbacks close it.
            @Override
            public void onAdded(JSONObject response) {
                synchronize(); // ajout -> synchro
            }

            @Override
            public void onSynchronized(JSONObject response) {
                // The isShowing check keeps dismiss from running on a dialog that is not on
                // screen.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(ctx, getString(R.string.successful_synchronization), Toast.LENGTH_LONG).show();
                // Re-reads MyApplication.INFORMATIONS so the form shows whatever the
                // synchronization left there.
                list();
            }

            @Override
            public void onSynchronizeError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            @Override
            public void onAddError(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Shows the server's "message" text; if the response has no such key, getString
                // throws and the generic retry message is shown instead.
                try {
                    AlertView.showAlert(ctx.getString(R.string.error), response.getString("message"), ctx, null);
                } catch (JSONException e) {
                    // Pas de message dans la réponse
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            // This callback and onShowMessage are left empty, so this screen takes no action for
            // them.
            @Override
            public void onDeleted(JSONObject response) {

            }

            @Override
            public void onShowMessage(int message) {

            }
        });
        // masquer le clavier par défaut
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fills the form once at startup; it must run after every view above has been bound.
        list();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id hides the EditText field of the same name inside this method.
        int id = item.getItemId();
        switch (id){
            case R.id.menu_synchronize:
                // Manual synchronization from the menu follows the same callback path as the one
                // started after an add.
                synchronize();
                return true;
            case android.R.id.home: // flèche
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Synchroniser
     */
    private void synchronize(){
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();
        // Requests the INFOS synchronization; the result is reported through the handler to
        // onSynchronized or onSynchronizeError.
        Synchronization.synchronize(Synchronization.INFOS, ctx, handler);
    }

    /**
     * Vérification du formulaire.
     */
    private boolean valid(){
        // Without the shared details the constructor below could not read isSelfMode, so the form
        // is rejected with a retry message.
        if(MyApplication.INFORMATIONS == null){
            AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
            return false;
        }
        try {
        // Long.valueOf throws NumberFormatException when the id or establishment text is empty or
        // not a whole number, for example an empty establishment field; the catch then shows one
        // message naming both fields. The spinner position is made one-based, so the third month
        // (position 2) becomes 3.
        infos = new PointOfSaleInfos(Long.valueOf(id.getText().toString()), editTextForDenomination.getText().toString(),
                address.getText().toString(),
                postal.getText().toString(),
                city.getText().toString(),
                phone.getText().toString(),
                mobile.getText().toString(),
                website.getText().toString(),
                naf.getText().toString(), siret.getText().toString(),
                tva.getText().toString(), juridic.getText().toString(), capital.getText().toString(), (long)Long.valueOf(establishement.getText().toString()),
                pointManagementCheckBox.isChecked(), creditManagementCheckBox.isChecked(),  editTextForReference.getText().toString(),
                mandatoryClientCheckBox.isChecked(), "", SplashActivity.KEYBOARD_MANAGEMENT, MyApplication.INFORMATIONS.isSelfMode(),
                true, 31, spinnerCloseMonth.getSelectedItemPosition()+1, new ArrayList<>());
        } catch (NumberFormatException e) {
            new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.code_pos) + " / " + getString(R.string.activity_my_datas_informations_establishment), ctx, null).show();
            return false;
        }

        // Checks run in order and stop at the first failure, so only one dialog naming that field
        // is shown.
        if(infos.getDenomination().isEmpty()){
            new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.denomination), ctx, null).show();
            return false;
        }
        if(infos.getAddress().isEmpty()){
            new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.address), ctx, null).show();
            return false;
        }
        if(infos.getPostalCode().isEmpty()){
            new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.postal_code), ctx, null).show();
            return false;
        }
        if(infos.getCity().isEmpty()){
            new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.city), ctx, null).show();
            return false;
        }
        // An empty website is accepted; a non-empty one must pass URLUtil.isValidUrl.
        if(!infos.getWebsite().isEmpty()) {
            if (!URLUtil.isValidUrl(infos.getWebsite())) {
                new MyAlertDialog(R.string.error_invalid_entry, getString(R.string.website), ctx, null).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Mise à jour des informations sur le serveur distant
     */
    private void update(){
        // valid() also fills infos, which every put below reads.
        if(!valid())
            return;
        progressDialog.setTitle(getString(R.string.is_editing));
        progressDialog.show();
        ContentValues contentValues = new ContentValues();

        // The action and type entries tell Synchronization which operation and which kind of
        // record the remaining values belong to.
        contentValues.put(Synchronization.ACTION, Synchronization.UPDATE);
        contentValues.put(Synchronization.TYPE, Synchronization.POINTS_OF_SALE);
        // Numeric values are sent as strings.
        contentValues.put("id", String.valueOf(infos.getId())); // ID
        contentValues.put("denomination", infos.getDenomination());
        contentValues.put("establishment", String.valueOf(infos.getEstablishment()));
        contentValues.put("reference", infos.getReference());
        contentValues.put("address", infos.getAddress());
        contentValues.put("postal_code", infos.getPostalCode());
        contentValues.put("city", infos.getCity());
        contentValues.put("phone", infos.getPhone());
        contentValues.put("mobile", infos.getMobile());
        contentValues.put("website", infos.getWebsite());
        contentValues.put("naf", infos.getNaf());
        contentValues.put("siret", infos.getSiret());
        contentValues.put("juridic", infos.getJuridic());
        contentValues.put("capital", infos.getCapital());
        contentValues.put("tva_number", infos.getTvaNumber());
        contentValues.put("close_day", infos.getCloseDay());
        contentValues.put("close_month", infos.getCloseMonth());
        // Booleans are sent as "1" for true and "0" for false.
        contentValues.put("point_management", String.valueOf(infos.isPointManagement()?1:0));
        contentValues.put("credit_management", String.valueOf(infos.isCreditManagement()?1:0));
        contentValues.put("mandatory_client", String.valueOf(infos.isMandatoryClient()?1:0));

        // The reply comes back through handler, whose callbacks close the progress dialog shown
        // above.
        Synchronization.operate(ctx, Synchronization.UPDATE, handler, contentValues);
    }

    /**
     * Loads the stored details into the form; it is called from onCreate and again after each
     * successful synchronization.
     */
    protected void list() {

        // Replaces any object left in infos by an earlier valid() call with the shared details.
        infos = MyApplication.INFORMATIONS;
        textViewforLicence.setText(LocalPreferenceManager.getInstance(ctx).getString("licence_name", ""));
        textViewforMail.setText(LocalPreferenceManager.getInstance(ctx).getString("ACCOUNT_MAIL", ""));

        // Both boxes are reset to hidden and unchecked on every call, so they appear only when the
        // checks below turn them on.
        pointManagementCheckBox.setVisibility(View.GONE);
        pointManagementCheckBox.setChecked(false);

        creditManagementCheckBox.setVisibility(View.GONE);
        creditManagementCheckBox.setChecked(false);

        // When no details are stored, the text fields keep whatever they already hold.
        if(infos != null){
            editTextForDenomination.setText(infos.getDenomination());
            address.setText(infos.getAddress());
            postal.setText(infos.getPostalCode());
            city.setText(infos.getCity());
            phone.setText(infos.getPhone());
            mobile.setText(infos.getMobile());
            website.setText(infos.getWebsite());
            naf.setText(infos.getNaf());
            siret.setText(infos.getSiret());
            tva.setText(infos.getTvaNumber());
            juridic.setText(infos.getJuridic());
            capital.setText(infos.getCapital());

            // Converts the one-based month to a spinner position, so month 1 selects position 0.
            spinnerCloseMonth.setSelection(infos.getCloseMonth() - 1);

            // Shown only when the stored details have point management on, and then set from that
            // same value.
            if(MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isPointManagement()) {
                pointManagementCheckBox.setVisibility(View.VISIBLE);
                pointManagementCheckBox.setChecked(infos.isPointManagement());
            }

            if(MyApplication.INFORMATIONS != null && MyApplication.INFORMATIONS.isCreditManagement()) {
                creditManagementCheckBox.setVisibility(View.VISIBLE);
                creditManagementCheckBox.setChecked(infos.isCreditManagement());
            }

            mandatoryClientCheckBox.setChecked(infos.isMandatoryClient());

            establishement.setText(String.valueOf(infos.getEstablishment()));
            id.setText(String.valueOf(infos.getId()));
            editTextForReference.setText(String.valueOf(infos.getReference()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9869 is handled, by starting a synchronization; results for any other
        // request code are ignored.
        if(requestCode == 9869)
            synchronize();
    }
}
