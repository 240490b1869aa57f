/*
 * Represents a customer or supplier record with contact, company and loyalty-credit data. It is
 * built either from form values or from a server JSON record, trims and lower-cases its text on
 * entry, and splits a stored birth date into day, month and year fields. getNameValuePair turns it
 * back into a sync payload that adds or updates depending on whether a cloud id is known. isValid
 * checks form input before saving, and the credit helpers combine the credit amount with the
 * attached Group's point value and credit excess.
 */
package com.evvador.datas.clients;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.evvador.R;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Service;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.http.Synchronization;
import com.evvador.http._ClientSync;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Client implements Serializable {
    public static final String TAG = "Client";

    private long id;
    /**
     * Starts at -99 and is set from the JSON id when the record comes from the server.
     * getNameValuePair sends an update only when it is positive.
     */
    private long cloudId;
    private int civility, category;
    private boolean isSupplier;

    private String firstName, lastName, address, mail, secondaryMail, mobile, phone, siret, tva, naf, society;
    private String postalCode, city;
    private Group group;
    private String description;
    /**
     * Zero means unknown; these fields are filled only by buildBirthFields from birthDate.
     */
    private int birthDay, birthMonth, birthYear;
    private double creditAmount;
    private int sendBy;
    private String birthDate, country, lastUpdate;
    private String reference;

    public static int CIVILITY_MR = 0;
    public static int CIVILITY_MRS = 1;
    public static int CIVILITY_MS = 2;

    public static int CATEGORY_PERSON = 1;
    public static int CATEGORY_ENTITY = 2;

    public static int UNDEFINED_ID = -99;

    public static int NOT_SEND = 0;
    public static int SEND_BY_MAIL = 1;
    public static int SEND_BY_PHONE = 2;
    public static int SEND_BY_PHONE_AND_MAIL = 3; // 1 + 2

    /**
     * Every text argument except reference, description, siret, tva, naf and birthDate is trimmed,
     * so those trimmed ones must not be null. Both mail addresses are also lower-cased with the
     * default locale. buildBirthFields runs last because it reads birthDate, which is assigned
     * just before it.
     */
    public Client(long id, int civility, int category, boolean isSupplier, String firstName, String lastName, String society, String mail, String secondaryMail, String mobile, String phone, String address, String postalCode, String city, String reference, Group group, String description, String siret, String tva, String naf, String birthDate) {
        this.cloudId = -99;
        this.id = id;
        this.civility = civility;
        this.isSupplier = isSupplier;
        this.category = category;
        this.firstName = firstName.trim();
        this.lastName = lastName.trim();
        this.society = society.trim();
        this.mail = mail.trim().toLowerCase(Locale.getDefault());
        this.secondaryMail = secondaryMail.trim().toLowerCase(Locale.getDefault());
        this.mobile = mobile.trim();
        this.phone = phone.trim();
        this.address = address.trim();
        this.postalCode = postalCode.trim();
        this.city = city.trim();
        this.reference = reference;
        this.group = group;
        this.description = description;
        this.creditAmount = 0d;
        this.sendBy = 0; // not deliver
        this.siret = siret;
        this.tva = tva;
        this.naf = naf;
        this.birthDate = birthDate;
        this.country = "";
        this.lastUpdate = "";
        this.birthDay = 0;
        this.birthMonth = 0;
        this.birthYear = 0;
        buildBirthFields();
    }

    public int getSendBy() {
        return sendBy;
    }

    public void setSendBy(int val) {
        sendBy = val;
    }

    public boolean isSupplier() {
        return isSupplier;
    }

    /**
     * Build birth date if existing
     */
    private void buildBirthFields() {
        if (birthDate != null) {
            Calendar calendar = Calendar.getInstance();
            // Parsing follows Service.DEFAULT_DATE_PATTERN. On a ParseException all three birth
            // fields keep their zero values.
            SimpleDateFormat formatter = new SimpleDateFormat(Service.DEFAULT_DATE_PATTERN, Locale.getDefault());
            // parse
            try {
                Date d = formatter.parse(birthDate);
                if (d != null) {
                    calendar.setTime(d);
                    birthDay = calendar.get(Calendar.DAY_OF_MONTH);
                    // Calendar months count from zero, so a March date gives MONTH 2 and
                    // birthMonth 3.
                    birthMonth = calendar.get(Calendar.MONTH) + 1;
                    // Years of 1 or less leave birthYear at 0, the same unknown state that
                    // buildBirthDate writes as 0000.
                    if (calendar.get(Calendar.YEAR) > 1) {
                            birthYear = calendar.get(Calendar.YEAR);
                    }
                }
            } catch (ParseException ignored) {
            }
        }
    }

    /**
     * Returns null unless both day and month are positive. Otherwise it zero-pads day and month
     * and writes 0000 for a missing year, so (5, 3, 0) gives 0000-03-05 and (12, 11, 1990) gives
     * 1990-11-12. Each built string is also logged through the database log helper.
     */
    public static String buildBirthDate(int birthDay, int birthMonth, int birthYear) {
        String birthDate = null;
        if (birthDay > 0 && birthMonth > 0) {
            String d = (birthDay < 10 ? "0" : "") + (birthDay);
            String m = (birthMonth < 10 ? "0" : "") + (birthMonth);
            String y = birthYear > 0 ? String.valueOf(birthYear) : "0000";
            birthDate = y + "-" + m + "-" + d;
            AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, birthDate);
        }
        return birthDate;
    }

    /**
     * The JSON phone key fills mobile and phone2 fills phone, matching how getNameValuePair writes
     * them back. The group is rebuilt from its id only, with point value 1, no credit excess and a
     * null name.
     */
    public Client(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getLong("id"),
                jsonObject.getInt("civility"),
                jsonObject.getInt("category"),
                jsonObject.getInt("supplier") == 1,
                jsonObject.getString("firstname"),
                jsonObject.getString("lastname"),
                jsonObject.getString("society"),
                jsonObject.getString("mail"),
                jsonObject.getString("mail2"),
                jsonObject.getString("phone"),
                jsonObject.getString("phone2"),
                jsonObject.getString("address"),
                jsonObject.getString("postal"),
                jsonObject.getString("city"),
                jsonObject.getString("reference"),
                new Group(
                        jsonObject.getLong("group"),
                        null,
                        1f,
                        0f, 0f,
                        0,
                        false
                ),
                jsonObject.getString("description"),
                jsonObject.getString("siret"),
                jsonObject.getString("tva_number"),
                jsonObject.getString("naf"),
                jsonObject.getString("birthday")
        );
        // These fields are not constructor parameters, so they are set after this(...). The JSON
        // id becomes both id and cloudId.
        this.sendBy = jsonObject.getInt("send_by");
        this.lastUpdate = jsonObject.getString("last_update");
        this.creditAmount = jsonObject.getDouble("credit_amount");
        this.cloudId = jsonObject.getLong("id");
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String val) {
        lastUpdate = val;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCountry() {
        return country;
    }

    public String getSiret() {
        return siret;
    }

    public String getTva() {
        return tva;
    }

    public String getNaf() {
        return naf;
    }

    public String getDescription() {
        return description;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public int getCategory() {
        return category;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Without a group one point is worth 1, so points equal the credit amount.
     */
    public float getPointValue() {
        return group != null ? group.getPointValue() : 1f;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public String getReference() {
        return reference;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    public String getAccountText(Context c) {
        // The points part is appended only when the point value differs from 1. With credit 20 and
        // point value 0.5 it shows 40 points after the credit.
        String rate = Tools.roundDecimals(c, creditAmount) + MyCurrency.getSymbol(c);
        if (getPointValue() != 1f)
            rate += " / " + Tools.roundDecimals(c, getPointsAmount()) + "P";
        return rate;
    }

    public double getPointsAmount() {
        return creditAmount / getPointValue();
    }

    public void setCreditAmount(double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public ContentValues getNameValuePair(Context c) {
        ContentValues values = new ContentValues();
        // A cloudId of 0 or the initial -99 produces an ADD without an ID. Only a positive id
        // produces an UPDATE for that id.
        if (cloudId > 0) {
            values.put(Synchronization.ACTION, Synchronization.UPDATE);
            values.put(Synchronization.ID, String.valueOf(cloudId));
        } else
            values.put(Synchronization.ACTION, Synchronization.ADD);
        values.put(Synchronization.TYPE, _ClientSync.CLIENTS);
        values.put("LOGIN", AppSingleton.getInstance().login);
        values.put("civility", String.valueOf(civility));
        values.put("category", String.valueOf(category));
        values.put("group", String.valueOf(group != null ? group.getId() : 0L)); // if null, set No group
        values.put("firstname", firstName);
        values.put("lastname", lastName);
        values.put("society", society);
        values.put("mail", mail);
        values.put("mail_2", secondaryMail);
        values.put("description", description);
        // mobile goes under phone and phone under phone_2, the same pairing the JSON constructor
        // reads.
        values.put("phone", mobile);
        values.put("phone_2", phone);
        values.put("reference", reference);
        values.put("address", address);
        values.put("postal", postalCode);
        values.put("city", city);
        values.put("supplier", isSupplier ? 1 : 0);
        // Birth data is sent as the three numeric parts, not as the birthDate string. siret, tva,
        // naf, credit and last update are not part of this payload.
        values.put("birth_day", birthDay);
        values.put("birth_month", birthMonth);
        values.put("birth_year", birthYear);
        values.put("send_by", sendBy);
        return values;
    }

    public String getSociety() {
        return society;
    }

    public void setSociety(String society) {
        this.society = society;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return address, postcode city
     */
    public String getFullAddress() {
        // Separators are always added, so an empty address yields a string starting with a comma
        // and a space.
        return address + ", " + postalCode + " " + city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getCivility() {
        return civility;
    }

    public void setCivility(int civility) {
        this.civility = civility;
    }

    /**
     * Check validity of data object by himself
     */
    public String isValid(Context c) {
        // Returns null when the client may be saved, otherwise the message of the first failing
        // check. Name rules apply only to the person and entity categories, and the mail format is
        // checked only when a mail is given.
        if (category == CATEGORY_PERSON && (firstName.isEmpty() || lastName.isEmpty()))
            return "Veuillez entrer le nom complet";
        if (category == CATEGORY_ENTITY && (society.isEmpty()))
            return "Veuillez entrer une dénomination";
        if (postalCode.isEmpty())
            return "Veuillez entrer un code postal";
        if (!mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches())
            return "Veuillez entrer une adresse mail valide";

        // These lookups hit the database on every call, so they run only after all the in-memory
        // checks pass.
        if (AppSingleton.getInstance().database.clientHelper.issetMail(this))
            return "L'adresse mail est déja associée à un client";

        if (AppSingleton.getInstance().database.clientHelper.issetReference(this))
            return "La référence est déja associée à un client";

        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins lastName before firstName with a space and skips empty parts. For example, last name L
     * with an empty first name gives L without a trailing space.
     */
    public String getFullName() {
        List<String> names = new ArrayList<>();
        if (!lastName.isEmpty())
            names.add(lastName);
        if (!firstName.isEmpty())
            names.add(firstName);
        return Tools.implode(" ", names);
    }

    public String getMail() {
        return mail;
    }

    public String getSecondaryMail() {
        return secondaryMail;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Return mobile / phone
     */
    public String getPhones() {
        // Mobile comes first. With both set the result is mobile / phone; with one set it is just
        // that number.
        List<String> phones = new ArrayList<>();
        if (!mobile.isEmpty())
            phones.add(mobile);
        if (!phone.isEmpty())
            phones.add(phone);
        return Tools.implode(" / ", phones);
    }

    public void call(Activity a) {
        try {
            // Dials the landline when present, else the mobile. ACTION_CALL needs the CALL_PHONE
            // permission; a SecurityException from its absence, or a missing dialer, shows an
            // error dialog instead.
            a.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (!phone.isEmpty() ? phone : mobile))));
        } catch (SecurityException | ActivityNotFoundException e) {
            MyAlertDialog d = new MyAlertDialog(
                    R.string.error,
                    R.string.unavailable_feature,
                    a, null
            );
            d.show();
        }
    }

    /**
     * The allowed limit is credit plus the group's credit excess, rounded to 2 by Tools.round, and
     * without a group the excess is 0. With credit 10 and excess 5, an amount of 15 passes and
     * 15.01 counts as sold out.
     */
    public boolean isSoldOut(double amount) {
        return amount > Tools.round(creditAmount + (group != null ? group.getCreditExcess() : 0f), 2);
    }

    /**
     * Unlike getFullName, this puts a space between last and first name even when one is empty,
     * and uses only the society for entities.
     */
    public String toString() {
        return category == CATEGORY_ENTITY ? society : lastName + " " + firstName;
    }
}
