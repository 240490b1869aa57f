/*
 * Signs and verifies text with MD5withRSA, using the key pair held by _MainTracingManager.
 * Signatures are passed around as Base64 with no line wrapping. Both sign and verify remove every
 * space before converting the text to bytes, so two texts that differ only in spaces give the same
 * signature.
 */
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


    /**
     * Returns null after logging if anything fails, such as a missing key or an unavailable
     * algorithm.
     */
    private static byte[] sign(String text, PrivateKey key) {
        byte[] signature = null;
        // Space removal must match the one in verify, or valid signatures would fail to verify.
        text = text.replace(" ", "");
        Signature signer;
        try {
            signer = Signature.getInstance("MD5withRSA");
            signer.initSign(key);
            signer.update(text.getBytes());
            signature = signer.sign();

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            signature = null;
        }
        return signature;
    }

    /**
     * Returns false on any exception, including malformed Base64 in signed or a missing public
     * key. Exceptions are not passed to the caller.
     */
    public static boolean verify(Context context, String signed, String text) {
        boolean result;
        PublicKey key =  _MainTracingManager.getInstance(context).getPublicKey();
        text = text.replace(" ", "");
        Signature verifier;

        try {
            verifier = Signature.getInstance("MD5withRSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes());
            result = verifier.verify(Base64.decode(signed,Base64.NO_WRAP));

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Package-private entry point used by RSASignatureGenerator. Any exception here, including one
     * from encoding a null result of sign, gives an empty string instead of a signature.
     */
    static String _getSignature(Context context, String value_to_cipher) {
        String result;
        PrivateKey privateKey = _MainTracingManager.getInstance(context).getPrivateKey();
        try {
            byte[] signature = sign(value_to_cipher, privateKey);
            result =  Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            result = "";
        }
        return result;
    }

}
