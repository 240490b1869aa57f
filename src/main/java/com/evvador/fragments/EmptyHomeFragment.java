/*
 * Builds the home screen's summary panels and decides which ones to show. onCreateView inflates
 * the layout and looks up every panel. It fills the update banner and the statistics at once.
 * Birthdays and stock alerts come from two AsyncTasks: each loads from the database in the
 * background, stores the result in a field and reads that field back in onPostExecute on the UI
 * thread. The subscription block is filled from the stored account information, and panels with
 * nothing to show are hidden.
 */
package com.evvador.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.WebViewActivity;
import com.evvador.asynctask.DownloadTask;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.StateStockDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.UserLogManager;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * EmptyHomeFragment
 * <p>
 * Empty view of home (statistics, birthdays, stock alerts, update and subscription information)
 */
public class EmptyHomeFragment extends Fragment {
    public static final String TAG = "EmptyHomeFragment";

    public SaleMethod saleMethod;

    private ViewGroup birthdayLayout;
    private ViewGroup stockLayout;
    private ViewGroup statisticLayout;
    private ViewGroup subscriptionLayout;
    private ViewGroup trialLayout;
    private ViewGroup updateLayout;
    private TextView birthdaysTextView;
    private TextView statisticTextView;
    private TextView licenceName;
    private Button button_subscription;
    private TextView expiredTextView;
    private LinearLayout listStockLayout;
    /**
     * Written by StockMinimumTask.doInBackground and read in its onPostExecute; the first element
     * of each entry is the name that gets listed.
     */
    private ArrayList<String[]> stockAlerts;
    /**
     * Written by BirthdayTask.doInBackground and read in its onPostExecute on the UI thread.
     */
    private ArrayList<Client> birthdays;
    private Context context;
    private TextView birthdaysIcon;
    private TextView updateLogoTextView;

    /**
     * Set by getUpdate and read when the update banner is clicked.
     */
    private String updateLink;
    /**
     * True means the link is fetched with DownloadTask; false means it is opened with an
     * ACTION_VIEW intent.
     */
    private boolean download;

    /**
     * Kept so the inflated view can be handed back by the next onCreateView of this instance.
     */
    private View root;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() is called");

        // A view kept from an earlier call is first detached from its old parent. A fresh view
        // then replaces it, and the old one is reused only when inflation throws InflateException,
        // so it must have no parent to be returned again.
        if (root != null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null)
                parent.removeView(root);
        }
        try {
            root = inflater.inflate(R.layout.empty_home_view, container, false);
        } catch (InflateException ignored) {
        /* keep the previously inflated view */
        }

        // Stored for the tasks and click listeners, which read this field instead of calling
        // getContext themselves.
        context = getContext();

        birthdaysTextView = (TextView) root.findViewById(R.id.birthdaysTextView);
        licenceName = (TextView) root.findViewById(R.id.licenceName);
        button_subscription = (Button) root.findViewById(R.id.button_subscription);
        expiredTextView = (TextView) root.findViewById(R.id.expiredTextView);
        birthdaysIcon = (TextView) root.findViewById(R.id.birthdaysIcon);
        birthdaysIcon.setTypeface(FontManager.getFontAwesome(getContext()));
        statisticTextView = (TextView) root.findViewById(R.id.statisticTextView);
        statisticLayout = (ViewGroup) root.findViewById(R.id.statisticLayout);
        birthdayLayout = (ViewGroup) root.findViewById(R.id.birthdayLayout);
        stockLayout = (ViewGroup) root.findViewById(R.id.stockLayout);
        subscriptionLayout = (ViewGroup) root.findViewById(R.id.subscriptionLayout);
        trialLayout = (ViewGroup) root.findViewById(R.id.trialLayout);
        listStockLayout = (LinearLayout) root.findViewById(R.id.listStockLayout);
        updateLayout = (ViewGroup) root.findViewById(R.id.updateLayout);
        updateLogoTextView = (TextView) root.findViewById(R.id.updateLogoTextView);
        updateLogoTextView.setTypeface(FontManager.getFontAwesome(getContext()));


        // Tapping the stock panel opens the full stock state dialog.
        stockLayout.setOnClickListener(v -> {
            StateStockDialog stateStockDialog = new StateStockDialog(getActivity(), true);
            stateStockDialog.display();
        });

        // getUpdate and launchStat run synchronously before the two tasks start; the tasks touch
        // their panels only in onPreExecute and onPostExecute.
        getUpdate();

        launchStat();

        new BirthdayTask().execute();
        new StockMinimumTask().execute();



        /***********************************************************************************************
         * Subscription view
         **************************************************************************************************/
        if (subscriptionLayout != null) {
            licenceName.setText(AppSingleton.getInstance().database.accountInformationHelper.getLicenceName());

            // The trial panel appears only when the offer type is 0.
            if (trialLayout != null) {
                trialLayout.setVisibility(View.GONE);
                if (AppSingleton.getInstance().database.accountInformationHelper.getTypeOffer() == 0) {
                    trialLayout.setVisibility(View.VISIBLE);

                    long day = Tools.getExpirationDays();
                    expiredTextView.setVisibility(View.GONE);
                    // Only 1 to 7 remaining days show the warning: 3 gives the formatted
                    // expiration_days text, while 0 or 8 keep it hidden.
                    if (day > 0 && day < 8) {
                        expiredTextView.setVisibility(View.VISIBLE);
                        expiredTextView.setText(String.format(context.getString(R.string.expiration_days), day));
                    }
                }
            }

            if (button_subscription != null) {
                // The button shows only when the handle_stripe resource flag is true and no direct
                // debit is stored.
                if (
                        context.getResources().getBoolean(R.bool.handle_stripe)
                                && AppSingleton.getInstance().database.accountInformationHelper.getDirectDebit().isEmpty()
                ) {
                    button_subscription.setVisibility(View.VISIBLE);
                    // The result comes back to the host activity, not this fragment, under request
                    // code 9869.
                    button_subscription.setOnClickListener(v -> {
                        Intent in = new Intent(context, WebViewActivity.class);
                        in.putExtra("URL", AppSingleton.getInstance().database.accountInformationHelper.getSubscriptionLink());
                        getActivity().startActivityForResult(in, 9869);
                    });
                } else {
                    button_subscription.setVisibility(View.GONE);
                }
            }
        }

        return root;
    }

    /**
     * Shows the update banner when a store path is saved and the installed version code is lower
     * than the saved one, e.g. installed 41 and available 42. Any exception, such as the package
     * not being found, is logged and leaves the banner hidden.
     */
    private void getUpdate() {
        updateLayout.setVisibility(View.GONE);
        try {

            // Reset on every call so a later check without an update does not keep an old link.
            updateLink = null;
            download = false;
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            // With nothing saved, these default to 0 and empty strings, so no update is offered.
            int availableVersionCode = LocalPreferenceManager.getInstance(getActivity()).getInteger("availableVersionCode", 0);
            String availableVersionPath = LocalPreferenceManager.getInstance(getActivity()).getString("availableVersionPath", "");
            String availableVersionPathNoPS = LocalPreferenceManager.getInstance(getActivity()).getString("availableVersionPathNoPS", "");

            if (!availableVersionPath.isEmpty() && pInfo.versionCode < availableVersionCode) {

                // When the Play Store package is installed, the store path is opened. Otherwise
                // the alternate path is downloaded directly.
                if (Tools.isApplicationInstalled(getActivity(), com.evvador.tools.Tools.PLAY_STORE_PACKAGE))
                    updateLink = availableVersionPath;
                else {
                    updateLink = availableVersionPathNoPS;
                    download = true;
                }
            }

            if (updateLink != null) {
                updateLayout.setVisibility(View.VISIBLE);
                updateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // download and updateLink are read from the fields at click time, so a
                        // later getUpdate call changes what this listener does.
                        if (download) {
                            new DownloadTask(getActivity()).execute(updateLink);
                        } else {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            myIntent.setData(Uri.parse(updateLink));
                            getActivity().startActivity(myIntent);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * Statistics need a current service, a logged user with MANAGE_STATISTICS and a non-empty result.
     * Otherwise the panel is hidden.
     */
    public void launchStat() {
        if (ServiceManager.getInstance().getCurrent() != null && statisticLayout != null
                && UserLogManager.getInstance().getLog() != null && UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_STATISTICS)) {
            // The text is computed for the current service's date, and an empty result hides the
            // panel.
            String stat = AppSingleton.getInstance().database.noteHelper.getNoteInformationStatistic(context, ServiceManager.getInstance().getCurrent().getDate(), true);
            if (stat.isEmpty()) {
                statisticLayout.setVisibility(View.GONE);
            } else {
                statisticLayout.setVisibility(View.VISIBLE);
                statisticTextView.setText(stat);
            }
        } else if (statisticLayout != null) {
            statisticLayout.setVisibility(View.GONE);
        }
    }

    /**
     * StockMinimumTask
     * <p>
     * load the current stock alerts and list the first ones
     */
    public class StockMinimumTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            stockAlerts = AppSingleton.getInstance().database.stockModelHelper.getCurrent(true);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer val) {
            // An empty result hides the panel, but it is not hidden before loading, so it keeps
            // its layout state until the task ends.
            if (!stockAlerts.isEmpty()) {
                stockLayout.setVisibility(View.VISIBLE);
                // Earlier rows are removed so that a rerun does not add them twice.
                listStockLayout.removeAllViews();
                int i = 0;
                for (String[] stock : stockAlerts) {
                    TextView name = new TextView(context);
                    name.setTypeface(null, Typeface.BOLD);

                    // At most five names are listed, and a sixth "..." row marks that more exist.
                    // With 7 alerts this adds 5 names plus "...", while exactly 5 adds only the
                    // names.
                    if (i < 5) {
                        name.setText(stock[0]);
                        listStockLayout.addView(name);
                    } else {
                        name.setText("...");
                        listStockLayout.addView(name);
                        break;
                    }

                    i++;
                }

            } else {
                stockLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * BirthdayTask
     * <p>
     * load the clients whose birthday is today and list their names
     */
    public class BirthdayTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden before loading so the panel appears only once today's clients are known.
            birthdayLayout.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            birthdays = AppSingleton.getInstance().database.clientHelper.getBirthdays(Calendar.getInstance());
            return 0;
        }

        @Override
        protected void onPostExecute(Integer val) {
            // With no birthday today, the panel stays hidden from onPreExecute.
            if (!birthdays.isEmpty()) {
                birthdayLayout.setVisibility(View.VISIBLE);
                ArrayList<String> names = new ArrayList<>();
                for (Client client : birthdays) {
                    names.add(client.toString());
                }
                // Names come from each client's toString, joined with ", ".
                birthdaysTextView.setText(Tools.implode(", ", names));
            }
        }
    }
}
