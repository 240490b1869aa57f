/*
 * Uploads the product bitmap of an EditProductActivity and then lets the activity finish
 * validation. The task reads and writes the activity's progressDialog, myBitmap and IMG_PATH
 * fields directly.
 */
package com.evvador.asynctask;

import android.os.AsyncTask;

import com.evvador.R;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.dialogs.AlertView;
import com.evvador.http.ImageUploader;

public class UploadProdImgTask extends AsyncTask<Integer, Void, Integer> {

    EditProductActivity activity;

    public UploadProdImgTask(EditProductActivity context){
        activity = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog belongs to the activity; this task shows it here and dismisses it in
        // onPostExecute.
        activity.progressDialog.setTitle(activity.getString(R.string.is_uploading));
        activity.progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Integer... number) {
        ImageUploader uploader = new ImageUploader(activity);

        // IMG_PATH is set on the background thread, and null means the upload gave no path.
        activity.IMG_PATH = uploader.uploadBmp(activity.myBitmap);

        return (activity.IMG_PATH != null) ? 1 : 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        activity.progressDialog.dismiss();

        // validate runs only after an upload that returned a path, so IMG_PATH is non-null there.
        if(result == 1){
            activity.validate();
        } else {
            AlertView.showError(R.string.error_upload_image, activity);
        }
    }
}
