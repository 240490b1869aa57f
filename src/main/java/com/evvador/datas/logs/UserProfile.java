/*
 * Groups a named set of permissions with flags for being the default profile and for asking a
 * password. A profile is built either directly or from a JSON object, where is_default and
 * ask_password mean true only when they are 1 and each permissions entry gives only its
 * permission_id. getPermissions hands out the list field itself, which UserLog's JSON constructor
 * fills in place; the list can also be flattened to a comma-separated id string.
 */
package com.evvador.datas.logs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public static final String TAG = "UserProfile";

    private long id;
    private String name;
    private ArrayList<UserPermission> permissions;
    private boolean isDefault, askPassword;

    public UserProfile(long id, String name, boolean isDefault, boolean askPassword, ArrayList<UserPermission> permissions) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
        this.askPassword = askPassword;
        this.permissions = permissions;
    }

    /**
     * A missing key throws JSONException; any flag value other than 1 reads as false.
     */
    public UserProfile(JSONObject jProfile) throws JSONException {
        this.id = jProfile.getLong("id");
        this.name = jProfile.getString("name");
        this.isDefault = jProfile.getInt("is_default") == 1;
        this.askPassword = jProfile.getInt("ask_password") == 1;

        this.permissions = new ArrayList<>();
        JSONArray jPermissions = jProfile.getJSONArray("permissions");
        for (int i = 0; i < jPermissions.length(); i++) {
            JSONObject jPermission = jPermissions.getJSONObject(i);
            permissions.add(new UserPermission(jPermission.getLong("permission_id")));
        }
    }

    public boolean isAskPassword() {
        return askPassword;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<UserPermission> getPermissions() {
        return permissions;
    }

    /**
     * The separator goes only between ids, so ids 1, 5 and 12 give "1,5,12" and an empty list
     * gives an empty string.
     */
    public String getPermissionsString() {
        StringBuilder idPermission = new StringBuilder();
        for (int i = 0; i < permissions.size(); i++) {
            idPermission.append(permissions.get(i).getId());
            if (i < permissions.size() - 1) {
                idPermission.append(",");
            }
        }
        return idPermission.toString();
    }

    /**
     * Matches by id alone, ignoring name and description; an empty list returns false.
     */
    public boolean hasPermission(UserPermission permission) {
        for (UserPermission p : permissions) {
            if (p.id == permission.id)
                return true;
        }
        return false;
    }

    /**
     * Valid means the name is non-empty; a null name throws NullPointerException.
     */
    public boolean isValid() {
        return !this.name.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }

}
