/*
 * Asks who is logging in, either by a tap on a stored user log in the list or by a scanned
 * reference typed in as key events. A tap closes the dialog and calls onSelect with send false. A
 * scan collects characters in a ScannerManager until a tab or enter key, then looks up the
 * reference and calls onSelect with send true when a log matches. All three buttons are hidden.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.adapter.ChooseLogAdapter;
import com.evvador.datas.logs.UserLog;
import com.evvador.manager.ScannerManager;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;

public abstract class ChooseLogDialog extends MyDialog {

    public static final String TAG = ChooseLogDialog.class.getSimpleName();

    private final ListView logListView;
    private Activity context;
    private ScannerManager scanner;

    public ChooseLogDialog (final Activity context) {
        super(context, View.inflate(context, R.layout.dialog_chooose_log, null), R.string.valid, R.string.back, R.string.valid, Gravity.CENTER);

        this.context = context;
        this.scanner = new ScannerManager();

        this.logListView =  getView().findViewById(R.id.logListView);

        setTitle(context.getString(R.string.log_in));

        final ArrayList<UserLog> logs = AppSingleton.getInstance().database.logHelper.get();
        logListView.setAdapter(new ChooseLogAdapter(context, logs));

        logListView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            onSelect(logs.get(position), false);
        });


        setPositiveVisibility(View.GONE);
        setNegativeVisibility(View.GONE);
        setNeutralVisibility(View.GONE);
    }

    public abstract void onSelect(UserLog userLog, boolean send);

    /**
     * Back and menu keep their normal handling. Every other key is consumed, and the method
     * returns true even when an exception was caught and logged.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {

        try {

            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                return super.onKeyUp(keyCode, event);
            }

            if ((keyCode == KeyEvent.KEYCODE_MENU)) {
                return super.onKeyUp(keyCode, event);
            }

            if((keyCode == ScannerManager.H_TAB) || (keyCode == ScannerManager.ENTER)) {
                String reference = scanner.getSequence().toString();

                // The buffer is cleared before the lookup, so the next scan starts empty whether
                // or not a log is found. For example, the keys A, 1, 2 and then enter look up A12.
                scanner.reset();

                try {
                    UserLog log = AppSingleton.getInstance().database.logHelper.getByReference(reference);
                    if(log != null)
                        onSelect(log, true);
                } catch (ClassCastException e){
                    Log.e(TAG, "ClassCastException " + e.getMessage());
                }

            }else {
                // Keys that produce no character, such as a bare modifier, add nothing to the
                // buffer.
                if(event.getUnicodeChar() != 0) {
                    char c = (char) event.getUnicodeChar();
                    scanner.getSequence().append(c);
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Exception : " + e.getMessage());
        }
        return true;
    }
}
