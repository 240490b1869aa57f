/*
 * Bound Android service that owns the list of configured printers and sends print jobs and
 * cash-drawer openings to them. On create, initialize starts a background thread that keeps a
 * Looper running. That thread reads the device list with Tools.readCryptedJSONFile, connects
 * printers that are not on WiFi/Ethernet, and hands Ingenico-typed devices to a shared
 * IngenicoManager. Callers pass an action code to execute, either through the binder or through
 * the helpers in LocalService. execute picks the printers suited to that action and starts one
 * thread per printer, and doAction then hands the work to a manager class for that document. The
 * static printers list and the ingenico manager are shared by all these threads, and the
 * preparation lists kept on each printer are built and printed under the service's own monitor.
 */
package com.evvador.service;

import android.app.Service;
import android.cashdrawer.CashDrawer;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import valvoLio.CashBox;

import com.evvador.activities.DeviceActivity;
import com.evvador.activities.SplashActivity;
import com.evvador.database.KitchenTracingHelper;
import com.evvador.datas.CashFlowEdit;
import com.evvador.datas.CashFlowReport;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Note;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.OrderPrepare;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.ingenico.IngenicoIPOS;
import com.evvador.ingenico.IngenicoManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.manager.AccountBalanceManager;
import com.evvador.printing.manager.AdvancePaymentManager;
import com.evvador.printing.manager.AssetManager;
import com.evvador.printing.manager.CashFlowEditManager;
import com.evvador.printing.manager.CashFlowReportManager;
import com.evvador.printing.manager.EndOfDayManager;
import com.evvador.printing.manager.JustificatifManager;
import com.evvador.printing.manager.OrderManager;
import com.evvador.printing.manager.PrepareManager;
import com.evvador.printing.manager.StateStockManager;
import com.evvador.printing.manager.StatisticManager;
import com.evvador.printing.manager.StickerManager;
import com.evvador.printing.manager.TestManager;
import com.evvador.printing.manager.TicketManager;
import com.evvador.printing.manager.UsersManager;
import com.evvador.tools.POSDevices;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.sunmi.SunmiPOSService;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintService extends Service {

    public static final String TAG = "PrintService";

    /**
     * Action codes read by execute and doAction. CASH_DRAWER goes to every printer and PREPARE
     * only to Prepare-type printers. TICKET_PREPARE goes to every printer with a per-printer
     * fallback, and every other code only to Ticket-type printers.
     */
    public static final int TICKET = 0;
    public static final int PREPARE = 1;
    public static final int TICKET_PREPARE = 2;
    public static final int CASH_DRAWER = 3;
    public static final int CASH_FLOW_REPORT = 4;
    public static final int CASH_FLOW_EDIT = 5;
    public static final int ASSET = 6;
    public static final int ADVANCE_PAYMENT = 7;
    public static final int ACCOUNT_BALANCE = 8;
    public static final int ORDER = 9;

    /**
     * Set to the service itself in onCreate and handed to every manager and preference lookup, so
     * the other methods rely on onCreate having run first.
     */
    private Context ctx;

    /**
     * Static and public, so every thread started here shares it. It is only ever replaced, never
     * edited in place, so a loop over it keeps reading the list that was current when the loop
     * began.
     */
    public static ArrayList<DevicePrinter> printers;

    /**
     * Created by the setup thread on every initialize. It receives the Ingenico-typed devices and
     * serves their ticket and end-of-period jobs, and destroy_2 releases it.
     */
    public static IngenicoManager ingenico;

    // Binder giving bound clients access to this service
    private final IBinder mBinder = new LocalBinder();

    /**
     * The "devices" array from the last file read; each of its entries becomes one MyPrinter and
     * one DevicePrinter.
     */
    private JSONArray devicesJSON;

    /**
     * Looper of the setup thread. Volatile because the setup thread writes it while initialize and
     * destroy_2 read it from other threads. Quitting it lets Looper.loop return so that thread can
     * finish.
     */
    private volatile Looper setupLooper;

    /**
     * Hands out the live service object, so only clients in the same process can call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public PrintService getServerInstance() {
            return PrintService.this;
        }
    }

    @Override
    public void onCreate() {
        // Must be set before initialize, because the setup thread and every manager read ctx.
        ctx = this;
        initialize();
    }

    public void initialize(){
        // On a reload, the previous printers are disconnected and the previous setup thread's
        // looper is quit, so the earlier thread ends before a new one is started.
        if(printers != null){
            for (DevicePrinter printer : printers) {
                printer.disconnect();
            }
        }
        if (setupLooper != null) {
            setupLooper.quit();
        }
        // The list is replaced at once by an empty one and swapped for the loaded list by the
        // background thread. Jobs started in between find no printers and print nothing.
        printers = new ArrayList<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this thread a message queue. Looper.loop at the end returns only when the
                // looper is quit, so the thread stays alive to handle messages posted to it by the
                // objects created here.
                Looper.prepare();
                setupLooper = Looper.myLooper();
                ingenico = new IngenicoManager(ctx);
                // A null result leaves loaded empty, and the service then has no printers until
                // the next initialize.
                JSONObject mJSON = Tools.readCryptedJSONFile(ctx, DeviceActivity.PRINTERS_FILE_NAME);
                final ArrayList<DevicePrinter> loaded = new ArrayList<>();
                if(mJSON != null){
                    try {
                        devicesJSON = mJSON.getJSONArray("devices");
                        for (int j = 0; j < devicesJSON.length(); j++) {
                            MyPrinter deviceItem = new MyPrinter(devicesJSON.getJSONObject(j));
                            DevicePrinter tmpDeviceItem = new DevicePrinter(ctx, deviceItem, AppSingleton.getInstance().myUSBManager);
                            // An entry whose address matches an earlier entry reuses that entry's
                            // wfPrinter and btPrintDriver objects instead of its own. The inner
                            // loop stops at the first match. Example: entries 0 and 2 with the
                            // same address give indexExists 0 for entry 2, which takes entry 0's
                            // objects.
                            int indexExists = -1;
                            for (int i = 0; i < loaded.size() && indexExists < 0; i++) {
                                if (loaded.get(i).device.address.equals(deviceItem.address))
                                    indexExists = i;
                            }
                            if(indexExists >= 0){
                                tmpDeviceItem.wfPrinter = loaded.get(indexExists).wfPrinter;
                                tmpDeviceItem.btPrintDriver = loaded.get(indexExists).btPrintDriver;
                            }
                            loaded.add(tmpDeviceItem);
                        }
                    }catch (JSONException e){
                        AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"JSONException "+e.getMessage());
                    }
                }
                // Published only once parsing is over, so no other thread sees a half-filled list
                // from this pass.
                printers = loaded;

                for (DevicePrinter printer : loaded) {
                    // Ingenico-typed devices are not connected here; the shared manager takes
                    // them. Other printers that are not WiFi/Ethernet are connected now with a
                    // null callback, so nothing runs after the connection opens.
                    if (printer.device.isType(DevicePrinter.DeviceType.Ingenico)) {
                        ingenico.setDevice(printer.device);
                    } else {
                        if(printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())){
                            // WiFi/Ethernet printers are connected when a job is printed
                        }else {
                            printer.mConnect(null);
                        }
                    }
                }
                Looper.loop();
            }
        }).start();
    }

    /*
    index of the device with this address in the list printers, or -1
     */
    private int exists(String address){
        // Returns the first match, so where two entries share an address the earlier one is found.
        for(int i=0; i < printers.size(); i++){
            if(printers.get(i).device.address.equals(address))
                return i;
        }
        return -1;
    }

    public boolean haveCitizenLabel(){
        // True as soon as any printer's model string equals Citizen_Label. An empty list, as right
        // after initialize resets it, gives false.
        for(DevicePrinter printer : printers){
            if(printer.device.model.equals(DevicePrinter.DeviceModel.Citizen_Label.toString())){
                return true;
            }
        }
        return false;
    }

    public boolean havePrinter(DevicePrinter.DeviceType type){
        // With the ingenico_ipos_enable preference on, a Ticket printer is reported even when the
        // list holds none.
        if(type == DevicePrinter.DeviceType.Ticket && LocalPreferenceManager.getInstance(ctx).getBoolean("ingenico_ipos_enable", false))
            return true;
        for(DevicePrinter printer : printers){
            if(printer.device.isType(type))
                return true;
        }
        return false;
    }

    /*
    Print a justification
     */
    public void justificatif(final Note ticket, final int quantity, final int people, final double amount, final String libelle) {
        // Only Ticket printers print it. WiFi/Ethernet printers connect first and print in the
        // callback, while others print on the calling thread, one after another. An exception for
        // one printer is logged and the loop moves on to the next.
        for(final DevicePrinter printer : printers){
            boolean isTicket = printer.device.isType(DevicePrinter.DeviceType.Ticket);
            try {
                if (isTicket) {
                    if (printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())) {
                        printer.mConnect(new Runnable() {
                            @Override
                            public void run() {
                                new JustificatifManager(ctx, printer).print(ticket, quantity, people, amount, libelle);
                            }
                        });
                    } else {
                        new JustificatifManager(ctx, printer).print(ticket, quantity, people, amount, libelle);
                    }
                }
            }catch (Exception ex){
                AppSingleton.getInstance().database.logCatHelper.insert_E(TAG,"Exception "+ex.getMessage());
            }
        }
    }

    public void printTest(final DevicePrinter testingDevice) {
        // Connects the device passed in, whatever its type and whether or not it is in the list.
        // The print is started on a fresh thread from the callback, so it does not run on the
        // thread that delivers the callback.
        testingDevice.mConnect(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new TestManager(ctx, testingDevice).print();
                    }
                }).start();
            }
        });
    }

    public void printUsers() {
        // Same pattern as justificatif, except that errors go to the platform log rather than the
        // database log.
        for(final DevicePrinter printer : printers){
            if(printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                try {
                    if(printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())){
                        printer.mConnect(new Runnable() {
                            @Override
                            public void run() {
                                new UsersManager(ctx, printer).print();
                            }
                        });
                    }else {
                        new UsersManager(ctx, printer).print();
                    }
                }catch (Exception ex){
                    Log.e(TAG,"Exception", ex);
                }
            }
        }
    }

    public void statistic(final JSONObject gObject, final JSONObject pmObject, final JSONObject trObject, final JSONObject rObject){
        // Starts one thread per Ticket printer, so several printers print at once. No connection
        // step is made here, unlike the WiFi/Ethernet path in execute.
        for(final DevicePrinter printer : printers){
            if(printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new StatisticManager(ctx, printer).printOverview(gObject, pmObject, trObject, rObject, true);
                    }
                }).start();
            }
        }
    }

    public void statistic(final JSONObject object){
        // Same per-printer threading as the overview report above, printing the top-product data
        // instead.
        for(final DevicePrinter printer : printers){
            if(printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new StatisticManager(ctx, printer).printTopProduct(object, true);
                    }
                }).start();
            }
        }
    }

    public void execute(int action, final Object object, final boolean cashDrawer){
        // Passes 1 as nb.
        execute(action, object, cashDrawer, 1);
    }

    public void printSticker(final JSONObject order){
        // Every printer whose model is Citizen_Label is connected first, whatever its connection
        // mode, and prints the sticker from the callback. A JSONException from the order is logged
        // and that sticker is skipped.
        for(final DevicePrinter printer : printers){
            if(printer.device.model.equals(DevicePrinter.DeviceModel.Citizen_Label.toString())){
                printer.mConnect(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new StickerManager(ctx, printer).print(order);
                        }catch (JSONException ex){
                            Log.e(TAG,"JSONException "+ex.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Both lists are reset on every call, so nothing from a previous note is carried over. Only
     * lines whose rubric this printer handles are kept. A job builds them again for its own note
     * under the same lock while it prints them, so a later note never replaces them in between.
     */
    public synchronized void generatePreparationConfiguration(Note note, DevicePrinter printer){
        // The monitor is the service itself, the same one doAction holds while printing. A build
        // here therefore waits for any preparation print still running on any printer.
        printer.setCancellations(new ArrayList<OrderPrepare>());
        printer.setPreparations(new ArrayList<OrderPrepare>());
        // Cancellations are gathered first and always carry the flag false. Example: cancelled
        // line X on a rubric this printer handles is added if untraced, and skipped once traced as
        // CANCEL.
        for(OrderDetail orderDetail : note.getCancellation()){
            if(printer.device.hasRubric(orderDetail.getOrderable().getRubric())){
                // check if already in storage prepare tracing
                boolean kitchenTracing = AppSingleton.getInstance().database.kitchenTracingHelper.isset(KitchenTracingHelper.CANCEL, printer.device.address, note.getId(), orderDetail.getUuid());
                // A cancellation is printed only once: lines already traced with kind CANCEL for
                // this printer and note are skipped.
                if(!kitchenTracing)
                    printer.getCancellations().add(new OrderPrepare(orderDetail, false));
            }
        }
        // If every matching line is already traced and nothing new is cancelled, both lists end
        // empty, which execute reads as nothing to print.
        for(OrderDetail orderDetail : note.getDetails()){
            if(printer.device.hasRubric(orderDetail.getOrderable().getRubric())){
                // check if already in storage prepare tracing
                boolean kitchenTracing = AppSingleton.getInstance().database.kitchenTracingHelper.isset(KitchenTracingHelper.PREPARE, printer.device.address, note.getId(), orderDetail.getUuid());
                // Lines already traced as sent (kind PREPARE) are skipped unless
                // print_sended_products is on. In that case they are added and flagged as already
                // sent.
                if(!kitchenTracing || LocalPreferenceManager.getInstance(ctx).getBoolean("print_sended_products", false)){
                    printer.getPreparations().add(new OrderPrepare(orderDetail, kitchenTracing));
                }
            }
        }
    }

    public void execute(int action, final Object object, final boolean cashDrawer, final int nb) {
        if (cashDrawer) {
            // The drawer is traced (operation CASH_DRAWER) and fired on the POS hardware before any
            // printer thread starts.
            _MainTracingManager.getInstance(ctx).addOperation(ctx, Intern_Operation.CASH_DRAWER, TracingDatabaseManager.getJsonLine(ctx, Intern_Operation.CASH_DRAWER, new HashMap<String, String>()).toString());
            // Runs once per call on the caller's thread, however many printers there are. With
            // action CASH_DRAWER, as LocalService.cashdrawer sends, every printer is also told to
            // open its drawer below.
            posCashDrawer();
        }
        // Each printer is judged on its own: launch and printerAction start from the caller's
        // action and may be narrowed for this printer. CASH_DRAWER launches on every printer
        // whatever its type. Every other action outside the two preparation branches needs a
        // Ticket-type printer.
        for (final DevicePrinter printer : printers) {
            boolean launch = true;
            int printerAction = action;
            // The lists are built here, on the caller's thread, only to learn whether there is
            // anything to print; doAction builds them again before printing. A printer of another
            // type skips this branch, matches nothing below and is not launched.
            if (action == PREPARE && printer.device.isType(DevicePrinter.DeviceType.Prepare)) {
                generatePreparationConfiguration((Note) object, printer);
                if(printer.getCancellations().isEmpty() && printer.getPreparations().isEmpty()){
                    launch = false;
                }
            } else if (action == TICKET_PREPARE){
                generatePreparationConfiguration((Note) object, printer);
                // Example: a printer typed both Ticket and Prepare whose lines are all traced
                // falls back to TICKET and prints only the ticket. A Prepare-only printer with
                // nothing new is skipped. A Prepare printer with new lines keeps TICKET_PREPARE.
                if(!printer.device.isType(DevicePrinter.DeviceType.Prepare) || (printer.getCancellations().isEmpty() && printer.getPreparations().isEmpty())) {
                    if(printer.device.isType(DevicePrinter.DeviceType.Ticket)){
                        printerAction = PrintService.TICKET;
                    }else {
                        launch = false;
                    }
                }
            } else if (action == CASH_DRAWER
                    || (action == TICKET && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == ASSET && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == CASH_FLOW_EDIT && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == CASH_FLOW_REPORT && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == ADVANCE_PAYMENT && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == ORDER && printer.device.isType(DevicePrinter.DeviceType.Ticket))
                    || (action == ACCOUNT_BALANCE && printer.device.isType(DevicePrinter.DeviceType.Ticket))
            ) {

            } else {
                // Any pair not matched above, such as TICKET on a Prepare-only printer, gets no
                // job on this printer.
                launch = false;
            }
            if (launch) {
                // Copied into a final local so the thread below uses this printer's own choice of
                // action.
                final int finalAction = printerAction;
                // One thread per launched printer, so a slow or unreachable printer does not hold
                // up the others.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Ingenico-typed devices and printers not on WiFi/Ethernet run the job
                            // directly on this thread. WiFi/Ethernet printers connect first and
                            // run it from the connection callback.
                            if (printer.device.isType(DevicePrinter.DeviceType.Ingenico) || !printer.device.connection.equals(DevicePrinter.ConnectionMode.WiFi_Ethernet.toString())) {
                                doAction(printer, finalAction, object, cashDrawer, nb);
                            } else {
                                printer.mConnect(new Runnable() {
                                    @Override
                                    public void run() {
                                        doAction(printer, finalAction, object, cashDrawer, nb);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception " + ex.getMessage());
                        }
                    }
                }).start();
            }
        }
    }
    /**
     * Does the work for one printer and one action on the thread execute started. Each case
     * catches its own exception, so a wrong object type or a failed print is logged and ends only
     * this printer's job. Codes not listed do nothing.
     */
    private void doAction(DevicePrinter printer, int action, Object object, boolean cashDrawer, int nb){
        switch (action){
            case PREPARE:
                try {
                    // Held on the service across both the rebuild and the print. Preparation
                    // prints therefore run one at a time across all printers, and the lists cannot
                    // be rebuilt for another note in between.
                    synchronized (this) {
                        generatePreparationConfiguration((Note) object, printer);
                        // The number of copies is parsed from the preference_nb_print_prepare
                        // string. A non-numeric value throws NumberFormatException, which the
                        // catch below logs, and nothing is printed.
                        new PrepareManager(ctx, printer).print(Integer.valueOf(LocalPreferenceManager.getInstance(ctx).getString("preference_nb_print_prepare", "1")), (Note) object, !cashDrawer);
                    }
                    // With the drawer flag set, this printer's drawer command follows the
                    // preparation print, outside the lock.
                    if (cashDrawer)
                        new TicketManager(ctx, printer).cashDrawer();
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case TICKET_PREPARE:
                try {
                    // Both flags come from the device type once. A device of both types prints the
                    // preparation first and then the ticket.
                    boolean prepareDevice = printer.device.isType(DevicePrinter.DeviceType.Prepare), ticketDevice = printer.device.isType(DevicePrinter.DeviceType.Ticket);

                    // An Ingenico Ticket device sends the note to the terminal here, and the
                    // ticket manager below is then skipped for it.
                    if (printer.device.isType(DevicePrinter.DeviceType.Ingenico) && printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                        ingenico.ticket((Note) object);
                    }

                    if (prepareDevice)
                        synchronized (this) {
                            generatePreparationConfiguration((Note) object, printer);
                            new PrepareManager(ctx, printer).print(Integer.valueOf(LocalPreferenceManager.getInstance(ctx).getString("preference_nb_print_prepare", "1")), (Note) object, !ticketDevice);
                        }
                    if (ticketDevice && !printer.device.isType(DevicePrinter.DeviceType.Ingenico)) {
                        new TicketManager(ctx, printer).print((Note) object, cashDrawer, nb);
                    }
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case CASH_DRAWER:
                try {
                    // Reached only through action CASH_DRAWER, which execute starts on every
                    // printer.
                    new TicketManager(ctx, printer).cashDrawer();
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case TICKET:
                try {
                    // The Ticket check matches execute, which launches TICKET only on Ticket-type
                    // printers.
                    if (printer.device.isType(DevicePrinter.DeviceType.Ingenico) && printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                        ingenico.ticket((Note) object);
                    } else {
                        new TicketManager(ctx, printer).print((Note) object, cashDrawer, nb);
                    }
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case CASH_FLOW_REPORT:
                try {
                    // This case and the ones below cast the object to the type their manager
                    // needs. The caller must pass the matching type for the action code, or the
                    // cast fails and is logged.
                    new CashFlowReportManager(ctx, printer).print((CashFlowReport) object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case CASH_FLOW_EDIT:
                try {
                    new CashFlowEditManager(ctx, printer).print((CashFlowEdit) object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case ASSET:
                try {
                    new AssetManager(ctx, printer).print((Note) object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case ADVANCE_PAYMENT:
                try {
                    new AdvancePaymentManager(ctx, printer).print((AdvancePayment) object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case ACCOUNT_BALANCE:
                try {
                    new AccountBalanceManager(ctx, printer).print((JSONObject)object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
            case ORDER:
                try {
                    new OrderManager(ctx, printer).print((JSONObject)object);
                }catch (Exception e){
                    Log.e(TAG, "Exception", e);
                }
                break;
        }
    }

    public void launchStateStock(final ArrayList<String[]> data) {
        // A single thread prints on every Ticket printer one after another, unlike statistic,
        // which starts one thread per printer. No connection step is made here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // There is no try block, so an exception from one printer ends this thread and the
                // printers after it in the list are not reached.
                for (final DevicePrinter printer : printers) {
                    if (printer.device.isType(DevicePrinter.DeviceType.Ticket))
                        new StateStockManager(ctx, printer).print(data, true);
                }
            }
        }).start();
    }

    public void launchFlashInfo(final EndOfPeriod endOfDay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final DevicePrinter printer : printers) {
                    // Ingenico-typed Ticket devices pass the report to the shared manager, and
                    // other Ticket printers print it through EndOfDayManager. The same lack of a
                    // try block as in launchStateStock applies.
                    if (printer.device.isType(DevicePrinter.DeviceType.Ingenico) && printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                        ingenico.print(endOfDay);
                    } else if (printer.device.isType(DevicePrinter.DeviceType.Ticket)) {
                        new EndOfDayManager(ctx, printer).print(endOfDay, true);
                    }
                }
            }
        }).start();
    }

    private void posCashDrawer() {
        // When its preference is on, this command is sent in addition to whichever built-in drawer
        // below matches the device.
        if(LocalPreferenceManager.getInstance(ctx).getBoolean("ingenico_ipos_enable", false))
            IngenicoIPOS.cashDrawer(ctx);
        // The device checks are tried in order and open at most one built-in drawer. On any other
        // hardware, only the preference-driven command above can fire.
        if (POSDevices.isPosLab()) {
            CashDrawer cashDrawer = new CashDrawer();
            cashDrawer.openCashDrawer();
        }else if(POSDevices.isFreeScalePos()){
            new CashBox();
        }else if(POSDevices.isNCRPos()){
            // Two drawer objects, built with 2 and then 1, are fired in that order.
            com.norsarel.platform.CashDrawer drawerOne = new com.norsarel.platform.CashDrawer(2);
            drawerOne.fire();
            drawerOne = new com.norsarel.platform.CashDrawer(1);
            drawerOne.fire();
        }else if(POSDevices.isSunmiT1()|| POSDevices.isSunmiT1Mini()){
            try {
                SunmiPOSService.getInstance().getWoyouService().openDrawer(null);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException "+e.getMessage());
            }
        }
    }

    private void destroy_2(){
        // Ingenico-typed entries are not disconnected one by one; the manager that holds them is
        // released below.
        for (DevicePrinter printer : printers) {
            if (!printer.device.isType(DevicePrinter.DeviceType.Ingenico)) {
                printer.disconnect();
            }
        }
        if (ingenico != null) {
            ingenico.releaseService();
            ingenico.stopPclService();
        }
        if (setupLooper != null) {
            setupLooper.quit();
        }
        if(POSDevices.isNCRPos()){
            Toast.makeText(ctx, "NCR_Printer disconnect", Toast.LENGTH_SHORT).show();
            // On that hardware, the printer object held by SplashActivity is disconnected as well.
            SplashActivity.NCRPRinter.getDevice().disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Printers, manager and setup thread are released before the platform's own teardown runs.
        destroy_2();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients reach the one service instance.
        return mBinder;
    }

}
