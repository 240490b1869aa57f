package com.draviren;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.valnetix._MainTracingManager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class RSASignatureManager {

    public static final String TAG = "RSASignatureManager";


    private static byte[] encrypt(String text, PrivateKey key) {
        byte[] reussi = null;
        text = text.replace(" ", "");
        Signature cipher;
        try {
            cipher = Signature.getInstance("MD5withRSA");
            cipher.initSign(key);
            cipher.update(text.getBytes());
            reussi = cipher.sign();

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            reussi = null;
        }
        return reussi;
    }

    public static boolean decrypt(Context context, String signed, String text) {
        boolean result;
        PublicKey key =  _MainTracingManager.getInstance(context).getPublicKey();
        text = text.replace(" ", "");
        Signature cipher;

        try {
            cipher = Signature.getInstance("MD5withRSA");
            cipher.initVerify(key);
            cipher.update(text.getBytes());
            result = cipher.verify(Base64.decode(signed,Base64.NO_WRAP));

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    static String _getSignature(Context context, String value_to_cipher) {
        String result;
        PrivateKey mPrivatKey = _MainTracingManager.getInstance(context).getPrivateKey();
        try {
            byte[] reussi = encrypt(value_to_cipher, mPrivatKey);
            result =  Base64.encodeToString(reussi, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            result = "";
        }
        return result;
    }

}
