/*
 * Opens or closes the till service from the home screen. _execute checks the logged user's
 * MANAGE_TILL permission, then execute closes the current service if there is one or opens a new
 * one otherwise. Closing goes through an open-notes check, a cash flow check, a close dialog and a
 * confirmation; closeService then saves, traces, calls onChange and, for an end of day, starts
 * EndDayTask. Under the "basic" licence each open and each confirmed close waits TIMER_BASIC
 * behind the shared progress dialog. Subclasses supply onChange to react to the opened or closed
 * service.
 */
package com.evvador.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.asynctask.EndDayTask;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.CheckCashFlowDialog;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.DialogCloseService;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.ServiceDialog;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public abstract class ServiceHandler {
    private static final String TAG = "ServiceHandler";
    private Context context;
    /**
     * Delay in milliseconds (30 s) applied under the "basic" licence.
     */
    private static final int TIMER_BASIC = 30000;
    /**
     * Built once in the constructor; its text ends with the licence name from preferences.
     */
    private ProgressDialog progressDialog;

    public ServiceHandler(Context context) {
        this.context = context;
        this.progressDialog = new ProgressDialog(context, context.getString(R.string.please_wait) + "...\n\n" + LocalPreferenceManager.getInstance(context).getString("licence_name", ""));
    }

    /**
     * MANAGE_TILL is checked only when someone is logged in. With no log at all, execution goes
     * straight through.
     */
    public void _execute(HomeActivity context, Callable<Void> callable) {
        // MANAGE_TILL is required to open or close a service
        if(UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_TILL)) {
            new LogDialog(context, context.getString(R.string.error_authorization_log), UserPermission.MANAGE_TILL) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    // Proceeds only after the dialog validates a log with MANAGE_TILL; cancelling
                    // just dismisses, so nothing opens or closes.
                    execute(context, callable);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        }
        else
            execute(context, callable);
    }

    public abstract void onChange(Service newService);

    public void confirmCloseService(final Context context, final Service serviceToClose, final boolean closeDay, ArrayList<Movement> movements) {
        if(movements != null) {
            for(Movement m : movements) {
                // The automatic movements are inserted with id -99 before the confirmation is
                // shown, so they are stored whether or not the close is confirmed.
                AppSingleton.getInstance().database.paymentHelper.insert(context, -99L, m, true);
            }
        }
        // The date and service number fill the dialog titles.
        final String date = Tools.millisecondsToString(serviceToClose.getCalendar().getTimeInMillis(), Tools.STRING_FULL_DATE_PATTERN);
        final String number = String.valueOf(serviceToClose.getNumber());

        if(closeDay){
            final ConfirmDialog confirmDialog = new ConfirmDialog(R.string.ok, R.string.cancel, context.getString(R.string.close_day, date), context.getString(R.string.close_day_description), context,  new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Under the "basic" licence the close runs only after the 30 s progress delay.
                    if(LicenceManager.getCurrentLicence(context).equals("basic")){
                        //on lance un progress dialog pour 30 seconde avant d'envoyer la requete de fermeture de journée
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                closeService(context, serviceToClose, true);
                            }
                        }, TIMER_BASIC);
                        progressDialog.show();

                    }else {
                        closeService(context, serviceToClose, true);
                    }
                    return null;
                }
            }, null);
            // The end-of-day title is shown larger, in dark red, to set it apart from a plain
            // service close.
            confirmDialog.getTextView().setTextColor(ContextCompat.getColor(context, R.color.dark_red));
            confirmDialog.getTextView().setTextSize(30);
            confirmDialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            confirmDialog.show();

        }
        else {
            final ConfirmDialog confirmDialog = new ConfirmDialog(R.string.ok, R.string.cancel, context.getString(R.string.close_service, number, date), context.getString(R.string.close_service_description), context,  new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if(LicenceManager.getCurrentLicence(context).equals("basic")){
                        //on lance un progress dialog pour 30 seconde avant d'envoyer la requete de fermeture de service
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                closeService(context, serviceToClose, false);
                            }
                        }, TIMER_BASIC);
                        progressDialog.show();
                    }else {
                        closeService(context, serviceToClose, false);
                    }
                    return null;
                }
            }, null);
            confirmDialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);

            confirmDialog.show();
        }
    }

    private void closeService(final Context context, final Service serviceToClose, final boolean closeDay) {
        // The state is set on the object before the insert, so it stays changed even if saving
        // fails.
        serviceToClose.setOpened(false);
        serviceToClose.setEndOfDay(closeDay);
        // The closing cash flow is the cash fund amount for the CASH means.
        serviceToClose.setCashFlowEnd(AppSingleton.getInstance().database.cashFundHelper.get(MovementConstant.CASH.getId()));
        long result = AppSingleton.getInstance().database.serviceHelper.insert(serviceToClose);
        // The toast, trace code SERVICE_CLOSE, onChange and the end-of-day task all run only after
        // a successful save.
        if(result > 0) {
            Toast.makeText(context, context.getString(R.string.service_closed), Toast.LENGTH_SHORT).show();

            //Trace Service
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", serviceToClose.getDate());
            data.put("data_2", String.valueOf(serviceToClose.getNumber()));
            _MainTracingManager.getInstance(context).addCode(context, Intern_Operation.SERVICE_CLOSE, TracingDatabaseManager.getJsonLine(context, Intern_Operation.SERVICE_CLOSE, data).toString());

            //on envoie la callback
            onChange(serviceToClose);

            if(closeDay) {
                final ProgressDialog progressDialog = new ProgressDialog(context, context.getString(R.string.is_handling));
                // End-of-day processing runs for the closed service's date.
                new EndDayTask(context, null, progressDialog, serviceToClose.getDate(), false).execute();
            }
        }
    }

    private void _askForClose(Context context) {
        // Closing is refused while any note is still open.
        if (AppSingleton.getInstance().database.noteHelper.hasOpened()) {
            new MyAlertDialog(R.string.error, R.string.error_used_service, context, null).show();
        } else {
            new CheckCashFlowDialog(context, ServiceManager.getInstance().getCurrent()) {
                @Override
                public void onValid(final ArrayList<Movement> automatics) {
                    // The automatic movements from the cash flow check are carried through to
                    // confirmCloseService along with the chosen service and closeDay flag.
                    new DialogCloseService(context, ServiceManager.getInstance().getCurrent()) {
                        @Override
                        public void onCloseService(Service serviceToClose, boolean closeDay) {
                            confirmCloseService(context, serviceToClose, closeDay, automatics);
                        }
                    };
                }
            }.show();
        }
    }

    private void _askForOpen(HomeActivity context, final Callable<Void> callable) {
        new ServiceDialog(context) {
            @Override
            public void onFinish(Service newService) {
                // onChange runs first, then the optional callable; an exception from the callable
                // is logged and not rethrown.
                ServiceHandler.this.onChange(newService);
                if (callable != null) {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        Log.e("ServiceDialog", "Exception", e);
                    }
                }
            }
        };
    }

    private void execute(final HomeActivity context, final Callable<Void> callable) {
        // When a service is open this path only closes it, and the callable is not used.
        if (ServiceManager.getInstance().getCurrent() != null) {
            _askForClose(context);/** On ferme toujours le service ouvert **/
        } else {
            if(LicenceManager.getCurrentLicence(context).equals("basic")){
                //on lance un progress dialog pour 30 seconde avant de demander l'ouverture du service
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        _askForOpen(context, callable);
                    }
                }, TIMER_BASIC);
                progressDialog.show();
            }else {
                _askForOpen(context, callable);
            }

        }
    }
}
