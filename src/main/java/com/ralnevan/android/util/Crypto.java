package com.ralnevan.android.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app config's verifier is the client secret sealed with the SDK's config key: Base64 of a
 * 16-byte IV followed by the AES/CBC/PKCS5 cipher text.
 */
public final class Crypto
{
    private static final byte[] CONFIG_KEY = "ralnevan-cfg-key".getBytes(Charset.forName("US-ASCII"));

    public static String decrypt(String verifier) throws GeneralSecurityException
    {
        byte[] data;
        try
        {
            data = Base64.decode(verifier, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException("verifier is not Base64", e);
        }
        if (data.length <= 16)
        {
            throw new GeneralSecurityException("verifier is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CONFIG_KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), Charset.forName("UTF-8"));
    }
}
