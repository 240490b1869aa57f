/*
 * Runs the point-of-sale home screen for a logged-in user. onCreate sets the per-login storage
 * path, starts device, printing and synchronizer services, writes tracing records, wires the
 * service buttons and builds the navigation drawer. onStart refreshes what can change while the
 * screen is hidden: drawer entries, the note pager, the sale-method buttons, the log button and
 * the scanner. Drawer clicks, option-menu items and barcode scans lead to l* launcher methods,
 * many of which check a UserLog permission and otherwise ask for another log through a LogDialog.
 * Actions that need an open service first go through serviceHandler._execute, and synchronization
 * results come back as Messages on handler.
 */
package com.evvador.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities_procedure.HomeProcedure;
import com.evvador.adapter.NoteListAdapter;
import com.evvador.asynctask.EndDayTask;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.Note;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.AboutDialog;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.DatePickerDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.NewVersionDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.Synchronization;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.LogManager;
import com.evvador.manager.ServiceHandler;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.multipos.MyMultiPOSManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.LocalService;
import com.evvador.tools.FontManager;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.BlueBirdBarcode;
import com.evvador.utility.LeftMenuHomeView;
import com.evvador.utility.MyApplication;
import com.evvador.utility.OnlineChecker;
import com.evvador.utility.SaleMethodTab;
import com.evvador.utility.SnackBarWrapper;
import com.evvador.utility.StockUtility;
import com.evvador.utility.drawer_utility.CrossfadeWrapper;
import com.evvador.utility.drawer_utility.MyDrawerUtility;
import com.belrorel.ITeliumConvergenceService;
import com.example.fivestarrating.FiveStarsDialog;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.crossfader.util.UIUtils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.sunmi.SunmiPOSService;
import com.valnetix.NF525_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements BarcodeHandlerInterface through _handleBarCode and AutomaticLogOutInterface through
 * _logIn; anonymous listeners and dialogs below use ctx, which onCreate sets to this, as their
 * context.
 */
@SuppressWarnings("ConstantConditions")
public class HomeActivity extends MyAppCompatActivity implements BarcodeHandlerInterface, AutomaticLogOutInterface {

    public static final String TAG = "HomeActivity";

    protected AlertDialog dialog;

    protected CalendarView calendar;

    private Crossfader crossFader;

    /**
     * Assigned in onCreate only after the login check and setContentView, so on the early return
     * to LoginActivity it stays null, like the view fields and managers.
     */
    private HomeActivity ctx = null;
    private Drawer myDrawer = null;
    private MiniDrawer miniResult = null;
    private AccountHeader headerResult = null;

    private Toolbar toolbar;

    /**
     * Drawer item identifiers: generateMenuItems tags each entry with one of these and the click
     * listener in generateDrawerMenu maps the identifier back to its launcher. The values only
     * need to differ from each other and from FLASH_INFO (0), which tags the end-of-day entry; 8
     * is not used.
     */
    public static final int STATISTICS = 1;
    public static final int HISTORY = 2;
    public static final int BACK_OFFICE = 4;
    public static final int MULTIPOS = 5;
    public static final int MY_DATAS = 6;
    public static final int MY_CLIENTS = 7;
    public static final int CASH_OVERFLOW = 9;
    public static final int STOCK = 10;
    public static final int ORDERS = 3;

    public static Client lastClient = null;

    /**
     * Public and static; onDestroy unregisters it from this activity whenever it is non-null, and
     * Android throws IllegalArgumentException for a receiver that this context never registered.
     */
    public static BroadcastReceiver receiver;

    /**
     * Kept from onCreate so generateDrawerMenu can hand it to the account header, the drawer
     * builder and the Crossfader for state restoration; it is null on a fresh start.
     */
    private Bundle savedInstanceState;

    /**
     * Intent extra keys through which launchOrderActivity passes the keyboard info id and the
     * value read from leftMenuHomeView to TakeNoteActivity.
     */
    public static final String INFO_NOTE_ID = "INFO_NOTE_ID";
    public static final String INFO_NOTE_VALUE = "INFO_NOTE_VALUE";

    public static final int FLASH_INFO = 0;
    /**
     * Extra key for the client id sent to TakeNoteActivity; _handleBarCode passes a found client's
     * id and the sale-method buttons pass -99.
     */
    public static final String CLIENT = "CLIENT";
    private ViewPager viewPager;


    /**
     * Anonymous subclass built in onCreate whose onChange calls updateService, so every service
     * change made through it refreshes the service buttons.
     */
    private ServiceHandler serviceHandler;
    /**
     * Null when the layout has no button_action_service; onCreate then puts the click listener on
     * serviceBtn, and updateService leaves serviceBtn's visibility untouched on reset.
     */
    public Button serviceActionBtn;
    private Button serviceBtn;

    // Sale Method
    private LinearLayout smButtonsLayout;
    /**
     * Refilled only in LoadSmTask.onPostExecute on the UI thread; it stays empty until the first
     * load finishes, and _handleBarCode uses its first entry.
     */
    public List<SaleMethod> saleMethodsList;
    private TabLayout mIndicator;

    /**
     * Optional in the layout; onStart shows it and wires it to LocalService.cashdrawer only while
     * preference_enable_cash_drawer is true.
     */
    private View cashDrawerBtn;

    /**
     * Shared by lSynchronize, EndDayTask and IncomingHandlerCallback; the callback dismisses it
     * only while it is showing.
     */
    private ProgressDialog progressDialog;
    private HomeProcedure homeProcedure;

    /**
     * Bound to the button_log view in onCreate; onStart calls initialize before updateLogButton,
     * and _logIn forwards to its logIn.
     */
    private LogManager logManager;

    /**
     * The order of steps matters: the inflater factory goes in before super.onCreate, the login
     * check comes before any view lookup, and the fields used by updateService and the click
     * listeners are assigned before they are first needed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // AppCompat installs its own inflater factory during super.onCreate and a LayoutInflater
        // accepts only one factory, so the Iconics factory has to be set first to wrap the
        // delegate.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // launchLoginActivity calls finish(), and the return skips the rest of onCreate, so none
        // of the widgets, managers or the drawer exist for this instance.
        if (!LoginActivity.isLogged(this)) {
            launchLoginActivity();
            return;
        }
        
        setContentView(R.layout.activity_home);

        // The path is external storage, the app name upper-cased with every non-word character
        // removed, then _RESSOURCES_ and the login; an app named "My Pos" with login shop1 gives
        // <storage>/MYPOS_RESSOURCES_shop1.
        MyApplication.MAIN_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getString(R.string.app_name).toUpperCase(Locale.getDefault()).replaceAll("\\W", "") + "_RESSOURCES_" + AppSingleton.getInstance().login;

        // renomme l'ancien dossier de ressources
        String old_directory = Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getString(R.string.app_name).toUpperCase(Locale.getDefault()).replaceAll("\\W", "") + "_RESSOURCES";
        // The old folder is the same path without the login suffix; renameTo returns false when it
        // cannot move it, for example once the old folder is gone after an earlier run, and the
        // result is ignored.
        File oldFolder = new File(old_directory);
        File newFolder = new File(MyApplication.MAIN_DIRECTORY);
        //noinspection ResultOfMethodCallIgnored
        oldFolder.renameTo(newFolder);

        // Reloaded on every onCreate; onStart reads isActivated on it and, if it is false, shows a
        // blocking error dialog.
        MyApplication.INFORMATIONS = PointOfSaleInfos.get();

        // The device service is initialized here and disconnected in onDestroy under the same
        // three POSDevices checks, so the two stay paired.
        if (POSDevices.isSunmiPocket() || POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini()) {
            SunmiPOSService.getInstance().initialize(this);
        }

        // Started with true here and stopped with false in onDestroy, so the printing service
        // follows this activity's life; the synchronizer service below is paired the same way.
        AppSingleton.getInstance().executePrintingService(true);

        cashDrawerBtn = findViewById(R.id.button_cash_drawer);
        serviceBtn = (Button) findViewById(R.id.button_service);
        serviceActionBtn = (Button) findViewById(R.id.button_action_service);

        // May be null on layouts without the keyboard-info view; launchOrderActivity checks it
        // before reading getInfoValue.
        leftMenuHomeView = (LeftMenuHomeView) findViewById(R.id.LeftMenuHomeView);
        viewPager = (ViewPager) findViewById(R.id.pager);
        smButtonsLayout = (LinearLayout) findViewById(R.id.smButtonsLayout);
        mIndicator = (TabLayout) findViewById(R.id.indicator);

        toolbar = (Toolbar) findViewById(R.id.toolbar_top);

        // premier initialisée
        UserLogManager.getInstance().setLog(getBaseContext(), null);

        // From here on ctx is usable by the listeners and dialogs that follow.
        ctx = this;


        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_hamburger);

        // crossFader exists only in the cross-fade layout, so on other layouts the navigation icon
        // click does nothing here; onOptionsItemSelected handles android.R.id.home the same way.
        toolbar.setNavigationOnClickListener(view -> {
            //handle the click
            if (crossFader != null) {
                crossFader.crossFade();
            }
        });

        // Created before LoadSmTask can run, since onPostExecute clears and refills this same list
        // rather than replacing it.
        saleMethodsList = new ArrayList<>();

        progressDialog = new ProgressDialog(this, null);
        homeProcedure = new HomeProcedure(this);

        // Bound to the log button so it can show and change the current log.
        logManager = new LogManager(this, (Button) findViewById(R.id.button_log));

        // updateService runs on the UI thread here, so onChange must be called from the UI thread
        // as well, because it touches views.
        serviceHandler = new ServiceHandler(this) {
            @Override
            public void onChange(Service service) {
                updateService(service);
            }
        };

        // Records tracing operation AUDIT_TERMINAL_START with an empty payload each time the
        // activity is created for a logged-in user.
        _MainTracingManager.getInstance(ctx).addOperation(ctx, NF525_Operation.AUDIT_TERMINAL_START, TracingDatabaseManager.getJsonLine(ctx, NF525_Operation.AUDIT_TERMINAL_START, new HashMap<>()).toString());

        // The catch also covers a NullPointerException from getSupportActionBar() returning null;
        // either failure skips the title and the version trace but the rest of onCreate still
        // runs.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(getPackageName(), 0);

            // The stored value is the app name, a space and versionName, so a renamed app also
            // counts as a new version.
            String currentVersion = ctx.getString(R.string.app_name) + " " + pInfo.versionName;
            getSupportActionBar().setTitle(ctx.getString(R.string.app_name));

            // On first run the stored value is "", so the comparison fails once. After that,
            // operation AUDIT_SOFTWARE_VERSION is recorded only when the app name or versionName
            // changes.
            String smallVersion = LocalPreferenceManager.getInstance(ctx).getString("current_version", "");

            if (!smallVersion.equals(currentVersion)) {
                // Storing before tracing means each new version string triggers at most one
                // AUDIT_SOFTWARE_VERSION record on later starts.
                LocalPreferenceManager.getInstance(ctx).putString("current_version", currentVersion);

                // trace
                HashMap<String, String> map = new HashMap<>();
                // The version string is the only payload field, under the key data_1.
                map.put("data_1", currentVersion);
                _MainTracingManager.getInstance(this).addOperation(this, NF525_Operation.AUDIT_SOFTWARE_VERSION, TracingDatabaseManager.getJsonLine(this, NF525_Operation.AUDIT_SOFTWARE_VERSION, map).toString());
            }

        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NullPointerException | NameNotFoundException", e);
        }

        // Called with true on every create; the menu_whats_new item opens the same dialog with
        // false.
        new NewVersionDialog(this).open(true);

        // SYNC
        AppSingleton.getInstance().executeSynchronizerService(true);

        // Only one button gets the listener: serviceActionBtn when the layout has it, otherwise
        // serviceBtn. Both pass a null Callable, so nothing follows the service step.
        if (serviceActionBtn != null) {
            serviceActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serviceHandler._execute(ctx, null);
                }
            });
        } else {
            serviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serviceHandler._execute(ctx, null);
                }
            });
        }


        // The service returned by serviceHelper.last(null) sets the initial button state; when it
        // is null, updateService only resets the buttons and returns.
        Service service = AppSingleton.getInstance().database.serviceHelper.last(null);

        updateService(service);

        // Offered only when the has_play_store resource is true and the package named by
        // Tools.PLAY_STORE_PACKAGE is installed; how often it appears is left to FiveStarsDialog
        // through showAfter(20).
        if (getResources().getBoolean(R.bool.has_play_store) && Tools.isApplicationInstalled(this, Tools.PLAY_STORE_PACKAGE)) {
            new FiveStarsDialog(this, null, getString(R.string.valid), getString(R.string.later), getString(R.string.back))
                    .setRateText(ctx.getString(R.string.rate_application, getString(R.string.app_name)))
                    .setTitle(ctx.getString(R.string.rate_application_title))
                    .setForceMode(false)
                    .setUpperBound(0)
                    .setNegativeReviewListener(null)
                    .setReviewListener(null)
                    .showAfter(20);
        }

        // Connects here and disconnects in onDestroy under the same POSDevices check.
        if (POSDevices.isIngenicoConvergence()) {
            ITeliumConvergenceService.getInstance().onConnect(this);
        }

        // menu
        generateDrawerMenu();
    }

    /**
     * Optional keyboard-info view; when absent, launchOrderActivity skips the table lookup and
     * sends only the sale method and the client.
     */
    private LeftMenuHomeView leftMenuHomeView;

    /**
     * Rebuilds the drawer list from scratch each onStart, so entries follow the current
     * preferences; removeAllItems first keeps repeated onStart calls from stacking duplicates. End
     * of day, statistics, history, data, clients and back office are always added, in that order,
     * with the optional entries between clients and back office. myDrawer must already exist,
     * which generateDrawerMenu ensures in onCreate.
     */
    private void generateMenuItems() {
        myDrawer.removeAllItems();
        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.end_of_day, GoogleMaterial.Icon.gmd_assignment, FLASH_INFO));
        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.statistics, GoogleMaterial.Icon.gmd_insert_chart, STATISTICS));
        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.history_tickets, GoogleMaterial.Icon.gmd_history, HISTORY));
        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.my_datas, GoogleMaterial.Icon.gmd_shopping_cart, MY_DATAS));
        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.clients, GoogleMaterial.Icon.gmd_people, MY_CLIENTS));

        // Stock, cash fund, orders and multipos entries appear only when their setting is on;
        // lMultipos and lOrders check their preference again when clicked.
        if (StockUtility.isEnabled(ctx)) {
            myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.gestion_stock, GoogleMaterial.Icon.gmd_move_to_inbox, STOCK));
        }

        if (CashFundHelper.isEnable(ctx)) {
            myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.cashflow, FontAwesome.Icon.faw_hdd, CASH_OVERFLOW));
        }

        if (LocalPreferenceManager.getInstance(ctx).getBoolean("order_gestion", false)) {
            myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.orders, GoogleMaterial.Icon.gmd_date_range, ORDERS));
        }

        if (LocalPreferenceManager.getInstance(ctx).getBoolean("sharing_display", false)) {
            myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.multipos, GoogleMaterial.Icon.gmd_important_devices, MULTIPOS));
        }

        myDrawer.addItem(MyDrawerUtility.getPrimaryDrawerItem(ctx, R.string.back_office, GoogleMaterial.Icon.gmd_cloud_circle, BACK_OFFICE));

        // miniResult exists only in the cross-fade layout; createItems regenerates its icons from
        // the items just added.
        if (miniResult != null) {
            miniResult.createItems();
        }
    }

    /**
     * Picks the drawer form from the layout and must run before onStart, since generateMenuItems
     * and onSaveInstanceState use myDrawer and headerResult.
     */
    private void generateDrawerMenu() {

        boolean crossFadeDrawerLayout = false;

        // The presence of left_frame_layout in the inflated layout alone selects the cross-fade
        // drawer; the flag also shapes how MyDrawerUtility builds the header and the builder.
        ViewGroup crossFaderView = (ViewGroup) findViewById(R.id.left_frame_layout);
        if (crossFaderView != null) {
            crossFadeDrawerLayout = true;
        }

        // MENU
        headerResult = MyDrawerUtility.getHeader(this, savedInstanceState, crossFadeDrawerLayout).build();

        // The drawer builder is given the toolbar; items are added later by generateMenuItems, not
        // here.
        DrawerBuilder myDrawerBuilder = MyDrawerUtility.getDrawerBuilder(this, toolbar, savedInstanceState, crossFadeDrawerLayout);
        myDrawerBuilder.withAccountHeader(headerResult);
        // iDrawerItem.getIdentifier() returns the constant given in generateMenuItems; an
        // identifier matching none of the branches does nothing.
        myDrawerBuilder.withOnDrawerItemClickListener((view, i, iDrawerItem) -> {

            long id = iDrawerItem.getIdentifier();
            if (id == FLASH_INFO) {
                lEndOfDay();
            }
            else if (id == STATISTICS) {
                lStatistics();
            }
            else if (id == HISTORY) {
                lHistory();
            }
            else if (id == BACK_OFFICE) {
                launchBackOffice();
            }
            else if (id == MULTIPOS) {
                lMultipos();
            }
            else if (id == ORDERS) {
                lOrders();
            }
            else if (id == MY_DATAS) {
                lDatas(null);
            }
            else if (id == MY_CLIENTS) {
                lClients(null);
            }
            else if (id == CASH_OVERFLOW) {
                lCashflow(null);
            }
            else if (id == STOCK) {
                lStock(null);
            }

            // Returning false leaves the drawer library's default click handling in place instead
            // of consuming the event.
            return false;
        });

        // init
        if (crossFadeDrawerLayout) {
            // buildView builds the drawer as a plain view, without attaching it to the activity,
            // so the Crossfader below can host it next to the mini drawer.
            myDrawer = myDrawerBuilder.buildView();
            miniResult = myDrawer.getMiniDrawer();
            miniResult.withEnableProfileClick(false);
            // convertDpToPixel turns the fixed dp widths into pixels; at a density of 2.0, 300 dp
            // becomes 600 px for the full drawer and 72 dp becomes 144 px for the mini drawer.
            int firstWidth = (int) UIUtils.convertDpToPixel(300, this);
            int secondWidth = (int) UIUtils.convertDpToPixel(72, this);

            crossFader = new Crossfader();
            // The coordinator view is the main content that the Crossfader places beside the two
            // drawer panels.
            crossFader.withContent(findViewById(R.id.coordinator));
            crossFader.withFirst(myDrawer.getSlider(), firstWidth);
            crossFader.withSecond(miniResult.build(this), secondWidth);
            // Passing the saved bundle lets the Crossfader restore its state after recreation.
            crossFader.withSavedInstance(savedInstanceState);
            crossFader.build();
            // Links the mini drawer back to the Crossfader so the mini drawer can trigger the
            // cross-fade too.
            miniResult.withCrossFader(new CrossfadeWrapper(crossFader));
        }
        else {
            myDrawer = myDrawerBuilder.build();
        }
    }

    /**
     * Adds the drawer's and the account header's state to the bundle before super saves it; the
     * same bundle comes back as savedInstanceState in onCreate. It relies on generateDrawerMenu
     * having assigned both fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = myDrawer.saveInstanceState(outState);

        //add the values which need to be saved from the accountHeader to the bundle
        outState = headerResult.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Resets the buttons to the closed state, then, for an opened service, shows serviceBtn with
     * the service label, switches the action button to the close text and warns when the service
     * date is not today.
     */
    private void updateService(Service service) {
        // Only in the two-button layout is serviceBtn hidden on reset; with a single button it
        // keeps whatever visibility it had.
        if (serviceActionBtn != null) {
            serviceBtn.setVisibility(View.GONE);
        }

        if (serviceActionBtn != null) {
            serviceActionBtn.setText(getString(R.string.open_service));
        }

        // A null service leaves the reset state: serviceBtn hidden if there is an action button,
        // and the action button showing open_service.
        if (service == null) {
            return;
        }

        if (service.isOpened()) {
            serviceBtn.setVisibility(View.VISIBLE);
            serviceBtn.setText(service.getLabel(ctx));

            if (serviceActionBtn != null) {
                serviceActionBtn.setText(getString(R.string.close_drawer));
            }

            // All three calendar fields must match today; a service dated the 31st when today is
            // the 1st differs in day and month and raises warning_date_service. A future date
            // triggers the warning too.
            if (service.getCalendar().get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) || service.getCalendar().get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH) || service.getCalendar().get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                AlertView.showAlert(getString(R.string.warning), getString(R.string.warning_date_service), ctx, null);
            }
        }
    }

    public ServiceHandler getServiceHandler() {
        return serviceHandler;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * When the current log lacks MANAGE_HISTORY, LogDialog asks for a log that has it. onValid then
     * continues the same way as the direct path.
     */
    public void lHistory() {
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_HISTORY)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_HISTORY) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    launchHistory();
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            launchHistory();
        }
    }

    /**
     * Without an open service, serviceHandler._execute receives a Callable that starts
     * HistoryActivity, so the screen opens after the service step; with a service open it starts
     * at once.
     */
    private void launchHistory() {
        if (!ServiceManager.getInstance().hasServiceOpened()) {
            serviceHandler._execute(ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    startActivity(new Intent(ctx, HistoryActivity.class));
                    return null;
                }
            });
        } else {
            startActivity(new Intent(ctx, HistoryActivity.class));
        }
    }

    /**
     * Both branches reach the same DatePickerDialog, and its onValid starts EndDayTask with the
     * chosen date string and the shared progressDialog. A current log without MANAGE_FLASH must
     * first pass a LogDialog.
     */
    public void lEndOfDay() {
        // fin de journée
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_FLASH)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_FLASH) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    new DatePickerDialog(HomeActivity.this, "") {
                        @Override
                        public void onValid() {
                            // Inside the anonymous DatePickerDialog, this is the dialog itself,
                            // which EndDayTask gets as its second argument; ctx supplies the
                            // activity.
                            EndDayTask task = new EndDayTask(ctx, this, progressDialog, getDateString(), true);
                            task.execute();
                        }
                    }.show();
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            new DatePickerDialog(HomeActivity.this, "") {
                @Override
                public void onValid() {
                    EndDayTask task = new EndDayTask(ctx, this, progressDialog, getDateString(), true);
                    task.execute();
                }
            }.show();
        }


    }

    /**
     * finish() removes this screen, so going back from the login screen does not return to a home
     * screen with no user.
     */
    private void launchLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * While crossFader reports isCrossFaded, back toggles it with crossFade instead of leaving the
     * screen; layouts without a Crossfader always use the default back behavior.
     */
    @Override
    public void onBackPressed() {
        // si le crossfader est ouvert
        if (crossFader != null && crossFader.isCrossFaded()) {
            crossFader.crossFade();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tears down what the screen set up: device connections, the synchronizer and printing
     * services, the USB receiver, the scanner, the static receiver and the multi-POS manager, all
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        if (POSDevices.isIngenicoConvergence()) {
            ITeliumConvergenceService.getInstance().onDisconnect();
        }

        // Operation AUDIT_TERMINAL_CLOSE is recorded only while still logged in, so a destroy that
        // follows a logout does not record it.
        if (LoginActivity.isLogged(this)) {
            _MainTracingManager.getInstance(this).addOperation(this, NF525_Operation.AUDIT_TERMINAL_CLOSE, TracingDatabaseManager.getJsonLine(this, NF525_Operation.AUDIT_TERMINAL_CLOSE, new HashMap<>()).toString());
        }

        // The false counterparts of the calls made in onCreate.
        AppSingleton.getInstance().executeSynchronizerService(false);
        AppSingleton.getInstance().executePrintingService(false);

        // unregisterReceiver throws IllegalArgumentException when the USB receiver is not
        // registered; that case is only logged, so the rest of onDestroy still runs.
        try {
            if (AppSingleton.getInstance().myUSBManager != null) {
                getApplicationContext().unregisterReceiver(AppSingleton.getInstance().myUSBManager.mUsbReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException : " + e.getMessage());
        }

        // The scanner was already closed in onPause; closing it here too covers the destroy path.
        if (blueBirdBarcode != null) {
            blueBirdBarcode.close();
        }

        if (POSDevices.isSunmiPocket() || POSDevices.isSunmiT1() || POSDevices.isSunmiT1Mini()) {
            SunmiPOSService.getInstance().disconnect(this);
        }

        // This uses the activity context, while the USB receiver above is unregistered from the
        // application context.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // Always called, whatever the device or preferences.
        MyMultiPOSManager.getInstance()._destroy();

        super.onDestroy();
    }

    /**
     * Opens the note that was picked; the caller must pass a non-null note, and selectItemIndex
     * applies the permission check first.
     */
    public static void processSelectItemIndex(final Activity activity, final Note note) { // Open item from the note list
        Log.d(TAG, "processSelectItemIndex() is called");

        // An ONGOING note reopens in TakeNoteActivity with its sale method id and note id.
        if(note.getLevel() == Note.ONGOING) {
            Intent intent = new Intent(activity, TakeNoteActivity.class);
            intent.putExtra("SALE_METHOD", note.getSaleMethod().getId());
            intent.putExtra("NOTE", note.getId());
            activity.startActivity(intent);
        } else if(note.getLevel() >= Note.PAYABLE) {
            Intent intent = new Intent(activity, MovementActivity.class);
            intent.putExtra("NOTE", note.getId());
            intent.putExtra("EDIT_MODE", 1);
            activity.startActivity(intent);
        }
    }

    /**
     * With no current log, the note opens directly. A user opens their own
     * notes freely; another log's note needs MANAGE_NOTES or a LogDialog validation.
     */
    public static void selectItemIndex(final Activity activity, final Note current) {

        // Static and given an Activity, so other screens can reuse it; the LogDialog and the
        // resulting activity are started from that activity rather than from HomeActivity.
        if (UserLogManager.getInstance().getLog() != null && UserLogManager.getInstance().getLog().getId() != current.getIDLog() && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_NOTES)) {
            // vérification du log
            new LogDialog(activity, activity.getString(R.string.error_authorization_log), UserPermission.MANAGE_NOTES) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    processSelectItemIndex(activity, current);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            processSelectItemIndex(activity, current);
        }
    }

    /**
     * Reached through AutomaticLogOutInterface; the null check matters when onCreate returned
     * early to the login screen and logManager was never created.
     */
    @Override
    public void _logIn() {
        if (logManager != null) {
            logManager.logIn();
        }
    }

    /**
     * Runs on every return to the screen, so its steps repeat; generateMenuItems clears the drawer
     * first and LoadSmTask removes the old buttons before adding new ones.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Navigation Drawer
        generateMenuItems();

        SnackBarWrapper.showPrintTicket(findViewById(R.id.coordinator), this);

        DisplayScreenManager.home(ctx);

        // A null INFORMATIONS skips the check; a deactivated device gets an error dialog whose
        // callback finishes the activity.
        if (MyApplication.INFORMATIONS != null && !MyApplication.INFORMATIONS.isActivated()) {
            MyAlertDialog dialog = new MyAlertDialog(ctx.getString(R.string.error), ctx.getString(R.string.deactivated_device), ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ctx.finish();
                    return null;
                }
            });

            // The text is styled in bold dark red before show so it appears styled from the start.
            dialog.getTextView().setTextColor(ContextCompat.getColor(ctx, R.color.dark_red));
            dialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            dialog.show();
        }

        // Makes Android call onCreateOptionsMenu again, so the menu is rebuilt on each onStart.
        invalidateOptionsMenu();
        _updateSlider();
        // initialize runs before updateLogButton, so the button shows the state set by initialize.
        logManager.initialize();
        logManager.updateLogButton();

        // A new scanner object is made on each onStart; the previous one was closed in onPause,
        // which Android always calls before the screen stops.
        if (POSDevices.isBluebirdPocket()) {
            // The scanner is created in onStart, opened in onResume and closed in onPause and onDestroy. Scans here
            // only show a toast.
            blueBirdBarcode = new BlueBirdBarcode(this) {
                @Override
                public void onScan(String barcode) {
                    Toast.makeText(ctx, "BlueBirdBarcode / " + barcode, Toast.LENGTH_SHORT).show();
                }
            };
        }

        // MAJ Tiroir caisse bouton
        if (cashDrawerBtn != null) {
            // The preference is read on each onStart, so a change made in settings shows or hides
            // the button on return.
            if (LocalPreferenceManager.getInstance(ctx).getBoolean("preference_enable_cash_drawer", false)) {
                cashDrawerBtn.setVisibility(View.VISIBLE);
                cashDrawerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalService.cashdrawer();
                    }
                });
            } else {
                cashDrawerBtn.setVisibility(View.GONE);
            }
        }

        // MAJ de la liste des méthodes de vente
        new LoadSmTask().execute();

        // VERIFICATION DE LA LICENCE
        if (Tools.checkExpiration(ctx)) {
            return;
        }
    }

    /**
     * Null unless onStart's device check created it; onResume, onPause and onDestroy test it
     * before use.
     */
    private BlueBirdBarcode blueBirdBarcode;

    /**
     * onStart has already run by now, so the scanner created there exists when opened here.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (blueBirdBarcode != null) {
            blueBirdBarcode.open();
        }
    }

    /**
     * Closes the scanner and stops the shared display each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (blueBirdBarcode != null) {
            blueBirdBarcode.close();
        }

        if (!POSDevices.isSunmiT1()) {
            POSDevices.isSunmiT1Mini();
        }

        // SplashActivity holds this display in a static field; it is stopped here only when it
        // exists.
        if (SplashActivity.ncrDisplay != null) {
            SplashActivity.ncrDisplay.onStop();
        }
    }

    /**
     * An inner class, so it reaches progressDialog and ctx of the enclosing activity; handler is
     * passed to Synchronization.synchronizeAll and exposed by getHandler. Every message returns
     * true, marking it handled, even a code that matches no case.
     */
    class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 47 and 50 share one branch: close the progress dialog if shown and report
                // error_synchronize.
                case 47: case 50:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new MyAlertDialog(R.string.error, R.string.error_synchronize, ctx, null).show();
                    break;
                // Code 2 closes the dialog, reloads the sale methods in the background and shows a
                // success toast.
                case 2:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // update statuts Salle methodes
                    new LoadSmTask().execute();

                    Toast.makeText(ctx, getString(R.string.successful_synchronization), Toast.LENGTH_LONG).show();
                    break;
                // Code 11 only retitles the dialog; msg.obj must hold a string resource id as an
                // Integer, otherwise the cast throws.
                case 11:
                    progressDialog.setTitle(ctx.getString((int) msg.obj));
                    break;
                // Code 10 carries a JSONObject; a CODE value of 1 logs out, and only when logout
                // returns true does the login screen open.
                case 10:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // This cast runs before the try, so only errors from reading the object are
                    // caught below.
                    JSONObject result3 = (JSONObject) msg.obj;

                    try {
                        // Any CODE other than 1 shows error_retry; a missing or non-numeric CODE,
                        // or a null object, throws inside the try and shows error_synchronize.
                        if (result3.getInt(LoginActivity.CODE) == 1) {
                            // code de reussite
                            if (LoginActivity.logout(ctx)) { // déconnexion
                                launchLoginActivity();
                            }
                        } else {
                            AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_retry), ctx, null);
                        }
                    } catch (Exception e) {
                        AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_synchronize), ctx, null);
                    }

                    break;
            }

            return true;
        }
    }

    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity, the
     * UI thread, where the callback can show dialogs and toasts.
     */
    private final Handler handler = new Handler(new IncomingHandlerCallback());

    /**
     * The sale methods are loaded in doInBackground; the list is refilled and the buttons are rebuilt in onPostExecute on the
     * UI thread. removeAllViews comes first so that repeated loads don't stack buttons.
     */
    private class LoadSmTask extends AsyncTask<Integer, Void, Integer> {

        private List<SaleMethod> loaded;

        @Override
        protected Integer doInBackground(Integer... voids) {
            // The query runs off the UI thread into a new list, and saleMethodsList is only
            // touched in onPostExecute on the UI thread; the Integer result is unused.
            loaded = new ArrayList<>(AppSingleton.getInstance().database.saleMethodHelper.getAll(0, false));
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The list is refilled even when smButtonsLayout is missing, so barcode handling still
            // has sale methods on layouts without the button strip.
            saleMethodsList.clear();
            saleMethodsList.addAll(loaded);
            if (smButtonsLayout != null) {
                new SaleMethodTab(HomeActivity.this);
                smButtonsLayout.removeAllViews();

                for (int i = 0; i < saleMethodsList.size(); i++) {

                    SaleMethod saleMethod = saleMethodsList.get(i);

                    // Each button is inflated from sm_btn without a parent and added to the strip
                    // after its label and listener are set.
                    View v = View.inflate(ctx, R.layout.sm_btn, null);
                    Button btn = (Button) v.findViewById(R.id.btn);
                    btn.setText(saleMethod.getName());

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // saleMethod is a fresh variable in each iteration, so each listener
                            // keeps its own sale method; -99 goes to launchOrderActivity as the
                            // client id.
                            launchOrderActivity(saleMethod, -99);
                        }
                    });

                    smButtonsLayout.addView(v);
                }
            }
        }
    }

    /**
     * Rebuilds the note pager and tab strip, then restores the tab last chosen, read from
     * current_index_note_viewpager with a default of 1.
     */
    public void _updateSlider() {
        final int currentTab = LocalPreferenceManager.getInstance(ctx).getInteger("current_index_note_viewpager", 1);

        // Clearing the adapter first makes the ViewPager drop its old pages before a new
        // NoteListAdapter is set.
        viewPager.setAdapter(null);

        // Only onPageSelected does any work: each newly selected position is saved so the next
        // _updateSlider call can restore it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                LocalPreferenceManager.getInstance(ctx).putInt("current_index_note_viewpager", position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        NoteListAdapter mAdapter = new NoteListAdapter(ctx, getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        mIndicator.setupWithViewPager(viewPager);

        // définis le type font sur nos onglet
        ViewGroup vg = (ViewGroup) mIndicator.getChildAt(0);
        // vg becomes the first child of the tab strip's first child, and its second child gets the
        // icon font, so only that one view's text uses FontAwesome.
        vg = (ViewGroup) vg.getChildAt(0);
        View vgTab = vg.getChildAt(1);

        TextView tab1 = (TextView) vgTab;
        tab1.setTypeface(FontManager.getFontAwesome(ctx));

        // Clamps the saved index to the last page: with 2 pages and a stored 5, min(2 - 1, 5)
        // selects page 1.
        viewPager.setCurrentItem(Math.min((viewPager.getAdapter().getCount() - 1), currentTab));
    }

    /**
     * Starts a note for a sale method and client id. Without an open service, the Callable calls
     * this method again with the same arguments, so every check here repeats after the service
     * step. With a service open, TakeNoteActivity gets the sale method id, the client id and, when
     * they apply, the keyboard info extras.
     */
    private void launchOrderActivity(final SaleMethod saleMethod, final long client) {
        // open service
        if (!ServiceManager.getInstance().hasServiceOpened()) {
            serviceHandler._execute(ctx, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    launchOrderActivity(saleMethod, client);
                    return null;
                }
            });
        } else {
            Intent inten = new Intent(ctx, TakeNoteActivity.class);
            inten.putExtra("SALE_METHOD", saleMethod.getId());

            // vérifie s'il y a un mapping d'id avec les boutons du keyboard
            if (leftMenuHomeView != null) {
                int keyboard_value = leftMenuHomeView.getInfoValue();
                // The table lookup applies only when the view reports a value of 0 or more and the
                // sale method has a keyboard info id above 0. With table_info unset, the -99
                // default never equals a positive id, so the else branch uses the sale method's
                // id.
                if (keyboard_value >= 0 && saleMethod.getKeyboardInfo() > 0) {
                    // mode avancé
                    long keyboard_id = LocalPreferenceManager.getInstance(ctx).getLong("table_info", -99);

                    if (keyboard_id == saleMethod.getKeyboardInfo()) {
                        long noteId = AppSingleton.getInstance().database.infoNoteHelper.issetTable(ctx, saleMethod.getId(), keyboard_id, keyboard_value, -99);

                        // issetTable returns a note id; a positive one reopens that note through
                        // selectItemIndex, with its permission check, and no new note is started.
                        if (noteId > 0) { // ouvre le ticket existant
                            selectItemIndex(ctx, AppSingleton.getInstance().database.noteHelper.get(noteId, false));
                            return;
                        }
                    } else {
                        keyboard_id = saleMethod.getKeyboardInfo();
                    }

                    inten.putExtra(INFO_NOTE_ID, keyboard_id);
                    inten.putExtra(INFO_NOTE_VALUE, keyboard_value);
                }

            }

            // The client id is added on every path that reaches startActivity here, including -99
            // from the sale-method buttons.
            inten.putExtra(CLIENT, client);
            startActivity(inten);
        }
    }

    /**
     * Reads the scan as a client reference. A known client starts an order on the first loaded
     * sale method with that client's id; an unknown code shows an alert titled with the barcode.
     */
    @Override
    public void _handleBarCode(String barcode) {
        Log.d(TAG, "_handleBarCode is called");
        Client client = AppSingleton.getInstance().database.clientHelper.getReference(barcode);
        if (client != null) {

            // When sale methods have not loaded yet, a known client's scan does nothing.
            if (saleMethodsList.size() > 0) {
                launchOrderActivity(saleMethodsList.get(0), client.getId());
            }
        } else {
            AlertView.showAlert(barcode, ctx.getString(R.string.unknow_barcode_client), ctx, null);
        }
    }

    /******************************************************************
     * Synchronisation
     ******************************************************************/

    public void lSynchronize() {
        // The dialog is shown before synchronizeAll starts; IncomingHandlerCallback closes it for
        // codes 47, 50, 2 and 10, while code 11 only changes its title.
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();
        Synchronization.synchronizeAll(ctx, handler);
    }

    /******************************************************************
     * Settings
     ******************************************************************/

    public void lPrinters(final View view) {
        // imprimantes autorisées ? réglages
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_SETTINGS)) {
            // Printers use MANAGE_SETTINGS, the same permission as lSettings; view is unused, and
            // the options menu passes null.
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_SETTINGS) {

                @Override
                public void onValid(UserLog log) {

                    dismiss();

                    Intent intent = new Intent(ctx, DeviceActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            startActivity(new Intent(ctx, DeviceActivity.class));
        }
    }

    /******************************************************************
     * Archives
     ******************************************************************/

    private void lArchives() {
        startActivity(new Intent(ctx, ArchivesActivity.class));
    }

    /******************************************************************
     * Tracing
     ******************************************************************/

    private void lTracing() {
        // Tracing needs MANAGE_TRACING_VIEW; with no current log it opens directly, as with the
        // other checks.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_TRACING_VIEW)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_TRACING_VIEW) {

                @Override
                public void onValid(UserLog log) {

                    dismiss();

                    Intent intent = new Intent(ctx, TracingActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            startActivity(new Intent(ctx, TracingActivity.class));
        }
    }

    /******************************************************************
     * Clients
     ******************************************************************/

    public void lClients(View view) { // clients
        // No permission check; the drawer passes null, since view is unused.
        startActivity(new Intent(ctx, ClientActivity.class));
    }

    /******************************************************************
     * Settings
     ******************************************************************/

    public void lSettings(final View view) { // settings // Réglages
        // Same permission flow as lPrinters, ending at SettingsActivity.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_SETTINGS)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_SETTINGS) {
                @Override
                public void onValid(UserLog log) {

                    dismiss();

                    startActivity(new Intent(ctx, SettingsActivity.class));
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            startActivity(new Intent(ctx, SettingsActivity.class));
        }
    }

    /******************************************************************
     * MultiPOS
     ******************************************************************/

    public void lMultipos() {
        // The drawer is only rebuilt on onStart, so this second check makes a stale multipos entry
        // do nothing once sharing_display is off.
        if (LocalPreferenceManager.getInstance(ctx).getBoolean("sharing_display", false)) {
            startActivity(new Intent(ctx, MultiPosActivity.class));
        }
    }

    /******************************************************************
     * Orders
     ******************************************************************/

    public void lOrders() { // receive orders
        // Checks order_gestion again for the same reason as lMultipos, then opens the service
        // first when none is open, as launchHistory does.
        if (LocalPreferenceManager.getInstance(ctx).getBoolean("order_gestion", false)) {
            if (!ServiceManager.getInstance().hasServiceOpened()) {
                serviceHandler._execute(ctx, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        startActivity(new Intent(ctx, OrdersActivity.class));
                        return null;
                    }
                });
            } else {
                startActivity(new Intent(ctx, OrdersActivity.class));
            }
        }
    }

    /*****************************************************************
     * Stock
     *****************************************************************/
    public void lStock(View view) {
        // StockUtility shows its own menu; there is no permission check here, and the drawer entry
        // exists only when StockUtility.isEnabled was true at the last onStart.
        StockUtility util = new StockUtility(ctx);
        util.displayMenu();
    }

    /******************************************************************
     * Statistiques
     ******************************************************************/

    public void lStatistics() {// onglet statistique

        // vérifie la licence
        if(!LicenceManager.hasStatisticAccess(ctx)) {
            // The licence check runs before the online check, so an unlicensed device gets the
            // restricted dialog without any network check.
            new LicenceRestrictedDialog(this, R.string.restricted_statistics).show();
            return;
        }

        // OnlineChecker picks the path: onOnline applies the MANAGE_STATISTICS check before
        // opening StatisticActivity, and onOffline shows error_internet_ok.
        new OnlineChecker(ctx) {

            @Override
            public void onOnline() {
                if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_STATISTICS)) {
                    // HomeActivity.this is needed because inside the OnlineChecker subclass, this
                    // would be the checker rather than the activity.
                    new LogDialog(HomeActivity.this, getString(R.string.error_authorization_log), UserPermission.MANAGE_STATISTICS) {
                        @Override
                        public void onValid(UserLog log) {
                            dismiss();
                            startActivity(new Intent(ctx, StatisticActivity.class));
                        }

                        @Override
                        public void onCancel() {
                            dismiss();
                        }
                    }.show();
                } else {
                    startActivity(new Intent(ctx, StatisticActivity.class));
                }
            }

            @Override
            public void onOffline() {
                // If not online
                AlertView.showError(R.string.error_internet_ok, ctx);
            }
        }.execute();
    }

    /******************************************************************
     * My Datas
     ******************************************************************/
    public void lDatas(View view) { // mes données item list
        // MANAGE_DATAS gates item data. The pattern is the same as lHistory.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_DATAS)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_DATAS) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    startActivity(new Intent(ctx, ItemListActivity.class));
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            startActivity(new Intent(ctx, ItemListActivity.class));
        }
    }

    /**
     * No check on CashFundHelper.isEnable here; the drawer entry exists only when it was enabled
     * at the last onStart.
     */
    public void lCashflow(View view) {
        // MANAGE_MOVEMENTS gates cash flow.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_MOVEMENTS)) {
            new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_MOVEMENTS) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    launchCashflow();
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            launchCashflow();
        }
    }

    private void launchCashflow() {
        startActivity(new Intent(ctx, CashFlowActivity.class));
    }

    /**
     * SupportActivity opens its menu with this activity as host, so it is not started as a
     * separate screen here.
     */
    private void launchSupport() {
        SupportActivity.openMenu(this);
    }

    /******************************************************************
     * BACK OFFICE
     ******************************************************************/
    public void launchBackOffice() {

        // Back office needs both the licence feature and, for a current log, MANAGE_BACKOFFICE,
        // checked in that order.
        if(!LicenceManager.hasBackOfficeManagement(ctx)) {
            new LicenceRestrictedDialog(this, R.string.restricted_backoffice).show();
            return;
        }

        // An exception from the permission check or from starting the activity is written to
        // logCatHelper instead of being thrown, and the user sees no message.
        try {
            // MANAGE_BACKOFFICE gates the back office.
            if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_BACKOFFICE)) {
                new LogDialog(this, getString(R.string.error_authorization_log), UserPermission.MANAGE_BACKOFFICE) {
                    @Override
                    public void onValid(UserLog log) {
                        dismiss();
                        Intent intent = new Intent(ctx, BackOfficeActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }
                }.show();
            } else {
                startActivity(new Intent(ctx, BackOfficeActivity.class));
            }
        } catch (Exception e) {
            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Gives other classes the same handler, so their messages are processed by
     * IncomingHandlerCallback on the UI thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * invalidateOptionsMenu in onStart makes this run again, so the menu is inflated afresh each
     * time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    /**
     * Every handled id returns true to consume the click; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected is called");
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.menu_synchronize:
                lSynchronize();
                return true;
            case R.id.menu_printers:
                lPrinters(null);
                return true;
            case R.id.menu_tracing:
                lTracing();
                return true;
            case R.id.menu_archive:
                lArchives();
                return true;
            case R.id.menu_settings:
                // Settings share MANAGE_SETTINGS with printers.
                lSettings(null);
                return true;
            case R.id.menu_about:
                new AboutDialog(this).show();
                return true;
            case R.id.menu_whats_new:
                new NewVersionDialog(ctx).open(false);
                return true;
            case R.id.menu_support:
                launchSupport();
                return true;
            // Log out goes through homeProcedure, which asks before logging out.
            case R.id.menu_log_out:
                homeProcedure._askLogOut();
                return true;
            // android.R.id.home is the toolbar's home button; like the navigation icon it only
            // toggles the cross-fade drawer when one exists.
            case android.R.id.home:
                if (crossFader != null) {
                    crossFader.crossFade();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
