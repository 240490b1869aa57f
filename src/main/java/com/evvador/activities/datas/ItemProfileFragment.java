/*
 * Lists the stored user profiles and lets the user add, edit or delete them through a server
 * request. onCreateView returns a ProfileManagerView, which inflates the layout and fills the list
 * from profileHelper through LineAdapter. Adding, editing and deleting each build a ContentValues
 * request and pass it to Synchronization.operate with the shared handler. On a positive reply,
 * HandlerCallback starts SyncTask, which reloads profiles from the server into the database and
 * then rebuilds the list. The shared progressDialog is opened by each request and closed by the
 * handler or by SyncTask.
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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.logs.UserPermission;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment permettant la gestion des profiles
 */
public class ItemProfileFragment extends Fragment {
    private static final String TAG = "ItemProfileFragment";

    private ListView list;
    /**
     * Set in onCreateView and used by the adapter, the dialogs and every request, so none of these
     * can run before the view is created.
     */
    private Activity context;
    /**
     * The edit dialog most recently opened; the handler dismisses it once a save succeeds.
     */
    private EditProfileDialog dialog;
    private ArrayList<UserProfile> profiles;
    /**
     * All permissions, reloaded each time an edit dialog is built; their positions match the
     * dialog's list rows, which getProfile relies on.
     */
    private ArrayList<UserPermission> permissions;
    /**
     * Bound to the looper of the thread that constructs the fragment, so replies from
     * Synchronization.operate are handled there.
     */
    private final Handler handler = new Handler(new HandlerCallback());
    /**
     * Shared by all requests: edit and remove replace it, and the handler or SyncTask dismisses
     * it.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        return new ProfileManagerView(getActivity(), null);
    }

    /**
     * A null profile opens an empty form with every permission checked, which saves as a new
     * profile.
     */
    public void openDialog(){
        dialog = new EditProfileDialog(null);
        dialog.show();
    }

    /**
     * An invalid profile is dropped silently, with no progress dialog. An id above zero sends an
     * update for that id; otherwise an add is sent.
     */
    public void edit(UserProfile profile){
        if(!profile.isValid())
            return;
        final ContentValues cv = new ContentValues();
        cv.put(Synchronization.TYPE, _UserLogSync.PROFILES);
        if(profile.getId() > 0){
            progressDialog = ProgressDialog.show(context, null, getString(R.string.is_editing));
            cv.put(Synchronization.ACTION, Synchronization.UPDATE);
            cv.put("profile_id", String.valueOf(profile.getId()));
        }else{
            progressDialog = ProgressDialog.show(context, null, getString(R.string.adding_in_progress));
            cv.put(Synchronization.ACTION, Synchronization.ADD);
        }
        cv.put("profile_name", profile.getName());
        // The flag is sent as 1 or 0.
        cv.put("ask_password", (profile.isAskPassword() ? 1 : 0));

        // Permissions go as indexed keys; for example, ids 4 and 9 become profile_permission[0]=4
        // and profile_permission[1]=9.
        for(int i = 0; i < profile.getPermissions().size(); i++)
            cv.put("profile_permission" + "["+i+"]", String.valueOf(profile.getPermissions().get(i).id));
        Synchronization.operate(context, handler, cv);
    }

    /**
     * Always returns true; the actual outcome arrives later through the handler.
     */
    private boolean remove(UserProfile profile){
        final ContentValues cv = new ContentValues();
        cv.put(Synchronization.TYPE, _UserLogSync.PROFILES);
        progressDialog = ProgressDialog.show(context, null, getString(R.string.is_removing));
        cv.put(Synchronization.ACTION, Synchronization.DELETE);
        cv.put(Synchronization.ID, String.valueOf(profile.getId()));
        Synchronization.operate(context, handler, cv);
        return true;
    }

    /**
     * Méthode liée à la BD permettant de définir les données de la liste
     */
    private void setUpList() {
        // Reloads profiles and replaces the adapter, so list must already be assigned.
        profiles = AppSingleton.getInstance().database.profileHelper.get();
        list.setAdapter(new LineAdapter());
    }

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a Long, or the unboxing cast throws.
            long result = (long)msg.obj;
            switch(msg.what){
                // Success: close the edit dialog and resync, leaving the progress dialog for
                // SyncTask to close. Failure: the edit dialog stays open so the user can retry.
                case 3:
                    if(result > 0){
                        if(dialog != null)
                            dialog.dismiss();
                        new SyncTask().execute();
                    }else{
                        AlertView.showError(R.string.error_retry, context);
                        progressDialog.dismiss();
                    }
                    break;
                // Error reply: an EXISTS result gets the duplicate message, and any other result
                // gets the generic sync error. Other codes fall through and are ignored.
                case 49:
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    if(result == HandlerMessage.EXISTS) {
                        new MyAlertDialog(R.string.error, R.string.error_exist_product, context, null).show();
                    }else{
                        new MyAlertDialog(R.string.error, R.string.error_synchronize, context, null).show();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * getItem and getItemId return null and 0, so rows are identified only by their position in
     * profiles.
     */
    private class LineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position_, View convertView, ViewGroup parent) {
            final int position = position_;
            // Rows are recycled, so every listener and visibility is set again on each call and
            // never keeps a previous row's state.
            if (convertView == null)
                convertView = View.inflate(context, R.layout.adapter_profile_line, null);

            final CardView cardView = (CardView) convertView.findViewById(R.id.cv);
            TextView name = (TextView) convertView.findViewById(R.id.adapter_datas_title);
            TextView description = (TextView) convertView.findViewById(R.id.adapter_datas_subtitle);

            final ImageButton edit = (ImageButton) convertView.findViewById(R.id.editLog);
            final ImageButton delete = (ImageButton) convertView.findViewById(R.id.deleteLog);

            // Default profiles hide the edit and delete buttons. INVISIBLE keeps their layout
            // space, and the edit button may be absent from the layout, hence the null checks.
            if(profiles.get(position).isDefault()){
                delete.setVisibility(View.INVISIBLE);
                if(edit != null)
                    edit.setVisibility(View.INVISIBLE);
            }else{
                delete.setVisibility(View.VISIBLE);
                if(edit != null)
                    edit.setVisibility(View.VISIBLE);
            }

            name.setText(profiles.get(position).getName().toUpperCase(Locale.getDefault()));
            // Shows the permission count followed by the permissions label, both uppercased.
            description.setText((profiles.get(position).getPermissions().size() + " " + context.getString(R.string.permissions)).toUpperCase(Locale.getDefault()));


            if(edit != null)
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog = new EditProfileDialog(profiles.get(position));
                        dialog.show();
                    }
                });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs only after confirmation, and the Callable then calls remove.
                    AlertView.confirmAlert(R.string.ok, R.string.cancel, context.getString(R.string.removing),
                            getString(R.string.confirm_delete), context, new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    remove(profiles.get(position));
                                    return null;
                                }
                            }, null);
                }
            });

            // Only non-default cards open the editor. The listener is cleared otherwise, because a
            // recycled view may still carry one from a non-default row.
            if(!profiles.get(position).isDefault())
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog = new EditProfileDialog(profiles.get(position));
                        dialog.show();
                    }
                });
            else
                cardView.setOnClickListener(null);

            return convertView;
        }
    }

    /**
     * Holds the profile being edited, or null when a new one is being created.
     */
    public class EditProfileDialog extends MyDialog {
        public static final String TAG = "EditProfileDialog";
        private UserProfile profile;
        private ListView permissionsListView;
        private EditText profileName;
        private CheckBox askPasswordCheckBox;

        public EditProfileDialog(UserProfile profile){
            super(context, View.inflate(context, R.layout.dialog_edit_profile, null));
            this.profile = profile;
            permissionsListView = (ListView) getView().findViewById(R.id.listview_permissions);
            profileName = (EditText) getView().findViewById(R.id.profileName);
            askPasswordCheckBox = (CheckBox) getView().findViewById(R.id.askPasswordCheckBox);

            permissions = AppSingleton.getInstance().database.permissionHelper.get(null);
            permissionsListView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, permissions));

            // For an existing profile, the name, the password flag and the rows of the permissions
            // it already has are preset.
            if(profile != null){
                profileName.setText(profile.getName());
                askPasswordCheckBox.setChecked(profile.isAskPassword());

                for(int i = 0; i < permissions.size(); i++)
                    permissionsListView.setItemChecked(i, profile.hasPermission(permissions.get(i)));
            }else{
                for(int i = 0; i < permissions.size(); i++)
                    permissionsListView.setItemChecked(i, true);
            }

            setNegativeButton(R.string.back, null);
            setPositiveButton(R.string.valid, null);

            setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // This listener only calls edit; the dialog is closed by the handler's success branch,
            // so a failed save leaves the form filled.
            setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(getProfile());
                }
            });

            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


        private UserProfile getProfile(){
            // Builds a new profile from the form with id -1 so that edit sends an add; the id is
            // replaced below when an existing profile is edited, turning the request into an
            // update.
            final UserProfile p = new UserProfile(-1,profileName.getText().toString(),false,
                    askPasswordCheckBox.isChecked(), new ArrayList<UserPermission>());
            SparseBooleanArray checked = permissionsListView.getCheckedItemPositions();
            for(int i = 0; i < permissions.size(); i++){
                // checked.get returns false for positions never set, so those permissions are
                // skipped.
                if(checked.get(i))
                    p.getPermissions().add(permissions.get(i));
            }

            if(profile != null)
                p.setId(profile.getId());
            return p;
        }
    }

    /**
     * The fragment's root view; initialize assigns list before setUpList uses it.
     */
    private class ProfileManagerView extends LinearLayout {
        public static final String TAG = "ProfileManagerView";

        private ProfileManagerView(Activity context, AttributeSet attrs) {
            super(context, attrs);
            initialize();
        }

        private void initialize(){
            inflate(getContext(), R.layout.fragment_item_user, this);
            list = (ListView) findViewById(android.R.id.list);
            setUpList();
        }
    }

    private class SyncTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            try {
                // Fetches the profiles from the server and stores them in the database. A JSON
                // error is only logged, and the list is still rebuilt from whatever is stored.
                final JSONObject results = Synchronization.synchronizeType(context,
                        _UserLogSync.PROFILES,new MyHttpConnection(context), AppSingleton.getInstance().login,
                        "https://api.example/api.php");
                AppSingleton.getInstance().database.profileHelper.insert(results.getJSONArray(_UserLogSync.PROFILES));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after the fetch, closing the dialog left open by a
            // successful request before the list is refreshed.
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            setUpList();
        }
    }
}
