/*
 * Opens a new service (work session) for today. The constructor derives today's date and the next
 * service number from the last stored service, and may stop early with an alert or a request to
 * close the previous day. Otherwise it fills the labels and the cash-fund field, then shows itself
 * either directly or once a stock-loading dialog is validated. Confirming runs NewServiceTask,
 * which reads the field values on the UI thread and does the database and archive work in the
 * background. It then reports the outcome and passes the new service to the abstract onFinish. The
 * task reuses serviceDate and serviceNumber from the constructor.
 */
package com.evvador.dialogs;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.archives.ArchiveGenerator;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.MovementType;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Service;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.logs.UserPermission;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;
import com.evvador.utility.StockUtility;
import com.valnetix.Intern_Operation;
import com.valnetix.TracingDatabaseManager;
import com.valnetix._MainTracingManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Construction alone displays the dialog unless one of the early checks returns first, so callers
 * do not call show() themselves.
 */
public abstract class ServiceDialog extends MyDialog {

    public static final String TAG = "ServiceDialog";
    private EditText cashFlowEditText;
    private HomeActivity context;
    /**
     * Compared with equals against the last service's date, so both strings must use the same
     * Service.DEFAULT_DATE_PATTERN format.
     */
    private String serviceDate;
    /**
     * Starts at 1 and becomes last number + 1 only when today's last service is still open.
     */
    private int serviceNumber;

    protected ServiceDialog(final HomeActivity activity) {
        super(activity, View.inflate(activity, R.layout.service_dialog, null));
        setTitle(R.string.opening_service);

        this.context = activity;
        this.cashFlowEditText = getView().findViewById(R.id.cashFlow_editText);
        TextView id = getView().findViewById(R.id.textViewService);
        TextView date = getView().findViewById(R.id.textViewDate);
        LinearLayout cashFlowLayout = getView().findViewById(R.id.cashFlow_layout);
        TextView cashFlowCaisse = getView().findViewById(R.id.cashFlow_actual);

        serviceDate = Tools.millisecondsToString(Calendar.getInstance().getTimeInMillis(), Service.DEFAULT_DATE_PATTERN);
        serviceNumber = 1;
        Service lastService = AppSingleton.getInstance().database.serviceHelper.last(null);
        if (lastService != null) {
            // Same day: a closed day blocks any further service, otherwise numbering continues,
            // e.g. open service 2 today makes this one service 3.
            if (lastService.getDate().equals(serviceDate)) {
                if (lastService.isEndOfDay()) {
                    AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_closed_day), activity, null);
                    // Returning here leaves the dialog built but never shown.
                    return;
                } else {
                    serviceNumber = lastService.getNumber() + 1;
                }
            } else {
                // The previous day was left open, so the user is asked to close that service
                // instead and this dialog is not shown.
                if (!lastService.isEndOfDay()) {
                    activity.getServiceHandler().confirmCloseService(activity, lastService, true, null);
                    return;
                }
            }
        }
        id.setText(activity.getString(R.string.service) + " " + serviceNumber);
        date.setText(Tools.millisecondsToString(Calendar.getInstance().getTimeInMillis(), Tools.STRING_FULL_DATE_PATTERN).toUpperCase());
        cashFlowCaisse.setText(Tools.roundDecimals(activity, AppSingleton.getInstance().database.cashFundHelper.get(MovementConstant.CASH.getId())) + MyCurrency.getSymbol(activity));
        if (!CashFundHelper.isEnable(activity)) {
            cashFlowLayout.setVisibility(View.GONE);
        } else {
            // -99 means no usable daily amount. It is kept when the preference is not a number,
            // and any value at or below 0 falls through to prefilling the current fund.
            float rate = -99.0f;
            try {
                rate = Float.valueOf(LocalPreferenceManager.getInstance(activity).getString("preference_cashflow_daily", "-99"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException", e);
            }
            // A fixed daily amount is proposed only when carry-over is off and the amount is
            // positive, e.g. preference "150" with report off prefills "150.0".
            if (LocalPreferenceManager.getInstance(activity).getBoolean("preference_cashflow_report", false) == false && rate > 0) {
                this.cashFlowEditText.setText(String.valueOf(rate));
            } else {
                // The fund as a plain number: the label's text carries the currency symbol, which
                // Double.valueOf refuses.
                this.cashFlowEditText.setText(String.valueOf(AppSingleton.getInstance().database.cashFundHelper.get(MovementConstant.CASH.getId())));
            }
        }
        // With nobody logged in the field stays editable; only a logged user lacking
        // MANAGE_CASHFLOW gets it disabled.
        if (UserLogManager.getInstance().getLog() != null && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_CASHFLOW)) {
            cashFlowEditText.setEnabled(false);
        }

        setNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task per click, because an AsyncTask instance can only be executed once.
                new NewServiceTask().execute();
            }
        });

        setFullWidth();

        final ServiceDialog that = this;
        // With stock enabled and either a prompt at every service or no current stock model, this
        // dialog appears only from the stock dialog's onValid callback.
        if (StockUtility.isEnabled(activity) && (StockUtility.isAskEachService(activity) || !AppSingleton.getInstance().database.stockModelHelper.hasCurrent())) {
            LoadStockDialog loadDialog = new LoadStockDialog(activity) {
                @Override
                public void onValid() {
                    that.show();
                }
            };
        } else {
            show();
        }
    }

    /**
     * Result codes: 0 success, 1 service insert failed, 2 no service. onPostExecute reacts to 0
     * and 1, and any other code just closes the progress dialog.
     */
    private class NewServiceTask extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog progressDialog;
        Service newService;
        /**
         * Captured in onPreExecute because the EditText must only be read on the UI thread, not in
         * doInBackground.
         */
        String cashFlowText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss();
            progressDialog = new ProgressDialog(context, null);
            progressDialog.setTitle(context.getString(R.string.is_handling));
            progressDialog.show();

            // Built on the UI thread from the date and number computed by the constructor, with
            // the current time.
            newService = new Service(-99L, serviceDate, serviceNumber, Tools.now(), true, 0.0, -99.0, false);

            cashFlowText = cashFlowEditText.getText().toString();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            AppSingleton.getInstance().database.reset(context);
            if (newService == null) {
                return 2;
            }

            try {
                // With the cash fund disabled the target amount is 0.
                double cashFlowMinimumCash = 0;
                if (CashFundHelper.isEnable(context)) {
                    // Non-numeric text throws here, skipping both the regularisation and the
                    // opening amount; the service is still inserted below.
                    cashFlowMinimumCash = Double.valueOf(cashFlowText);
                }
                double diff = AppSingleton.getInstance().database.cashFundHelper.diff(context, MovementConstant.CASH.getId(), cashFlowMinimumCash);

                // A non-zero difference is recorded as a "REGUL_SERVICE" cash movement dated on
                // the service's day, attributed to the logged user or -1 when nobody is logged in.
                if (diff != 0) {
                    Movement regul = new Movement(Movement.ACTION_MOVEMENT, 1, MovementConstant.CASH, diff, Tools.now(), newService.getDate(), "REGUL_SERVICE", UserLogManager.getInstance().getLog() != null ? UserLogManager.getInstance().getLog().getId() : -1L);
                    regul.setType(MovementType.MOVEMENT_DEFAULT);
                    AppSingleton.getInstance().database.paymentHelper.insert(context, -99L, regul, true);
                }

                // Read after the regularisation insert, so the opening amount is taken once that
                // movement is recorded.
                newService.setCashFlowBegin(AppSingleton.getInstance().database.cashFundHelper.get(MovementConstant.CASH.getId()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException", e);
            }

            // Both checks are evaluated before the insert. Each non-null result produces its
            // period ticket only after the insert succeeds.
            String[] isFirstOfNewExercice = AppSingleton.getInstance().database.serviceHelper.isFirstOfNewExercice(newService);
            String isFirstOfMonth = AppSingleton.getInstance().database.serviceHelper.isFirstOfMonth(newService);
            if (AppSingleton.getInstance().database.serviceHelper.insert(newService) <= 0) {
                return 1; //KO
            }

            // Month ticket named "M-" plus the returned value, stored and archived with the flag
            // false.
            if (isFirstOfMonth != null) {
                ArrayList notes = AppSingleton.getInstance().database.totalPeriodHelper.get(true, isFirstOfMonth, null);

                TotalPeriod monthTicket = TotalPeriod.fromArray(notes, Calendar.getInstance(Locale.getDefault()), "M-" + isFirstOfMonth);
                monthTicket.setId(AppSingleton.getInstance().database.totalPeriodHelper.insert(monthTicket, false));

                new ArchiveGenerator(context, monthTicket, notes, false);
            }
            // Exercise ticket named "Y-" plus both returned parts joined by "_", stored and
            // archived with the flag true. Both blocks can run for the same service.
            if (isFirstOfNewExercice != null) {
                ArrayList notes = AppSingleton.getInstance().database.totalPeriodHelper.get(true, null, isFirstOfNewExercice);

                TotalPeriod monthTicket = TotalPeriod.fromArray(notes, Calendar.getInstance(Locale.getDefault()), "Y-" + isFirstOfNewExercice[0] + "_" + isFirstOfNewExercice[1]);
                monthTicket.setId(AppSingleton.getInstance().database.totalPeriodHelper.insert(monthTicket, true));

                new ArchiveGenerator(context, monthTicket, notes, true);
            }
            // The tracing entry records the service date as data_1 and its number as data_2.
            HashMap<String, String> details = new HashMap<>();
            details.put("data_1", newService.getDate());
            details.put("data_2", String.valueOf(newService.getNumber()));
            _MainTracingManager.getInstance(context).addCode(context, Intern_Operation.SERVICE_OPEN, TracingDatabaseManager.getJsonLine(context, Intern_Operation.SERVICE_OPEN, details).toString());
            return 0; //OK
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            // Only success reaches onFinish, with the service as inserted.
            if (result == 1) {
                AlertView.showError(R.string.error_retry, context);
            } else if (result == 0) {
                Toast.makeText(context, context.getString(R.string.service_opened), Toast.LENGTH_SHORT).show();
                onFinish(newService);
            }
        }
    }

    /**
     * Called on the UI thread after the service has been stored.
     */
    public abstract void onFinish(Service service);
}
