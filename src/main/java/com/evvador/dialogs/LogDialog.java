/*
 * Logs a user in by typed password or by badge scan, with an optional permission requirement.
 * Typed input is checked through UserLog.logIn on the editor action, on the positive button, or
 * once the text reaches MAX_LENGTH characters. Scanned badges arrive as key-up events, are
 * buffered in a ScannerManager, and are looked up by reference on TAB or ENTER. Both routes end in
 * validate(). On success it dismisses the dialog, shows a toast, records trace operations and
 * calls onValid; on failure it shows an error and clears the input.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.manager.ScannerManager;
import com.evvador.utility.AppSingleton;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;

public abstract class LogDialog extends MyDialog {

    public static final String TAG = "LogDialog";
    /**
     * Reaching this length submits on its own; for example, typing a fourth character validates
     * without pressing a button.
     */
    public static final int MAX_LENGTH = 4;

    private final EditText input;
    /**
     * -99 means no permission check, and a positive value must be held by the user; with any other
     * value, validate rejects every user.
     */
    private final int permission;
    private final LinearLayout focusLayout;
    private final ImageView imageView;
    private final TextView textView2;
    private final TextView textView;
    private Activity context;
    private ScannerManager scanner;
    private boolean superAdminMode;
    /**
     * Counts down from 3 on each image tap. Super admin mode turns on when it hits 0, and further
     * taps push it below 0 with no further effect.
     */
    private int superAdminTouch;


    public LogDialog(final Activity c, String msg) {
        this(c, msg, -99);
    }

    public LogDialog(final Activity c, String msg, int permission) {
        // The label that varies is back when a permission is required and quit otherwise.
        super(c, View.inflate(c, R.layout.dialog_log, null), R.string.valid, (permission > 0 ? R.string.back : R.string.quit), R.string.valid, Gravity.CENTER);
        this.context = c;
        this.permission = permission;
        this.superAdminMode = false;
        this.superAdminTouch = 3;
        this.scanner = new ScannerManager();

        textView2 = (TextView) getView().findViewById(R.id.textView2);
        textView = (TextView) getView().findViewById(R.id.textView);
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        focusLayout = (LinearLayout) getView().findViewById(R.id.focusLayout);

        textView.setText(msg);
        input = (EditText) getView().findViewById(R.id.logPassword);
        input.setOnEditorActionListener((v, actionId, event) -> {
            tValidate();
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the input after a failed attempt re-enters this watcher with length 0,
                // which does nothing.
                if (s.toString().length() >= MAX_LENGTH) {
                    tValidate();
                }
            }
        });

        // Tapping the image three times switches to super admin login
        imageView.setOnClickListener(v -> {
            superAdminTouch--;
            if (superAdminTouch == 0) {
                superAdminMode = true;
                Toast.makeText(c, "SUPER_ADMIN", Toast.LENGTH_SHORT).show();
            }
        });
        setNegativeListener(v -> onCancel());
        setPositiveListener(v -> tValidate());

        // When no user has a badge reference, the badge area is removed and the password field
        // takes focus with its text selected.
        if (!AppSingleton.getInstance().database.logHelper.hasUserWithReference()) {
            ((ViewGroup) focusLayout.getParent()).removeView(focusLayout);
            input.requestFocus();
            input.selectAll();
            textView2.setText(R.string.log_default);
        } else {
            // In badge mode the soft keyboard stays hidden, because input arrives as scanner key
            // events.
            textView2.setText(R.string.scan_your_badge);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // Badge scanner input arrives as key events; TAB or ENTER ends a reference
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        Log.e(TAG, "onKeyUp / keyCode = " + keyCode);
        try {
            // Back and menu keep their default handling; every other key is consumed by returning
            // true.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return super.onKeyUp(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return super.onKeyUp(keyCode, event);
            } else if (keyCode == ScannerManager.H_TAB || keyCode == ScannerManager.ENTER) {
                // The buffer is read and reset before the lookup, so a failed scan leaves no
                // characters behind for the next one.
                String str = scanner.getSequence().toString();
                scanner.reset();
                try {
                    validate(AppSingleton.getInstance().database.logHelper.getByReference(str));
                } catch (ClassCastException e) {
                    Log.e(TAG, "ClassCastException " + e.getMessage());
                }
            } else {
                // Keys that produce no character, such as modifiers, are not buffered.
                if (event.getUnicodeChar() != 0) {
                    char c = (char) event.getUnicodeChar();
                    scanner.getSequence().append(c);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
        return true;
    }

    private void validate(UserLog userLog) {
        if (userLog != null && (permission == -99 || (permission > 0 && userLog.hasPermission(permission)))) {
            dismiss();
            Toast.makeText(context, String.format(context.getString(R.string.logged), userLog.getFullName()), Toast.LENGTH_SHORT).show();

            // The trace payload carries the user's full name and id under data_1 and data_2.
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", userLog.getFullName());
            data.put("data_2", String.valueOf(userLog.getId()));
            _MainTracingManager.getInstance(context).addOperation(
                    context,
                    NF525_Operation.AUDIT_USER_HABILITATION,
                    TracingDatabaseManager.getJsonLine(context, NF525_Operation.AUDIT_USER_HABILITATION, data).toString());
            // A user id of SUPER_ADMIN also records a second trace operation.
            if (userLog.getId() == UserLog.SUPER_ADMIN) {
                _MainTracingManager.getInstance(context).addOperation(
                        context,
                        NF525_Operation.AUDIT_MAINTENANCE,
                        TracingDatabaseManager.getJsonLine(context, NF525_Operation.AUDIT_MAINTENANCE, new HashMap<>()).toString());
            }

            onValid(userLog);
        } else {
            new MyAlertDialog(R.string.error, context.getString(R.string.incorrect_password), context, null).show();
            input.setText("");
        }
    }

    private void tValidate() {
        // With an empty field, the valid button and the editor action do nothing.
        if (input.getText().toString().isEmpty()) {
            return;
        }
        // superAdminMode, switched on by the three image taps, is passed along to logIn.
        validate(UserLog.logIn(context, input.getText().toString(), superAdminMode));
    }

    public abstract void onValid(UserLog userLog);

    public abstract void onCancel();
}
