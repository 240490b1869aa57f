/*
 * Collects a merchant's business activity and contact details in two steps, then passes them to
 * the subclass as ContentValues through onValid. The constructor fills a fixed activity list and
 * does one of two things: it preselects the configured activity and goes straight to the form, or
 * it shows the list so that a tap picks an entry and advances. showNext swaps the list and the
 * form. Meanwhile GetCountryTask downloads the country list into the shared countries array, fills
 * the country spinner and preselects the device's country. refreshAdmin then relabels the
 * identification and tax fields for the selected country.
 */
package com.evvador.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.adapter.MyDataAdapter;
import com.evvador.datas.MyDatas;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AskInformationsDialog extends MyDialog {

    public final static String TAG = "AskInformationsDialog";

    /**
     * Called from the positive button with the keys activity, first_launch (always 1),
     * denomination, firstname, lastname, address, postal_code, city, phone, mobile, siret, tva
     * and, when a country is selected, country.
     */
    public abstract void onValid(ContentValues result);

    private EditText denomination;
    private LinearLayout layoutActivity;
    private ImageView choosenActivityImg;
    private TextView choosenActivityText;
    private EditText lastname;
    private EditText firstname;
    private EditText phone;
    private EditText mobile;
    private EditText address;
    private EditText postal;
    private EditText city;
    private EditText siret;
    private EditText tva;
    private Spinner spinnerCountry;
    /**
     * Stays null until GetCountryTask's request succeeds; entry i matches spinner position i
     * because the spinner names are built from it in the same order.
     */
    private JSONArray countries;

    private ListView gridView;
    private ViewGroup askLayout;

    /**
     * Entries are kept in display order, not id order, so a list position indexes this list and
     * getId gives the activity code that is sent.
     */
    private List<MyDatas> activities;

    private Context context;
    private String currentLogin;

    /**
     * Overwritten in the constructor from a resource; a negative value means no activity is
     * preconfigured and the user must pick one from the list.
     */
    private int ID_ACTIVITY = -99;

    private String countryCode;

    public AskInformationsDialog(Context context, String currentLogin) {
        super(context, View.inflate(context, R.layout.ask_informations_dialog, null));

        this.context = context;

        ID_ACTIVITY = this.context.getResources().getInteger(R.integer.choose_activity);

        // Title
        setTitle(R.string.activity_select);

        this.currentLogin = currentLogin;

        this.countryCode = this.context.getResources().getConfiguration().getLocales().get(0).getCountry();
        // A locale with no region has an empty country, which falls back to FR so onPostExecute
        // still has a code to match.
        this.countryCode = (this.countryCode.isEmpty() ? "FR": this.countryCode);

        // Contents components
        denomination = (EditText) getView().findViewById(R.id.denomination);
        layoutActivity = (LinearLayout) getView().findViewById(R.id.layoutActivity);
        choosenActivityImg = (ImageView) getView().findViewById(R.id.choosenActivityImg);
        choosenActivityText = (TextView) getView().findViewById(R.id.choosenActivityText);
        lastname = (EditText) getView().findViewById(R.id.lastname);
        firstname = (EditText) getView().findViewById(R.id.firstname);
        phone = (EditText) getView().findViewById(R.id.phone);
        spinnerCountry = (Spinner) getView().findViewById(R.id.spinnerCountry);
        mobile = (EditText) getView().findViewById(R.id.mobile);
        address = (EditText) getView().findViewById(R.id.address);
        postal = (EditText) getView().findViewById(R.id.postal_code);
        city = (EditText) getView().findViewById(R.id.city);
        siret = (EditText) getView().findViewById(R.id.siret);
        tva = (EditText) getView().findViewById(R.id.tva);

        // Ask activity components
        gridView = (ListView) getView().findViewById(R.id.gridView);
        askLayout = (ViewGroup) getView().findViewById(R.id.askInformtionsLayout);

        // If mobile phone, don't show activity
        if (!AppSingleton.getInstance().isTablet)
            layoutActivity.setVisibility(View.GONE);

        activities = new ArrayList<>();

        activities.add(new MyDatas(4, "Boulangerie", R.drawable.ic_icon_boulangerie));
        activities.add(new MyDatas(6, "Boutique", R.drawable.ic_icon_boutique));
        activities.add(new MyDatas(7, "Café Bar", R.drawable.ic_icon_cafe));
        activities.add(new MyDatas(8, "Coiffure Esthétique", R.drawable.ic_icon_coiffure));
        activities.add(new MyDatas(5, "Commerces de détail", R.drawable.ic_icon_commercedetail));
        activities.add(new MyDatas(2, "Fastfood Foodtruck", R.drawable.ic_icon_fastfood));
        activities.add(new MyDatas(3, "Fleuriste", R.drawable.ic_icon_fleuriste));
        activities.add(new MyDatas(1, "Restaurant Brasserie", R.drawable.ic_icon_restaurant));

        // Stays hidden until chooseActivity runs, so the form cannot be submitted before an
        // activity is chosen.
        setPositiveVisibility(View.GONE);

        // A configured activity skips the list and hides the back button, so the user cannot
        // return to choosing. If no entry has that id, chooseActivity is not called and the
        // positive button stays hidden.
        if (ID_ACTIVITY >= 0) {

            setNegativeVisibility(View.GONE);

            // Choose by default the good activity if configured by user
            for (int i = 0; i < activities.size(); i++) {
                if (activities.get(i).getId() == ID_ACTIVITY) {
                    chooseActivity(i);
                    break;
                }
            }

            showNext(true);

        } else {
            gridView.setAdapter(new MyDataAdapter(context, activities));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stored before chooseActivity so that the positive button, which checks
                    // ID_ACTIVITY, sees the new choice.
                    ID_ACTIVITY = activities.get(position).getId();

                    chooseActivity(position);

                    showNext(true);
                }
            });

        }

        // Any selection, including the setSelection made after the download, relabels the siret
        // and tva hints.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshAdmin();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {

                ContentValues result = new ContentValues();

                // Only a positive id is accepted; otherwise the click does nothing and the dialog
                // stays open.
                if (ID_ACTIVITY > 0) {
                    result.put("activity", ID_ACTIVITY);

                    result.put("first_launch", 1);

                    result.put("denomination", denomination.getText().toString());
                    result.put("firstname", firstname.getText().toString());
                    result.put("lastname", lastname.getText().toString());
                    result.put("address", address.getText().toString());
                    result.put("postal_code", postal.getText().toString());
                    result.put("city", city.getText().toString());
                    result.put("phone", phone.getText().toString());
                    result.put("mobile", mobile.getText().toString());
                    result.put("siret", siret.getText().toString());
                    result.put("tva", tva.getText().toString());
                    try {
                        // A spinner without an adapter reports a negative position, so the country
                        // is added only after the download has filled the spinner.
                        if (spinnerCountry.getSelectedItemPosition() >= 0)
                            result.put("country", countries.getJSONObject(spinnerCountry.getSelectedItemPosition()).getString("id"));
                    } catch (JSONException jsonEx) {
                        Log.e(TAG, "JSONException " + jsonEx.getMessage());
                    }

                    onValid(result);
                }

            }
        });
        setNegativeListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back from the form returns to the activity list and hides the positive button
                // again; back from the list closes the dialog.
                if (gridView.getVisibility() == View.GONE) {
                    setPositiveVisibility(View.GONE);
                    setTitle(R.string.activity_select);

                    showNext(false);
                } else
                    dismiss();
            }
        });

        // Started last, once every view and listener exists, because onPostExecute fills
        // spinnerCountry and calls refreshAdmin.
        new GetCountryTask().execute();

    }

    /**
     * Shows the picked entry's icon and title in the summary row, switches the title to the form
     * step and reveals the positive button.
     */
    private void chooseActivity(int position) {
        choosenActivityImg.setImageDrawable(ContextCompat.getDrawable(this.context, activities.get(position).getImg()));
        choosenActivityText.setText(activities.get(position).getTitle());
        setTitle(R.string.personal_information);
        setPositiveVisibility(View.VISIBLE);
    }

    /**
     * Reads identification_title and tax_title of the selected country. A missing key stops the
     * update at that field and leaves the later hint unchanged. A negative position does nothing.
     */
    private void refreshAdmin() {
        if (spinnerCountry.getSelectedItemPosition() >= 0) {
            try {
                siret.setHint(countries.getJSONObject(spinnerCountry.getSelectedItemPosition()).getString("identification_title"));
                tva.setHint(countries.getJSONObject(spinnerCountry.getSelectedItemPosition()).getString("tax_title"));
            } catch(JSONException jsonEx) {

            }
        }
    }

    private void showNext(boolean next) {

        if (next) {
            gridView.setVisibility(View.GONE);
            askLayout.setVisibility(View.VISIBLE);

        } else {
            askLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs the request in doInBackground off the UI thread, then fills the spinner in
     * onPostExecute back on it.
     */
    class GetCountryTask extends AsyncTask<Integer, Void, Integer> {

        MyHttpConnection client;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            client = new MyHttpConnection(context);
        }

        @Override
        protected Integer doInBackground(Integer... strings) {

            // Asks the server for the countries on behalf of currentLogin; the response must hold
            // a countries array.
            ContentValues params = new ContentValues();
            params.put(Synchronization.ACTION, Synchronization.GET);
            params.put(Synchronization.TYPE, Synchronization.COUNTRIES);
            params.put("LOGIN", currentLogin);

            try {
                JSONObject json = client.launchURLRequest("https://www.till-service.example/api.php", params);
                countries = json.getJSONArray("countries");
            } catch (Exception e) {
                // Any failure, whether network or JSON, leaves countries null; onPostExecute tests
                // countries rather than this returned flag.
                return 0;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // With no countries the spinner gets no adapter, so no country key is sent and the
            // hints keep their defaults.
            if (countries != null && countries.length() != 0) {

                List<String> categories = new ArrayList<>();
                int defaultCountry = 0;

                try {
                    for (int i = 0; i< countries.length(); i++) {

                        String name = countries.getJSONObject(i).getString("name");

                        // The default is the index whose code equals countryCode: the last one if
                        // several match, 0 if none. For example, with codes BE, FR, DE and
                        // countryCode FR, defaultCountry is 1.
                        if (countryCode.equals(countries.getJSONObject(i).getString("code")))
                            defaultCountry = i;

                        categories.add(name);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categories);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerCountry.setAdapter(adapter);
                    spinnerCountry.setSelection(defaultCountry);

                    refreshAdmin();

                } catch(Exception ex) {

                }
            }
        }
    }

}
