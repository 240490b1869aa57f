package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Requests of the app: form POSTs to the back office (JSON replies) and the JSON API of the
 * payment terminal, whose HTTPS certificate is self-signed.
 *
 * Setting: the Java system property "evvador.server" (SERVER_PROPERTY), for example
 * -Devvador.server=http://127.0.0.1:8080 or System.setProperty("evvador.server", ...), replaces
 * the scheme, host and port of every URL this class is given (the path and query stay), so the
 * requests reach the stand-ins of stubs/ on this machine. Unset, each request goes where the code
 * says.
 */
public class MyHttpConnection {
    public static final String TAG = "MyHttpConnection";
    public static final String SERVER_PROPERTY = "evvador.server";

    private static OkHttpClient client, unsafeClient;

    public MyHttpConnection(Context context) {
    }

    /**
     * The URL that a request for url really goes to (see SERVER_PROPERTY).
     */
    public static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? url : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
    }

    /**
     * The external service that gives the barcode of a "LENI:id" product.
     */
    public static String getLeniUrl(String externalID) {
        return "https://www.leni.example/leni/barcode.php?id=" + Uri.encode(externalID);
    }

    /**
     * POSTs the form and returns the JSON object of the reply, or null on any failure.
     */
    public JSONObject launchURLRequest(String url, ContentValues values) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : values.valueSet())
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        return execute(getClient(), url, form.build(), "POST");
    }

    /**
     * Sends body (or an empty body, except for GET) with the given method, trusting any
     * certificate and host name: the payment terminal's HTTPS is self-signed. Null on failure.
     */
    public JSONObject launchURLRequestUNSAFE(String url, RequestBody body, String method) {
        if (body == null && !"GET".equals(method))
            body = RequestBody.create(null, new byte[0]);
        try {
            return execute(getUnsafeClient(), url, body, method);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return null;
        }
    }

    JSONObject execute(OkHttpClient httpClient, String url, RequestBody body, String method) {
        try {
            Request request = new Request.Builder().url(redirect(url)).method(method, body).build();
            Response response = httpClient.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    Log.e(TAG, url + " answered " + response.code());
                    return null;
                }
                return new JSONObject(response.body().string());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception " + url, e);
            return null;
        }
    }

    static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient();
        return client;
    }

    private static synchronized OkHttpClient getUnsafeClient() throws Exception {
        if (unsafeClient == null) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            unsafeClient = getClient().newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .build();
        }
        return unsafeClient;
    }
}
