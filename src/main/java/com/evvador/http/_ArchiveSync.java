package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evvador.database.ArchiveHelper;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Parser;
import com.evvador.utility.AppSingleton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class _ArchiveSync {

    public static String TAG = _ArchiveSync.class.getSimpleName();

    private static String TYPE = "archives";

    public static void send(Context context, final MyHttpConnection connection){
        ArrayList<ArchiveHelper.ArchiveCursor> cursors = AppSingleton.getInstance().database.archiveHelper.getCursor(false);

        for (ArchiveHelper.ArchiveCursor cursor : cursors){
            try {
                JSONObject response = upload(new File(context.getFilesDir(), cursor.file));

                if (response != null && response.getInt("code") == 1) {

                    String file = response.getString("file");

                    ContentValues params = new ContentValues();
                    params.put(Synchronization.ACTION, Synchronization.ADD);
                    params.put(Synchronization.TYPE, TYPE);
                    params.put("LOGIN", AppSingleton.getInstance().login);
                    params.put("device", String.valueOf(LocalPreferenceManager.getInstance(context).getInteger("prefix", 1)));
                    params.put("id", cursor.idLine);
                    params.put("period", cursor.period);
                    params.put("date", cursor.date);
                    params.put("signature", cursor.signature);
                    params.put("file", file);

                    JSONObject jsonObject = connection.launchURLRequest("https://www.sync-service.example/api.php", params);

                    if (jsonObject != null) {
                        try {
                            if (jsonObject.getInt("code") == 1) {
                                AppSingleton.getInstance().database.archiveHelper.setSync(jsonObject.getInt("local_id"));
                            }
                        }catch(JSONException e){
                            AppSingleton.getInstance().database.logCatHelper.insert_E(TAG, e.getMessage());
                        }
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    private static JSONObject upload(File zipArchive) {
        FileInputStream fileinputstream ;
        try {
            fileinputstream = new FileInputStream(zipArchive);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
            return null;
        }
        URL url ;
        try {
            url = new URL(MyHttpConnection.redirect("https://www.sync-service.example/api/upload_archive.php"));
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException", e);
            closeQuietly(fileinputstream);
            return null;
        }

        HttpURLConnection conn ;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            closeQuietly(fileinputstream);
            return null;
        }

        final String POST_START = "--";
        final String BOUNDARY = "*****";

        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            conn.addRequestProperty("USER-KEY", AppSingleton.getInstance().login);
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("uploaded_file", zipArchive.getPath());
            DataOutputStream dataoutputstream = new DataOutputStream(conn.getOutputStream());


            dataoutputstream.writeBytes(POST_START + BOUNDARY + "\r\n");
            dataoutputstream.writeBytes("Content-Disposition: form-data; type=\"image/jpeg\";name=\"archive\";filename=\""+ zipArchive.getPath() +"\"" + "\r\n");
            dataoutputstream.writeBytes("\r\n");

            int maxBufferSize = 1024*1024;
            int bufferSize = Math.min(fileinputstream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileinputstream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataoutputstream.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileinputstream.available(), maxBufferSize);
                bytesRead = fileinputstream.read(buffer, 0, bufferSize);
            }

            dataoutputstream.writeBytes("\r\n");
            dataoutputstream.writeBytes(POST_START + BOUNDARY + POST_START + "\r\n");

            conn.getResponseCode();
            conn.getResponseMessage();
            InputStream is = conn.getInputStream();
            // retrieve the response from server
            String res =  Parser.convertStreamToString(is);//Pour lire une réponse simple, par ex: échec ou success

            JSONObject response = new JSONObject(res);

            is.close();
            dataoutputstream.flush();
            dataoutputstream.close();
            fileinputstream.close();

            return response;
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        } finally {
            closeQuietly(fileinputstream);
            conn.disconnect();
        }
        return null;

    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }
}
