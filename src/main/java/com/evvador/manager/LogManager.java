/*
 * Drives user login for one activity and shows who is logged in, either on a button or on a drawer
 * account header, depending on the constructor used. logIn clears the current user, then opens a
 * chooser dialog when some profiles have no password, or a password dialog otherwise. Successful
 * choices go through UserLogManager.setLog followed by updateLogButton, which closes the open
 * dialog and refreshes the button or header. current keeps the dialog last shown, so isLogging and
 * closeLogDialog can check it.
 */
package com.evvador.manager;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.ChooseLogDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.utility.AppSingleton;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;

public class LogManager {
    public static final String TAG = "LogManager";

    private Dialog current;

    private Button logBtn;
    private Activity activity;

    private AccountHeader headerResult;

    public LogManager(Activity activity, Button logBtn) {
        this.activity = activity;
        this.logBtn = logBtn;
        //Log in
        if(this.logBtn != null) {
            this.logBtn.setVisibility(View.VISIBLE);
            // With at most one log entry the button is hidden, though its click listener is still
            // set.
            if (AppSingleton.getInstance().database.logHelper.get().size() <= 1)
                this.logBtn.setVisibility(View.GONE);
            this.logBtn.setOnClickListener(view -> LogManager.this.logIn());
        }
    }

    public LogManager(HomeActivity activity, AccountHeader headerResult) {
        this.activity = activity;
        this.headerResult = headerResult;
    }

    public boolean isLogging() {
        return current != null && current.isShowing();
    }

    private void closeLogDialog() {
        if(current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    public void logIn() {
        // Clearing the user first makes the button show the log-in text while a dialog is open.
        UserLogManager.getInstance().setLog(activity, null);
        updateLogButton();
        if(AppSingleton.getInstance().database.profileHelper.hasProfilesWithoutPassword()) {
            current = new ChooseLogDialog(activity) {
                @Override
                public void onSelect(UserLog newLog, boolean withoutPassword) {
                    // Logs in directly when the chooser reports no password is needed or the
                    // profile does not ask for one; otherwise the password dialog replaces
                    // current.
                    if(withoutPassword || !newLog.getProfile().isAskPassword()) {
                        UserLogManager.getInstance().setLog(activity, newLog);
                        updateLogButton();
                    }
                    else
                        displayLog();
                }
            };
            current.show();
        }
        else
            displayLog();
    }

    /**
     * With no user logged in, this opens the login flow; otherwise it only refreshes the display.
     */
    public void initialize() {
        if(UserLogManager.getInstance().getLog() == null) {
            logIn();
        }
        else
            updateLogButton();
    }

    public void updateLogButton() {
        // The dialog is closed only once a user is set, so it stays open while no one is logged
        // in.
        if (UserLogManager.getInstance().getLog() != null)
            closeLogDialog();
        if(logBtn != null) {
            if (UserLogManager.getInstance().getLog() != null) {
                logBtn.setText(UserLogManager.getInstance().getLog().getFullName());
            } else
                logBtn.setText(activity.getString(R.string.log_in));
        }
        if(headerResult != null) {
            if (UserLogManager.getInstance().getLog() != null)
                headerResult.setActiveProfile(new ProfileDrawerItem().withName(UserLogManager.getInstance().getLog().getFullName())
                        .withEmail(UserLogManager.getInstance().getLog().getProfile().getName())
                        .withIcon(R.drawable.ic_list_log));
            else
                headerResult.setActiveProfile(new ProfileSettingDrawerItem().withName(R.string.log_in).withDescription("Add new GitHub Account")
                        .withIcon(R.drawable.ic_list_log)
                        .withIdentifier(1));
        }
    }

    private void displayLog() {
        current = new LogDialog(activity, activity.getString(R.string.log_in)) {
            @Override
            public void onValid(UserLog newLog) {
                UserLogManager.getInstance().setLog(activity, newLog);
                updateLogButton();
            }

            @Override
            public void onCancel() {
                // Cancelling login closes the whole activity, so it cannot be used without a user.
                dismiss();
                activity.finish();
            }
        };
        current.show();
    }

}
