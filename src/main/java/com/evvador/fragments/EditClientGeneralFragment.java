/*
 * Builds the general-information form used to create or edit a client and converts it to and from
 * a Client. onCreateView inflates the widgets, fills the birth-date, category, send-by and group
 * spinners, and, when the arguments carry a positive client id, loads that client from the
 * database and calls load to copy it into the widgets. The category spinner's listener calls
 * ajustFields, which switches between the person fields and the company fields. getClient reads
 * the same widgets back into a new Client, so the spinner positions that load writes and getClient
 * reads must keep the same mapping. A barcode argument is written into the reference field and,
 * when editing, the host activity's edit step is started at once.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.datas.clients.Client;
import com.evvador.datas.clients.Group;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditClientGeneralFragment extends Fragment {

    public static final String TAG = "EditClientGeneralFrag";

    protected CheckBox checkboxForSupplier;
    protected EditText inputForFirstName, inputForLastName, inputForMail,inputForSecondaryMail, phone, phone2, description;
    protected EditText address, postal, city, inputForTva, inputForNaf, inputForSiret, reference, inputForSociety;
    protected LinearLayout layoutTypeclient, juridicLayout;
    protected TextInputLayout inputLayoutForFirstName, inputLayoutForLastName, inputLayoutForTva, inputLayoutForNaf;
    protected Spinner civility, spinnerFilterClient, spinnerFromClientGroup, spinnerClientBirthDay, spinnerClientBirthMonth, spinnerClientBirthYear, spinnerSendByClient;
    protected EditClientActivity activity;
    protected Client clientToEdit;
    private String argumentBarcode;
    /**
     * Group list behind the group spinner; Group.DEFAULT is inserted at position 0 ahead of the
     * database groups.
     */
    private ArrayList<Group> arrayListForClientGroups;
    private ArrayAdapter<Group> groupAdapter;
    private ArrayAdapter<String> monthAdapter;
    private ArrayAdapter<String> yearAdapter;

    public EditClientGeneralFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_client_general, container, false);

        // Bundle.getLong returns 0 for a missing key, so a missing or non-positive "CLIENT" id
        // leaves clientToEdit null and the form stays empty for a new client.
        if(getArguments().getLong("CLIENT") > 0){
            clientToEdit = AppSingleton.getInstance().database.clientHelper.getByID(getArguments().getLong("CLIENT"));
        }

        // The host activity is the context for every adapter below and the target of
        // _executeEditClient, so this fragment only works inside EditClientActivity.
        activity = (EditClientActivity) getActivity();

        spinnerFilterClient = (Spinner) view.findViewById(R.id.spinnerFilterClient);
        inputForFirstName = view.findViewById(R.id.input_firstname);
        inputForLastName = view.findViewById(R.id.input_lastname);
        inputForNaf = view.findViewById(R.id.input_naf);
        inputForTva = view.findViewById(R.id.input_tva);
        inputForSiret = view.findViewById(R.id.input_siret);
        inputForSociety = view.findViewById(R.id.input_society);

        inputForMail = view.findViewById(R.id.input_mail);
        inputForSecondaryMail = view.findViewById(R.id.input_mail_2);
        description = view.findViewById(R.id.input_description);
        phone = view.findViewById(R.id.input_phone);
        phone2 = view.findViewById(R.id.input_phone_2);
        address = view.findViewById(R.id.input_address);
        postal = view.findViewById(R.id.input_postal_code);
        city = view.findViewById(R.id.input_city);
        reference = view.findViewById(R.id.input_reference);
        inputLayoutForFirstName = view.findViewById(R.id.input_layout_firstname);
        inputLayoutForLastName = view.findViewById(R.id.input_layout_lastname);
        spinnerSendByClient = view.findViewById(R.id.spinnerSendByClient);
        inputLayoutForNaf = (TextInputLayout) view.findViewById(R.id.input_layout_naf);
        inputLayoutForTva = (TextInputLayout) view.findViewById(R.id.input_layout_tva);
        spinnerFromClientGroup = (Spinner) view.findViewById(R.id.clientGroup);
        civility = (Spinner) view.findViewById(R.id.civility);
        spinnerClientBirthDay = view.findViewById(R.id.spinnerClientBirthDay);
        spinnerClientBirthMonth = view.findViewById(R.id.spinnerClientBirthMonth);
        spinnerClientBirthYear = view.findViewById(R.id.spinnerClientBirthYear);

        layoutTypeclient = view.findViewById(R.id.layoutTypeclient);
        juridicLayout = view.findViewById(R.id.juridicLayout);
        checkboxForSupplier = view.findViewById(R.id.checkbox_is_supplier);

        // fill day for spinner
        List<String> day = new ArrayList<>();
        // The "--" placeholder at position 0 makes each day's position equal its number, for
        // example position 12 holds "12". getClient uses the position directly as the day, so "--"
        // yields 0.
        day.add("--");
        for (int i = 1; i <= 31; i++) {
            day.add(String.valueOf(i));
        }
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, day);
        spinnerClientBirthDay.setAdapter(dayAdapter);

        // fill year for spinner
        List<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        years.add("--");
        // The list runs newest first over 101 years: position 1 is the current year and position
        // 101 is that year minus 100. A stored birth year older than that has no entry, and load
        // then leaves the year spinner unchanged.
        for (int i = thisYear; i >= thisYear - 100; i--) {
            years.add(String.valueOf(i));
        }
        yearAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, years);
        spinnerClientBirthYear.setAdapter(yearAdapter);

        // The month list has no placeholder. getClient stores position + 1 and load selects month
        // − 1, so position 0 means month 1 and month 0 can never come from this spinner.
        monthAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, this.getResources().getStringArray(R.array.Months));
        spinnerClientBirthMonth.setAdapter(monthAdapter);

        ArrayAdapter<String>  clientFilterAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, this.getResources().getStringArray(R.array.FilterClient));
        spinnerFilterClient.setAdapter(clientFilterAdapter);

        ArrayAdapter<String> sendByAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, this.getResources().getStringArray(R.array.send_by));
        spinnerSendByClient.setAdapter(sendByAdapter);

        arrayListForClientGroups = AppSingleton.getInstance().database.clientGroupHelper.get();
        // Putting DEFAULT first gives load a fallback selection at position 0 when the client has
        // no group or its group id is not in the list.
        arrayListForClientGroups.add(0, Group.DEFAULT);

        groupAdapter = new ArrayAdapter<Group>(this.activity, android.R.layout.simple_spinner_dropdown_item, arrayListForClientGroups);
        spinnerFromClientGroup.setAdapter(groupAdapter);

        spinnerFilterClient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // Position 0 maps to a person and every other position maps to an entity. getClient
               // maps position 1 to an entity and every other position to a person, so the two
               // mappings agree only while the FilterClient array has two entries.
               ajustFields(i == 0 ? Client.CATEGORY_PERSON : Client.CATEGORY_ENTITY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A "TYPE" argument preselects the category and disables the spinner so the user cannot
        // change it. In edit mode, load sets the selection again from the stored category.
        if (getArguments() != null && getArguments().containsKey("TYPE")) {
            spinnerFilterClient.setSelection(getArguments().getInt("TYPE"));
            spinnerFilterClient.setEnabled(false);
        }

        // Editing hides the category chooser entirely, and load fills every field from the stored
        // client.
        if(clientToEdit != null){ layoutTypeclient.setVisibility(View.GONE); load(); }

        argumentBarcode = getArguments().getString("product_barcode");

        if(argumentBarcode!=null){
            reference.setText(argumentBarcode);
            // This runs after load, so the form already holds the stored client with the scanned
            // reference in place when the activity's edit step starts.
            if(clientToEdit != null) activity._executeEditClient();
        }
        return view;
    }


    /**
     * Only the two known categories change visibility; any other value leaves the layout as it
     * was. For entities, the company-id, tax and activity hints come from local preferences and
     * are empty when those keys are unset.
     */
    private void ajustFields(int category){
        if(category == Client.CATEGORY_PERSON){
            inputLayoutForFirstName.setVisibility(View.VISIBLE);
            inputLayoutForLastName.setVisibility(View.VISIBLE);
            juridicLayout.setVisibility(View.GONE);
            checkboxForSupplier.setVisibility(View.GONE);
        }else if(category == Client.CATEGORY_ENTITY){
            inputLayoutForFirstName.setVisibility(View.GONE);
            inputLayoutForLastName.setVisibility(View.GONE);
            juridicLayout.setVisibility(View.VISIBLE);
            checkboxForSupplier.setVisibility(View.VISIBLE);
            inputForSiret.setHint(LocalPreferenceManager.getInstance(activity).getString("identification_title", ""));
            inputForTva.setHint(LocalPreferenceManager.getInstance(activity).getString("tax_title", ""));
            inputForNaf.setHint(LocalPreferenceManager.getInstance(activity).getString("activity_title", ""));
        }
    }

    /**
     * The Client is always built with Client.UNDEFINED_ID, so the caller must attach any existing
     * id itself. Names and mail addresses are trimmed, but phones, address, postal code, city,
     * reference and the company-id fields are passed exactly as typed.
     */
    public Client getClient(){

        int bDay, bMonth, bYear, catego;
        boolean isSupplier;

        catego = spinnerFilterClient.getSelectedItemPosition() == 1 ? Client.CATEGORY_ENTITY : Client.CATEGORY_PERSON;
        isSupplier = checkboxForSupplier.isChecked();
        bDay = spinnerClientBirthDay.getSelectedItemPosition();
        // Worked example: day position 0 ("--") gives bDay 0, month position 2 gives bMonth 3, and
        // year position 0 throws NumberFormatException on "--", which sets bYear to 0. The three
        // values then go to Client.buildBirthDate.
        bMonth = spinnerClientBirthMonth.getSelectedItemPosition() + 1;
        try {
            bYear = Integer.valueOf(yearAdapter.getItem(spinnerClientBirthYear.getSelectedItemPosition()));
        } catch (NumberFormatException e) {
            bYear = 0;
            Log.e(TAG, "NumberFormatException : "+e.getMessage());
        }

        // The send-by position is stored as is, and load uses the same number as the spinner
        // position.
        int sendBy = spinnerSendByClient.getSelectedItemPosition();

        // The first phone field is read back first, and load fills it from getMobile, so the field
        // order here must stay in step with load.
        Client c = new Client(Client.UNDEFINED_ID, civility
                .getSelectedItemPosition(), catego, isSupplier, inputForFirstName.getText().toString().trim(), inputForLastName.getText()
                .toString().trim(), inputForSociety.getText().toString().trim(), inputForMail.getText()
                .toString().trim(), inputForSecondaryMail.getText().toString().trim(), phone.getText()
                .toString(), phone2.getText().toString(), address.getText()
                .toString(), postal.getText().toString(), city.getText()
                .toString(), reference.getText().toString(), groupAdapter.getItem(spinnerFromClientGroup.getSelectedItemPosition()), description.getText()
                .toString(), inputForSiret.getText().toString(), inputForTva.getText().toString(), inputForNaf.getText().toString(), Client.buildBirthDate(bDay, bMonth, bYear));

        c.setSendBy(sendBy);

        return c;
    }


    public void load(){

        int bDay, bMonth, bYear;

        // ajustFields is also called at the end of load, so the layout matches the category
        // without waiting for the spinner listener.
        spinnerFilterClient.setSelection(clientToEdit.getCategory() == Client.CATEGORY_ENTITY ? 1 : 0);
        // The catch stops a stored send-by index that the spinner rejects from aborting the rest
        // of the load; the error is only logged.
        try {
            spinnerSendByClient.setSelection(clientToEdit.getSendBy());
        } catch (ArrayIndexOutOfBoundsException ex){
            Log.e(TAG, "ArrayIndexOutOfBoundsException : "+ex.getMessage());
        }

        civility.setSelection(clientToEdit.getCivility());
        inputForFirstName.setText(clientToEdit.getFirstName());
        inputForLastName.setText(clientToEdit.getLastName());
        inputForSociety.setText(clientToEdit.getSociety());
        inputForMail.setText(clientToEdit.getMail());
        inputForSecondaryMail.setText(clientToEdit.getSecondaryMail());
        phone.setText(clientToEdit.getMobile());
        phone2.setText(clientToEdit.getPhone());
        address.setText(clientToEdit.getAddress());
        postal.setText(clientToEdit.getPostalCode());
        city.setText(clientToEdit.getCity());
        bDay = clientToEdit.getBirthDay();
        bMonth = clientToEdit.getBirthMonth();
        bYear = clientToEdit.getBirthYear();
        description.setText(clientToEdit.getDescription());
        reference.setText(clientToEdit.getReference());
        checkboxForSupplier.setChecked(clientToEdit.isSupplier());
        inputForNaf.setText(clientToEdit.getNaf());
        inputForSiret.setText(clientToEdit.getSiret());
        inputForTva.setText(clientToEdit.getTva());

        // Resetting to the default group first means a client whose group is not found below still
        // shows the default group.
        spinnerFromClientGroup.setSelection(0);

        // The year is found by its value, not its position, because positions shift as the current
        // year advances. Position 0 ("--") always throws first, so each load with a known year
        // writes one NumberFormatException entry to the database log before the match.
        if (bYear > 0) {
            for (int i = 0; i < yearAdapter.getCount(); i++) {
                try {
                    if (bYear == Integer.valueOf(yearAdapter.getItem(i))) {
                        spinnerClientBirthYear.setSelection(i);
                        break;
                    }
                } catch (NumberFormatException e) {
                    AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "NumberFormatException : "+e.getMessage());
                }
            }
        }

        if (bMonth > 0) {
            // Example: a stored month 3 selects position 2, the inverse of the + 1 in getClient.
            spinnerClientBirthMonth.setSelection(bMonth-1);
        }

        if (bDay > 0) {
            // The day position equals the day number because of the "--" placeholder at position
            // 0.
            spinnerClientBirthDay.setSelection(bDay);
        }

        if(clientToEdit.getGroup() != null) {
            for (int i = 0; i < groupAdapter.getCount(); i++) {
                // Groups are matched by id, since the adapter holds separate Group objects read
                // from the database.
                if (clientToEdit.getGroup().getId() == groupAdapter.getItem(i).getId()) {
                    spinnerFromClientGroup.setSelection(i);
                    break;
                }
            }
        }

        ajustFields(clientToEdit.getCategory());
    }
}
