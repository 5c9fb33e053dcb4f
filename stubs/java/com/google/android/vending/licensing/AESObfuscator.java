// Stand-in for the Play licensing library's (LVL) AESObfuscator: AES (CBC, PKCS5) with a key derived by PBKDF2
// from the salt, the application id and the device id, used to keep the licence policy's preferences unreadable.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator
{
    private static final String HEADER = "AESObfuscator-1|";
    private static final byte[] IV = { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };

    private final Cipher encryptor;
    private final Cipher decryptor;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        try
        {
            // The library derives its key with a different PBE algorithm and writes a different
            // header, so values it stored do not decode here.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            SecretKey secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public synchronized String obfuscate(String original, String key)
    {
        if (original == null)
            return null;
        try
        {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(encryptor.doFinal(plain));
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    // Answers null when the value was not obfuscated by this obfuscator for this key.
    public synchronized String unobfuscate(String obfuscated, String key)
    {
        if (obfuscated == null)
            return null;
        try
        {
            String result = new String(decryptor.doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
            String prefix = HEADER + key;
            return result.startsWith(prefix) ? result.substring(prefix.length()) : null;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }
}
