/*
 * Creates, at construction, an empty .jpg file in the shared public Pictures directory, exposing
 * it as imageFile and its absolute path as mCurrentPhotoPath. Construction fails with IOException
 * when the file cannot be created.
 */
package com.evvador.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveImageUtility
{
    public static final String TAG = "SaveImageUtility";

    public String mCurrentPhotoPath;
    public File imageFile;

    public SaveImageUtility(Activity activity) throws IOException
    {
        createImageFile(activity);
    }

    private void createImageFile(Context context) throws IOException
    {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The result is not checked: the directory may already exist, and a real failure surfaces
        // as an IOException from createTempFile.
        storageDir.mkdirs();

        // createTempFile inserts a random part between prefix and suffix, so two files made in the
        // same second still get distinct names of the form JPEG_yyyyMMdd_HHmmss_<random>.jpg.
        imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = imageFile.getAbsolutePath();
    }
}
