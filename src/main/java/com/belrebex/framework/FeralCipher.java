/*
 * Encrypts and decrypts byte arrays with AES-GCM keys held in the Android keystore under an alias
 * the caller chooses, exchanging the data as Base64 text, and also computes Base64 MD5 digests.
 * getCipher fetches the key for the alias, creating it on first use, and initializes a cipher.
 * encryptBase64 puts the cipher's 12-byte IV in front of the ciphertext and decryptBase64 splits
 * it off again, so the two must keep that layout. Both return null on any failure, and the
 * existing comment describes when the key is deleted.
 */
package com.belrebex.framework;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class FeralCipher {

    public final Cipher getCipher(int op_mode, String alias, byte[] raw_iv) throws
        IOException,
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        KeyStoreException,
        NoSuchAlgorithmException,
        NoSuchProviderException,
        UnrecoverableEntryException,
        CertificateException,
        NoSuchPaddingException {
        final String AES_MODE = "AES/GCM/NoPadding";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with null parameters, before aliases can be
        // queried.
        keyStore.load(null);

        KeyStore.Entry entry = keyStore.containsAlias(alias)
            ? keyStore.getEntry(alias, null)
            : null;
        // An alias that holds some other kind of entry also yields null here, and a new key is
        // then generated under that alias.
        SecretKey key = entry instanceof KeyStore.SecretKeyEntry
            ? ((KeyStore.SecretKeyEntry) entry).getSecretKey()
            : null;

        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is required, so an encrypting cipher cannot be given an IV;
            // the keystore chooses it, and encryptBase64 reads it back with getIV.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
            key = keyGenerator.generateKey();
        }
        if (key != null) {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            if (op_mode == Cipher.DECRYPT_MODE) {
                // The 128-bit tag length matches the default tag the encrypting cipher appends,
                // and raw_iv must be the IV that was stored with the ciphertext.
                cipher.init(op_mode, key, new GCMParameterSpec(128, raw_iv));
            } else {
                cipher.init(op_mode, key);
            }

            return cipher;
        }
        return null;
    }

    @Keep
    public byte[] decryptBase64(String alias, String dataBase64) {
        try {
            byte[] bytes = Base64.decode(dataBase64, Base64.NO_PADDING);
            // Input shorter than 12 bytes is zero-padded here, and the negative length passed to
            // doFinal then throws, which is caught and gives null.
            byte[] iv = Arrays.copyOf(bytes, 12);

            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, alias, iv);
            // doFinal also checks the GCM tag, so altered or truncated data throws and ends in the
            // catch below.
            return cipher != null
                ? cipher.doFinal(bytes, iv.length, bytes.length - iv.length)
                : null;
        } catch (Exception e) {
            // Only a key that can no longer be used is deleted, so the next call generates a new
            // one. Bad base64, a wrong tag or a keystore error leave it, and with it everything
            // else stored under that alias.
            if (e instanceof KeyPermanentlyInvalidatedException || e instanceof UnrecoverableEntryException) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry(alias);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            e.printStackTrace();
        }

        return null;
    }

    @Keep
    public String encryptBase64(String alias, byte[] bytes) {
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, alias, null);
            if (cipher != null) {
                byte[] iv = cipher.getIV();
                // decryptBase64 always splits off exactly 12 bytes, so any other IV length would
                // make the data unreadable; throwing here sends it to the catch and null.
                if (iv.length != 12) {
                    throw new UnknownError();
                }
                // GCM adds a 16-byte tag. For example, 5 input bytes give an output size of 21,
                // and with the IV a buffer of 33 bytes, which encodes to 44 Base64 characters.
                int encrypted_len = cipher.getOutputSize(bytes.length);
                byte[] bytes_encrypted = new byte[iv.length + encrypted_len];
                System.arraycopy(iv, 0, bytes_encrypted, 0, iv.length);
                if (cipher.doFinal(bytes, 0, bytes.length, bytes_encrypted, iv.length) != encrypted_len) {
                    throw new UnknownError();
                }
                // NO_WRAP is not set, so Android's encoder breaks long output into lines of 76
                // characters.
                return Base64.encodeToString(bytes_encrypted, Base64.NO_PADDING);
            }
        } catch (Exception e) {
            // Same key recovery as in decryptBase64, so a later encrypt call with this alias
            // starts from a fresh key.
            if (e instanceof KeyPermanentlyInvalidatedException || e instanceof UnrecoverableEntryException) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry(alias);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            e.printStackTrace();
        }
        return null;
    }

    @Keep
    public String hashMD5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            // The 16-byte MD5 digest encodes to 22 characters on a single line, because padding
            // and line wrapping are both turned off.
            return Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
