/*
 * Handles logout from the home screen: an optional permission check, then a refusal while a
 * service is open, otherwise a confirmation that starts a background thread. The thread sends
 * pending tickets, advance payments and period totals in that order, each only if the previous
 * send succeeded. It then asks the server to deregister this device. The result goes back to the
 * activity's handler as message 10 carrying the server JSON on success, or as message 50 with no
 * object on any failure.
 */
package com.evvador.activities_procedure;

import android.content.ContentValues;
import android.os.Message;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._AdvancePaymentSync;
import com.evvador.http._TicketSync;
import com.evvador.http._TotalPeriodSync;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeProcedure {

    public static final String TAG = "HomeProcedure";

    /**
     * Supplies the progress dialog and the handler that receives the logout result.
     */
    private HomeActivity activity;

    public HomeProcedure(HomeActivity activity) {
        this.activity = activity;
    }

    public void _askLogOut() {

        // The prompt shows only when an active user log lacks MANAGE_LOGOUT. With no active log,
        // logout proceeds directly.
        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_LOGOUT))
            new LogDialog(activity, activity.getString(R.string.error_authorization_log), UserPermission.MANAGE_LOGOUT) {
                @Override
                public void onValid(UserLog log) {
                    this.dismiss();
                    // Only a validated log continues to logout; cancel leaves the user logged in.
                    _doLogOut();
                }

                @Override
                public void onCancel() {
                    this.dismiss();
                }

            }.show();
        else
            _doLogOut();

    }

    private void _doLogOut() {

        // The progress dialog's title is set here, but the dialog is shown only after the user
        // confirms.
        activity.getProgressDialog().setTitle(activity.getString(R.string.disconnecting));

        // check if is used a service
        final ServiceManager serviceManager = ServiceManager.getInstance();
        // Logout is refused while a service is current, and an error dialog is shown instead.
        if (serviceManager.getCurrent() == null) {

            AlertView.confirmAlert(R.string.log_out, R.string.cancel, activity.getString(R.string.log_out),
                    activity.getString(R.string.confirm_logout), activity, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            final MyHttpConnection client = new MyHttpConnection(activity);

                            // Android forbids network calls on the UI thread, so the requests run
                            // on a new thread and the callback returns at once.
                            activity.getProgressDialog().show();

                            Thread run_ = new Thread() {
                                public void run() {

                                    boolean syncTickets = _TicketSync.send(activity, client, activity.getHandler());
                                    // The && operators short-circuit. If ticket sync fails,
                                    // advance payments and period totals are not sent. If advance
                                    // payments fail, period totals are skipped. Any of these
                                    // failures falls through to message 50.
                                    if (syncTickets && _AdvancePaymentSync.send(activity, client, activity.getHandler()) && _TotalPeriodSync.send(activity, client, activity.getHandler())) {


                                        try {

                                            ContentValues parameters = new ContentValues();
                                            parameters.put(Synchronization.ACTION, Synchronization.DELETE);
                                            parameters.put(Synchronization.TYPE, Synchronization.DEVICES);
                                            parameters.put("LOGIN", AppSingleton.getInstance().login);
                                            // Counters come from local preferences and are sent as
                                            // strings; an unset prefix defaults to 1 and an unset
                                            // n_note to 0.
                                            parameters.put("prefix", String.valueOf(LocalPreferenceManager.getInstance(activity).getInteger("prefix", 1)));
                                            parameters.put("n_note", String.valueOf(LocalPreferenceManager.getInstance(activity).getInteger("n_note", 0)));
                                            parameters.put("deregistration_comment", "Android_LOG_OUT");


                                            // getting JSON string from URL
                                            JSONObject json = client.launchURLRequest("https://www.pos-vendor.example/api.php", parameters);
                                            // check server error
                                            if (json != null && json.getInt("code") == 1) {

                                                // Only a non-null reply whose code is 1 counts as
                                                // success; the return skips the failure message
                                                // below.
                                                Message msg = activity.getHandler().obtainMessage(10, json);
                                                activity.getHandler().sendMessage(msg);
                                                return;
                                            }

                                        } catch (JSONException e) {
                                            // A reply without an integer code field throws here
                                            // and ends in the failure message below.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Reached after a failed sync, a null reply, a code other than
                                    // 1, or a JSON error.
                                    Message msg = activity.getHandler().obtainMessage(50, null);
                                    activity.getHandler().sendMessage(msg);
                                }
                            };
                            run_.start();

                            return null;
                        }
                    }, null);

        } else {

            // check if is used a service
            new MyAlertDialog(R.string.error, R.string.error_used_service_logout, activity, null).show();

        }
    }
}
