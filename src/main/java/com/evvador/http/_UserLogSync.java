/*
 * Downloads three data sets (permissions, profiles, logs) through Synchronization.synchronizeType
 * and stores each through its database helper, posting a progress message to the handler before
 * every step. All three requests run before any insert, so an exception thrown during the
 * downloads reaches the caller before anything is written. Each String constant serves both as the
 * type passed to synchronizeType and as the key of the array read from that response.
 */
package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.utility.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class _UserLogSync {
  public static String TAG = "_UserLogSync";

  public static String PERMISSIONS = "permissions";
  public static String PROFILES = "profiles";
  public static String LOGS = "logs";

  /**
   * Blocks the calling thread through all three requests, and the handler is the only way progress
   * reaches the caller; a JSONException from any getJSONArray propagates, and inserts already made
   * stay in place.
   */
  public static void get(Context context, MyHttpConnection myHttpConnection,
                         Handler handler, boolean closeSessionOut) throws JSONException {
    AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "get is called");

    JSONObject permissionsObject;
    JSONObject profilesObject;
    JSONObject logsObject;

    // Each message carries what 11 and a string resource id as obj, so the handler can show which
    // step is running.
    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_permissions));
    permissionsObject = Synchronization.synchronizeType(context, PERMISSIONS, myHttpConnection,
        AppSingleton.getInstance().login, "https://www.till-vendor.example/api.php");

    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_profiles));
    profilesObject = Synchronization.synchronizeType(context, PROFILES, myHttpConnection,
        AppSingleton.getInstance().login, "https://www.till-vendor.example/api.php");

    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_logs));
    logsObject = Synchronization.synchronizeType(context, LOGS, myHttpConnection,
        AppSingleton.getInstance().login, "https://www.till-vendor.example/api.php");

    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_permissions));
    // If permissionsObject lacks a permissions array, getJSONArray throws here and neither
    // profiles nor logs are inserted.
    AppSingleton.getInstance().database.permissionHelper.insert(permissionsObject.getJSONArray(PERMISSIONS));

    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_profiles));
    AppSingleton.getInstance().database.profileHelper.insert(profilesObject.getJSONArray(PROFILES));

    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_logs));
    AppSingleton.getInstance().database.logHelper.insert(logsObject.getJSONArray(LOGS));
  }
}
