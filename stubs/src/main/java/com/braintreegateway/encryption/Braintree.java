// A small stand-in for the card-encryption library that no registry here serves: encrypt() is
// real RSA (PKCS#1 v1.5) with the public key the service gives, as Base64 X.509 SubjectPublicKeyInfo.
package com.braintreegateway.encryption;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Braintree {
    private final PublicKey key;

    public Braintree(String publicKey) throws Exception {
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
    }

    /**
     * The Base64 RSA ciphertext of the text.
     */
    public String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
