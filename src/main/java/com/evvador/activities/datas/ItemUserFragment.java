/*
 * Shows the stored users in a list and lets the user add, edit or delete them through the server.
 * A dialog collects the fields, and edit() or remove() send an add, update or delete request
 * through Synchronization.operate. The result comes back to this fragment's handler. On success,
 * SyncTask downloads the user list again, stores it in the local database and rebuilds the list
 * from there. The progress dialog and the open edit dialog are shared fields: each request sets
 * the progress dialog, and the handler and SyncTask close it.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserProfile;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.HandlerMessage;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._UserLogSync;
import com.evvador.utility.AppSingleton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemUserFragment extends Fragment {
    /**
     * Built at field initialisation, so it is bound to the looper of the thread that creates the
     * fragment. It receives the replies to every request sent by edit() and remove().
     */
    public final Handler handler = new Handler(new HandlerCallback());
    private static final String TAG = "ItemUserFragment";
    private Activity context;
    private ListView list;
    /**
     * Snapshot of the local user table. setUpList() replaces it, and LogAdapter reads it by
     * position.
     */
    private ArrayList<UserLog> logs;
    /**
     * Kept so a successful save can close the dialog that started it.
     */
    private EditUserDialog dialog;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before the view is built, because UserManagerView, LogAdapter and the
        // dialogs all use context.
        context = getActivity();
        return new UserManagerView(context, null);
    }

    private void setUpList() {

        // Reloads from the database and installs a new adapter, so the list always mirrors the
        // stored rows after a sync.
        logs = AppSingleton.getInstance().database.logHelper.get();
        list.setAdapter(new LogAdapter());
    }

    public void openDialog() {
        // A null user puts the dialog in add mode, with empty fields and no id.
        dialog = new EditUserDialog(null);
        dialog.show();
    }

    private boolean remove(UserLog log) {
        ContentValues c = new ContentValues();
        c.put(Synchronization.TYPE, _UserLogSync.LOGS);

        // Shown before the request is sent; the handler dismisses it when the reply arrives.
        progressDialog = ProgressDialog.show(context, null, getString(R.string.is_removing));

        c.put(Synchronization.ACTION, Synchronization.DELETE);
        c.put(Synchronization.ID, String.valueOf(log.getId()));

        Synchronization.operate(context, handler, c);

        return true;
    }

    private boolean edit(UserLog log) {
        ContentValues c = new ContentValues();
        c.put(Synchronization.TYPE, _UserLogSync.LOGS);

        // New users built by getLog carry id -99, so they are sent as ADD. An existing user with
        // id 12 is sent as UPDATE with ID "12".
        if (log.getId() > 0) {
            progressDialog = ProgressDialog.show(context, null, getString(R.string.is_editing));

            c.put(Synchronization.ACTION, Synchronization.UPDATE);
            c.put(Synchronization.ID, String.valueOf(log.getId()));
        } else {
            progressDialog = ProgressDialog.show(context, null, getString(R.string.adding_in_progress));
            c.put(Synchronization.ACTION, Synchronization.ADD);
        }

        c.put("lastname", log.getLastName());
        c.put("firstname", log.getFirstname());

        c.put("password", log.getPassword());
        c.put("reference", log.getReference());
        // Only the profile id is sent, converted to a string like the other fields.
        c.put("profile", String.valueOf(log.getProfile().getId()));

        Synchronization.operate(context, handler, c);
        return true;
    }

    private class UserManagerView extends LinearLayout {

        public static final String TAG = "UserManagerView";

        UserManagerView(Activity context, AttributeSet attrs) {
            super(context, attrs);
            initialize();
        }

        private void initialize() {
            // Inflates the layout into this view, then fills the list at once, so the list field
            // is ready before setUpList uses it.
            inflate(getContext(), R.layout.fragment_item_user, this);
            list = (ListView) findViewById(android.R.id.list);
            setUpList();
        }
    }

    private class HandlerCallback implements Handler.Callback{

        @Override
        public boolean handleMessage(Message message) {
            // Both handled cases expect message.obj to be a Long result code or id.
            long id = (long) message.obj;
            switch(message.what){
                // synchronization error
                case 49:
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                    // The code in obj picks the alert: duplicate user, incorrect user, or a
                    // generic sync error.
                    if(id == HandlerMessage.EXISTS){
                        new MyAlertDialog(R.string.error, R.string.error_exist_user, context, null).show();
                    }else if(id == HandlerMessage.INCORRECT){
                        new MyAlertDialog(R.string.error, R.string.error_incorrect_user, context, null).show();
                    }else{
                        new MyAlertDialog(R.string.error, R.string.error_synchronize, context, null).show();
                    }
                    break;
                // log added or updated
                case 3:
                    // A positive id means the server accepted the change. The progress dialog
                    // stays up until SyncTask finishes and closes it.
                    if (id > 0) {
                        if (dialog != null) dialog.dismiss();
                        SyncTask syncTask = new SyncTask();
                        syncTask.execute();
                    } else {
                        AlertView.showError(R.string.error_retry, context);
                        progressDialog.dismiss();
                    }
                    break;
            }
            return true;
        }
    }

    public class EditUserDialog extends MyDialog {

        public static final String TAG = "EditUserDialog";
        private UserLog user;
        private EditText userLastName;
        private EditText userFirstName;
        private EditText userPassword;
        private EditText inputReference;
        private Spinner userProfile;
        private ArrayList<UserProfile> profiles;

        /**
         * The same dialog serves add (user null) and edit (user given).
         */
        public EditUserDialog(final UserLog user) {
            super(context, View.inflate(context, R.layout.dialog_edit_user,
                    null));

            this.user = user;

            userLastName = (EditText) getView().findViewById(R.id.userLastName);
            inputReference = (EditText) getView().findViewById(R.id.input_reference);
            userFirstName = (EditText) getView().findViewById(
                    R.id.userFirstName);
            userPassword = (EditText) getView().findViewById(R.id.userPassword);
            userProfile = (Spinner) getView().findViewById(R.id.userProfile);
            // The spinner shows the stored profiles in list order, so its selected position
            // indexes profiles directly.
            profiles = AppSingleton.getInstance().database.profileHelper.get();
            userProfile.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, profiles));

            setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is not dismissed here. It stays open so the user can correct
                    // input if the server rejects it, and closes only on success.
                    edit(getLog());
                }
            });

            setNegativeListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });

            if (user != null) {
                userLastName.setText(user.getLastName());
                userFirstName.setText(user.getFirstname());
                inputReference.setText(user.getReference());
                userPassword.setText(user.getPassword());
                // Selects the entry whose id matches the user's profile. The loop does not stop,
                // so the last match wins.
                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.get(i).getId() == user.getProfile().getId()) {
                        userProfile.setSelection(i);
                    }
                }
                // The profile of a default user cannot be changed.
                if (user.isDefault()) userProfile.setEnabled(false);
            }

            get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        public UserLog getLog() {
            // Starts with id -99 so a new user is sent as an add. For an edit, the existing id
            // replaces it so the request becomes an update.
            UserLog log = new UserLog(-99L, userFirstName.getText().toString(), userLastName.getText().toString(), userPassword.getText().toString(), inputReference.getText().toString(), false, profiles.get(userProfile.getSelectedItemPosition()));
            if (user != null) log.setId(user.getId());
            return log;
        }
    }

    private class SyncTask extends
            AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                // Downloads the full user list and stores it locally. A JSONException is only
                // logged, so the task still completes.
                JSONArray array = Synchronization.synchronizeType(context, _UserLogSync.LOGS, new MyHttpConnection(context), AppSingleton.getInstance().login, "https://pos-backend.example/api.php").getJSONArray(_UserLogSync.LOGS);
                AppSingleton.getInstance().database.logHelper.insert(array);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }

            // The result value is not read; onPostExecute runs the same way either way.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            // Runs on the UI thread. It closes the progress dialog left open by the handler and
            // rebuilds the list from the refreshed database.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            setUpList();
        }
    }

    private class LogAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View v, ViewGroup viewGroup) {
            // Reuses the recycled row view when there is one; every field and listener is reset
            // below, so stale state from an earlier row is overwritten.
            if (v == null) {
                v = View.inflate(context, R.layout.adapter_log_line, null);
            }
            final UserLog current = logs.get(position);

            CardView cv = (CardView) v.findViewById(R.id.cv);
            TextView titlesTextView = (TextView) v
                    .findViewById(R.id.adapter_datas_title);
            TextView subtitlesTextView = (TextView) v
                    .findViewById(R.id.adapter_datas_subtitle);
            ImageButton buttonEdit = (ImageButton) v.findViewById(R.id.editLog);
            ImageButton buttonDelete = (ImageButton) v
                    .findViewById(R.id.deleteLog);

            // Shows first and last name upper-cased in the default locale, for example "ANN LEE".
            titlesTextView.setText(current.getFirstname().toUpperCase(Locale.getDefault()) + " " + current.getLastName().toUpperCase(Locale.getDefault()));
            subtitlesTextView.setText(current.getProfile().getName().toUpperCase(Locale.getDefault()));

            // The row layout may lack an edit button; tapping the card opens the same edit dialog
            // either way.
            if(buttonEdit != null){
                buttonEdit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog = new EditUserDialog(current);
                        dialog.show();
                    }
                });
            }

            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog = new EditUserDialog(current);
                    dialog.show();
                }
            });

            // Default users cannot be deleted. INVISIBLE keeps the button's space, and visibility
            // is set in both branches because rows are recycled.
            if (current.isDefault()) {
                buttonDelete.setVisibility(View.INVISIBLE);
            } else {
                buttonDelete.setVisibility(View.VISIBLE);
            }

            buttonDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Deletion happens only after the user confirms.
                    AlertView.confirmAlert(R.string.ok, R.string.cancel, getString(R.string.removing), getString(R.string.confirm_delete), context, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            remove(current);
                            return null;
                        }
                    }, null);
                }
            });

            return v;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        /**
         * Rows are read straight from logs in getView, so getItem and getItemId return fixed
         * values.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }
}
