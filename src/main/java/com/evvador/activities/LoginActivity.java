/*
 * Signs a user in or creates an account, then takes the account through device setup before
 * opening the home screen. Each server call runs on its own background thread and posts its JSON
 * reply to the activity's handler under a numeric code, and MyHandlerCallback picks the next step
 * from that code. A login reply (1) leads to the information form or straight to the point-of-sale
 * list, and a registration reply (7) leads to the information form after a web view. An
 * information reply (3) leads to the point-of-sale list (5), which leads to device registration
 * (6), then stored counters and a full synchronization whose completion (2) opens HomeActivity.
 * The field currentLogin carries the account id between these steps, and the static isLogged and
 * logout read and reset the stored login in the LAST_CONNECTION preferences.
 */
package com.evvador.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.AnomalyDialog;
import com.evvador.dialogs.AskInformationsDialog;
import com.evvador.dialogs.AskMultiposDialog;
import com.evvador.dialogs.LicenceExpiredDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.PointOfSaleDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.WebViewDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.AppSingleton;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */

@SuppressLint("HandlerLeak")
public class LoginActivity extends MyAppCompatActivity {

    // UI references.
    private EditText mRegisterRepeatPasswordView, mLoginEmailView, mLoginPasswordView, mRegisterEmailView, mRegisterPasswordView;
    private TextView registerLink, connectLink;
    private ImageView imageview;

    public static final String TAG = "LoginActivity";
    /**
     * Request parameter names for doDeviceRegister; NAME is also the key of the device name read
     * back from the device reply in postDeviceRegister.
     */
    private static String MANUFACTURER = "manufacturer_device", MODEL = "model_device", SERIAL = "serial_device", NAME = "name_device", VERSION = "app_version", POINT_OF_SALE = "point_of_sale";
    /**
     * CODE is the status key checked by every handler case that reads a reply. ID is both the
     * account id key in login and registration replies and the key under which the logged-in
     * account is stored in the LAST_CONNECTION preferences.
     */
    public static String CODE = "code", ID = "login";
    /**
     * Reply key whose value decides, in handler case 1, whether the account still needs the
     * information form (below 2) or can go to the point-of-sale list (2 or more).
     */
    private static String ACTIVATION = "activation";
    /**
     * Parameter names for the login request; DISTRIBUTOR_KEY is sent with both login and
     * registration and is filled from a string resource.
     */
    private static String LOGIN = "login_mail", PASSWORD = "login_password", DISTRIBUTOR_KEY = "distributor_key";
    /**
     * Name of the shared preferences file that holds the logged-in account id under ID.
     */
    public static final String LAST_CONNECTION = "LAST_CONNECTION";

    /**
     * Same object as this, set in onCreate and used as the Context for dialogs, preferences and
     * the HTTP client.
     */
    private Activity ctx;
    /**
     * Created with only a callback, so it binds to the looper of the thread constructing the
     * activity, the main thread. Background threads post here, so all UI work and state changes
     * happen on the main thread.
     */
    public final Handler handler = new Handler(new MyHandlerCallback());

    private ProgressDialog progressDialog;
    /**
     * Account id taken from a successful login or registration reply, and null until then. It is
     * sent as LOGIN in the information, point-of-sale and device requests and is used to open the
     * local database.
     */
    private String currentLogin = null;
    private MyHttpConnection client;
    private Fragment registerFragment, loginFragment;
    private AskInformationsDialog askInformationsDialog;
    /**
     * True from the start of synchronization in postDeviceRegister until case 2 clears it; while
     * true, the back key is ignored.
     */
    private boolean isSynchronizing = false;

    /**
     * Any stored id other than the "-99" sentinel counts as logged in. With nothing stored,
     * getString falls back to the sentinel and the result is false; after postDeviceRegister
     * stores, say, "42", the result is true.
     */
    static boolean isLogged(Context ctx) {
        // look in shared preferences
        String last_login = ctx.getSharedPreferences(LoginActivity.LAST_CONNECTION, Context.MODE_PRIVATE).getString(LoginActivity.ID, "-99");
        return !last_login.equals("-99");
    }

    /**
     * Logs out in three ordered steps: overwrite the stored id with the sentinel, clear
     * LocalPreferenceManager, then copy the stored value (now the sentinel) into
     * AppSingleton.login. Returns false as soon as a step fails; if the first commit succeeds and
     * the clear fails, isLogged already reports false but the singleton keeps its old login.
     */
    static boolean logout(Context ctx) {
        // empty shared preferences
        if (ctx.getSharedPreferences(LoginActivity.LAST_CONNECTION, Context.MODE_PRIVATE).edit().putString(LoginActivity.ID, "-99").commit()) {
            if (LocalPreferenceManager.getInstance(ctx).clear()) {
                AppSingleton.getInstance().login = ctx.getSharedPreferences(LoginActivity.LAST_CONNECTION, Context.MODE_PRIVATE).getString(LoginActivity.ID, "-99");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // set context
        ctx = this;

        // layout
        setContentView(R.layout.activity_login);

        // register
        findViewById(R.id.register_link).setVisibility(getResources().getBoolean(R.bool.display_create_account) ? View.VISIBLE : View.GONE);

        // frag
        registerFragment = getFragmentManager().findFragmentById(R.id.RegisterFragment);
        // Both fragments come from the layout, so they exist only after setContentView;
        // showRegister toggles their visibility.
        loginFragment = getFragmentManager().findFragmentById(R.id.LoginFragment);

        // progress dialog
        progressDialog = new ProgressDialog(ctx, null);

        // set up the login form.
        mLoginEmailView = (EditText) findViewById(R.id.email);
        mLoginPasswordView = (EditText) findViewById(R.id.password);
        imageview = (ImageView) findViewById(R.id.imageview);

        // register fields
        mRegisterEmailView = (EditText) findViewById(R.id.register_email);
        mRegisterPasswordView = (EditText) findViewById(R.id.register_password);
        mRegisterRepeatPasswordView = (EditText) findViewById(R.id.register_repeat_password);
        registerLink = (TextView) findViewById(R.id.register_link);
        connectLink = (TextView) findViewById(R.id.connect_link);

        // A long press on the image shows the multipos message as an error dialog; returning false
        // leaves the event unconsumed.
        imageview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertView.showError(R.string.multipos, ctx);
                return false;
            }
        });

        // display version
        try {
            // Shows the installed version name under the form; if the lookup fails, the field is
            // left as laid out.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView applicationVersionView = (TextView) findViewById(R.id.applicationVersion);
            applicationVersionView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.multipos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiposLogin();
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // On key-down, Enter submits the login form and is consumed, while other keys return false
        // so text entry proceeds. Every non-down event, such as the matching key-up, is consumed
        // by the final return true.
        mLoginPasswordView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            attemptLogin();
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });
        // Same handling as the password field, but Enter here submits the register form.
        mRegisterRepeatPasswordView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            attemptRegister();
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });

        // set up client
        client = new MyHttpConnection(ctx);

        // gestion de l'écran login/register
        connectLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegister(false);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegister(true);
            }
        });
        // The screen opens on the login form with the register form hidden.
        showRegister(false);

        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * @param showRegister : true to show the register form, false to show the login form
     */
    public void showRegister(boolean showRegister) {

        // Uses the fragments found in onCreate, so this must not run before onCreate has set them.
        // Hiding one and showing the other in one transaction swaps the forms in a single commit.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (showRegister) {
            ft.hide(loginFragment);
            ft.show(registerFragment);
        } else {
            ft.hide(registerFragment);
            ft.show(loginFragment);
        }

        ft.commit();
    }

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    public void attemptRegister() {
        // Reset errors.
        mRegisterEmailView.setError(null);
        mRegisterPasswordView.setError(null);

        // Store values at the time of the register attempt.
        String register_email = mRegisterEmailView.getText().toString();
        String register_password = mRegisterPasswordView.getText().toString();
        String register_password2 = mRegisterRepeatPasswordView.getText().toString();

        // Checks stop at the first failure, in this order: empty email, email without '@', empty
        // password. For example, "a@b" with an empty password marks only the password field. The
        // repeat password is not checked here; it is passed unchanged to doRegister as
        // user_confirmation_password.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(register_email)) {
            mRegisterEmailView.setError(getString(R.string.error_field_required));
            focusView = mRegisterEmailView;
            cancel = true;
        } else if (!register_email.contains("@")) {
            mRegisterEmailView.setError(getString(R.string.invalid_email));
            focusView = mRegisterEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(register_password)) {
            mRegisterPasswordView.setError(getString(R.string.error_field_required));
            focusView = mRegisterPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            progressDialog.setTitle(getString(R.string.is_handling));
            progressDialog.show();
            // doRegister
            doRegister(register_email, register_password, register_password2);
        }
    }

    /**
     * Opens the multipos dialog; its onValid does nothing here, so confirming it starts no step in
     * this activity.
     */
    public void multiposLogin() {

        new AskMultiposDialog(this) {
            @Override
            public void onValid() {
            }
        }.show();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mLoginEmailView.setError(null);
        mLoginPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mLoginEmailView.getText().toString();
        String password = mLoginPasswordView.getText().toString();

        // Unlike registration, both checks run: password first, then email. When both fail, each
        // field shows an error and focus ends on the email field, the later assignment. An email
        // without '@', such as "user", is rejected without contacting the server.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mLoginPasswordView.setError(getString(R.string.error_field_required));
            focusView = mLoginPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mLoginEmailView.setError(getString(R.string.error_field_required));
            focusView = mLoginEmailView;
            cancel = true;
        } else if (!email.contains("@")) {
            mLoginEmailView.setError(getString(R.string.invalid_email));
            focusView = mLoginEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            progressDialog.setTitle(getString(R.string.connecting));
            progressDialog.show();
            // doLogin
            doLogin(email, password);
        }
    }

    /**
     * The request runs off the main thread, and its reply is posted with code 7 to the
     * registration case of the handler.
     */
    private void doRegister(final String email, final String password, final String password2) {

        // Each call starts a new thread, so two taps send two requests and the handler processes
        // both replies.
        new Thread() {

            @Override
            public void run() {

                ContentValues values = new ContentValues();
                values.put("user_mail", email);
                values.put("user_password", password);
                values.put("user_confirmation_password", password2);
                values.put(LoginActivity.DISTRIBUTOR_KEY, getResources().getString(R.string.distributor_key));

                // we request data
                JSONObject data = client.launchURLRequest("https://www.vendor.example/login/c_acc.php", values);
                // transfert data to activity
                Message message = handler.obtainMessage(7, data);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Sends the email, password and distributor key, and posts the reply with code 1 to the login
     * case.
     */
    private void doLogin(final String mEmail, final String mPassword) {

        new Thread() {

            @Override
            public void run() {

                ContentValues values = new ContentValues();
                values.put(LoginActivity.LOGIN, mEmail);
                values.put(LoginActivity.PASSWORD, mPassword);
                values.put(LoginActivity.DISTRIBUTOR_KEY, getResources().getString(R.string.distributor_key));

                // we request data
                JSONObject data = client.launchURLRequest("https://www.vendor.example/login/l_acc.php", values);
                // transfert data to activity
                Message message = handler.obtainMessage(1, data);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Fetches the account's establishments using currentLogin, so it must run after case 1 or case
     * 7 has set that id. The reply goes to case 5.
     */
    private void doPointOfSale() {

        new Thread() {

            @Override
            public void run() {

                ContentValues values = new ContentValues();
                values.put(Synchronization.ACTION, Synchronization.GET);
                values.put(Synchronization.TYPE, Synchronization.ESTABLISHMENTS);
                values.put("LOGIN", currentLogin);

                // we request data
                JSONObject data = client.launchURLRequest("https://www.vendor.example/api.php", values);
                // transfert data to activity
                Message message = handler.obtainMessage(5, data);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Registers this device under the selected point of sale. It reads the static
     * PointOfSaleDialog.selected, so a selection must exist, including on the single point-of-sale
     * path in case 5. It sends the manufacturer, the model, the Android ID as serial and the app
     * version ("Undefined" when the version cannot be read), and the reply goes to case 6.
     */
    private void doDeviceRegister() {

        new Thread() {

            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(Synchronization.ACTION, Synchronization.ADD);
                values.put(Synchronization.TYPE, Synchronization.DEVICES);
                values.put(POINT_OF_SALE, String.valueOf(PointOfSaleDialog.selected.id));
                values.put("LOGIN", currentLogin);
                values.put(LoginActivity.MANUFACTURER, Build.MANUFACTURER);
                values.put(LoginActivity.MODEL, Build.MODEL);
                values.put(LoginActivity.SERIAL, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    values.put(LoginActivity.VERSION, pInfo.versionName);
                } catch (PackageManager.NameNotFoundException ex) {
                    values.put(LoginActivity.VERSION, "Undefined");
                }

                // we request data
                JSONObject data = client.launchURLRequest("https://www.vendor.example/api.php", values);
                // transfert data to activity
                Message message = handler.obtainMessage(6, data);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * The dialog is kept in a field so that case 3 can dismiss it only after the server accepts
     * the data; on an error it stays open for correction. onValid merges the dialog's parameters
     * after the fixed ACTION, TYPE and LOGIN, so a parameter with one of those names would
     * override them. The reply is posted with code 3.
     */
    public void doAskInformations() {

        askInformationsDialog = new AskInformationsDialog(ctx, currentLogin) {
            @Override
            public void onValid(final ContentValues params) {
                new Thread() {

                    @Override
                    public void run() {

                        ContentValues values = new ContentValues();
                        values.put(Synchronization.ACTION, Synchronization.UPDATE);
                        values.put(Synchronization.TYPE, Synchronization.INFOS);
                        values.put("LOGIN", currentLogin);
                        values.putAll(params);

                        // we request data
                        JSONObject data = client.launchURLRequest("https://www.vendor.example/api.php", values);
                        // transfert data to activity
                        Message message = handler.obtainMessage(3, data);
                        handler.sendMessage(message);
                    }
                }.start();
            }
        };
        askInformationsDialog.show();
    }

    /**
     * While synchronization runs, back presses are dropped and the login screen stays; otherwise
     * normal back handling applies.
     */
    @Override
    public void onBackPressed() {
        if (!isSynchronizing) {
            super.onBackPressed();
        }
    }

    /**
     * Reads all six reply fields first; getInt and getString throw JSONException when a field is
     * missing or cannot be read as that type, so a bad reply aborts before anything is stored. The
     * writes are chained with &&, so the first failed write skips the rest and no synchronization
     * starts, though earlier writes stay saved. Callers pass params only from the anomaly dialog
     * and null otherwise.
     */
    private void postDeviceRegister(JSONObject data, HashMap<String, String> params) throws JSONException {
        int prefix = data.getInt("prefix");
        int n_invoice = data.getInt("n_invoice");
        int n_ticket = data.getInt("n_ticket");
        int n_note = data.getInt("n_note");
        String d_service = data.getString("d_service");
        String postDeviceName = data.getString(LoginActivity.NAME);

        if (ctx.getSharedPreferences(LAST_CONNECTION, Context.MODE_PRIVATE).edit().putString(LoginActivity.ID, currentLogin).commit() &&
                LocalPreferenceManager.getInstance(ctx).putInt("prefix", prefix) &&
                LocalPreferenceManager.getInstance(ctx).putInt("n_invoice", n_invoice) &&
                LocalPreferenceManager.getInstance(ctx).putInt("n_ticket", n_ticket) &&
                LocalPreferenceManager.getInstance(ctx).putInt("n_note", n_note) &&
                LocalPreferenceManager.getInstance(ctx).putString("d_service", d_service) &&
                LocalPreferenceManager.getInstance(ctx).putString("preference_name_device", postDeviceName)) {
            // AppSingleton.login is re-read from preferences rather than assigned from
            // currentLogin, so it holds exactly what was committed.
            AppSingleton.getInstance().login = this.ctx.getSharedPreferences(LAST_CONNECTION, Context.MODE_PRIVATE).getString(LoginActivity.ID, "-99");

            // Tracing operation AUDIT_INTEGRITY_DEFAULT is only recorded on the anomaly path, where
            // params carries the two values entered in the AnomalyDialog.
            if (params != null) {
                JSONObject jsonOperation = TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, params);
                _MainTracingManager.getInstance(ctx).addOperation(ctx, NF525_Operation.AUDIT_INTEGRITY_DEFAULT, jsonOperation.toString());
            }

            // Shows the progress dialog again with the synchronization title; it stays up until
            // case 2 dismisses it.
            this.progressDialog.setTitle(getString(R.string.synchronization_in_progress));
            this.progressDialog.show();
            this.isSynchronizing = true;
            // synchronisation de l'app
            Synchronization.synchronizeAll(this.ctx, this.handler);
        }
    }

    /**
     * Runs on the main thread and dispatches on message.what. Except in cases 2 and 11,
     * message.obj is the JSONObject posted by one request thread. In cases 1, 3 and 7 a null obj
     * makes the first getInt throw, and the catch blocks turn that into an error dialog. Both
     * return paths give false, so the Handler's own handleMessage also runs.
     */
    class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(final Message message) {

            switch (message.what) {

                // Synchronization finished: the keyboard flag is read from the synchronized
                // database before HomeActivity opens, and finish removes the login screen from the
                // back stack.
                case 2: // synchronization finished
                    progressDialog.dismiss();
                    isSynchronizing = false;
                    SplashActivity.KEYBOARD_MANAGEMENT = AppSingleton.getInstance().database.saleMethodHelper.hasSmKeyboard();
                    Intent intent = new Intent(ctx, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 11: // progress dialog title update
                    // Here obj is a string resource id, not JSON.
                    progressDialog.setTitle(getString((Integer) message.obj));
                    break;
                case 1:

                    // Login reply: a negative code shows the server's message. Otherwise, a
                    // missing isExpired or any value other than 1 lets login continue, and
                    // activation picks the next step. With isExpired 1, the licence dialog opens
                    // and the flow stops there.
                    final JSONObject responseJson = (JSONObject) message.obj;
                    try {
                        if (responseJson.getInt(CODE) < 0) {
                            new MyAlertDialog(R.string.error, responseJson.getString("message"), ctx, null).show();
                        } else {
                            // do we have to renew the licence ?
                            if (!responseJson.has("isExpired") || responseJson.getInt("isExpired") != 1) {
                                currentLogin = responseJson.getString(LoginActivity.ID);

                                // we save user mail
                                LocalPreferenceManager.getInstance(ctx).putString("userMail", responseJson.getString("mail"));

                                // The two conditions cover every int, so exactly one branch runs.
                                // For example, activation 1 asks for account information and
                                // activation 3 lists points of sale.
                                if (responseJson.getInt(ACTIVATION) >= 2) {
                                    doPointOfSale();
                                } else if (responseJson.getInt(ACTIVATION) < 2) {
                                    doAskInformations();
                                }
                            } else {
                                // licence expired
                                LicenceExpiredDialog licenceExpiredDialog = new LicenceExpiredDialog(ctx, responseJson.getString(ID), false) {

                                    @Override
                                    public void onValid() {

                                        dismiss();
                                    }
                                };
                                licenceExpiredDialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        new MyAlertDialog(R.string.error, R.string.error_retry, ctx, null).show();
                        isSynchronizing = false;
                    } catch (Exception e) {
                        new MyAlertDialog(R.string.error, R.string.error_connexion, ctx, null).show();
                        isSynchronizing = false;
                    }

                    // Reached on every outcome of case 1, so the spinner closes whether the flow
                    // continues, shows an error or opens the licence dialog.
                    progressDialog.dismiss();
                    break;
                case 3:

                    try {
                        // Information reply: on success the form closes and the point-of-sale
                        // request follows; on failure the form stays open behind the error.
                        JSONObject informationsResponse = (JSONObject) message.obj;
                        if (informationsResponse.getInt(CODE) < 0) {
                            new MyAlertDialog(R.string.error, informationsResponse.getString("message"), ctx, null).show();
                        } else {
                            askInformationsDialog.dismiss();
                            // we go on pos
                            doPointOfSale();
                        }
                    } catch (Exception e) {
                        new MyAlertDialog(R.string.error, R.string.error_connexion, ctx, null).show();
                    }
                    break;
                case 5: // establishment
                    // The callable is handed to PointOfSaleDialog. When getSinglePos reports true,
                    // the dialog is never shown and registration starts at once.
                    Callable<Void> callTodoDeviceRegister = new Callable<Void>() {
                        public Void call() throws Exception {
                            // register the device
                            doDeviceRegister();
                            return null;
                        }
                    };
                    PointOfSaleDialog pointOfSaleDialog = new PointOfSaleDialog(ctx, (JSONObject) message.obj, callTodoDeviceRegister);
                    if (pointOfSaleDialog.getSinglePos()) {
                        doDeviceRegister();
                    } else {
                        pointOfSaleDialog.show();
                    }
                    break;
                case 6: // device

                    final JSONObject devicesResponse = (JSONObject) message.obj;
                    // The local database and tracing are initialized for currentLogin before the
                    // reply code is checked, so this happens even when the server refuses the
                    // device.
                    AppSingleton.getInstance().database.initDatabase(ctx, currentLogin);

                    // tracing
                    _MainTracingManager.getInstance(ctx)._initialize(currentLogin);

                    try {

                        // Codes -5 and -200 have their own messages, code 1 continues setup, and
                        // any other code gives the generic connection error.
                        if (devicesResponse.getInt(CODE) == -5) {
                            new MyAlertDialog(R.string.error, R.string.error_max_devices, ctx, null).show();
                        } else if (devicesResponse.getInt(CODE) == -200) {
                            new MyAlertDialog(R.string.error, R.string.error_register_device, ctx, null).show();
                        } else if (devicesResponse.getInt(CODE) == 1) {

                            // With anomaly 1, storing and synchronizing wait for AnomalyDialog.
                            // Its two entered values go to postDeviceRegister, which records them
                            // as an AUDIT_INTEGRITY_DEFAULT tracing operation.
                            if (devicesResponse.getInt("anomaly") == 1) {
                                AnomalyDialog anomalyDialog = new AnomalyDialog(ctx) {

                                    @Override
                                    public void onValid(String data_1, String data_2) {
                                        dismiss();

                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("data_1", data_1);
                                        params.put("data_2", data_2);
                                        try {
                                            // A JSONException is caught inside the dialog
                                            // callback, because the handler's catch no longer
                                            // applies once the dialog fires later.
                                            postDeviceRegister(devicesResponse, params);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            new MyAlertDialog(R.string.error, R.string.error_connexion, LoginActivity.this, null).show();
                                            LoginActivity.this.progressDialog.dismiss();
                                        }
                                    }
                                };
                                anomalyDialog.show();
                            } else {
                                postDeviceRegister(devicesResponse, null);
                            }
                            // Returns before the dismiss below, which leaves the progress dialog
                            // up for the anomaly dialog or the synchronization that follows.
                            return false;
                        } else {
                            new MyAlertDialog(R.string.error, R.string.error_connexion, ctx, null).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "JSONException", e);
                        new MyAlertDialog(R.string.error, R.string.error_connexion, ctx, null).show();
                    }
                    progressDialog.dismiss();
                    break;
                case 7: // registration
                    try {

                        // The spinner closes before the reply is parsed, so it is gone on every
                        // outcome of this case.
                        progressDialog.dismiss();

                        JSONObject registerDialogJSON = (JSONObject) message.obj;
                        if (registerDialogJSON.getInt(CODE) < 0) {
                            new MyAlertDialog(R.string.error, registerDialogJSON.getString("message"), ctx, null).show();
                        } else {
                            // Registration sets currentLogin and saves the mail as login does,
                            // then shows the HTML returned by the server. Confirming that dialog
                            // opens the information form, and the flow continues from case 3.
                            currentLogin = registerDialogJSON.getString(ID);

                            // we save user mail
                            LocalPreferenceManager.getInstance(ctx).putString("userMail", registerDialogJSON.getString("mail"));

                            // show the returned HTML
                            WebViewDialog webViewDialog = new WebViewDialog(LoginActivity.this, registerDialogJSON.getString("html")) {

                                @Override
                                public void onValid() {
                                    // we ask informations
                                    doAskInformations();
                                }
                            };
                            webViewDialog.show();
                        }
                    } catch (JSONException e) {
                        new MyAlertDialog(R.string.error, R.string.error_retry, ctx, null).show();
                        isSynchronizing = false;
                    } catch (Exception e) {
                        new MyAlertDialog(R.string.error, R.string.error_connexion, ctx, null).show();
                        isSynchronizing = false;
                    }
                    break;
            }

            return false;
        }
    }
}
