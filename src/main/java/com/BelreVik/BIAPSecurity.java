/*
 * Decodes the Base64 X.509 key into an RSA PublicKey, feeds the signed JSON's bytes to a
 * SHA1withRSA verifier and checks the Base64-decoded signature against it. Every failure, whether
 * missing input, text that does not decode or a mismatch, is logged under the BelreVik tag and
 * becomes false, so callers only ever get a boolean and never an exception.
 */
package com.BelreVik;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play for this app.
 */
public class BIAPSecurity {

    /**
     * The app's Base64 X.509 RSA public key from its Play listing. It is not in the sources, so
     * every purchase is refused until it is filled in.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * @param signedData the purchase's original JSON
     * @param signature its Base64 SHA1withRSA signature
     * @return true only when the signature matches the app's public key
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty is also true for null, so a null data or signature returns false here
        // before any decoding is tried.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
            Log.e("BelreVik", "Purchase verification failed: missing data, signature or public key.");
            return false;
        }
        // Base64.decode throws IllegalArgumentException on malformed text, and the key and
        // signature calls throw checked exceptions; the catch below turns each of them into a
        // logged false.
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e("BelreVik", "Purchase verification failed: signature does not match.");
        }
        catch (Exception e) {
            Log.e("BelreVik", "Purchase verification failed: " + e);
        }
        return false;
    }
}
