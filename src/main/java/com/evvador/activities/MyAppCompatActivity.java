/*
 * Base activity that keeps the screen on, fixes the orientation, turns keyboard-style scanner
 * input into barcodes and runs an automatic logout timer. Subclasses opt in to barcode, volume-key
 * and logout callbacks by implementing BarcodeHandlerInterface, VolumeHandlerInterface or
 * AutomaticLogOutInterface; the casts throw ClassCastException otherwise, which is only logged.
 * Characters arrive in onKeyUp and collect in the ScannerManager until Enter or Tab passes through
 * dispatchKeyEvent, which hands the sequence to _handleBarCode. The scanner is created in onStart,
 * so key handling relies on onStart having run first.
 */
package com.evvador.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evvador.R;
import com.evvador.ingenico.BarcodeIngenicoUTility;
import com.evvador.manager.AlbertManager;
import com.evvador.manager.ScannerManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;

public class MyAppCompatActivity extends AppCompatActivity {

    protected static String TAG = "MyAppCompatActivity";

    private ScannerManager scanner;

    private BarcodeIngenicoUTility barcodeIngenicoUTility;

    private Handler autoLogoutHandler;

    private Runnable autoLogoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On devices whose manufacturer matches this constant the orientation is always portrait,
        // ignoring the orientation_default resource.
        if(Build.MANUFACTURER.equals(AlbertManager.AEVI_DEVICE)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            if (this.getResources().getBoolean(R.bool.orientation_default)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // The Ingenico reader is set up only when the ingenico_ipos_enable preference is on. It is
        // started in onResume and stopped in onPause.
        if(LocalPreferenceManager.getInstance(MyAppCompatActivity.this) != null && LocalPreferenceManager.getInstance(MyAppCompatActivity.this).getBoolean("ingenico_ipos_enable", false)) {
            final MyAppCompatActivity that = this;
            // Barcodes read by the Ingenico reader take the same route as keyboard-scanned ones,
            // and null or empty values are dropped.
            barcodeIngenicoUTility = new BarcodeIngenicoUTility(this) {
                @Override
                public void onReceivedBarcode(String barcode) {
                    try {
                        if (barcode != null && !barcode.isEmpty()) {
                            ((BarcodeHandlerInterface) that)._handleBarCode(barcode);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "ClassCastException " + e.getMessage());
                    }
                }
            };
        }

    }


    /**
     * Both fields are nulled so later calls do nothing; the timer is armed again only in the next
     * onStart.
     */
    private void cancelAutoLogOutHandler(){
        if(autoLogoutHandler != null && autoLogoutRunnable != null) {
            autoLogoutHandler.removeCallbacks(autoLogoutRunnable);
            autoLogoutHandler = null;
            autoLogoutRunnable = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch cancels the pending logout for good rather than restarting its countdown.
        cancelAutoLogOutHandler();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            final MyAppCompatActivity that = this;
            // Throws ClassCastException when the activity does not support automatic logout
            final AutomaticLogOutInterface aloi = ((AutomaticLogOutInterface) this);
            if (UserLogManager.getInstance().getLog() != null) {
                // The preference holds seconds; for example "30" gives a delay of 30 * 1000 =
                // 30000 ms, while the default "0" leaves the timer off.
                int autoLogOut = Integer.valueOf(LocalPreferenceManager.getInstance(MyAppCompatActivity.this).getString("automatic_logout", "0"));
                if (autoLogOut > 0) {
                    autoLogoutHandler = new Handler();
                    autoLogoutRunnable = new Runnable() {
                        public void run() {
                            ((AutomaticLogOutInterface) that)._logIn();
                        }
                    };
                    autoLogoutHandler.postDelayed(autoLogoutRunnable, autoLogOut * 1000);
                }
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "ClassCastException " + e.getMessage());
        }

        // A new scanner each time the activity starts means characters collected before a stop are
        // not carried over.
        scanner = new ScannerManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(barcodeIngenicoUTility != null) {
            barcodeIngenicoUTility.launch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAutoLogOutHandler();

        if(barcodeIngenicoUTility != null) {
            barcodeIngenicoUTility.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        Log.d(TAG, "onKeyDown / keyCode = " + keyCode);
        // Only Back and Menu get default handling on press; every other key is consumed so scanner
        // keystrokes trigger no default action.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.onKeyDown(keyCode, event);
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Enter and Tab end a scanned code and are not passed to super, so focused views never
        // receive them. The key action is not checked, so this runs on both press and release;
        // dispatchBarCode skips the second call when no new characters have been collected.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            Log.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_ENTER");
            dispatchBarCode();
            return false;
        }
        else if(event.getKeyCode() == KeyEvent.KEYCODE_TAB)
        {
            Log.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_TAB");
            dispatchBarCode();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dispatchBarCode(){

        // The sequence is read and then reset before the handler runs, so a handler that throws
        // still leaves the scanner empty for the next code.
        String barCode = scanner.getSequence().toString();
        scanner.reset();
        try {
            if(!barCode.isEmpty()) {
                ((BarcodeHandlerInterface) this)._handleBarCode(barCode);
            }
        }
        catch (ClassCastException e){
            Log.e(TAG, "ClassCastException " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        Log.d(TAG, "onKeyUp / keyCode = " + keyCode);
        try
        {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                return super.onKeyUp(keyCode, event);
            } else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
                return super.onKeyUp(keyCode, event);
            }

            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                // Volume keys go to the subclass handler, if any, instead of changing the volume.
                try {
                    ((VolumeHandlerInterface) this)._handleVolume(keyCode);
                }
                catch (ClassCastException e){
                    Log.e(TAG, "ClassCastException " + e.getMessage());
                }
            }
            else if (keyCode == ScannerManager.H_TAB || keyCode == ScannerManager.ENTER)
            {
                dispatchBarCode();
            }
            else if (event.getUnicodeChar() != 0) {
                // Accumulate scanner input until a terminator key arrives
                char c = (char) event.getUnicodeChar();
                scanner.getSequence().append(c);
            }
        }
        catch (Exception e){
            Log.e(TAG, "Exception : " + e.getMessage());
        }
        return true;
    }
}
