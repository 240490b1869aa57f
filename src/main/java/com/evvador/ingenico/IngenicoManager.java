/*
 * Connects the app to a card-payment terminal through the PCL service and prints receipts and
 * end-of-day reports on that terminal's printer. setDevice() activates a Bluetooth companion when
 * the device uses Bluetooth, then stops, restarts and binds the service. PclServiceConnection
 * fills the shared mPclService field, and every terminal or printer call checks that field first,
 * so nothing happens until setDevice() has run and the binding has connected. Transactions and
 * print jobs run in AsyncTasks. A transaction reports its result to the caller's callback or as a
 * toast. Print tasks build text for a 24-column printer, strip accents, open a printer handle,
 * send the text in blocks and close the handle.
 */
package com.evvador.ingenico;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.IngenicoTransactionInterface;
import com.evvador.datas.EndOfPeriod;
import com.evvador.datas.InfoNote;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Note;
import com.evvador.datas.NoteTaxe;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.PointOfSaleInfos;
import com.evvador.datas.PrintHistory;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.MyApplication;
import com.alnolix.pclservice.IPclService;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IngenicoManager {

    /**
     * Log tag shared by every log call in this class and its inner tasks.
     */
    public static String TAG = "IngenicoManager";
    /**
     * Passed unchanged to TransactionIn.setCurrencyCode for every transaction.
     */
    public static String EURO = "978";
    /**
     * Nom du package
     */
    public static String packageName;

    /**
     * Nom du fichier
     */
    public static String fileName = "pairing_addr.txt";

    /**
     * Helper built in the constructor from the package name and pairing file name. It activates
     * Bluetooth companions and lists paired and IP terminals.
     */
    public PclUtilities mPclUtil;

    /**
     * Service proxy set by onServiceConnected and cleared on unbind or disconnect. While it is
     * null, transactions, status checks and printing all return false or do nothing.
     */
    public IPclService mPclService = null;

    /**
     * True once bindService has accepted the request, which can be before mPclService is set. It
     * guards initService against binding twice and releaseService against unbinding when not
     * bound.
     */
    protected boolean mBound = false;

    private PclServiceConnection mServiceConnection;

    protected Context ctx;

    /**
     * Column count of the terminal printer. All centering, padding and line-splitting in the print
     * tasks measure against this width.
     */
    public static int STANDARD_WIDTH = 24;

    /**
     * Set only when startService returns a component and cleared only when stopService succeeds,
     * so start and stop run at most once per cycle.
     */
    private boolean mServiceStarted = false;

    /**
     * True while doInBackground is blocked in doTransaction. It is written on the AsyncTask worker
     * thread.
     */
    public boolean isHandlingTransaction = false;
    private MyPrinter device;

    private ProgressDialog progressDialog;

    /**
     * Records the package name in the static field and creates PclUtilities from it and the
     * pairing file name. The service is neither started nor bound here; that waits for
     * setDevice().
     */
    public IngenicoManager(Context ctx){
        Log.d(TAG, "IngenicoManager is called");
        this.ctx = ctx;

        packageName = this.ctx.getApplicationContext().getPackageName();
        mPclUtil = new PclUtilities(this.ctx, packageName, fileName);
    }

    /**
     * Switches to a new terminal. The companion is activated first. Unbinding and stopping reset
     * mBound and mServiceStarted, so the following start and bind are not skipped by their guards
     * and the service comes up fresh for this device.
     */
    public void setDevice(MyPrinter device){
        Log.d(TAG, "setDevice() is called");
        this.device = device;
        activePcl();

        releaseService();
        stopPclService();
        startPclService();
        initService();
    }

    /***************************************************************************************************/
    /***** INITIALISATION DES PROCEDURES                                                         *******/
    /***************************************************************************************************/

    // Initialisation du service
    private void startPclService() {
        // Skipped when a start already succeeded. The package and file names ride as extras so the
        // service uses the same pairing file as mPclUtil.
        if (!mServiceStarted) {
            Log.d(TAG, "startPclService() is called");
            Intent serviceIntent = new Intent(this.ctx, PclService.class);
            serviceIntent.putExtra("PACKAGE_NAME", packageName);
            serviceIntent.putExtra("FILE_NAME", fileName);
            ComponentName cn = this.ctx.getApplicationContext().startService(serviceIntent);
            // A null component means the service could not be started, so the flag stays false and
            // a later call will try again.
            if (cn != null)
                mServiceStarted = true;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, so binding also creates the service if it is not running.
     * mPclService is only available after the asynchronous onServiceConnected callback.
     */
    private void initService() {
        if (!mBound) {
            Log.d(TAG, "initService() is called");
            mServiceConnection = new PclServiceConnection();
            Intent intent = new Intent(this.ctx, PclService.class);
            intent.putExtra("PACKAGE_NAME", packageName);
            intent.putExtra("FILE_NAME", fileName);
            // The returned value only says the bind request was accepted; the connection itself
            // arrives later through PclServiceConnection.
            mBound = this.ctx.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does nothing when no device is set, or when the device's connection mode is anything other
     * than Bluetooth. Any exception during activation is turned into a short error toast instead
     * of being thrown.
     */
    private void activePcl(){
        if(device != null){
            try {
                Log.d(TAG, "activePcl() is called");
                Log.d(TAG, device.address);
                // Compares the stored connection string with the Bluetooth enum name. IP devices
                // therefore skip companion activation.
                if (device.connection.equals(DevicePrinter.ConnectionMode.Bluetooth.toString())) {
                    Log.d(TAG, "ActivateCompanion() is called");
                    int r = mPclUtil.ActivateCompanion(device.address);
                    Log.d(TAG, "ActivateCompanion() = "+r);
                }
            } catch (Exception e) {
                Toast.makeText(this.ctx, R.string.error_connecting_to_terminal, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public MyPrinter getDevice(){
        return device;
    }

    public void releaseService() {
        if (mBound) {
            Log.d(TAG, "releaseService() is called");
            // mPclService is cleared here because onServiceDisconnected is not called on unbind.
            this.ctx.getApplicationContext().unbindService(mServiceConnection);
            mPclService = null;
            mBound = false;
        }
    }



    /**
     * Receives the binding callbacks. It casts the binder to the service's local binder, which
     * assumes the service runs in this process.
     */
    private class PclServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected() is called");
            // Both callbacks update mPclService and mBound, the same fields releaseService()
            // resets on unbind.
            PclService.LocalBinder binder = (PclService.LocalBinder) service;
            mPclService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected() is called");
            mPclService = null;
            mBound = false;
        }
    }


    /**
     * Lance une Transaction du montant spécifié dans le terminal Ingenico
     * <br/>
     * Un nombre positif correspondra à un débit. Un nombre négatif correspondra à un crédit.
     * Le montant est spécifié en euros.
     * @param tranactionCaller
     * @param montant
     */
    public void transaction(IngenicoTransactionInterface tranactionCaller, Context context, double montant, int indexToRemove) {
        // A zero amount returns immediately. No dialog is shown and no callback fires.
        if(montant == 0){
            // on ne peut pas débiter/créditer zéro
            return;
        }

        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();
        // Converts euros to cents and drops the sign. For example, 12.345 gives 1234.5, which
        // rounds to 1235 and is sent as "1235". -4.5 gives "450".
        transIn.setAmount(String.valueOf(Math.abs(Math.round(montant * 100))));
        transIn.setCurrencyCode(EURO);
        // The sign chooses the operation: a positive amount sends "C" and a negative one sends
        // "D". onPostExecute maps "C" to the debit_ok message and "D" to credit_ok.
        transIn.setOperation(montant > 0 ? "C" : "D");
        transIn.setTermNum("58");
        transIn.setAuthorizationType("2");
        transIn.setCtrlCheque("2");
        transIn.setUserData1("");

        Log.i(TAG, "Amount:" + transIn.getAmount());
        Log.i(TAG, "Currency:" + transIn.getCurrencyCode());
        Log.i(TAG, "Operation:" + transIn.getOperation());
        Log.i(TAG, "TermNum:" + transIn.getTermNum());
        Log.i(TAG, "AuthoType:" + transIn.getAuthorizationType());
        Log.i(TAG, "CtrlCheque:" + transIn.getCtrlCheque());
        Log.i(TAG, "UserData:" + transIn.getUserData1());

        // afficher le loader
        progressDialog = new ProgressDialog(context, context.getString(R.string.transaction_in_process));
        // The dialog is stored in a field so that onPostExecute can dismiss it when the terminal
        // answers.
        progressDialog.withIcon(R.drawable.ic_pm_ingenico);
        progressDialog.show();

        // afficher enfin la transaction task
        transactionTask = new DoTransactionTask(tranactionCaller, transIn, transOut, indexToRemove);
        // Runs doTransaction off the UI thread, because the call blocks until the terminal
        // replies.
        transactionTask.execute();
    }

    private DoTransactionTask transactionTask;
    /**
     * Runs one terminal transaction. It carries the request and response structures plus the
     * caller and the index passed in by that caller.
     */
    private class DoTransactionTask extends AsyncTask<Void, Void, Boolean> {

        private IngenicoTransactionInterface activity;
        /**
         * Structure IN.
         */
        private TransactionIn transIn;
        /**
         * Structure OUT.
         */
        private TransactionOut transOut;

        /**
         * When zero or above, the transaction is reported as a refund. The value is handed back
         * unchanged to onTransactionDone.
         */
        private int indexToRemove;

        /**
         * Constructor
         */
        private DoTransactionTask(IngenicoTransactionInterface _activity, TransactionIn tIn, TransactionOut tOut, int iToRemove) {
            super();
            transIn = tIn;
            transOut = tOut;
            activity = _activity;
            indexToRemove = iToRemove;
        }

        /**
         * Returns false without contacting the terminal when the service is not connected.
         * Otherwise it returns doTransaction's result, which fills transOut.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            if (mPclService != null) {
                isHandlingTransaction = true;
                ret = mPclService.doTransaction(transIn, transOut);
                isHandlingTransaction = false;
            }

            Log.d(TAG, "doInBackground is called / ret = " +ret);

            return ret;
        }

        /**
         * Runs on the UI thread. Three outcomes are possible. A failed call toasts the connection
         * error. A completed call whose C3 error is not "0000" toasts transaction_ko. A "0000"
         * result calls the caller back and shows no toast.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            progressDialog.dismiss();

            String message = ctx.getString(R.string.error_connecting_to_terminal);

            if (result) {
                Log.d(TAG, "getC3Error = " +transOut.getC3Error());
                if (transOut.getC3Error().equals("0000")) {
                    // The success message is chosen only for logging: refund_ok when an index was
                    // given, otherwise it depends on the operation letter.
                    if(indexToRemove >= 0){
                        message = ctx.getString(R.string.refund_ok);
                    } else {
                        if (transIn.getOperation().equals("C")) {
                            message = ctx.getString(R.string.debit_ok);
                        } else if (transIn.getOperation().equals("D")) {
                            message = ctx.getString(R.string.credit_ok);
                        }

                    }

                    Log.d(TAG, "ok = "+message);
                    // Returning here skips the toast at the end, so on success the caller alone
                    // handles the user feedback.
                    activity.onTransactionDone(transIn, transOut, indexToRemove);
                    return;

                } else
                    message = ctx.getString(R.string.transaction_ko);
            }

            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the service for its status byte. True only when the call succeeds and the byte equals
     * 16; false while unbound.
     */
    public boolean isCompanionConnected() {
        if (mPclService != null) {
            byte[] mComPair = new byte[1];
            // 16 : companion appairé
            return (mPclService.serverStatus(mComPair) && mComPair[0] == 16);
        }
        return false;
    }

    /**
     * Copies the IP terminals into a fresh set, so the result is empty rather than null when
     * mPclUtil is missing.
     */
    public Set<PclUtilities.IpTerminal> getIPDevices(){
        Set<PclUtilities.IpTerminal> ipDevices = new HashSet<>();
        if (mPclUtil!=null) {
            ipDevices.addAll(mPclUtil.getIPTerminals());
        }

        Log.e(TAG, "getIPDevices "+ipDevices.size());

        return ipDevices;
    }

    /**
     * Unwraps each paired companion into its BluetoothDevice. A null or empty companion set yields
     * an empty set.
     */
    public Set<BluetoothDevice> getDevices() {
        Set<BluetoothDevice> myPairedDevices = new HashSet<>();
        if (mPclUtil!=null) {
            Set<PclUtilities.BluetoothCompanion> myDevs = mPclUtil.GetPairedCompanions();
            if (myDevs != null && myDevs.size() > 0) {
                for (PclUtilities.BluetoothCompanion dev : myDevs) {
                    myPairedDevices.add(dev.getBluetoothDevice());
                }
            }
        }
        return myPairedDevices;
    }

    // Arrêt du service
    public void stopPclService() {
        Log.d(TAG, "stopPclService() is called");
        // Stops the service only if this object started it. It uses the activity context, while
        // start and bind use the application context.
        if (mServiceStarted) {
            Intent serviceIntent = new Intent(ctx, PclService.class);
            if (ctx.stopService(serviceIntent))
                mServiceStarted = false;
        }
    }

    /**
     * Imprime du texte
     *
     * @param input
     *            Le texte
     * @param handle
     *            Le handle de l'imprimante
     * @return true si l'impression à réussi.
     */
    private boolean printText(String input, byte[] handle) {
        // Returns false without printing when the service is not connected. Pending service
        // messages are flushed before the text is sent.
        boolean result = false;
        if (mPclService != null) {
            mPclService.flushMessages();
            result = mPclService.printText(input, handle);
        }

        return result;
    }

    /**
     * Démarre l'impressions dans le handle spécifié.
     * @param handle handle de l'imprimante
     * @return true si le mode d'impression a pu être lancée.
     */
    private boolean openPrinter(byte[] handle) {
        return setPrinterActivation(true, handle);
    }

    /**
     * Stoppe l'impressions dans le handle spécifié.
     * @param handle handle de l'imprimante
     * @return true si le mode d'impression a pu être stoppée.
     */
    private boolean closePrinter(byte[] handle) {
        return setPrinterActivation(false, handle);
    }

    /**
     * Opens or closes the printer on the given one-byte handle, depending on the flag. Both
     * directions report false while the service is not connected.
     */
    private boolean setPrinterActivation(boolean activationValue, byte[] handle) {
        boolean result = false;
        if (mPclService != null) {
            if (activationValue) {
                result = mPclService.openPrinter(handle);
            } else
                result = mPclService.closePrinter(handle);
        }

        Log.e(TAG, "setPrinterActivation result = "+result);

        return result;
    }


    /**
     * Centre le texte, en remplissant à gauche des espaces.
     * @param input chaine de caractère
     * @return string
     */
    private String centerText(String input) {
        // Pads with (24 − length) / 2 spaces. For example, "ABC" gets 10 spaces. Text of 24
        // characters or more gets none.
        StringBuilder space = new StringBuilder();
        for (int i = 0; i < (STANDARD_WIDTH -input.length())/2; i++)
            space.append(" ");

        return stripAccents(space + input);
    }

    /**
     * Right-aligns text in 24 columns. For example, a 20-character string gets 4 leading spaces,
     * and a longer string gets none.
     */
    private String padLeft(String input) {
        StringBuilder space = new StringBuilder();
        for (int i = 0; i < (STANDARD_WIDTH -input.length()); i++)
            space.append(" ");

        return stripAccents(space + input);
    }

    private String stripAccents(String s) {
        // The euro sign and the 0x80 character become "E" before normalizing. Otherwise the ASCII
        // filter below would drop them entirely.
        String strEdited = s.replace("\u0080", "E").replace("\u20ac", "E");
        // NFD splits accented letters into a base letter plus combining marks. The next line then
        // removes the marks, so "Café" becomes "Cafe".
        strEdited = Normalizer.normalize(strEdited, Normalizer.Form.NFD);
        strEdited = strEdited.replaceAll("[^\\p{ASCII}]", "");
        return strEdited;
    }

    public void ticket(Note note){
        // Starts the receipt job in the background. The one-byte array is kept by the task, which
        // prints through its own handle.
        PrintTicketTask pTask = new PrintTicketTask(new byte[1], note);
        pTask.execute();
    }

    /**
     * Prints one note as a receipt. It updates the note's print counters and the print history,
     * then prints the header and lines in one block and the totals in a second block.
     */
    private class PrintTicketTask extends AsyncTask<String, Void, Boolean> {

        private byte[] mResult;
        private Note note;

        PrintTicketTask(byte[] result, Note _note) {
            super();
            note = _note;
            mResult = result;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.e(TAG, "doInBackground is called");
            // The handle filled by openPrinter must be the same one used by every printText and
            // closePrinter call in this job.
            byte[] handle = new byte[1];
            boolean ret = openPrinter(handle);
            PointOfSaleInfos infos = MyApplication.INFORMATIONS;
            StringBuilder pText = new StringBuilder();
            if (ret) {
                Log.e(TAG, "openPrinter successfull");

                // Only one of three counters is incremented. A note below CLOSED uses N. A closed
                // note with an invoice reference uses F, and a closed note without one uses T. The
                // new count is saved to the database before printing.
                int quantity = 0;
                if (note.getLevel() < Note.CLOSED) {
                    note.setNbPrintN(note.getNbPrintN() + 1);
                    quantity = note.getNbPrintN();

                    // on enregistre l'information dans la base de données
                    AppSingleton.getInstance().database.noteHelper.updateNbPrintN(ctx, note);
                } else {
                    if (note.getInvoiceReference() != null && !note.getInvoiceReference().isEmpty()) {
                        note.setNbPrintF(note.getNbPrintF() + 1);
                        quantity = note.getNbPrintF();

                        // on enregistre l'information dans la base de données
                        AppSingleton.getInstance().database.noteHelper.updateNbPrintF(note);
                    } else {
                        note.setNbPrintT(note.getNbPrintT() + 1);
                        quantity = note.getNbPrintT();

                        // on enregistre l'information dans la base de données
                        AppSingleton.getInstance().database.noteHelper.updateNbPrintT(note);
                    }
                }

                // A history row is written only when the count is positive. The same condition
                // adds the duplicata line to the header.
                if (quantity > 0) {
                    // on copie l'information dans print History
                    PrintHistory history = new PrintHistory(
                            -99L,
                            note.getId(),
                            note.getTicketReference(),
                            note.getIdentification(),
                            ServiceManager.getInstance().getCurrent().getDate(),
                            quantity,
                            note.getDetails().size(),
                            UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getFullName() : "",
                            note.getTypeDocument(),
                            Calendar.getInstance(Locale.getDefault()).getTime()
                    );
                    AppSingleton.getInstance().database.duplicataHelper.insert(history);
                }

                // nous imprimons le ticket.
                String society = note.getSociety();
                String address = note.getAddress();
                String cp = note.getPostalCode();
                String city = note.getCity();
                String country = note.getCountry();
                String siret = note.getSiret();

                // An empty SIRET is replaced by the no_siret text so the identification line is
                // never blank.
                if (siret.isEmpty())
                    siret = ctx.getString(R.string.no_siret);

                String tva = note.getTvaNumber();
                String naf = note.getNaf();


                pText.append('\n');
                // Only the company name is cut to the printer width. Address and city lines are
                // sent at full length.
                pText.append(Tools.cutString(society, STANDARD_WIDTH));
                pText.append('\n');
                pText.append(address);
                pText.append('\n');
                pText.append(cp + " " + city + ", " + country);
                pText.append('\n');

                // The phone line comes from the application-wide point-of-sale info, not from the
                // note.
                if (!infos.getPhones().isEmpty()) {
                    pText.append(infos.getPhones());
                    pText.append('\n');
                }

                pText.append(LocalPreferenceManager.getInstance(ctx).getString("identification_title", "") + " " + siret);
                pText.append('\n');
                pText.append(AppSingleton.getInstance().database.accountInformationHelper.getTvaField() + " " +tva);
                pText.append('\n');
                pText.append(LocalPreferenceManager.getInstance(ctx).getString("activity_title", "") + " " + naf);
                pText.append('\n');
                pText.append('\n');

                if (quantity > 0) {
                    pText.append(ctx.getString(R.string.duplicata) + " " + quantity);
                    pText.append('\n');
                }

                // Invoice and ticket references appear only above PAYABLE. A reversal note prints
                // the reversal mention; otherwise a positive reversal id prints "reverse on" with
                // that id.
                if (note.getLevel() > Note.PAYABLE) {
                    if (note.getInvoiceReference() != null && !note.getInvoiceReference().isEmpty()) {
                        pText.append(ctx.getString(R.string.invoice) + " " + note.getInvoiceReference());
                        pText.append('\n');
                    }
                    pText.append(ctx.getString(R.string.ticket) + " " + note.getTicketReference());
                    pText.append('\n');


                    if (note.isReverse()) {
                        pText.append(ctx.getString(R.string.reverse_invoice));
                        pText.append('\n');

                    } else if (!note.isReverse() && note.getReversalInvoiceId() > 0) {
                        pText.append(ctx.getString(R.string.reverse_on) + " " + note.getReversalInvoiceId());
                        pText.append('\n');
                    }
                }
                pText.append(ctx.getString(R.string.note) + " " + note.getNoteReference());
                pText.append('\n');
                // Notes that are not yet closed carry the end-of-note mention.
                if (note.getLevel() < Note.CLOSED) {
                    pText.append(ctx.getString(R.string.note_mention_end));
                    pText.append('\n');
                }

                pText.append(note.getTypeOperation() + " - " + note.getSaleMethod().getName());
                pText.append('\n');



                // afficher la date
                pText.append(stripAccents(note.formatDateText()));

                pText.append('\n');
                pText.append(ctx.getString(R.string.code_pos) + " : " + note.getCodeDevice());
                pText.append('\n');

                if (!note.getComment().isEmpty()) {
                    pText.append(note.getComment());
                    pText.append('\n');
                }

                // Info entries whose value is blank after trimming are skipped. The rest are
                // joined on one comma-separated line.
                ArrayList<String> infoNoteMessages = new ArrayList<>();
                for(InfoNote infoNote : note.getInfoNotes()){
                    if(!infoNote.getValue().trim().isEmpty()){
                        infoNoteMessages.add(stripAccents(infoNote.getName()) + " : " + stripAccents(infoNote.getValue()));
                    }
                }
                if(infoNoteMessages.size() > 0){
                    pText.append(stripAccents(Tools.implode(", ", infoNoteMessages)));
                    pText.append('\n');
                }

                // The line count appears only when no client is attached; when there is a client,
                // its text is printed instead.
                if (note.getLevel() > Note.PAYABLE && note.getClient() == null) {
                    pText.append(note.getDetails().size() + " " + ctx.getString(R.string.lines));
                    pText.append('\n');
                }

                if (note.getClient() != null) {
                    pText.append(stripAccents(note.getClient().toString()));
                    pText.append('\n');
                }


                pText.append('\n');

                // Each item is one row: quantity and name on the left, price right-aligned in 24
                // columns. A name that does not fit continues on a second row.
                for (OrderDetail od : note.getDetails()) {

                    Orderable orderable = od.getOrderable();
                    StringBuilder sb = new StringBuilder();
                    // The quantity is written in front of the name before the name is measured, so
                    // it counts toward the width.
                    String name = Tools.removeAccents(od.getQuantity() + "  " + orderable.getName());
                    // get prix sans devise
                    String prix;
                    if (od.isFree()) {
                        prix = ctx.getString(R.string.free);
                    } else {
                        // A free item shows the free label instead of an amount.
                        prix = Tools.roundDecimals(ctx, od.getTotalTTCInEuros(note.getPointValue(), true));
                    }

                    String restant = null;
                    // limiter a STANDARD_WIDTH

                    try {
                        // Leaves room for the price plus 2 spaces. For example, a 5-character
                        // price gives e = 17, so a 25-character name keeps 17 characters and its
                        // last 8 go to the next row.
                        int e = STANDARD_WIDTH - prix.length() - 2;
                        // When the name is shorter than e, or e is negative, substring throws. The
                        // catch then keeps the whole name and leaves restant null, so no second
                        // row is printed.
                        restant = name.substring(e);
                        name = name.subSequence(0, e).toString();

                    } catch (Exception ex) {
                        Log.e(TAG, "Exception " + ex.getMessage());
                    }

                    sb.append(name);

                    // Pads between name and price up to 24 columns. For example, 17 + 5 = 22 gives
                    // 2 spaces, while a line already 24 wide or wider gets none.
                    int t = name.length() + prix.length();

                    for (int y = t; y < STANDARD_WIDTH; y++) {
                        sb.append(" ");
                    }
                    sb.append(prix);
                    pText.append(sb.toString());
                    pText.append('\n');

                    if (restant != null && !restant.isEmpty()) {
                        pText.append(restant);
                        pText.append('\n');
                    }


                }
                // The header and item rows go out before the totals block is built.
                printText(pText.toString(), handle);

                StringBuilder totaux = new StringBuilder();


                totaux.append("-----");
                totaux.append('\n');

                totaux.append(ctx.getString(R.string.total) + " " + stripAccents(Tools.roundDecimals(ctx, note.totalTTC) + MyCurrency.getISO4217(ctx)));
                totaux.append('\n');

                // The HT total, payment lines and per-rate tax breakdown appear only once the note
                // is CLOSED or beyond. Earlier notes print only the TTC total.
                if (note.getLevel()>= Note.CLOSED) {
                    totaux.append(ctx.getString(R.string.total_ht) + " : " + stripAccents(Tools.roundDecimals(ctx, note.totalHT) + MyCurrency.getISO4217(ctx)));
                    totaux.append('\n');
                }


                totaux.append("-----");
                totaux.append('\n');



                if (note.getLevel()>= Note.CLOSED) {

                    if (!note.getPayments().isEmpty()) {
                        for (Movement nPayment : note.getPayments()) {
                            totaux.append(stripAccents(nPayment.getQuantity() + "   " + nPayment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, nPayment.getSum()) + nPayment.getnCurrency()));
                            totaux.append('\n');
                        }
                    }

                    if (!note.getTaxes().isEmpty()) {
                        totaux.append('\n');
                        for (NoteTaxe nTax : note.getTaxes()) {

                            totaux.append(nTax.getCode() + " " + stripAccents(nTax.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, nTax.getTotalTVA()) + MyCurrency.getISO4217(ctx)));
                            totaux.append('\n');
                            totaux.append(ctx.getString(R.string.ht) + " : " + Tools.roundDecimals(ctx, nTax.getTotalHT()) + MyCurrency.getISO4217(ctx));
                            totaux.append('\n');
                            totaux.append(ctx.getString(R.string.ttc) + " : " + Tools.roundDecimals(ctx, nTax.getTotalTTC()) + MyCurrency.getISO4217(ctx));
                            totaux.append('\n');

                            // A discount line is added for a rate only when its discount is
                            // non-zero.
                            if (nTax.getTotalDiscount() != 0){
                                totaux.append(ctx.getString(R.string.discount) + " : " + Tools.roundDecimals(ctx, nTax.getTotalDiscount()) + MyCurrency.getISO4217(ctx));
                                totaux.append('\n');
                            }
                        }
                    }
                }

                totaux.append("-----");
                totaux.append('\n');

                // The promotional message is read from preferences and printed only when it is
                // non-blank after trimming.
                String promo_msg = Tools.removeAccents(LocalPreferenceManager.getInstance(ctx).getString("print_promo_msg", "").trim());

                if (!promo_msg.isEmpty()) {
                    totaux.append(promo_msg);
                    totaux.append('\n');
                    totaux.append('\n');
                }

                // The operator's id and full name are printed only when the note carries a log.
                if (note != null && note.getLog() != null) {
                    totaux.append(ctx.getString(R.string.name_log) + " / " + note.getLog().getId());
                    totaux.append('\n');
                    totaux.append(note.getLog().getFullName());
                    totaux.append('\n');
                }

                // The restitution signature is computed by the note from the context and closes
                // the legal block.
                totaux.append(ctx.getString(R.string.signature_restitution) + " " + note.getRestitutionSignature(ctx));
                totaux.append('\n');

                totaux.append(note.getSoftwareVersion());
                totaux.append('\n');
                totaux.append('\n');
                totaux.append('\n');
                totaux.append('\n');
                // Several trailing blank lines follow the software version. The second block is
                // then sent and the printer is closed on the same handle.
                printText(totaux.toString(), handle);


                closePrinter(handle);

            }

            // Returns whether the printer opened. Failures of individual printText calls are not
            // reflected in this value.
            return ret;
        }

    }


    /**
     * Imprime la fin de journée
     */

    public void print(EndOfPeriod eod){
        // Starts the end-of-period report in the background.
        PrintEndOfDayTask pTask = new PrintEndOfDayTask(eod);
        pTask.execute();
    }

    /**
     * Prints an end-of-period report on the terminal printer. It sends many small blocks on one
     * handle between openPrinter and closePrinter.
     */
    class PrintEndOfDayTask extends AsyncTask<String, Void, Boolean> {

        private EndOfPeriod endOfDay;

        PrintEndOfDayTask(EndOfPeriod _endOfDay) {
            super();
            endOfDay = _endOfDay;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            byte[] handle = new byte[1];
            // Nothing is printed when the printer cannot be opened, for example while the service
            // is unbound.
            boolean ret = openPrinter(handle);
            StringBuilder pText = new StringBuilder();
            if (ret) {

                // Two preferences, both off by default, control detail. One prints each invoice
                // row under its service; the other adds each invoice's information lines under it.
                boolean infoOrder = LocalPreferenceManager.getInstance(ctx).getBoolean("eOdInfoOrder", false);
                boolean printInvoices = LocalPreferenceManager.getInstance(ctx).getBoolean("eOdPrintInvoices", false);

                // The denomination is cut to 24 columns before centering, so centerText never sees
                // a line wider than the printer.
                pText.append(centerText(Tools.cutString(endOfDay.denomination, STANDARD_WIDTH)));
                pText.append('\n');
                pText.append('\n');
                pText.append(centerText(stripAccents(ctx.getString(R.string.end_of_day))));
                pText.append('\n');
                pText.append(centerText(endOfDay.date));
                pText.append('\n');

                // The centered header is sent before the per-service sections.
                printText(pText.toString(), handle);
                // D'abord les services
                for(EndOfPeriod.Service service : endOfDay.services){

                    String serviceHeader = centerText(stripAccents(ctx.getString(R.string.service)) +" "+ service.number);
                    printText(serviceHeader+"\n", handle);

                    // Invoice rows use the same right-aligned name and price layout as receipt
                    // lines, but long names are not split.
                    if(printInvoices){
                        // les tickets
                        for(EndOfPeriod.Invoice invoice : service.invoices){

                            StringBuilder sbInvoice = new StringBuilder();
                            StringBuilder sb = new StringBuilder();
                            String invoiceText = invoice.name + " (" + invoice.hour + ")";
                            String prix = stripAccents(Tools.roundDecimals( ctx, invoice.totalTTC) + (endOfDay.MONEY_CHAR));
                            sb.append(invoiceText);

                            // For example, a 15-character label with a 7-character price gets 2
                            // spaces of padding.
                            int t = invoiceText.length() + prix.length();

                            for (int y = t; y < STANDARD_WIDTH; y++) {
                                sb.append(" ");
                            }
                            sb.append(prix);
                            sbInvoice.append(sb.toString());
                            sbInvoice.append('\n');


                            // Information lines are added only when both the preference is on and
                            // the invoice has entries.
                            if(infoOrder && !invoice.informations.isEmpty()) {
                                for (String interrogation : invoice.informations){
                                    sbInvoice.append(interrogation);
                                    sbInvoice.append('\n');
                                }
                            }

                            printText(sbInvoice.toString(), handle);
                        }
                    }

                    // Ensuite on imprime le total du service.
                    String totalServiceText = stripAccents(ctx.getString(R.string.total_service_ttc));
                    // Passes false to service.getAmount. The average line after it shows the
                    // invoice count and service.getAverage() with the money character.
                    String totalServicePrix = stripAccents(Tools.roundDecimals(ctx, service.getAmount(false)) + endOfDay.MONEY_CHAR);

                    String panierMoyen = stripAccents(service.size() + " " + ctx.getString(R.string.tickets) + "   " + ctx.getString(R.string.average_s) + " : " + service.getAverage()+endOfDay.MONEY_CHAR);

                    printText(totalServiceText+"\n"+totalServicePrix+"\n"+panierMoyen+"\n", handle);


                    // les paiements
                    for(Movement payment : service.payments){

                        // Each payment of the service prints its count and name on one line and
                        // its amount on the next.
                        String nbPaiementText = stripAccents(payment.getQuantity() + " " + payment.getPaymentMean().getName());
                        String totalPaiementPrix = stripAccents(Tools.roundDecimals(ctx, payment.getAmount()) + endOfDay.MONEY_CHAR);

                        printText(nbPaiementText+"\n"+totalPaiementPrix+"\n", handle);
                    }

                }

                // imprimer ensuite le total du jour.
                String totalJourText = stripAccents(endOfDay.getTotalDay());
                // The day total and day detail strings are built by EndOfPeriod and are only
                // accent-stripped here.
                String totalJourPrix = stripAccents(endOfDay.getDetailDay());

                printText("\n\n"+totalJourText+"\n"+totalJourPrix+"\n", handle);

                StringBuilder sb = new StringBuilder();
                sb.append('\n');
                StringBuilder sb2 = new StringBuilder();
                // The free-items line uses the same right-aligned layout: quantity and label on
                // the left, amount on the right within 24 columns.
                String free = endOfDay.frees.quantity + " " + ctx.getString(R.string.free);
                String prix = stripAccents(Tools.roundDecimals(ctx, endOfDay.frees.amount) + endOfDay.MONEY_CHAR);
                sb2.append(free);

                int t = free.length() + prix.length();

                for (int y = t; y < STANDARD_WIDTH; y++) {
                    sb2.append(" ");
                }
                sb2.append(prix);
                sb.append(sb2.toString());
                printText(sb.toString(),  handle);

                StringBuilder stats = new StringBuilder();

                // afficher les informations de commande
                String informations = AppSingleton.getInstance().database.noteHelper.getNoteInformationStatistic(ctx, endOfDay.date, true);

                // Order statistics for the report date are printed only when the query returns
                // text.
                if (!informations.isEmpty()) {
                    stats.append(informations);
                    stats.append('\n');
                }

                printText(stats.toString(),  handle);


                StringBuilder totaux = new StringBuilder();
                // Tax rates are listed only when a period total exists, and each rate only when
                // its TTC total is non-zero.
                if (endOfDay.totalPeriod != null) {
                    for (NoteTaxe taxe : endOfDay.totalPeriod.getTaxes()) {
                        if(taxe.getTotalTTC() != 0){
                            totaux.append(stripAccents(taxe.getTvaRate().getName() + " " + taxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, taxe.getTotalTVA()) + MyCurrency.getSymbol(ctx)));
                            totaux.append('\n');
                            totaux.append(stripAccents(ctx.getString(R.string.ht) + " = " + Tools.roundDecimals(ctx, taxe.getTotalHT()) + MyCurrency.getSymbol(ctx) + " / " + ctx.getString(R.string.ttc) + " = " + Tools.roundDecimals(ctx, taxe.getTotalTTC()) + MyCurrency.getSymbol(ctx)));
                            totaux.append('\n');
                            if (taxe.getTotalDiscount() != 0){
                                totaux.append(stripAccents(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, taxe.getTotalDiscount()) + MyCurrency.getSymbol(ctx)));
                                totaux.append('\n');
                            }
                        }
                    }
                }

                printText(totaux.toString(),  handle);

                StringBuilder pays = new StringBuilder();
                // Each day-level payment takes three lines: count and name, amount, then a blank
                // separator.
                for (Movement nPayment : endOfDay.payments) {
                    pays.append(stripAccents(nPayment.getQuantity() + " " + nPayment.getPaymentMean().getName()));
                    pays.append('\n');
                    pays.append(stripAccents(Tools.roundDecimals(ctx, nPayment.getAmount()) + endOfDay.MONEY_CHAR));
                    pays.append('\n');
                    pays.append('\n');
                }
                // Blank lines are appended after the payments before the last block is sent.
                pays.append('\n');
                pays.append('\n');
                pays.append('\n');
                pays.append('\n');
                pays.append('\n');
                pays.append('\n');

                printText(pays.toString(),  handle);
                // Closes the handle opened at the start of this task once every block has been
                // sent.
                closePrinter(handle);
            }
            // Reports only whether the printer opened, as in the receipt task.
            return ret;
        }
    }

}
