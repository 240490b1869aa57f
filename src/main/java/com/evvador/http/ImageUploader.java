package com.evvador.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.evvador.utility.AppSingleton;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Uploads a product picture (multipart, like the archives of _ArchiveSync) and gives back
 * {remote path, "data:image/png;base64,..."}: the path goes to the product form as "image", the
 * data URL is the product's local image (readers skip its 21-character prefix).
 */
public class ImageUploader {
    public static final String URL = "https://www.sync-service.example/api/upload_image.php";

    private Context context;

    public ImageUploader(Context context) {
        this.context = context;
    }

    /**
     * Null when the bitmap is missing or the server does not answer code 1 with the file.
     */
    public String[] uploadBmp(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("LOGIN", AppSingleton.getInstance().login)
                .addFormDataPart("image", "image.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))
                .build();
        JSONObject response = new MyHttpConnection(context).execute(MyHttpConnection.getClient(), URL, body, "POST");
        if (response == null || response.optInt("code") != 1 || response.optString("file").isEmpty())
            return null;
        return new String[]{response.optString("file"), "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)};
    }
}
