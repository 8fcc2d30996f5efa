/*
 * Keeps string, boolean and int settings in one private SharedPreferences file, with every value
 * encrypted. The editor encrypts each put under the password with a fresh random IV. The getters
 * read the stored text back through Util.getDecryptData before parsing it. Builder supplies the
 * context and password, and edit() hands out an editor bound to the same file and password;
 * nothing is written until its apply runs.
 */
package com.selrifen.v5.libs.encryptedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.selrifen.v5.commons.Util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * SharedPreferences whose values are stored AES-encrypted under a password (Base64 of a random IV
 * and the ciphertext, as Util.getDecryptData reads it).
 */
public class EncryptedPreferences {
    private final SharedPreferences prefs;
    private final String password;

    private EncryptedPreferences(Context context, String password) {
        // Every instance opens this same file, so a value can only be read back by an instance
        // built with the password it was written under.
        this.prefs = context.getSharedPreferences("gamota_encrypted_preferences", Context.MODE_PRIVATE);
        this.password = password;
    }

    /** The decrypted value, null when the key is absent. */
    private String read(String key) {
        String stored = prefs.getString(key, null);
        return stored == null ? null : Util.getDecryptData(password, stored);
    }

    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        // A missing or empty value gives defValue; otherwise parseBoolean yields true only for
        // "true" in any letter case, so any other text reads as false.
        return TextUtils.isEmpty(value) ? defValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defValue) {
        String value = read(key);
        // A missing or empty value gives defValue, but text that isn't a whole number makes
        // parseInt throw NumberFormatException.
        return TextUtils.isEmpty(value) ? defValue : Integer.parseInt(value);
    }

    public EncryptedEditor edit() {
        return new EncryptedEditor();
    }

    /** Chainable changes, written by apply. */
    public class EncryptedEditor {
        /**
         * Taken once, when edit() builds this object, so the puts of separate edit() calls are
         * batched separately.
         */
        private final SharedPreferences.Editor editor = prefs.edit();

        public EncryptedEditor putString(String key, String value) {
            editor.putString(key, encrypt(value));
            return this;
        }

        public EncryptedEditor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        public EncryptedEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public void apply() {
            editor.apply();
        }

        private String encrypt(String value) {
            byte[] iv = new byte[16];
            // A new IV for each value, so writing the same text twice stores two different
            // strings.
            new SecureRandom().nextBytes(iv);
            try {
                byte[] cipherText = Util.aes(Cipher.ENCRYPT_MODE, password, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Bytes 0 to 15 hold the IV and the ciphertext follows, so n bytes of ciphertext
                // give 16 + n bytes before Base64; NO_WRAP keeps the result free of line breaks.
                byte[] out = new byte[16 + cipherText.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(cipherText, 0, out, 16, cipherText.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private String password;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withEncryptionPassword(String password) {
            this.password = password;
            return this;
        }

        public EncryptedPreferences build() {
            return new EncryptedPreferences(context, password);
        }
    }
}
