/*
 * Turns a picked bitmap into a 512 by 512 product image on a background thread. It first scales
 * the image so the shorter side is 512, then crops the centre. The result is written to the
 * activity's myBitmap field and shown in its imageView, and the activity's progress dialog stays
 * visible while this runs.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.evvador.R;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.dialogs.AlertView;

public class ConvertProdBmpTask extends AsyncTask<Integer, Void, Integer> {
    public static final String TAG = "ConvertProdBmpTask";
    Context ctx;
    EditProductActivity activity;
    Bitmap bitmap;
    int MAX_SIZE = 512;

    public ConvertProdBmpTask(Bitmap bitmap, EditProductActivity activity){
        this.bitmap = bitmap;
        this.activity = activity;
        this.ctx = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressDialog.setTitle(ctx.getString(R.string.is_handling));
        activity.progressDialog.show();
        // The old image is cleared first, so a failed conversion leaves myBitmap null rather than
        // holding the previous image.
        activity.myBitmap = null;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        try {
            int newWidth, newHeight;
            // Example: 1024x768 is landscape, so the height becomes 512 and the width becomes
            // 1024*512/768 = 682 after integer division.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                newWidth = MAX_SIZE;
                newHeight = bitmap.getHeight() * MAX_SIZE / bitmap.getWidth();
            } else {
                newHeight = MAX_SIZE;
                newWidth = bitmap.getWidth() * MAX_SIZE / bitmap.getHeight();
            }
            Log.d(TAG, "newWidth = " + newWidth);
            Log.d(TAG, "newHeight = " + newHeight);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            int x = 0, y = 0;

            // Only the longer side can exceed 512, and the offset centres the crop along it. For
            // the 682x512 example, x = (682-512)/2 = 85; a square image gets offset 0.
            if (scaledBitmap.getWidth() == MAX_SIZE) {
                y = (Math.max(scaledBitmap.getWidth(), scaledBitmap.getHeight()) - MAX_SIZE) / 2;
            } else {
                x = (Math.max(scaledBitmap.getWidth(), scaledBitmap.getHeight()) - MAX_SIZE) / 2;
            }

            Log.d(TAG, "x = " + x);
            Log.d(TAG, "y = " + y);

            activity.myBitmap = Bitmap.createBitmap(scaledBitmap, x, y, MAX_SIZE, MAX_SIZE);

            // 1 means success and 0 means failure; onPostExecute uses this to choose between
            // showing the image and showing an error.
            return 1;
        }catch (Exception e){
            Log.e(TAG, "Exception " +e.getMessage());
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (integer == 1) {
            activity.imageView.setImageBitmap(activity.myBitmap);
        }else{
            AlertView.showError(R.string.error_retry, ctx);
        }
        activity.progressDialog.dismiss();
        super.onPostExecute(integer);
    }
}
