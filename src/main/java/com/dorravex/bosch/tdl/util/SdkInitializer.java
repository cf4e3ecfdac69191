/*
 * Encrypts and decrypts short strings, such as the saved login password, with an AES key chosen by
 * alias. initialize stores the application context the preference fallback in getKey needs and
 * creates the key early; encrypt and decrypt fetch the same key by alias on each call. encrypt
 * lets the cipher choose a fresh IV and puts it in front of the output, and decrypt splits the
 * first IV_LENGTH bytes off again, so both depend on that length. Errors never leave this class:
 * they are logged and turned into null.
 */
package com.dorravex.bosch.tdl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credential encryption with one AES/GCM key per alias. The key lives in the AndroidKeyStore; where
 * that store cannot hold AES keys (before API 23, or no such provider) it is kept in the app's
 * private preferences. Cipher texts are Base64 of IV followed by the encrypted bytes.
 */
public final class SdkInitializer {

    private static final String TAG = SdkInitializer.class.getSimpleName();
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_PREFS = "sdk_keys";
    /**
     * The usual 12-byte GCM nonce; decrypt assumes the IV at the front of the data has this
     * length.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag size in bits; a wrong key or altered data fails the tag check in decrypt.
     */
    private static final int TAG_LENGTH = 128;

    /**
     * Set by initialize; before that the preference fallback in getKey throws a
     * NullPointerException, which encrypt and decrypt turn into null.
     */
    private static Context appContext;

    private SdkInitializer() {
    }

    /**
     * Makes sure a key exists for the alias.
     */
    public static synchronized void initialize(Context context, String alias) {
        // The application context is kept rather than the caller's, so this static field never
        // holds an activity.
        appContext = context.getApplicationContext();
        try {
            // Called only to create a missing key; the returned key is not used here.
            getKey(alias);
        } catch (Exception e) {
            Log.e(TAG, "Key setup failed: " + e);
        }
    }

    /**
     * @return the Base64 cipher text, or null if encryption failed
     */
    public static String encrypt(String alias, String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(alias));
            // The cipher chose a random IV during init, so the same text encrypts differently on
            // every call.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout: the IV, then the cipher text with its 16-byte tag appended by doFinal; a
            // 5-byte text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed: " + e);
            return null;
        }
    }

    /**
     * @return the plain text, or null if the text was not encrypted with this alias' key
     */
    public static String decrypt(String alias, String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes; shorter input throws and yields null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(alias), new GCMParameterSpec(TAG_LENGTH, in, 0, IV_LENGTH));
            // The rest is decrypted; a tag mismatch throws AEADBadTagException, which also ends as
            // null.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed: " + e);
            return null;
        }
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and generate two different
     * keys.
     */
    private static synchronized SecretKey getKey(String alias) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEY_STORE);
                // load(null) opens the AndroidKeyStore; if this fails keyStore stays null and the
                // preference path below is used.
                keyStore.load(null);
            } catch (Exception e) {
                Log.w(TAG, "No " + KEY_STORE + ", keeping the key in private preferences");
            }
            if (keyStore != null) {
                if (keyStore.containsAlias(alias)) {
                    // The entry is cast to a secret key entry, so an alias holding another kind of
                    // entry throws.
                    return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
                }
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                // The key is limited to GCM without padding, the same mode as TRANSFORMATION.
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                return generator.generateKey();
            }
        }
        // Reached below API 23 or when the keystore could not be opened; the key is kept
        // Base64-encoded in a private preferences file.
        SharedPreferences prefs = appContext.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(alias, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        // A new random 256-bit key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // commit rather than apply, so the key is written before it encrypts anything; a key lost
        // here would leave the stored cipher texts undecryptable.
        prefs.edit().putString(alias, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return new SecretKeySpec(key, "AES");
    }
}
