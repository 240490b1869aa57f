/*
 * Copies a database file from a given path to the root of external storage under a chosen file
 * name, in the background. An optional progress dialog is shown during the copy, and a toast
 * confirms success. A failed copy only dismisses the dialog, with no message.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyDatabaseTask extends AsyncTask<Integer, Void, Boolean> {
    private Context ctx;
    private ProgressDialog progressDialog;
    private String dbPath;
    private String fileReturn;

    public CopyDatabaseTask(Context ctx, ProgressDialog progressDialog, String db_path, String file_return){
        this.ctx = ctx;
        this.progressDialog = progressDialog;
        this.dbPath = db_path;
        this.fileReturn = file_return;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.setTitle(ctx.getString(R.string.is_handling));
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        File sd = new File(Environment.getExternalStorageDirectory() + File.separator);

            sd.mkdirs();

            File data = new File(dbPath);
            File currentDB = new File(sd, fileReturn);

            FileChannel src;
            FileChannel dst = null;
        try {
            // The copy uses FileChannel.transferTo over the source's full size. If opening the
            // source fails, the IOException skips straight to returning false.
            src = new FileInputStream(data).getChannel();
            try {
                dst = new FileOutputStream(currentDB).getChannel();
                src.transferTo(0, src.size(), dst);
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }
        }catch (IOException e){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (aBoolean) {
            Toast.makeText(ctx, ctx.getString(R.string.copy_ok), Toast.LENGTH_SHORT).show();
        }
    }
}
