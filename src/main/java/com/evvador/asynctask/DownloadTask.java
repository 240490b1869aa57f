/*
 * Downloads a file from the URL passed to execute into /Download/update.apk on external storage,
 * then asks the system to open it as an Android package. onPreExecute takes a partial wake lock
 * and shows a progress dialog. doInBackground streams the file and publishes percentages.
 * onPostExecute or onCancelled then releases the lock and closes the dialog. The background result
 * is null on success and an error message otherwise.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = "DownloadTask";
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    private String folder;
    private String destination;

    private String text;

    /**
     * These paths are relative to the external storage root, which is prepended when the directory
     * and the file are opened.
     */
    public DownloadTask(Context context) {
        this.context = context;
        text = context.getString(R.string.is_downloading);
        folder = "/Download";
        destination = folder + "/update.apk";
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            File sd = new File(Environment.getExternalStorageDirectory() + folder);
            sd.mkdirs();

            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 is returned as a message, so onPostExecute shows an error
            // and does not try to install.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // The content length is -1 when the server sends none. In that case no progress is
            // published and the bar stays indeterminate.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            output = new FileOutputStream(Environment.getExternalStorageDirectory() + destination);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Reads in 4096-byte chunks until the end of the stream. Cancellation is checked
            // before each write and ends the loop with null.
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // total is a long, so total*100 does not overflow an int. For example, 2,000,000
                // of 4,000,000 bytes gives 50.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // An exception becomes its string form as the result, which onPostExecute logs.
            return e.toString();
        } finally {
            // Errors while closing are swallowed, so they do not replace the result already
            // returned from the try block.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // The partial wake lock keeps the CPU running while the screen may turn off. It must be
        // released in both onPostExecute and onCancelled.
        mWakeLock.acquire();
        mProgressDialog = new ProgressDialog(context, text);

        mProgressDialog.getProgressBar().setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first real percentage switches the bar from indeterminate to a 0 to 100 scale and
        // adds the percentage to the title.
        mProgressDialog.getProgressBar().setIndeterminate(false);
        mProgressDialog.getProgressBar().setMax(100);
        mProgressDialog.getProgressBar().setProgress(progress[0]);
        mProgressDialog.setTitle(text + " (" + progress[0] + "%)");
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result != null) {
            Log.e(TAG, result);
            AlertView.showError(R.string.error_retry, context);
        } else {
            // On success, the saved file is opened with the Android package MIME type so the
            // system installer handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///" + Environment.getExternalStorageDirectory() + destination), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
    }
}
