/*
 * Holds the point of sale's identity, contact details, legal fields, feature flags, bank list and
 * logo. The static get reads the stored points-of-sale JSON array from the app database and uses
 * only its first entry. It turns that entry's bank objects into Bank instances and passes every
 * field to the constructor. The constructor trims some text fields, adds a scheme to the website
 * and, when a base64 logo is given, decodes it once into a Bitmap and a printer byte form.
 */
package com.evvador.datas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.evvador.http.Synchronization;
import com.evvador.printing.MobilePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfSaleInfos {

    public static final String TAG = "PointOfSaleInfos";
    protected long id;
    /**
     * Stays null when the logo string is empty; otherwise holds what BitmapFactory.decodeByteArray
     * returned for the decoded bytes.
     */
    protected Bitmap bmpLogo;
    /**
     * Country is always set to an empty string, and city, phone, mobile and website are stored
     * trimmed.
     */
    protected String denomination, address, city, phone, mobile, website, naf, siret, tvaNumber, juridic, capital, country, reference, logo, postalCode;
    protected long establishment;
    protected String description;
    /**
     * Copied unchanged from the close_day and close_month integers of the stored JSON, with no
     * range check.
     */
    protected int closeDay, closeMonth;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getBytesLogo() {
        return bytesLogo;
    }

    /**
     * Assigned only inside the logo branch of the constructor, so getBytesLogo returns null when
     * the logo was empty.
     */
    protected byte[] bytesLogo;
    protected boolean pointManagement, creditManagement, mandatoryClient, selfMode, activated;
    /**
     * The caller's list is kept by reference, not copied, so changes made through getBanks or by
     * the caller are shared.
     */
    protected ArrayList<Bank> banks;

    /**
     * city, phone, mobile, website and logo must be non-null, because each is trimmed or tested
     * with isEmpty; a null throws NullPointerException. Description starts empty until
     * setDescription is called.
     */
    public PointOfSaleInfos(long id, String denomination,
                            String address, String postalCode, String city,
                            String phone, String mobile, String website,
                            String naf, String siret, String tvaNumber,
                            String juridic, String capital, long establishment,
                            boolean pointManagement,
                            boolean creditManagement, String reference, boolean mandatoryClient,
                            String logo,
                            boolean keyboardManagement,
                            boolean selfMode,
                            boolean activated,
                            int closeDay, int closeMonth,
                            ArrayList<Bank> banks) {

        this.id = id;
        this.denomination = denomination;
        this.reference = reference;
        this.establishment = establishment;

        this.address = address;
        this.city = city.trim();
        this.postalCode = postalCode;
        this.phone = phone.trim();

        this.country = "";
        this.juridic = juridic;
        this.logo = logo;
        this.capital = capital;
        this.mobile = mobile.trim();
        this.description = "";
        this.closeDay = closeDay;
        this.closeMonth = closeMonth;


        this.website = website.trim();
        this.naf = naf;
        this.siret = siret;

        this.banks = banks;
        this.activated = activated;
        this.tvaNumber = tvaNumber;

        this.pointManagement = pointManagement;
        this.creditManagement = creditManagement;
        this.mandatoryClient = mandatoryClient;
        this.selfMode = selfMode;

        bmpLogo = null;
        if(!logo.isEmpty()) {
            // skip the data URI prefix before the base64 payload
            String cleanBase64 = logo.substring(21);
            // The cut above is a fixed 21 characters, so a logo shorter than that throws
            // StringIndexOutOfBoundsException.
            byte[] decodeByte = Base64.decode(cleanBase64, Base64.DEFAULT);
            // The decoded bitmap is then handed to MobilePrinter.getdots, whose bytes become
            // bytesLogo; this conversion happens once here rather than on each read.
            bmpLogo = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);

            bytesLogo = MobilePrinter.getdots(bmpLogo).toByteArray();
        }

        if (!this.website.isEmpty() && !this.website.contains("http://") && !this.website.contains("https://")) this.website = "http://" + this.website;
    }

    /**
     * Writes only denomination, address, postalCode, city and logo, and its keys differ from those
     * get reads ("postalCode" against "postal", "logo" against "logo_base64"), so the two formats
     * are not interchangeable.
     */
    public JSONObject writeInternalJSON(Context context) throws JSONException {
        JSONObject pos_json = new JSONObject();
        pos_json.put("denomination", denomination);
        pos_json.put("address", address);
        pos_json.put("postalCode", postalCode);
        pos_json.put("city", city);
        if (logo != null ) pos_json.put("logo", logo);

        return pos_json;
    }

    public String getJuridic() {
        return juridic;
    }

    public String getCapital() {
        return capital;
    }

    public String getCountry() {
        return country;
    }

    public int getCloseDay() {
        return closeDay;
    }

    public int getCloseMonth() {
        return closeMonth;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Every exception, including JSONException from a missing or mistyped key, is caught and
     * logged, so the caller gets null instead of an exception. An empty array also gives null.
     */
    public static PointOfSaleInfos get() throws NullPointerException {
        PointOfSaleInfos pointOfSaleInfos;
        try {
            @SuppressWarnings("ConstantConditions")
            JSONArray pos = AppSingleton.getInstance().database.pointOfSaleHelper.get().getJSONArray(Synchronization.POINTS_OF_SALE);
            if(pos.length() > 0) {
                JSONObject pos_json = pos.getJSONObject(0);
                JSONArray banks_json = pos_json.getJSONArray("banks");
                ArrayList<Bank> listBanks = new ArrayList<>();
                for (int j = 0; j < banks_json.length(); j++) {
                    // Each bank entry goes through Bank's JSON constructor; one bad entry aborts
                    // the whole read, and get returns null.
                    listBanks.add(new Bank(banks_json.getJSONObject(j)));
                }

                Log.e("activated", "activated "+(!pos_json.has("activated") || pos_json.getInt("activated") == 1));

                // Integer flags count as true only when equal to 1, so 0 or 2 give false. A
                // missing activated key counts as active and a missing logo_base64 key gives an
                // empty logo; every other key is required.
                pointOfSaleInfos = new PointOfSaleInfos(
                        pos_json.getLong("id"),
                        pos_json.getString("denomination"),
                        pos_json.getString("address"),
                        pos_json.getString("postal"),
                        pos_json.getString("city"),
                        pos_json.getString("phone"),
                        pos_json.getString("mobile"),
                        pos_json.getString("website"),
                        pos_json.getString("naf"),
                        pos_json.getString("siret"),
                        pos_json.getString("tva"),
                        pos_json.getString("juridic"),
                        pos_json.getString("capital"),
                        pos_json.getLong("id_establishment"),

                        pos_json.getInt("point_management") == 1,
                        pos_json.getInt("credit_management") == 1,

                        pos_json.getString("reference"),
                        pos_json.getInt("mandatory_client") == 1,

                        pos_json.has("logo_base64") ?  pos_json.getString("logo_base64"): "",

                        pos_json.getInt("keyboard_management") == 1,
                        pos_json.getInt("self_mode") == 1,
                        !pos_json.has("activated") || pos_json.getInt("activated") == 1,
                        pos_json.getInt("close_day"),
                        pos_json.getInt("close_month"),
                        listBanks
                );
                // Read after construction, but still required: a missing description key discards
                // the built object, and get returns null.
                pointOfSaleInfos.setDescription(pos_json.getString("description"));

                return pointOfSaleInfos;
            } else {

                return null;
            }
        } catch (NullPointerException e) {

            Log.e(TAG, "NullPointerException",e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception",e);
            return null;
        }

    }

    public ArrayList<Bank> getBanks() {
        return banks;
    }

    public boolean isSelfMode() {
        return selfMode;
    }

    public boolean isPointManagement() {
        return pointManagement;
    }

    public boolean isCreditManagement() {
        return creditManagement;
    }

    public boolean isMandatoryClient() {
        return mandatoryClient;
    }

    public long getId() {
        return id;
    }

    public String getWebsite() {
        return website;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDenomination() {
        return denomination;
    }

    public String getAddress() {
        return address;
    }

    public Bitmap getBitmapLogo() {
        return bmpLogo;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public long getEstablishment() {
        return establishment;
    }

    public String getReference() {
        return reference;
    }

    public String getCity() {
        return city;
    }

    /**
     * Only non-empty numbers are added, so an empty phone or mobile never reaches Tools.implode,
     * which joins the rest with " / ".
     */
    public String getPhones() {
        ArrayList<String> phones = new ArrayList<>();
        if (!phone.isEmpty()) phones.add(phone);
        if (!mobile.isEmpty()) phones.add(mobile);
        return Tools.implode(" / ", phones);
    }

    public String getPhone() {
        return phone;
    }

    public String getNaf() {
        return naf;
    }

    public String getSiret() {
        return siret;
    }

    public String getTvaNumber() {
        return tvaNumber;
    }
}
