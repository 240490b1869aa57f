/*
 * Holds a user account: id, names, password, reference, a default flag and a profile whose
 * permission list decides what the user may do. Accounts come from the seven-argument constructor
 * or from a JSON object, whose flat profile fields and permission array are folded into a new
 * UserProfile. logIn either looks up a stored account by password through the app's database
 * singleton, or, for a system login, builds a built-in operator with id SUPER_ADMIN and no
 * profile. hasPermission grants everything to that id and otherwise scans the profile's permission
 * ids.
 */
package com.evvador.datas.logs;

import android.content.Context;
import android.util.Log;

import com.evvador.utility.AppSingleton;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLog implements Serializable {
    public static final String TAG = "Log";
    public static final long DEFAULT_ID = -99;

    private long id;
    private String firstname, lastName, password, reference;
    private boolean isDefault;
    private UserProfile profile;

    /**
     * Id given to the built-in system operator; hasPermission returns true for any permission when
     * the id equals it, even though that operator's profile is null.
     */
    public static final int SUPER_ADMIN = -999;

    public UserLog(long id, String firstname, String lastName, String password, String reference, boolean isDefault, UserProfile profile) {
        this.id = id;
        this.firstname = firstname;
        this.lastName = lastName;
        this.password = password;
        this.reference = reference;
        this.profile = profile;
        this.isDefault = isDefault;
    }

    /**
     * Expects keys id, firstname, lastname, password, reference, is_default, profile_id,
     * profile_name and permissions, and any missing key throws JSONException; is_default reads as
     * true only when it is 1. The profile starts with isDefault false, askPassword true and an
     * empty list, and is filled from each permission_id after this() returns, because the
     * delegated call must come first.
     */
    public UserLog(JSONObject jLog) throws JSONException {
        this(
                jLog.getLong("id")
                , jLog.getString("firstname")
                , jLog.getString("lastname")
                , jLog.getString("password")
                , jLog.getString("reference")
                , jLog.getInt("is_default") == 1
                , new UserProfile(
                        jLog.getLong("profile_id")
                        , jLog.getString("profile_name")
                        , false
                        , true
                        , new ArrayList<>()
                )
        );
        JSONArray jPermissions = jLog.getJSONArray("permissions");
        for (int i = 0; i < jPermissions.length(); i++) {
            JSONObject jPermission = jPermissions.getJSONObject(i);
            profile.getPermissions().add(new UserPermission(jPermission.getLong("permission_id")));
        }
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Takes a permission constant such as UserPermission.MANAGE_TILL, which is widened to compare
     * with each long id. Example: a profile holding ids 1 and 5 gives true for 5 and false for 3;
     * a null profile gives false unless the id is SUPER_ADMIN.
     */
    public boolean hasPermission(int permission) {
        // trap ce type est supérieur a tous
        if (id == SUPER_ADMIN) {
            return true;
        } else if (this.profile != null) { // si un profile existe
            for (UserPermission p : profile.getPermissions()) {
                Log.d(TAG, "hasPermission " + p.getId());
                if (p.getId() == permission) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins with one space, so a null part prints as "null".
     */
    public String getFullName() {
        return firstname + " " + lastName;
    }

    public String getPassword() {
        return password;
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * With isSystem false, returns whatever the log helper finds for the password. With isSystem
     * true, accepts only a 4-character password whose second and third characters equal today's
     * two-digit day of the month with its digits swapped; on the 27th that is "72", so "a72b"
     * passes and the first and last characters are not checked. Any other system password returns
     * null.
     */
    public static UserLog logIn(Context context, String password, boolean isSystem) {
        if (isSystem) {
            if (password.length() == 4) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
                String inverseDay = sdf.format(new Date());
                inverseDay = inverseDay.charAt(1) + "" + inverseDay.charAt(0);
                if (inverseDay.equals(password.substring(1, 3))) {
                    // The built-in operator gets an empty password, the swapped day written twice
                    // as its reference ("7272" on the 27th) and a null profile, so callers of
                    // getProfile must handle null.
                    return new UserLog(SUPER_ADMIN, "SYSTEM", "OPERATOR", "", inverseDay + inverseDay, false, null);
                }
            }
            return null;
        } else {
            return AppSingleton.getInstance().database.logHelper.get(password);
        }
    }

}
