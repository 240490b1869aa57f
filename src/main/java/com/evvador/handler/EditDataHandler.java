package com.evvador.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;

import org.json.JSONObject;

/**
 * Turns the messages that Synchronization sends to a back-office screen into callbacks:
 * 2 synchronized, 50 synchronize error, 3 added (or updated), 4 deleted, 47 and 49 add error,
 * 11 progress text (a string resource id).
 * A failed request with no reply (47 without a reply) is handled here, closing the progress dialog
 * and showing the synchronize error, unless the screen asks for it with acceptNoReply: then
 * onAddError gets null.
 */
public abstract class EditDataHandler implements Handler.Callback {

    private final Context context;
    private final ProgressDialog progressDialog;
    private final boolean acceptNoReply;

    public EditDataHandler(Context context, ProgressDialog progressDialog) {
        this(context, progressDialog, false);
    }

    public EditDataHandler(Context context, ProgressDialog progressDialog, boolean acceptNoReply) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.acceptNoReply = acceptNoReply;
    }

    public abstract void onSynchronized(JSONObject response);

    public abstract void onSynchronizeError(JSONObject response);

    public abstract void onAdded(JSONObject response);

    public abstract void onAddError(JSONObject response);

    public abstract void onDeleted(JSONObject response);

    public abstract void onShowMessage(int resId);

    @Override
    public boolean handleMessage(Message msg) {
        JSONObject response = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : null;
        switch (msg.what) {
            case 2:
                onSynchronized(response);
                break;
            case 50:
                onSynchronizeError(response);
                break;
            case 3:
                onAdded(response);
                break;
            case 4:
                onDeleted(response);
                break;
            case 47:
            case 49:
                if (response == null && !acceptNoReply) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertView.showError(R.string.error_synchronize, context);
                } else {
                    onAddError(response);
                }
                break;
            case 11:
                onShowMessage((Integer) msg.obj);
                break;
            default:
                return false;
        }
        return true;
    }
}
