/*
 * Starts the app behind a splash screen. onCreate fills shared state in AppSingleton (database
 * helper, login, default image, tablet flag, sync limit) and connects POS hardware, then waits for
 * storage permission before initialize runs. initialize checks how old the last synchronization is
 * and re-registers the USB receiver; for a logged-in user it prepares the database, copies and
 * transfers an old database once, and starts a full synchronization that reports to
 * MyHandlerCallback. That callback either stops with an alert when synchronization is overdue or
 * loads orderables, and a STOPSPLASH message to splashHandler finally opens HomeActivity and
 * closes this screen.
 */
package com.evvador.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import prisaRel.sample.OxhooVFD;

import com.evvador.R;
import com.evvador.asynctask.CopyDatabaseTask;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Orderable;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.Synchronization;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.ImageHelper;
import com.evvador.tools.POSDevices;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.CustomerDisplayFragment;
import com.evvador.utility.MyUSBManager;
import com.evvador.utility.NCRPRinter;
import com.sunmi.SunmiPOSUtility;
import com.valnetix._MainTracingManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Splash activity
 */
public class SplashActivity extends MyAppCompatActivity {

    public static final String TAG = "SplashActivity";
    /**
     * Set by initialize when the last synchronization is at least maxDaysSync days old, and read
     * by MyHandlerCallback to decide whether to stop with an alert.
     */
    private boolean SYNC_TIME_OUT = false;
    /**
     * Zero delay: once orderables are loaded, or synchronization reports code 2, HomeActivity
     * opens at once.
     */
    private static final long SPLASHTIME = 0;
    private static final int STOPSPLASH = 0;
    private Context context;
    private Handler splashHandler;
    /**
     * The single STOPSPLASH message built in onCreate; every path to HomeActivity sends this same
     * object to splashHandler.
     */
    private Message msg;
    private TextView lastTextView, applicationVersion;
    /**
     * Static so later screens can reach the printer and displays; the printer is created in
     * onCreate only when POSDevices reports the matching device type.
     */
    public static NCRPRinter NCRPRinter;
    public static OxhooVFD oxhooDisplayManager;
    public static CustomerDisplayFragment ncrDisplay;
    /**
     * Set from the sale-method helper once synchronization has reported back, and read elsewhere
     * as a static flag.
     */
    public static boolean KEYBOARD_MANAGEMENT = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = SplashActivity.this;
        setContentView(R.layout.activity_splash);
        lastTextView = (TextView) findViewById(R.id.lastSynchronization);
        msg = new Message();
        msg.what = STOPSPLASH;
        applicationVersion = (TextView) findViewById(R.id.applicationVersion);


        // The database helper is stored before the permission check, so it exists even when the
        // user refuses and the activity finishes.
        AppSingleton.getInstance().database = _MainDatabaseHelper.getInstance(SplashActivity.this);

        if(POSDevices.isNCRPos()){
            NCRPRinter = new NCRPRinter(context);
        }
        if(POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini()) {
            SunmiPOSUtility.getInstance().connect(this);
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = getString(R.string.app_name)+" "+info.versionName;
            applicationVersion.setText(version);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "NameNotFoundException");
        }

        SharedPreferences preferences = getSharedPreferences("LAST_CONNECTION", MODE_PRIVATE);
        // When no login was stored, the placeholder "-99" is used as the login.
        AppSingleton.getInstance().login = preferences.getString(LoginActivity.ID, "-99");

        // je définis la valeur par défaut des images
        AppSingleton.getInstance().defaultBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.no_image);
        // Radius 72 is applied once here; LoadImageTask falls back to this shared bitmap when no
        // other image can be made.
        AppSingleton.getInstance().defaultBmp = ImageHelper.getRoundedCornerBitmap(AppSingleton.getInstance().defaultBmp, 72);

        AppSingleton.getInstance().isTablet = getResources().getBoolean(R.bool.orientation_default);
        try {
            // When the resource is missing, the exception is swallowed and maxDaysSync keeps
            // whatever value the singleton already held.
            AppSingleton.getInstance().maxDaysSync = getResources().getInteger(R.integer.max_days_sync); // nb de jours avec sync... si dépassé on demande de se synch
        } catch (Resources.NotFoundException exc) {
        }

        MovementConstant.initializeStatic(this);

        // Everything after this point waits for storage permission; the request code must match the
        // code checked in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCodeManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            initialize();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; any other code falls through without effect.
        switch (requestCode) {
            case RequestCodeManager.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array comes from an interrupted request; it is treated like a
                // refusal and the splash closes.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    finish();
                }
            }
        }
    }

    protected void initialize() {

        // Created here rather than in onCreate, so splashHandler exists only once permission is
        // granted; InitOrderableTask and MyHandlerCallback rely on it.
        splashHandler = new Handler(new IncomingHandlerCallback());

        String date_of_last_sync = LocalPreferenceManager.getInstance(context).getString("last_synchronization", null);
        if (date_of_last_sync != null) {
            try {
                SimpleDateFormat synchronize_format = new SimpleDateFormat(Synchronization.SYNCHRONIZE_PATTERN, Locale.getDefault());
                Calendar date_last_sync = Calendar.getInstance(Locale.getDefault());
                // An unparsable stored date raises ParseException, which is ignored, leaving
                // SYNC_TIME_OUT false.
                Date date = synchronize_format.parse(date_of_last_sync);
                date_last_sync.setTime(date);
                //
                Calendar now = Calendar.getInstance(Locale.getDefault());
                now.setTime(new Date());
                // Integer division truncates to whole days: a sync 7.9 days ago gives 7, so with
                // maxDaysSync 7 it already times out, while 6.9 days gives 6 and does not.
                // Math.abs makes a stored date in the future count as well.
                long diff = (now.getTimeInMillis()- date_last_sync.getTimeInMillis())/(24*60*60*1000);
                if (Math.abs(diff) >= AppSingleton.getInstance().maxDaysSync) {
                    SYNC_TIME_OUT = true;
                }
            } catch (ParseException ignored) {
            }
        }

        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            // A receiver left from an earlier launch is unregistered before its manager is
            // replaced; the IllegalArgumentException thrown when it is not registered is ignored.
            if (AppSingleton.getInstance().myUSBManager != null) {
                try {
                    getApplicationContext().unregisterReceiver(AppSingleton.getInstance().myUSBManager.mUsbReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
            AppSingleton.getInstance().myUSBManager = new MyUSBManager(this);

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            // Registered on the application context, so the receiver outlives this activity; the
            // unregister above uses the same context.
            getApplicationContext().registerReceiver(AppSingleton.getInstance().myUSBManager.mUsbReceiver, filter);
        }

        DisplayScreenManager.init(this);

        // A user who is not logged in skips synchronization and reaches HomeActivity after a fixed
        // 3-second splash.
        if (LoginActivity.isLogged(this)) {
            AppSingleton.getInstance().database.initDatabase(this, AppSingleton.getInstance().login);
            _MainTracingManager.getInstance(context)._initialize(AppSingleton.getInstance().login);
            // The transfer flag is set only after a successful transfer, so until then each launch
            // copies and transfers again before synchronizing.
            if(!LocalPreferenceManager.getInstance(context).getBoolean("transferOldDatabse", false)) {
                CopyDatabaseTask copyDatabaseTask = new CopyDatabaseTask(this, null, getDatabasePath("DATABASE_17").getPath(),"DATABASE_V1_");
                copyDatabaseTask.execute();
                // ensuite je transfere les data
                TransferDatabaseTask transferDatabaseTask = new TransferDatabaseTask();
                transferDatabaseTask.execute();
            } else {
                // Synchronization reports through handler, whose MyHandlerCallback carries the
                // startup on.
                Synchronization.synchronizeAll(context, handler);
            }
        } else {
            splashHandler.sendMessageDelayed(msg, 3000L);
        }
    }

    /**
     * Empty override: Back does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {

    }

    private class InitOrderableTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs off the main thread; the constant 1 it returns is not used by onPostExecute.
            AppSingleton.getInstance().loadOrderables();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Sends the activity's STOPSPLASH message, so HomeActivity opens as soon as loading
            // ends.
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
        }
    }

    /**
     * Handles incoming messages to switch to Home Activity
     */
    private class IncomingHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only STOPSPLASH opens HomeActivity, and finish removes the splash from the back
            // stack; returning true marks every message as handled.
            if (msg.what == STOPSPLASH) {
                Intent intent = new Intent(context, HomeActivity.class);
                startActivity(intent);
                finish();
            }
            return true;
        }
    }


    private class MyHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Code 11 carries a string resource id in obj, shown as status text; it does not
            // advance startup.
            if (msg.what == 11) {
                lastTextView.setText((Integer) msg.obj);
            } else {
                // Code 2 skips both the timeout check and orderable loading. Example: with
                // SYNC_TIME_OUT true, code 2 still opens HomeActivity, while any other code except
                // 11 shows the time-out alert and finishes once it is dismissed.
                if (SYNC_TIME_OUT && msg.what != 2) {
                    AlertView.showAlert(null, getString(R.string.error_time_out_synchronize), context, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            finish();
                            return null;
                        }
                    });
                } else {
                    lastTextView.setText(R.string.is_handling);
                    // Management clavier ou non
                    KEYBOARD_MANAGEMENT = AppSingleton.getInstance().database.saleMethodHelper.hasSmKeyboard();
                    if (msg.what != 2) {
                        InitOrderableTask initOrderableTask = new InitOrderableTask();
                        initOrderableTask.execute();
                    } else {
                        // Written as SplashActivity.this.msg because the parameter msg shadows the
                        // field.
                        splashHandler.sendMessageDelayed(SplashActivity.this.msg, SPLASHTIME);
                    }
                }
            }
            return true;
        }
    }

    /**
     * A field initializer, so handler exists before onCreate and can be passed to Synchronization
     * from initialize or TransferDatabaseTask.
     */
    public final Handler handler = new Handler(new MyHandlerCallback());

    /**
     * Decodes the product image, or builds a fallback one
     */
    public static class LoadImageTask {

        /**
         * Works only when the orderable has no bitmap yet, so the result is cached on the object;
         * the same object is returned, changed in place.
         */
        public static Orderable getImage(Orderable orderable) {
            if (orderable.bitmap == null) {
                boolean isImage = false;
                String img = orderable.getImage();
                if (img != null && !orderable.getImage().trim().isEmpty()) {
                    try {
                        // The text from index 21 on is Base64-decoded; any failure, including a
                        // shorter string or undecodable data, is caught and logged and leads to
                        // the fallback below.
                        byte[] bytes = Base64.decode(orderable.getImage().substring(21), Base64.DEFAULT);
                        orderable.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        orderable.bitmap = ImageHelper.getRoundedCornerBitmap(orderable.bitmap, ImageHelper.CORNER_RADIUS);
                        isImage = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception "+e.getMessage());
                    }
                }

                // Without a decoded image a colored circle is built from the orderable; the shared
                // default bitmap is the last resort when that is null too.
                if (!isImage) {
                    orderable.bitmap = ImageHelper.createColoredCircle(orderable);
                }
                if(orderable.bitmap == null) {
                    // si aucune image définis => image par défaut
                    orderable.bitmap = AppSingleton.getInstance().defaultBmp;
                }
            }
            return orderable;
        }

        protected void onPostExecute() {
        }

        /**
         * Runs synchronously on the calling thread and only delegates to getImage.
         */
        public Orderable execute(Orderable orderable) {
            return getImage(orderable);
        }
    }

    private class TransferDatabaseTask extends AsyncTask<Boolean, Boolean, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the transfer starts, and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(context, getString(R.string.is_transferring));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return  AppSingleton.getInstance().database.transferOldDatabase();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Synchronization starts whether or not the transfer succeeded; only success records
            // the flag that skips the copy and transfer next time.
            if (result) {
                LocalPreferenceManager.getInstance(context).putBoolean("transferOldDatabse", true);
            }
            progressDialog.dismiss();
            Synchronization.synchronizeAll(context, handler);
        }
    }
}
